/*
 * Result screen type that only adds a launcher carrying the saved picture, the result type and the
 * source.
 */
package com.ralderex.app.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ralderex.app.main.activity.EditResultActivity;

/**
 * Result page after an editor saved a picture.
 */
public class GeneralResultActivity extends EditResultActivity {

    public enum ResultType {
        EDIT, ART
    }

    public static void start(Activity activity, Uri uri, ResultType type, String from) {
        Intent intent = new Intent(activity, GeneralResultActivity.class);
        intent.putExtra("image_uri", uri);
        // The enum goes in through the Serializable overload of putExtra.
        intent.putExtra("result_type", type);
        intent.putExtra("from", from);
        activity.startActivity(intent);
    }
}
