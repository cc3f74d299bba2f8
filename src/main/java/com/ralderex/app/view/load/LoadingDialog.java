/*
 * Shows the custom_dialog style with the dialog_loading layout and no title bar. Only the text
 * line can be changed after creation.
 */
package com.ralderex.app.view.load;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.ralderex.app.R;

/**
 * A spinner with a line of text, shown while work runs.
 */
public class LoadingDialog extends Dialog {

    private final TextView loadingText;

    public LoadingDialog(Context context) {
        super(context, R.style.custom_dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        // The view is looked up after setContentView, and the layout must contain loading_text for
        // setLoadingText to work.
        loadingText = (TextView) findViewById(R.id.loading_text);
    }

    public void setLoadingText(String text) {
        loadingText.setText(text);
    }
}
