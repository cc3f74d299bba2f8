/*
 * Process-wide screen size; both stay 0 until CameraActivity writes them from the display metrics.
 */
package com.ralderex.app.camera.core.config;

/**
 * Screen size in pixels, recorded by the camera screen when it starts and read when the preview
 * is sized.
 */
public class ScreenConfig {
    public static int screenWidth;
    public static int screenHeight;
}
