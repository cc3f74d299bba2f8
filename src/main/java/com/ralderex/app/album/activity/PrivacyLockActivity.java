/*
 * Hosts the PIN and e-mail pages as fragments in android.R.id.content and moves between them with
 * showPage. settingUp records that the current PIN page is the first-time setup, so pinConfirmed
 * knows whether to go on to the e-mail page or to finish. settingUp is saved in the instance state
 * because after recreation the fragments are restored, and onCreate does not pick a mode again.
 * Subclasses override onUnlocked and reuse showPin and showPage.
 */
package com.ralderex.app.album.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.ralderex.app.album.fragment.PinVerifyFragment;
import com.ralderex.app.album.fragment.VerifyEmailFragment;
import com.ralderex.app.common.activity.BaseActivity2;
import com.ralderex.app.common.utils.PreferenceUtils;

/**
 * The vault's PIN lock. Without a saved PIN the user sets one and then a recovery e-mail;
 * otherwise the PIN is asked. Extra "verify_mode" may force a mode (for example
 * verify_start_reset_pin). Once passed, onUnlocked() runs; here it finishes with RESULT_OK.
 */
public class PrivacyLockActivity extends BaseActivity2 implements PinVerifyFragment.PinConfirmListener,
        VerifyEmailFragment.EmailConfirmListener {
    public static final String MODE_SET = "verify_start_set_pin";
    public static final String MODE_RESET = "verify_start_reset_pin";
    public static final String MODE_UNLOCK = "verify_start_unlock_pin";

    /**
     * Is true only while the PIN page shown was opened with MODE_SET.
     */
    private boolean settingUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page is created only on a fresh start. On recreation the FragmentManager brings back
        // the visible page.
        if (savedInstanceState == null) {
            String mode = getIntent().getStringExtra("verify_mode");
            if (mode == null) {
                // An empty or absent saved PIN selects setup; any saved value selects unlock.
                String saved = PreferenceUtils.getLocalSettingShared(this).getString("password", "");
                mode = TextUtils.isEmpty(saved) ? MODE_SET : MODE_UNLOCK;
            }
            showPin(mode);
        } else {
            settingUp = savedInstanceState.getBoolean("settingUp");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("settingUp", settingUp);
    }

    protected void showPin(String mode) {
        // Any mode other than MODE_SET, including MODE_RESET, clears settingUp, so confirming it
        // goes straight to onUnlocked.
        settingUp = MODE_SET.equals(mode);
        showPage(PinVerifyFragment.newInstance(mode));
    }

    /**
     * Shows page and hides the others, dropping finished PIN and e-mail pages. A new page is
     * added hidden first, so showing it reaches its onHiddenChanged(false), where the pages set
     * the title.
     */
    protected void showPage(Fragment page) {
        FragmentManager fm = getSupportFragmentManager();
        if (!page.isAdded()) {
            // commitNow adds the page synchronously, so getFragments below already includes it and
            // the show in the next transaction finds it added.
            fm.beginTransaction().add(android.R.id.content, page).hide(page).commitNow();
        }
        FragmentTransaction transaction = fm.beginTransaction();
        for (Fragment other : fm.getFragments()) {
            // Entries from getFragments can be null and are skipped.
            if (other == null || other == page) {
                continue;
            }
            // Finished PIN and e-mail pages are removed rather than hidden, so they do not pile up
            // when pages are shown again.
            if (other instanceof PinVerifyFragment || other instanceof VerifyEmailFragment) {
                transaction.remove(other);
            } else {
                transaction.hide(other);
            }
        }
        // Unlike the add above, commit is asynchronous, so the page switch takes effect on a later
        // pass of the main loop.
        transaction.show(page).commit();
    }

    public void updateToolbarTitle(String title) {
        setTitle(title);
    }

    public void hideToolbar(boolean hide) {
        if (getSupportActionBar() != null) {
            if (hide) {
                getSupportActionBar().hide();
            } else {
                getSupportActionBar().show();
            }
        }
    }

    @Override
    public void pinConfirmed() {
        if (settingUp) {
            // Cleared before the e-mail page opens, so a later pinConfirmed, for example from a
            // reset, unlocks instead of asking for the e-mail again.
            settingUp = false;
            showPage(new VerifyEmailFragment());
        } else {
            onUnlocked();
        }
    }

    @Override
    public void emailConfirmed() {
        onUnlocked();
    }

    protected void onUnlocked() {
        setResult(RESULT_OK);
        finish();
    }
}
