/*
 * Collects an email address during the privacy-lock flow, checks it, stores it in local settings
 * and tells the host activity it was confirmed. When the view is created, the input takes focus
 * and the soft keyboard is forced open. Showing the fragment again after it was hidden restores
 * the toolbar title and shows the toolbar. The host must be a PrivacyLockActivity, because several
 * methods cast to it. It must also implement EmailConfirmListener, or the confirm button does
 * nothing.
 */
package com.ralderex.app.album.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralderex.app.R;
import com.ralderex.app.album.activity.PrivacyLockActivity;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.util.ToastUtils;

public class VerifyEmailFragment extends AlbumBaseFragment {
    private TextView confirmButton;

    private EditText emailInput;

    /**
     * The cast has no type check, so this only works when the host is a PrivacyLockActivity.
     */
    private void setToolbarTitle() {
        Activity activity = getActivity();
        if (activity != null) {
            ((PrivacyLockActivity)activity).updateToolbarTitle(activity.getString(R.string.vault_set_email_title));
        }
    }

    private void showKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verify_update_email, container, false);
    }

    /**
     * Called when the host shows or hides this fragment without recreating it. Only on becoming
     * visible, with a live activity, does it reset the title and pass false to hideToolbar.
     */
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Activity activity = getActivity();
        if (!hidden && activity != null) {
            setToolbarTitle();
            ((PrivacyLockActivity)activity).hideToolbar(false);
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.confirmButton = (TextView) view.findViewById(R.id.btn_confirm_email);
        this.emailInput = (EditText) view.findViewById(R.id.et_email);
        this.emailInput.requestFocus();
        showKeyboard();
        // An empty input gets its own message before the format check, so an empty string never
        // reaches checkEmailFormat. A click is silently ignored when the activity is gone or is
        // not an EmailConfirmListener.
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Activity activity = VerifyEmailFragment.this.getActivity();
                String email = VerifyEmailFragment.this.emailInput.getText().toString();
                if (activity != null && (activity instanceof EmailConfirmListener)) {
                    if (TextUtils.isEmpty(email)) {
                        ToastUtils.show(activity, activity.getString(R.string.vault_set_email_empty_input), Toast.LENGTH_LONG);
                    } else if (AnalyticsUtils.checkEmailFormat(email)) {
                        // commit writes synchronously, so the address is already stored under
                        // "retrive_email" when emailConfirmed runs.
                        PreferenceUtils.getLocalSettingShared(activity).edit().putString("retrive_email", email).commit();
                        ((EmailConfirmListener) activity).emailConfirmed();
                    } else {
                        ToastUtils.show(activity, activity.getString(R.string.vault_set_email_bad_format), Toast.LENGTH_LONG);
                    }
                }
            }
        });
    }

    /**
     * Implemented by the host activity and called once per accepted click, after the address has
     * been saved.
     */
    public interface EmailConfirmListener {
        void emailConfirmed();
    }
}
