package com.ralderex.app.main.menu;

/**
 * Type of the camera screen's menu field, which the camera only clears.
 */
public class MainMenu {
}
