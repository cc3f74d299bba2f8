package com.ralderex.app.beauty.activity;

import com.ralderex.app.common.activity.BaseActivity;

/**
 * Base of the face retouch screen.
 */
public class BeautyBaseActivity extends BaseActivity {
}
