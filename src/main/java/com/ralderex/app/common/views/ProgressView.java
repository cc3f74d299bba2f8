/*
 * Shows a bare horizontal progress bar in a title-less dialog; callers feed it percentages through
 * updateProgress.
 */
package com.ralderex.app.common.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A dialog holding only a progress bar (0-100).
 */
public class ProgressView extends Dialog {

    private final ProgressBar progressBar;

    public ProgressView(Context context) {
        super(context);
        // This must come before setContentView for the title to be removed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The horizontal style attribute gives a determinate bar instead of a spinner, so
        // setProgress has a visible effect.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        setContentView(progressBar);
    }

    public void updateProgress(int progress) {
        progressBar.setProgress(progress);
    }
}
