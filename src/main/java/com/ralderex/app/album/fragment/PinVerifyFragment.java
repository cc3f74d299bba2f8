/*
 * Shows a four-digit PIN pad that either records a new PIN with a confirm step or checks an
 * entered PIN against the stored one, depending on the mode string taken from the fragment
 * arguments. PinLockView drives everything through one listener: each key press redraws the four
 * dots, and each completed PIN is judged, then the pad, dots and notice are reset. A wrong or
 * mismatched PIN plays a shake that locks the pad until it ends. On success the host activity is
 * told through PinConfirmListener.
 */
package com.ralderex.app.album.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.ralderex.app.R;
import com.ralderex.app.album.activity.PrivacyLockActivity;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.util.SlideAnimationUtils;

public class PinVerifyFragment extends AlbumBaseFragment {
    /**
     * Only "verify_start_set_pin" and "verify_start_reset_pin" select the two-entry set flow;
     * every other value, this default included, is treated as unlock.
     */
    private String mode = "verify_start_unlock_pin";
    private TextView noticeText;
    private ImageView dot1;
    private ImageView dot2;
    private ImageView dot3;
    private ImageView dot4;
    private View failedPointsLayout;
    private View pinPointsLayout;
    /**
     * Holds the first entry of the set flow; empty means the next completed PIN is the first
     * entry, set means it is the confirmation.
     */
    private String firstPin;
    private PinLockView pinLockView;
    private PinLockListener pinListener;
    private Animation shakeAnimation;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance also writes the mode into the arguments, so the mode is read back here when
        // the fragment is recreated and the field starts at its default again.
        if (getArguments() != null) {
            mode = getArguments().getString("mode", mode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verify_unlock, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * The cast means this fragment must be hosted by PrivacyLockActivity whenever it is shown.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        FragmentActivity activity = getActivity();
        if (!hidden && activity != null) {
            setToolbarTitle();
            ((PrivacyLockActivity) activity).hideToolbar(false);
        }
    }

    private void initViews(View view) {
        Activity activity = getActivity();
        pinLockView = view.findViewById(R.id.pin_lock_view);
        noticeText = view.findViewById(R.id.tv_update_pin_notice);
        failedPointsLayout = view.findViewById(R.id.failed_red_points_ly);
        pinPointsLayout = view.findViewById(R.id.pin_points_ly);
        dot1 = view.findViewById(R.id.pin_dot_1);
        dot2 = view.findViewById(R.id.pin_dot_2);
        dot3 = view.findViewById(R.id.pin_dot_3);
        dot4 = view.findViewById(R.id.pin_dot_4);
        // The listener closes over the activity captured when the views were built, so the
        // instanceof checks below use that instance, not the current one.
        pinListener = new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                if ("verify_start_set_pin".equals(mode)
                        || "verify_start_reset_pin".equals(mode)) {
                    // First pass: remember the PIN only; the reset steps at the end of onComplete
                    // clear the pad and switch the notice to the confirm prompt.
                    if (TextUtils.isEmpty(firstPin)) {
                        firstPin = pin;
                    } else {
                        if (activity != null) {
                            if (activity instanceof PinConfirmListener) {
                                if (pin.equals(firstPin)) {
                                    //setPassword....
                                    SharedPreferences localSettingPreferences =
                                            PreferenceUtils.getLocalSettingShared(activity);
                                    // commit() writes synchronously and returns whether it
                                    // succeeded, so the host is notified only once the PIN is
                                    // stored under "password".
                                    if (localSettingPreferences.edit()
                                            .putString("password", firstPin)
                                            .commit()) {
                                        ((PinConfirmListener) activity).pinConfirmed();
                                        noticeText.setVisibility(View.GONE);
                                    }
                                } else {
                                    // A mismatch drops the first entry, so the user must enter
                                    // both PINs again, not only the confirmation.
                                    firstPin = null;
                                    startShakeAnimation(activity, pinPointsLayout);
                                }
                            }
                        }
                    }
                } else {//===>如果不是在设置pin码，则只可能为解锁页===>检测是否正确：
                    if (activity != null) {
                        if (activity instanceof PinConfirmListener) {
                            SharedPreferences localSettingPreferences =
                                    PreferenceUtils.getLocalSettingShared(activity);
                            // An empty default means that, with nothing stored, only a PIN equal
                            // to "" would pass.
                            String saved =
                                    localSettingPreferences.getString("password", "");
                            if (pin.equals(saved)) {
                                ((PinConfirmListener) activity).pinConfirmed();
                            } else {
                                startShakeAnimation(activity, pinPointsLayout);
                            }
                        }
                    }
                }
                // Runs after every completion, right or wrong, so each attempt starts on an empty
                // pad with no dots and a notice that matches the state of firstPin.
                pinLockView.resetPinLockView();
                resetPin();
                updateNoticeText();
            }

            @Override
            public void onEmpty() {
                resetPin();
            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {
                updatePinDots(pinLength);
            }
        };

        pinLockView.setPinLockListener(pinListener);
        updateNoticeText();
    }

