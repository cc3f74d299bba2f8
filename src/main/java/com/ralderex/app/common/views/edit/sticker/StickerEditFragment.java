/*
 * Loads sticker groups from asset folders and from downloaded folders named with "sticker_id",
 * shows group icons and the chosen group's stickers in two scrolling rows, and places a tapped
 * sticker on the picture. Each placed sticker keeps its bitmap, centre and scale in source units,
 * its alpha and its own eraser strokes; drawMarks paints them in order and drawOverlay frames the
 * picked one. Touch input picks the top sticker under the finger, drags it with one finger, scales
 * it by the ratio of two-finger distances, or in eraser mode adds strokes in the sticker's own
 * pixels. pick links the picked sticker to the alpha and eraser bars.
 */
package com.ralderex.app.common.views.edit.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lionmobi.photoedit.sticker.StickerData;
import com.ralderex.app.R;
import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.common.views.edit.MarkEditFragment;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.util.image.ImageLoader;
import com.ralderex.app.utils.MediaFileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Places stickers from the app's assets and from downloaded sticker folders. A touch picks the
 * top sticker under the finger; one finger moves it, two fingers scale it. While a sticker is
 * picked the screen's alpha and eraser buttons show: alpha sets its opacity, the eraser rubs parts
 * of it out.
 */
public class StickerEditFragment extends MarkEditFragment {

    /** Asset folders, named by the English text of these strings. */
    private static final int[] ASSET_GROUPS = {R.string.sticker_emoji, R.string.sticker_animal,
            R.string.sticker_cartoon_emoji, R.string.sticker_cartoon_food};
    /**
     * Decoded images whose longer side is over this are scaled down to it before placing.
     */
    private static final int MAX_STICKER_SIZE = 512;

    private static class Group {
        /**
         * For asset groups this is the asset folder and the paths are asset paths; otherwise it is
         * the folder name and the paths are absolute files.
         */
        String name;
        boolean asset;
        final List<String> paths = new ArrayList<>();
    }

    private static class Placed {
        Bitmap image;
        /**
         * Cached result of erased(); set to null whenever rubs change so it is rebuilt.
         */
        Bitmap erased;
        /**
         * Eraser strokes in the sticker's own pixel coordinates, so they follow it when it is
         * moved or scaled.
         */
        final List<Stroke> rubs = new ArrayList<>();
        /**
         * x and y are the sticker's centre in source coordinates.
         */
        float x;
        float y;
        /** Source pixels per sticker pixel. */
        float scale;
        int alpha = 255;

        /**
         * Centres the bitmap on the origin, scales it, then moves it to (x, y); for a 300×300
         * sticker at scale 2 centred on (500, 400), pixel (0, 0) goes to (−150, −150), then (−300,
         * −300), then (200, 100).
         */
        Matrix matrix() {
            Matrix m = new Matrix();
            m.setTranslate(-image.getWidth() / 2f, -image.getHeight() / 2f);
            m.postScale(scale, scale);
            m.postTranslate(x, y);
            return m;
        }

        /** The sticker with its rubbed-out parts cleared; rebuilt after each rub. */
        Bitmap erased() {
            if (rubs.isEmpty()) {
                return image;
            }
            if (erased == null) {
                // A mutable copy is rubbed once and reused until the touch code clears erased
                // after a new stroke.
                erased = image.copy(Bitmap.Config.ARGB_8888, true);
                rubOut(new Canvas(erased), rubs);
            }
            return erased;
        }
    }

    private final List<Group> groups = new ArrayList<>();
    private final List<Placed> placed = new ArrayList<>();
    private Placed current;
    /**
     * −1 means no sticker folder is waiting to be shown.
     */
    private int cacheTargetStickerId = -1;
    private boolean needSaveEmpty;
    private ArrayList<StickerData> stickerData;
    private LinearLayout groupRow;
    private LinearLayout stickerRow;
    /**
     * The previous finger point in source units; one-finger drags move the sticker by the change
     * from it.
     */
    private float lastX;
    private float lastY;
    /**
     * Finger distance and sticker scale when the pinch began; a startDistance of 0 means no pinch
     * is running.
     */
    private float startDistance;
    private float startScale;

