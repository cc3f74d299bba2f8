/*
 * Builds a photo collage of square cells. onCreate opens the gallery picker once. onActivityResult
 * takes the picked Items and runs compose on BackgroundExecutor, then stores and shows the bitmap
 * on the UI thread. compose sizes a grid from the photo count, decodes each photo at a reduced
 * sample size and draws its centred square into its cell. The save button writes collage as a PNG
 * off the UI thread, then opens MediaPreviewActivity with the saved Uri and closes this screen.
 */
package com.ralderex.app.grid.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralderex.app.R;
import com.ralderex.app.album.activity.MediaPreviewActivity;
import com.ralderex.app.common.activity.BaseActivity2;
import com.ralderex.app.utils.PictureSaver;
import com.ralderex.app.main.activity.GalleryMainActivity;
import com.ralderex.app.matisse.internal.entity.Item;
import com.ralderex.app.util.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * Collage: photos picked in the gallery (up to nine) are laid out in an even grid of square,
 * centre-cropped cells; the result is saved to the gallery and opened in the preview.
 */
public class GridActivity extends BaseActivity2 implements View.OnClickListener {
    /**
     * onActivityResult matches this request code and ignores results for any other code.
     */
    private static final int REQUEST_PICK = 1;
    private static final int MAX_PHOTOS = 9;
    /**
     * This is the collage width in pixels, and SPACING is the white gap around and between cells;
     * the height follows from the row count.
     */
    private static final int COLLAGE_SIZE = 1080;
    private static final int SPACING = 6;

    private ImageView resultView;
    private Bitmap collage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid);
        setTitle(R.string.grid_text);
        resultView = (ImageView) findViewById(R.id.iv_grid_result);
        findViewById(R.id.btn_grid_pick).setOnClickListener(this);
        findViewById(R.id.btn_grid_save).setOnClickListener(this);
        // The picker opens only on first creation; a recreated activity does not reopen it.
        if (savedInstanceState == null) {
            pickPhotos();
        }
    }

    private void pickPhotos() {
        Intent intent = new Intent(this, GalleryMainActivity.class);
        intent.putExtra("gallery_from", GridActivity.class.getSimpleName());
        startActivityForResult(intent, REQUEST_PICK);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_grid_pick) {
            pickPhotos();
        } else if (v.getId() == R.id.btn_grid_save && collage != null) {
            // The bitmap is captured now, so a later pick that replaces collage during the save
            // does not change what is written.
            final Bitmap toSave = collage;
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final Uri saved = PictureSaver.savePNGResult(GridActivity.this, toSave);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(GridActivity.this, MediaPreviewActivity.class);
                            intent.putExtra("image_uri", saved);
                            intent.putExtra("from", "_from_grid");
                            intent.putExtra("start_type", MediaPreviewActivity.ResultMode.SaveResult);
                            startActivity(intent);
                            finish();
                        }
                    });
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        // A result other than OK, missing data or a missing list all count as nothing picked.
        final List<Item> photos = resultCode == RESULT_OK && data != null
                ? (ArrayList<Item>) data.getSerializableExtra("grid_selected_photos") : null;
        if (photos == null || photos.isEmpty()) {
            // Cancelling the first pick closes the screen, while cancelling a later pick keeps the
            // current collage.
            if (collage == null) {
                finish();
            }
            return;
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Photos past the ninth are dropped.
                final Bitmap result = compose(photos.subList(0, Math.min(MAX_PHOTOS, photos.size())));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // collage is assigned only on the UI thread, where onClick reads it.
                        collage = result;
                        resultView.setImageBitmap(result);
                    }
                });
            }
        });
    }

    /** Columns = ceil(sqrt(n)), so 2 photos sit side by side, 4 make 2x2 and 5 to 9 use 3 columns. */
    private static Bitmap compose(List<Item> photos) {
        int columns = (int) Math.ceil(Math.sqrt(photos.size()));
        int rows = (photos.size() + columns - 1) / columns;
        // Five photos give 3 columns and (5 + 2) / 3 = 2 rows; each cell is (1080 - 6 * 4) / 3 =
        // 352 pixels, and the bitmap is 6 + 2 * 358 = 722 high.
        int cell = (COLLAGE_SIZE - SPACING * (columns + 1)) / columns;
        Bitmap result = Bitmap.createBitmap(COLLAGE_SIZE, SPACING + rows * (cell + SPACING), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < photos.size(); i++) {
            Bitmap photo = decode(photos.get(i).path, cell);
            // A photo that cannot be read leaves its cell white, and the other photos keep their
            // places.
            if (photo == null) {
                continue;
            }
            int side = Math.min(photo.getWidth(), photo.getHeight());
            // This is the largest centred square of the photo, so wide or tall photos are cropped
            // rather than stretched.
            Rect src = new Rect((photo.getWidth() - side) / 2, (photo.getHeight() - side) / 2,
                    (photo.getWidth() + side) / 2, (photo.getHeight() + side) / 2);
            int left = SPACING + (i % columns) * (cell + SPACING);
            int top = SPACING + (i / columns) * (cell + SPACING);
            canvas.drawBitmap(photo, src, new Rect(left, top, left + cell, top + cell), null);
            // Each photo is released right after it is drawn, so only one decoded photo is held at
            // a time.
            photo.recycle();
        }
        return result;
    }

    /** Decodes at the smallest power-of-two reduction that keeps the short side at least size. */
    private static Bitmap decode(String path, int size) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The first pass reads only bounds. With a 3000-pixel short side and a 352 cell the loop
        // stops at 8, since 3000 / 16 = 187 is below 352, so the photo decodes at about 375.
        int shortSide = Math.min(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (shortSide / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
