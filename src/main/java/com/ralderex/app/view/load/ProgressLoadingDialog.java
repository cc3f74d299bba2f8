/*
 * Inflates one layout holding both faces and routes its four buttons to a single
 * LoadingDialogListener by view id. Instances come only from LoadingDialogBuilder, which sets the
 * listener at creation. The caller drives a run by calling refreshProgress first, then
 * updateProgress and setLoadingText, and finally setComplete or setCompleteFailed. Ads appear only
 * after setAdInflater, when fillAdView passes a loaded ad through that inflater into adContainer.
 */
package com.ralderex.app.view.load;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralderex.app.R;
import com.ralderex.app.common.ads.AdViewFiller;

/**
 * A progress dialog with two faces: the progress layout (text, percent, bar, a close button and a
 * cancel text) and a leave-confirm layout (cancel, exit). The listener hears every button; the
 * caller switches the faces.
 */
public class ProgressLoadingDialog extends Dialog implements View.OnClickListener {

    /**
     * The progress face: text, percent, bar and the cancel controls.
     */
    private final View progressLayout;
    /**
     * The confirm face with its cancel and exit buttons. It starts visible or hidden as the layout
     * sets it until refreshProgress hides it.
     */
    private final View dialogLayout;
    private final View cancelButton;
    private final View cancelText;
    private final TextView loadingText;
    private final TextView percentText;
    private final ProgressBar progressBar;
    /**
     * Holds the ad view placed by fillAdView.
     */
    private final FrameLayout adContainer;
    /**
     * Set only by the builder. When it is null, all four buttons do nothing.
     */
    private LoadingDialogListener listener;
    private AdViewFiller adInflater;

    /**
     * The constructor is private, so the builder is the only way to create the dialog.
     */
    private ProgressLoadingDialog(Context context) {
        super(context, R.style.custom_dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading2);
        progressLayout = findViewById(R.id.loading_progress_layout);
        dialogLayout = findViewById(R.id.loading_dialog_layout);
        cancelButton = findViewById(R.id.loading_cancel_btn);
        cancelText = findViewById(R.id.loading_cancel_text);
        loadingText = (TextView) findViewById(R.id.loading_text);
        percentText = (TextView) findViewById(R.id.loading_percent);
        progressBar = (ProgressBar) findViewById(R.id.loading_progress);
        adContainer = (FrameLayout) findViewById(R.id.loading_ad_container);
        // All four buttons share this dialog as their click handler, and onClick tells them apart
        // by id.
        cancelButton.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        findViewById(R.id.loading_dialog_cancel).setOnClickListener(this);
        findViewById(R.id.loading_dialog_exit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        int id = v.getId();
        // An if-else chain is used rather than a switch, so the resource ids need not be
        // compile-time constants.
        if (id == R.id.loading_cancel_btn) {
            listener.cancelBtnClick();
        } else if (id == R.id.loading_cancel_text) {
            listener.cancelTextClick();
        } else if (id == R.id.loading_dialog_cancel) {
            listener.dialogCancelClick();
        } else if (id == R.id.loading_dialog_exit) {
            listener.dialogExitClick();
        }
    }

    /**
     * A null percent leaves the percent line empty.
     */
    public void setLoadingText(String text, String percent) {
        loadingText.setText(text);
        percentText.setText(percent == null ? "" : percent);
    }

    /**
     * Back to the start of a run: empty bar, progress face shown, close button hidden.
     */
    public void refreshProgress() {
        // Percent is cleared too, so no figure from the last run remains.
        progressBar.setProgress(0);
        percentText.setText("");
        cancelButton.setVisibility(View.GONE);
        cancelText.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        dialogLayout.setVisibility(View.GONE);
    }

    public void updateProgress(int progress) {
        // No range check is done here; the ProgressBar applies its own bounds against its max.
        progressBar.setProgress(progress);
    }

    public void setCancelBtnVisibility(int visibility) {
        cancelButton.setVisibility(visibility);
    }

    public void setCancelTextVisibility(int visibility) {
        cancelText.setVisibility(visibility);
    }

    /**
     * When complete, shows the given text in place of the loading text and hides the cancel text.
     */
    public void setComplete(boolean complete, int textRes) {
        if (complete) {
            // The bar is filled to its own max rather than to 100, so this works whatever max the
            // layout sets.
            progressBar.setProgress(progressBar.getMax());
            // A null percent clears the percent line, so the finished face shows only the
            // completion text.
            setLoadingText(getContext().getString(textRes), null);
            cancelText.setVisibility(View.GONE);
        } else {
            // A false value only shows the cancel text again; the bar and the text are left as
            // they were.
            cancelText.setVisibility(View.VISIBLE);
        }
    }

    public void setCompleteFailed() {
        // The bar is left where the run stopped, so the failure shows how far it got.
        setLoadingText(getContext().getString(R.string.oops), null);
        cancelText.setVisibility(View.GONE);
    }

    public void setPrgressLayoutVisibility(int visibility) {
        progressLayout.setVisibility(visibility);
    }

    public void setDialogLayoutVisibility(int visibility) {
        dialogLayout.setVisibility(visibility);
    }

    public void setAdInflater(AdViewFiller adInflater) {
        this.adInflater = adInflater;
    }

    /**
     * Shows a loaded native ad under the progress, through the ad inflater.
     */
    public void fillAdView(Object ad) {
        // Without an inflater, or with a null ad, the call does nothing. The same holds when the
        // inflater returns no view.
        if (adInflater != null && ad != null) {
            View adView = adInflater.loadAd(ad);
            if (adView != null) {
                AdViewFiller.fillAdView(adContainer, adView);
            }
        }
    }

    public interface LoadingDialogListener {
        void cancelBtnClick();

        void cancelTextClick();

        void dialogCancelClick();

        void dialogExitClick();
    }

    public static class LoadingDialogBuilder {
        private final Context context;
        private LoadingDialogListener listener;

        public LoadingDialogBuilder(Context context) {
            this.context = context;
        }

        public LoadingDialogBuilder setListener(LoadingDialogListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The listener is set right after construction and before the dialog is shown, so no click
         * can reach a half-built dialog.
         */
        public ProgressLoadingDialog build() {
            ProgressLoadingDialog dialog = new ProgressLoadingDialog(context);
            dialog.listener = listener;
            return dialog;
        }
    }
}
