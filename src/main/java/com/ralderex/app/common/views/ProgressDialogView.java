/*
 * Shows the progress of a long task in a styled, title-less dialog built by ProgressDialogBuilder.
 * The caller moves the bar with updateProgress and sets the label and count with
 * updateProgressText. setComplete switches the button between Cancel and OK. The single button has
 * one handler, so the CancelListener hears the same cancelClicked call before and after completion
 * and must tell the two apart itself.
 */
package com.ralderex.app.common.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralderex.app.R;

/**
 * A dialog with a progress bar, a text with a count beside it, and one button: Cancel while
 * running, OK once complete. The button reports to the CancelListener either way.
 */
public class ProgressDialogView extends Dialog {

    private final ProgressBar progressBar;
    private final TextView progressText;
    private final TextView countText;
    private final TextView button;

    private ProgressDialogView(Context context, int max, final CancelListener listener) {
        super(context, R.style.custom_dialog);
        // The no-title feature has to be requested before setContentView, which is why it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressText = (TextView) findViewById(R.id.progress_text);
        countText = (TextView) findViewById(R.id.progress_count);
        button = (TextView) findViewById(R.id.progress_button);
        // The bar runs from 0 to this max (100 unless the builder changed it), and updateProgress
        // values use the same scale.
        progressBar.setMax(max);
        // The handler does not change with the label, so pressing OK after completion also arrives
        // as cancelClicked; with a null listener the button does nothing.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.cancelClicked();
                }
            }
        });
    }

    public void updateProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void updateProgressText(String text) {
        // Passing an empty count clears any count left from an earlier call.
        updateProgressText(text, "");
    }

    public void updateProgressText(String text, String count) {
        progressText.setText(text);
        countText.setText(count);
    }

    /**
     * Not complete: the button reads Cancel again.
     */
    public void setComplete(boolean complete) {
        button.setText(complete ? R.string.confirm_text : R.string.cancel_text);
    }

    /**
     * Complete: the text becomes the given message and the button reads OK.
     */
    public void setComplete(boolean complete, int messageRes) {
        // When complete is false the text is left as it was and only the button label changes.
        setComplete(complete);
        if (complete) {
            updateProgressText(getContext().getString(messageRes));
        }
    }

    public interface CancelListener {
        void cancelClicked();
    }

    public static class ProgressDialogBuilder {
        private final Context context;
        /**
         * Default max used when setMax is not called.
         */
        private int max = 100;
        private CancelListener listener;

        public ProgressDialogBuilder(Context context) {
            this.context = context;
        }

        public ProgressDialogBuilder setMax(int max) {
            this.max = max;
            return this;
        }

        public ProgressDialogBuilder setListener(CancelListener listener) {
            this.listener = listener;
            return this;
        }

        public ProgressDialogView build() {
            return new ProgressDialogView(context, max, listener);
        }
    }
}
