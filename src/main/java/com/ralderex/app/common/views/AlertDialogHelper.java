/*
 * Builds and wraps a platform AlertDialog for yes/no confirmations. A caller fills a DialogBuilder
 * with chained setters and calls build() once to create the dialog. After that, show() and
 * dismiss() act on that one dialog instance. Button clicks go to the optional
 * ConfirmDialogListener: OK always calls positiveEvent, and Cancel calls negativeEvent but exists
 * only when the builder asked for it.
 */
package com.ralderex.app.common.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ralderex.app.R;

/**
 * A confirm dialog with a title, a message, an OK button and, if asked for, a Cancel button.
 * Each button closes the dialog and then tells the listener.
 */
public class AlertDialogHelper {

    /**
     * Created once in the constructor; show and dismiss always act on this same instance.
     */
    private final AlertDialog dialog;

    private AlertDialogHelper(DialogBuilder builder) {
        // Read into a final local so the anonymous click handlers can capture it; with a null
        // listener both buttons only close the dialog.
        final ConfirmDialogListener listener = builder.listener;
        AlertDialog.Builder alert = new AlertDialog.Builder(builder.context)
                .setTitle(builder.title)
                .setMessage(builder.message)
                .setPositiveButton(R.string.confirm_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.positiveEvent();
                        }
                    }
                });
        // Without this flag the dialog has only OK, so negativeEvent is never called.
        if (builder.showNegativeBtn) {
            alert.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (listener != null) {
                        listener.negativeEvent();
                    }
                }
            });
        }
        dialog = alert.create();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface ConfirmDialogListener {
        void negativeEvent();

        void positiveEvent();
    }

    /**
     * Every setter returns the builder for chaining. Unset fields stay null or false, so by
     * default there is no title, no message, no Cancel button and no listener.
     */
    public static class DialogBuilder {
        private Context context;
        private String title;
        private String message;
        private boolean showNegativeBtn;
        private ConfirmDialogListener listener;

        public DialogBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public DialogBuilder isShowNegativeBtn(boolean showNegativeBtn) {
            this.showNegativeBtn = showNegativeBtn;
            return this;
        }

        /**
         * The ad stand-in has no ad to place in the dialog, so this only keeps the chain going.
         */
        public DialogBuilder isShowAd(boolean showAd) {
            return this;
        }

        public DialogBuilder setListener(ConfirmDialogListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each call makes a new, separate dialog from the builder's current values.
         */
        public AlertDialogHelper build() {
            return new AlertDialogHelper(this);
        }
    }
}
