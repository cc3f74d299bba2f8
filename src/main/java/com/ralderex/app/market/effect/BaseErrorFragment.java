/*
 * Adds a hidden, centred and clickable refresh label to the fragment's view once that view is
 * created, and lets subclasses show it, hide it or change its text. The label is built only when
 * the root view is a RelativeLayout. Otherwise errorTv stays null and the show, hide and retext
 * calls do nothing. Subclasses must call setErrorOnClickListener before super.onViewCreated,
 * because the listener is read only once, when the label is built. refreshPending and itemClicked
 * are flags that subclasses set and read.
 */
package com.ralderex.app.market.effect;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderex.app.R;
import com.ralderex.app.util.DisplayUtils;

public class BaseErrorFragment extends Fragment {
    public boolean itemClicked;
    /**
     * Subclasses set this after a failed load so that a later page selection can retry.
     */
    protected boolean refreshPending = false;
    public boolean headAdEnabled = true;

    TextView errorTv;
    View.OnClickListener errorOnClickListener = null;

    private void addErrorView(View view) {
        errorTv = new TextView(getContext());
        errorTv.setText(getString(R.string.click_refresh));
        errorTv.setId(R.id.effect_manual_refresh);
        RelativeLayout.LayoutParams rllpTv = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllpTv.addRule(RelativeLayout.CENTER_IN_PARENT);
        errorTv.setLayoutParams(rllpTv);
        // 36 is kept only when the dp conversion throws. Otherwise the padding is 12dp converted
        // to pixels.
        int padding = 36;
        try {
            padding = DisplayUtils.dpToPx(getContext(), 12);
        }catch (Exception ex){
        }

        errorTv.setPadding(padding, padding, padding, padding);
        ((RelativeLayout)view).addView(errorTv);
        // The label starts hidden, and showErrorTv is the only shown method that makes it visible.
        errorTv.setVisibility(View.GONE);
        errorTv.setOnClickListener(getErrorOnClickListener());
    }
    protected void addEmptyView(View view) {
        if (view instanceof RelativeLayout) {
            addErrorView(view);
        }

    }

    protected View.OnClickListener getErrorOnClickListener() {
        return errorOnClickListener;
    }

    protected void hideErrorTv() {
        if (errorTv != null) {
            errorTv.setVisibility(View.GONE);
        }
    }

    public void onPageSelected() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any failure while building the label is printed and swallowed, so view creation still
        // completes.
        try {
            addEmptyView(view);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    protected void setErrorOnClickListener(View.OnClickListener listener) {
        errorOnClickListener = listener;
    }

    protected void showErrorTv() {
        if (errorTv != null) {
            errorTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * msgIdx is a string resource id, which is passed to setText(int).
     */
    protected void updateErrorMsg(int msgIdx) {
        if (errorTv != null) {
            errorTv.setText(msgIdx);
        }else {
            // This path creates the view still hidden and with the default refresh text, and only
            // under a RelativeLayout root.
            addEmptyView(getView());
        }
    }

}
