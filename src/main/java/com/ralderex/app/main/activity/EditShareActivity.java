package com.ralderex.app.main.activity;

/**
 * The share screen opened from the gallery; same extras and page as EditResultActivity.
 */
public class EditShareActivity extends EditResultActivity {
}