    public StickerEditFragment() {
        super(BeautyActivity.EditType.Sticker);
    }

    /** Stickers handed over by the camera; kept for the session. */
    public void updateStickerData(ArrayList<StickerData> stickerData) {
        this.stickerData = stickerData;
    }

    /** Shows the downloaded folder of this sticker id when the tool opens, or at once when open. */
    public void setCacheTargetStickerId(int stickerId) {
        cacheTargetStickerId = stickerId;
        if (stickerRow != null && getView() != null) {
            showTargetGroup();
        }
    }

    public void setNeedSaveEmpty(boolean needSaveEmpty) {
        this.needSaveEmpty = needSaveEmpty;
    }

    /** The alpha bar edits the picked sticker. */
    @Override
    protected int settingAlpha() {
        return current == null ? -1 : current.alpha;
    }

    @Override
    protected void setSettingAlpha(int alpha) {
        current.alpha = alpha;
        // Only the picture view is redrawn, as drawMarks reads alpha straight from the sticker.
        pictureView.invalidate();
    }

    @Override
    protected View createControls(Context context) {
        placed.clear();
        current = null;
        // Groups are read again on each opening, so folders downloaded since then appear.
        loadGroups(context);
        LinearLayout controls = column(context);
        groupRow = new LinearLayout(context);
        stickerRow = new LinearLayout(context);
        for (int i = 0; i < groups.size(); i++) {
            final int index = i;
            Group group = groups.get(i);
            // A group's icon is its first sticker; loadGroups keeps only groups with at least one,
            // so index 0 exists.
            ImageView icon = thumbnail(context, group, 0);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGroup(index);
                }
            });
            groupRow.addView(icon);
        }
        controls.addView(scrolling(context, groupRow));
        controls.addView(scrolling(context, stickerRow));
        addSettingBars(context, controls);
        // The first group is shown by default, then replaced by a pending target group if one
        // matches.
        if (!groups.isEmpty()) {
            showGroup(0);
        }
        if (cacheTargetStickerId != -1) {
            showTargetGroup();
        }
        return controls;
    }

    private void loadGroups(Context context) {
        groups.clear();
        for (int id : ASSET_GROUPS) {
            Group group = new Group();
            group.asset = true;
            // The English text is used so the asset folder name is the same in every device
            // language.
            group.name = AnalyticsUtils.getLocalizedResources(context, new Locale("en")).getString(id);
            try {
                // If listing fails the error is printed and the group, left empty, is skipped
                // below.
                String[] names = context.getAssets().list(group.name);
                if (names != null) {
                    for (String name : names) {
                        group.paths.add(group.name + File.separator + name);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!group.paths.isEmpty()) {
                groups.add(group);
            }
        }
        File[] folders = new File(MediaFileUtils.getFilesDirForSticker(context)).listFiles();
        if (folders != null) {
            // Folders and, below, their files are sorted so the rows keep a stable order between
            // openings.
            Arrays.sort(folders);
            for (File folder : folders) {
                // Only directories whose names start with "sticker_id" count; empty ones are
                // skipped.
                String[] names = folder.isDirectory() && folder.getName().startsWith("sticker_id") ? folder.list() : null;
                if (names != null && names.length > 0) {
                    Arrays.sort(names);
                    Group group = new Group();
                    group.name = folder.getName();
                    for (String name : names) {
                        group.paths.add(new File(folder, name).getAbsolutePath());
                    }
                    groups.add(group);
                }
            }
        }
    }

    private void showTargetGroup() {
        for (int i = 0; i < groups.size(); i++) {
            // For id 12 this looks for a folder named "sticker_id12"; with no match the id stays
            // pending for a later call.
            if (groups.get(i).name.equals("sticker_id" + cacheTargetStickerId)) {
                // Cleared before showing, so the target is applied once.
                cacheTargetStickerId = -1;
                showGroup(i);
                return;
            }
        }
    }

    private void showGroup(int index) {
        Context context = stickerRow.getContext();
        final Group group = groups.get(index);
        stickerRow.removeAllViews();
        for (int i = 0; i < group.paths.size(); i++) {
            final String path = group.paths.get(i);
            ImageView image = thumbnail(context, group, i);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each thumbnail keeps its own group and path, so a tap places exactly that
                    // sticker.
                    add(group.asset, path);
                }
            });
            stickerRow.addView(image);
        }
        for (int i = 0; i < groupRow.getChildCount(); i++) {
            // The chosen group's icon is selected and fully opaque; the others are dimmed to half.
            groupRow.getChildAt(i).setSelected(i == index);
            groupRow.getChildAt(i).setAlpha(i == index ? 1f : 0.5f);
        }
    }

    private ImageView thumbnail(Context context, Group group, int i) {
        ImageView image = new ImageView(context);
        int size = dp(context, 48);
        int pad = dp(context, 4);
        image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        image.setPadding(pad, pad, pad, pad);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (group.asset) {
            ImageLoader.loadAssetsImage(context, group.paths.get(i), image);
        } else {
            ImageLoader.loadLocalFileImage(context, group.paths.get(i), image);
        }
        return image;
    }

    private static View scrolling(Context context, LinearLayout row) {
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    /** Puts the sticker in the middle, a third of the picture wide, and picks it. */
    private void add(boolean asset, String path) {
        // Without a source picture there is nothing to size or place a sticker against.
        if (source == null) {
            return;
        }
        Bitmap image = null;
        try {
            if (asset) {
                InputStream in = getActivity().getAssets().open(path);
                try {
                    image = BitmapFactory.decodeStream(in);
                } finally {
                    // The stream is closed even when decoding throws; any failure leaves image
                    // null and nothing is placed.
                    in.close();
                }
            } else {
                image = BitmapFactory.decodeFile(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (image == null) {
            return;
        }
        // A 1024×768 image gives fit = 512 / 1024 = 0.5 and becomes 512×384; images already within
        // the limit keep fit = 1 and stay as they are.
        float fit = Math.min(1f, MAX_STICKER_SIZE / (float) Math.max(image.getWidth(), image.getHeight()));
        if (fit < 1f) {
            image = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * fit)),
                    Math.max(1, Math.round(image.getHeight() * fit)), true);
        }
        Placed sticker = new Placed();
        sticker.image = image;
        sticker.x = source.getWidth() / 2f;
        sticker.y = source.getHeight() / 2f;
        // Scale is chosen so the sticker spans a third of the source width: a 250-pixel sticker on
        // a 1500-wide source gets 500 / 250 = 2.
        sticker.scale = source.getWidth() / 3f / image.getWidth();
        placed.add(sticker);
        // Picking the new sticker opens or updates the alpha and eraser bars for it.
        pick(sticker);
        pictureView.invalidate();
    }

    private void pick(Placed sticker) {
        current = sticker;
        if (sticker == null) {
            leaveSetting();
        } else if (setting() == 0) {
            enterSetting();
        } else {
            changedAlphaLayout(setting());
        }
    }

    @Override
    public void done() {
        // Unpicking first closes the setting bars before the tool ends.
        pick(null);
        // When asked to, an empty session still closes through closeWith(true) instead of the base
        // class's done.
        if (needSaveEmpty && source != null && placed.isEmpty()) {
            // The sticker screen saves the picture even when no sticker was placed.
            closeWith(true);
            return;
        }
        super.done();
    }

    @Override
    public void reset() {
        pick(null);
        super.reset();
    }

    @Override
    protected boolean hasChanges() {
        return !placed.isEmpty();
    }

    @Override
    protected void drawMarks(Canvas canvas) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        for (Placed sticker : placed) {
            // Each sticker's own alpha is applied as it is drawn.
            paint.setAlpha(sticker.alpha);
            canvas.drawBitmap(sticker.erased(), sticker.matrix(), paint);
        }
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        super.drawOverlay(canvas);
        if (current != null) {
            // The frame starts in sticker pixels and is mapped to source units; the matrix only
            // scales and moves, so the box stays upright.
            RectF frame = new RectF(0, 0, current.image.getWidth(), current.image.getHeight());
            current.matrix().mapRect(frame);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFFFFFFFF);
            // Dividing by pictureView.scale() makes the line thinner in source units as that scale
            // grows.
            paint.setStrokeWidth(2f / pictureView.scale());
            canvas.drawRect(frame, paint);
        }
    }

    /** The point in the sticker's own pixels, or null when it misses the sticker. */
    private static float[] inside(Placed sticker, float[] p, boolean anywhere) {
        // The inverse takes a source point back into the sticker's own pixels for the bounds test.
        Matrix inverse = new Matrix();
        sticker.matrix().invert(inverse);
        float[] q = {p[0], p[1]};
        inverse.mapPoints(q);
        // Edges count as hits, since all four comparisons include equality.
        boolean hit = q[0] >= 0 && q[1] >= 0 && q[0] <= sticker.image.getWidth() && q[1] <= sticker.image.getHeight();
        // With anywhere set the point is returned even off the sticker, so eraser strokes can
        // begin or pass outside it.
        return hit || anywhere ? q : null;
    }

    @Override
    protected boolean onPictureTouch(MotionEvent event) {
        float[] p = pictureView.point(event, 0);
        int action = event.getActionMasked();
        // Eraser mode needs a picked sticker; with none the touch falls through to normal picking.
        if (setting() == 3 && current != null) {
            float[] q = inside(current, p, true);
            if (action == MotionEvent.ACTION_DOWN) {
                // The brush is 2% to 22% of the sticker's pixel width, so its size on screen
                // follows the sticker's scale.
                current.rubs.add(new Stroke(q, current.image.getWidth() * (0.02f + 0.2f * eraserBar.getProgress() / eraserBar.getMax())));
            } else if (action == MotionEvent.ACTION_MOVE) {
                extendLast(current.rubs, q);
            }
            // Dropping the cached copy makes the next erased() call rebuild it with the new
            // stroke.
            current.erased = null;
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                Placed hit = null;
                // Search runs from the end because later stickers are drawn on top; a tap on empty
                // space picks null and closes the bars.
                for (int i = placed.size() - 1; i >= 0 && hit == null; i--) {
                    if (inside(placed.get(i), p, false) != null) {
                        hit = placed.get(i);
                    }
                }
                pick(hit);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch starts only when exactly a second finger lands on a picked sticker.
                if (current != null && event.getPointerCount() == 2) {
                    startDistance = distance(event);
                    startScale = current.scale;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    // The startDistance check keeps a division by zero out and ignores pinches
                    // that did not start on a picked sticker; from 200 to 300 pixels apart, a
                    // scale of 1.5 becomes 2.25.
                    if (event.getPointerCount() >= 2 && startDistance > 0) {
                        current.scale = startScale * distance(event) / startDistance;
                    } else if (event.getPointerCount() == 1) {
                        // One finger moves the sticker by the change since the previous event.
                        current.x += p[0] - lastX;
                        current.y += p[1] - lastY;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                startDistance = 0;
                // The finger that stays moves on from where it is.
                p = pictureView.point(event, event.getActionIndex() == 0 ? 1 : 0);
                break;
            default:
                break;
        }
        // Stored after every action, so the next move is measured from this point.
        lastX = p[0];
        lastY = p[1];
        return true;
    }

    private static float distance(MotionEvent event) {
        // Uses the first two pointers only; any further fingers do not change the scale.
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