    /**
     * Shows as many dots as typed digits, e.g. 2 shows dots 1 and 2 and hides 3 and 4.
     */
    private void updatePinDots(int pinLength) {
        switch (pinLength) {
            case 0: {
                setDotsVisibility(false, false, false, false);
                break;
            }
            case 1: {
                setDotsVisibility(true, false, false, false);
                break;
            }
            case 2: {
                setDotsVisibility(true, true, false, false);
                break;
            }
            case 3: {
                setDotsVisibility(true, true, true, false);
                break;
            }
            case 4: {
                setDotsVisibility(true, true, true, true);
                break;
            }
            // Out-of-range lengths are clamped: below zero shows no dots, above four shows all
            // four.
            default: {
                if (pinLength < 0) {
                    setDotsVisibility(false, false, false, false);
                } else {
                    if (pinLength > 4) {
                        setDotsVisibility(true, true, true, true);
                    }
                }
            }
        }
    }

    /**
     * The mode is set both on the field, for immediate use, and in the arguments, so it survives
     * recreation.
     */
    public static PinVerifyFragment newInstance(String mode) {

        PinVerifyFragment fragment = new PinVerifyFragment();
        fragment.mode = mode;
        Bundle args = new Bundle();
        args.putString("mode", mode);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Unlock mode gets the unlock title; both set and reset modes share the set-PIN title.
     */
    private void setToolbarTitle() {
        Activity activity = getActivity();
        if (activity != null) {
            if ("verify_start_unlock_pin".equals(mode)) {
                String title = activity.getString(R.string.vault_unlock_pin);
                ((PrivacyLockActivity) activity).updateToolbarTitle(title);
            } else {
                String title = activity.getString(R.string.vault_set_pin_title);
                ((PrivacyLockActivity) activity).updateToolbarTitle(title);
            }
        }
    }

    /**
     * In set or reset mode the prompt follows firstPin (enter, then confirm); in unlock mode the
     * notice is hidden.
     */
    private void updateNoticeText() {
        if ("verify_start_set_pin".equals(mode)
                || "verify_start_reset_pin".equals(mode)) {
            if (TextUtils.isEmpty(firstPin)) {
                noticeText.setText(R.string.unlock_view_set_pwd_notice);
            } else {
                noticeText.setText(R.string.unlock_view_confirm_pwd_notice);
            }
        } else {
            noticeText.setVisibility(View.GONE);
        }
    }

    private void resetPin() {
        updatePinDots(0);
    }

    private void setDotsVisibility(boolean visible1, boolean visible2, boolean visible3,
            boolean visible4) {
        dot1.setVisibility(visible1 ? View.VISIBLE : View.GONE);
        dot2.setVisibility(visible2 ? View.VISIBLE : View.GONE);
        dot3.setVisibility(visible3 ? View.VISIBLE : View.GONE);
        dot4.setVisibility(visible4 ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads a new animation on each call and stores it in shakeAnimation so the end callback can
     * reset that same instance.
     */
    private void startShakeAnimation(Context context, final View view) {
        shakeAnimation = AnimationUtils
                .loadAnimation(context, R.anim.trans_hori);
        shakeAnimation.setAnimationListener(new SlideAnimationUtils.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Input is disabled for the length of the shake so no new digits arrive while the
                // failure indicator is showing.
                pinLockView.setEnabled(false);
                failedPointsLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                shakeAnimation.reset();
                pinLockView.setEnabled(true);
                failedPointsLayout.setVisibility(View.GONE);
            }
        });
        view.startAnimation(shakeAnimation);
    }

    /**
     * The host activity implements this to learn that a PIN was set or matched; if it does not,
     * completions have no effect beyond the reset.
     */
    public interface PinConfirmListener {
        void pinConfirmed();
    }
}
