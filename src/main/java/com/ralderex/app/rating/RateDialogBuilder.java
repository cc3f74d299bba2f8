/*
 * Shows the rate-the-app AlertDialog. Pressing the positive button opens the app's store listing
 * through openStorePage. Pressing the negative button writes the "don't ask again" flag into
 * RatingPrefs, which the dialog itself never reads. The class holds no state, so build() only
 * gives a fresh instance to chain on.
 */
package com.ralderex.app.rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ralderex.app.R;

/**
 * The dialog that asks the user to rate the app. "Rate" opens the app's store page; "No thanks"
 * turns the dialog off for good (RatingPrefs.getIsAgreeShowDialog); back just closes it.
 */
public class RateDialogBuilder {

    public static RateDialogBuilder build() {
        return new RateDialogBuilder();
    }

    public void showRateDialog(final Activity activity) {
        // A finishing activity can no longer host a window, so nothing is shown for it.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(activity);
                    }
                })
                .setNegativeButton(R.string.rate_dialog_no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this button clears the flag; dismissing the dialog in any other way
                        // leaves it set.
                        RatingPrefs.setIsAgreeShowDialog(activity, false);
                    }
                })
                .show();
    }

    /**
     * Tries the store app's market scheme first. If no activity handles it, the same package id is
     * opened as a web page. If neither can be handled, nothing happens and no exception reaches
     * the caller.
     */
    private static void openStorePage(Activity activity) {
        String pkg = activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            } catch (ActivityNotFoundException ignore) {
            }
        }
    }
}
