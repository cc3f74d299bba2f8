/*
 * Builds a text summary of one picture file and shows it in a selectable, scrollable TextView
 * created in code. The pixel size comes from a bounds-only decode, so the image itself is never
 * loaded. A missing extra or a null path leaves the view empty.
 */
package com.ralderex.app.album.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralderex.app.R;
import com.ralderex.app.common.activity.BaseActivity2;
import com.ralderex.app.matisse.internal.entity.Item;

import java.io.File;

/**
 * Facts about one photo (extra "DetailsIsPhotoInfo_activity"): path, type, size in bytes and
 * pixels, and the date of its file.
 */
public class DetailsPhotoActivity extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.label_info);
        Item item = getIntent().getParcelableExtra("DetailsIsPhotoInfo_activity");
        StringBuilder text = new StringBuilder();
        if (item != null && item.path != null) {
            File file = new File(item.path);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // With this flag decodeFile returns null and fills only outWidth and outHeight. These
            // are -1 when the file cannot be decoded.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(item.path, bounds);
            text.append(file.getName()).append('\n')
                    .append(item.path).append("\n\n")
                    .append(item.mimeType != null ? item.mimeType : "").append('\n')
                    .append(bounds.outWidth).append(" x ").append(bounds.outHeight).append('\n')
                    .append(Formatter.formatFileSize(this, file.length())).append('\n')
                    .append(DateFormat.getDateFormat(this).format(file.lastModified())).append(' ')
                    .append(DateFormat.getTimeFormat(this).format(file.lastModified()));
        }
        TextView details = new TextView(this);
        // Converts 16 dp to pixels. For example, a density of 2.0 gives 32 px, and the cast
        // truncates any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        details.setPadding(padding, padding, padding, padding);
        details.setTextIsSelectable(true);
        details.setText(text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(details);
        setContentView(scroll);
    }
}
