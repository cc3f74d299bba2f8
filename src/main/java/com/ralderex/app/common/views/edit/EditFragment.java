/*
 * Base for the editor's tools. onCreateView takes the display's current bitmap as source, makes a
 * preview copy whose longest side is at most PREVIEW_SIZE, and stacks a PictureView above the
 * controls the subclass builds. Each settings change calls refresh, which asks the subclass for a
 * preview and hands it to the PictureView with the number of source pixels per preview pixel.
 * done() renders the full-size source on a background thread, writes a PNG, and on the UI thread
 * gives the file and bitmap to the display before closeWith reports to the OnHideListener. Shared
 * helpers follow: choice, colour and seek rows, finger strokes in source coordinates, and the
 * alpha/eraser setting mode.
 */
package com.ralderex.app.common.views.edit;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lionmobi.cfilter.display.MagicImageDisplay;
import com.lionmobi.cfilter.utils.FileUtils;
import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.common.views.edit.sticker.EraserSeekBar;
import com.ralderex.app.util.BackgroundExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * One editor tool. When it opens it takes the picture the display holds, shows a preview of its
 * edit above its controls, and on done() writes the result to a temporary PNG that becomes the
 * display's picture. reset() drops the edit and closes the tool.
 */
public abstract class EditFragment extends Fragment {

    /**
     * The activity's side of closing. onDiscard comes only from reset, and onHide comes on every
     * close with applied as its single extra argument. onSuccess follows only a successful save.
     */
    public interface OnHideListener {
        void onDiscard(BeautyActivity.EditType type);

        void onHide(BeautyActivity.EditType type, boolean... cacheData);

        void onSuccess(BeautyActivity.EditType type);
    }

    /** Longest side of the preview picture. */
    private static final int PREVIEW_SIZE = 1280;

    /**
     * Passed back on every listener call so the activity knows which tool closed.
     */
    private final BeautyActivity.EditType type;
    private OnHideListener onHideListener;
    /**
     * True from the start of a save until its result reaches the UI thread; done() ignores calls
     * in between.
     */
    private boolean saving;
    /** The picture as it was when the tool opened; tools never change it. */
    protected Bitmap source;
    /**
     * Either source itself, when it already fits within PREVIEW_SIZE, or a smaller scaled copy;
     * null when there is no source.
     */
    private Bitmap previewSource;
    /**
     * Created in onCreateView; subclasses read its scale and touch points in source coordinates.
     */
    protected PictureView pictureView;

    protected EditFragment(BeautyActivity.EditType type) {
        this.type = type;
    }

    public void setOnHideListener(OnHideListener onHideListener) {
        this.onHideListener = onHideListener;
    }

    /** Builds the tool's controls and clears its settings; called each time the tool opens. */
    protected abstract View createControls(Context context);

    /** Draws the edit on a copy of picture; k is picture's width over the source's width. */
    protected abstract Bitmap render(Bitmap picture, float k);

    /**
     * done() calls this only after source is known to be non-null; false closes the tool without
     * writing a file.
     */
    protected abstract boolean hasChanges();

    /** What the preview shows; tools that mark the picture instead of changing it override this. */
    protected Bitmap preview(Bitmap picture, float k) {
        return render(picture, k);
    }

    /** Draws marks over the preview, in source coordinates. */
    protected void drawOverlay(Canvas canvas) {
    }

    /** Touches on the preview; point() gives them in source coordinates. */
    protected boolean onPictureTouch(MotionEvent event) {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        MagicImageDisplay display = display();
        source = display != null ? display.getBitmap() : null;
        previewSource = null;
        if (source != null) {
            // The scale is capped at 1 so small pictures are never enlarged. For a 4000x3000
            // source it is 1280/4000 = 0.32, which gives a 1280x960 preview.
            float scale = Math.min(1f, PREVIEW_SIZE / (float) Math.max(source.getWidth(), source.getHeight()));
            // max(1, ...) keeps a very thin picture from getting a zero-pixel side after rounding.
            previewSource = scale < 1f ? Bitmap.createScaledBitmap(source,
                    Math.max(1, Math.round(source.getWidth() * scale)),
                    Math.max(1, Math.round(source.getHeight() * scale)), true) : source;
        }
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Being clickable makes the root consume touches on the tool's background instead of
        // passing them to views behind it.
        root.setClickable(true);
        root.setBackgroundColor(0xFFFAFAFA);
        // pictureView exists before createControls runs, so any refresh the controls trigger has a
        // view to update.
        pictureView = new PictureView(context, this);
        root.addView(pictureView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(createControls(context), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Draws the first preview once createControls has reset the tool's settings.
        refresh();
        return root;
    }

    /** Renders the preview again after a change of the tool's settings. */
    protected void refresh() {
        // Before onCreateView there is no view, so changes that arrive early are ignored.
        if (pictureView == null) {
            return;
        }
        if (previewSource == null) {
            pictureView.setPicture(null, 1f);
            return;
        }
        // previewSource being non-null implies that source is too. k is the preview width over the
        // source width, e.g. 1280/4000 = 0.32, and the view gets 1/k = 3.125 source pixels per
        // preview pixel.
        float k = previewSource.getWidth() / (float) source.getWidth();
        pictureView.setPicture(preview(previewSource, k), 1f / k);
    }

    /** Applies the edit to the whole picture and hands it to the display. */
    public void done() {
        final Activity activity = getActivity();
        // Guards against a second tap while a save runs and against a fragment already detached
        // from its activity.
        if (saving || activity == null) {
            return;
        }
        if (source == null || !hasChanges()) {
            closeWith(false);
            return;
        }
        saving = true;
        // The loading dialog is shown and made non-cancelable so the user cannot back out while
        // the background save runs.
        if (activity instanceof BeautyActivity && ((BeautyActivity) activity).loadingDialog != null) {
            ((BeautyActivity) activity).loadingDialog.show();
            ((BeautyActivity) activity).updateLoadingDialogCancelable(false);
        }
        // Captured in a final local so the background task works on the picture as it was when the
        // save began.
        final Bitmap picture = source;
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap result = null;
                Uri uri = null;
                // Catching Throwable means an out-of-memory error in render or a failed write
                // leaves uri null, and the tool then closes unapplied instead of crashing the
                // worker.
                try {
                    result = render(picture, 1f);
                    uri = writeTemp(activity, result);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                final Bitmap finalResult = result;
                final Uri finalUri = uri;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the finishing check so the flag never stays set.
                        saving = false;
                        if (activity.isFinishing()) {
                            return;
                        }
                        // Looked up again on the UI thread because the display may be gone by now.
                        MagicImageDisplay display = display();
                        if (finalUri == null || display == null) {
                            // A failed render or write, or a display that went away, closes
                            // without applying anything.
                            closeWith(false);
                            return;
                        }
                        // The display gets both the new file and the new bitmap before
                        // closeWith(true) reports success.
                        display.setmOriginBitmapUri(finalUri);
                        display.setImageBitmap(finalResult);
                        closeWith(true);
                    }
                });
            }
        });
    }

    /** Drops the edit; the display keeps the picture it had. */
    public void reset() {
        // onDiscard comes before onHide, which closeWith(false) sends next.
        if (onHideListener != null) {
            onHideListener.onDiscard(type);
        }
        closeWith(false);
    }

    public void hideEdition() {
        reset();
    }

    /** Closes the tool. The hide comes first, so a save started by onSuccess keeps its dialog. */
    protected void closeWith(boolean applied) {
        // With a listener, closing is left to it. Without one, only the loading dialog is
        // dismissed and the fragment stays where it is.
        if (onHideListener != null) {
            onHideListener.onHide(type, applied);
            if (applied) {
                onHideListener.onSuccess(type);
            }
        } else if (getActivity() instanceof BeautyActivity) {
            ((BeautyActivity) getActivity()).dismissLoadingDialog();
        }
    }

    /**
     * Returns null when the fragment is detached or hosted by another activity; display() then
     * returns null and the setting helpers skip their activity calls.
     */
    protected BeautyActivity beautyActivity() {
        Activity activity = getActivity();
        return activity instanceof BeautyActivity ? (BeautyActivity) activity : null;
    }

    protected MagicImageDisplay display() {
        BeautyActivity activity = beautyActivity();
        return activity != null ? activity.getMagicImageDisplay() : null;
    }

    private static Uri writeTemp(Context context, Bitmap bitmap) throws java.io.IOException {
        // Falls back to the app's cache directory when the temp folder is missing and cannot be
        // created.
        File dir = new File(FileUtils.encodeTempEditFolder(context));
        if (!dir.exists() && !dir.mkdirs()) {
            dir = context.getCacheDir();
        }
        // The millisecond timestamp gives each save its own file name.
        File file = new File(dir, "edit_" + System.currentTimeMillis() + ".png");
        OutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // Closed in finally so a failing compress still releases the file; the exception still
            // reaches done().
            out.close();
        }
        return Uri.fromFile(file);
    }

    /** A mutable copy of picture to draw on. */
    protected static Bitmap copyOf(Bitmap picture) {
        // Canvas can draw only on a mutable bitmap, so tools copy before drawing; ARGB_8888 keeps
        // an alpha channel that erasing can clear.
        return picture.copy(Bitmap.Config.ARGB_8888, true);
    }

    protected static Bitmap applyColorMatrix(Bitmap picture, ColorMatrix matrix) {
        // Draws into a new bitmap of the same size, so the input bitmap is left unchanged.
        Bitmap out = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(out).drawBitmap(picture, 0, 0, paint);
        return out;
    }

    // ---- small controls shared by the tools ----

    public interface Choice {
        void chosen(int index);
    }

    /**
     * colorRow offers these in order, and the first one is the starting colour.
     */
    protected static final int[] COLORS = {0xFFFFFFFF, 0xFF000000, 0xFFE53935, 0xFFFDD835, 0xFF43A047,
            0xFF1E88E5, 0xFF8E24AA, 0xFFFF7043};

    /** The colour the colour row has chosen. */
    protected int color;

    /** For controls whose change needs only the preview rendered again. */
    protected final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    protected int dp(Context context, float value) {
        // Converts density-independent units to pixels; at density 2, a value of 36 becomes 72.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** A row of buttons, one per label (or per colour when labels is null); the first starts chosen. */
    protected LinearLayout choiceRow(Context context, String[] labels, int[] colors, final Choice choice) {
        final LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        // Labels win when both arrays are given; when labels is null, colors must not be.
        int count = labels != null ? labels.length : colors.length;
        int size = dp(context, 36);
        for (int i = 0; i < count; i++) {
            final int index = i;
            View button;
            if (labels != null) {
                Button b = new Button(context);
                b.setText(labels[i]);
                b.setAllCaps(false);
                b.setMinWidth(0);
                button = b;
            } else {
                button = new View(context);
                button.setBackgroundColor(colors[i]);
            }
            // Labelled buttons share the row's width equally, while colour swatches are fixed
            // squares of size by size.
            LinearLayout.LayoutParams params = labels != null
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(size, size);
            params.setMargins(dp(context, 3), dp(context, 3), dp(context, 3), dp(context, 3));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    markChosen(row, index);
                    choice.chosen(index);
                }
            });
            row.addView(button, params);
        }
        // Only the look of the first button is set and choice is not called, so each tool sets its
        // own starting value to match index 0.
        markChosen(row, 0);
        return row;
    }

    /** A row of the COLORS that sets color, starting at the first; then (may be null) runs after a choice. */
    protected LinearLayout colorRow(Context context, final Runnable then) {
        // Reset on every call so the colour agrees with the first swatch, which is marked as
        // chosen.
        color = COLORS[0];
        return choiceRow(context, null, COLORS, new Choice() {
            @Override
            public void chosen(int index) {
                color = COLORS[index];
                if (then != null) {
                    then.run();
                }
            }
        });
    }

    /** An empty vertical layout for a tool's rows of controls. */
    protected static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    protected static void markChosen(LinearLayout row, int index) {
        for (int i = 0; i < row.getChildCount(); i++) {
            // The chosen child is selected and fully opaque; the others are half transparent.
            row.getChildAt(i).setSelected(i == index);
            row.getChildAt(i).setAlpha(i == index ? 1f : 0.5f);
        }
    }

    /** A labelled seek bar; change (may be null) runs on every move. */
    protected View seekRow(Context context, String label, SeekBar bar, int max, int progress, final Runnable change) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        if (label != null) {
            TextView text = new TextView(context);
            text.setText(label);
            text.setMinWidth(dp(context, 80));
            row.addView(text);
        }
        // Max and progress are set before the listener is attached, so the starting value does not
        // run change.
        bar.setMax(max);
        bar.setProgress(progress);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // fromUser is not checked, so programmatic setProgress calls also run change.
                if (change != null) {
                    change.run();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        row.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return row;
    }

    // ---- finger strokes, in source coordinates ----

    /** A stroke of the finger; a tap leaves a dot. */
    protected static class Stroke {
        /**
         * Points are in source coordinates, so a stroke keeps its place whatever size the preview
         * is.
         */
        public final Path path = new Path();
        public final float width;

        public Stroke(float[] start, float width) {
            this.width = width;
            path.moveTo(start[0], start[1]);
            // The 0.1-pixel segment gives the path some length, so a round-capped paint draws a
            // dot even if the finger never moves.
            path.lineTo(start[0] + 0.1f, start[1]);
        }
    }

    /** Draws the last stroke on to p; false when there is none. */
    protected static boolean extendLast(List<? extends Stroke> strokes, float[] p) {
        if (strokes.isEmpty()) {
            return false;
        }
        // Adds a straight segment from the stroke's last point to p; callers feed each move point
        // in order.
        strokes.get(strokes.size() - 1).path.lineTo(p[0], p[1]);
        return true;
    }

    /** A paint for round-ended strokes. */
    protected static Paint strokePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    /** Clears what lies under the rubs from canvas. */
    protected static void rubOut(Canvas canvas, List<? extends Stroke> rubs) {
        Paint rubber = strokePaint();
        // CLEAR makes covered pixels fully transparent, so this only shows as holes on a bitmap
        // that has alpha.
        rubber.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        for (Stroke rub : rubs) {
            // Each rub keeps its own width, so changing the eraser size later does not alter
            // earlier rubs.
            rubber.setStrokeWidth(rub.width);
            canvas.drawPath(rub.path, rubber);
        }
    }

    // ---- the screen's setting mode: the alpha bar and the eraser over a picked item ----

    /** 0 without a setting, 2 with the alpha bar, 3 with the eraser. */
    private int setting;
    /**
     * alphaBar, alphaRow and eraserBar stay null until addSettingBars runs; changedAlphaLayout
     * checks alphaRow on behalf of all three.
     */
    private SeekBar alphaBar;
    private View alphaRow;
    protected EraserSeekBar eraserBar;

    protected int setting() {
        return setting;
    }

    public boolean isInSetting() {
        return setting != 0;
    }

    /** 2 shows the alpha bar, 3 the eraser; any other value leaves the setting. */
    public void changedAlphaLayout(int mode) {
        // Mode 3 sets setting to 3, for example, while 1 or View.INVISIBLE set it to 0.
        setting = mode == 2 || mode == 3 ? mode : 0;
        if (alphaRow != null) {
            alphaRow.setVisibility(setting == 2 ? View.VISIBLE : View.GONE);
            eraserBar.setVisibility(setting == 3 ? View.VISIBLE : View.GONE);
            // Loading the item's opacity into the bar fires its listener, which writes the same
            // value back through setSettingAlpha.
            if (setting == 2 && settingAlpha() >= 0) {
                alphaBar.setProgress(settingAlpha());
            }
        }
    }

    /** The opacity (0..255) the alpha bar edits, or -1 while there is nothing to edit. */
    protected int settingAlpha() {
        // The default -1 keeps the alpha bar from writing anything; subclasses with an editable
        // item override this.
        return -1;
    }

    /** Sets the opacity the alpha bar edits; called only while settingAlpha() is not -1. */
    protected void setSettingAlpha(int alpha) {
    }

    /** Adds the alpha bar and the eraser bar to controls, out of the setting. */
    protected void addSettingBars(Context context, LinearLayout controls) {
        alphaBar = new SeekBar(context);
        // The alpha bar runs 0..255 and starts fully opaque.
        alphaRow = seekRow(context, "\u03b1", alphaBar, 255, 255, new Runnable() {
            @Override
            public void run() {
                // Moves are ignored unless the alpha bar is the active setting and a subclass
                // reports an item whose opacity can change.
                if (setting == 2 && settingAlpha() >= 0) {
                    setSettingAlpha(alphaBar.getProgress());
                }
            }
        });
        controls.addView(alphaRow);
        eraserBar = new EraserSeekBar(context);
        eraserBar.setMax(100);
        // The eraser bar runs 0..100 and starts at 30.
        eraserBar.setProgress(30);
        controls.addView(eraserBar);
        // View.INVISIBLE is neither 2 nor 3, so both bars start hidden and the fragment starts
        // outside the setting.
        changedAlphaLayout(View.INVISIBLE);
    }

    /** Shows the screen's setting buttons and the alpha bar. */
    protected void enterSetting() {
        BeautyActivity activity = beautyActivity();
        if (activity != null) {
            activity.showSettingBottom();
        }
        // The activity's setting buttons show even when the bars were never added;
        // changedAlphaLayout then only records the mode.
        changedAlphaLayout(2);
    }

    /** Hides the screen's setting buttons and leaves the setting. */
    protected void leaveSetting() {
        BeautyActivity activity = beautyActivity();
        if (activity != null) {
            activity.hideSettingBottom();
        }
        changedAlphaLayout(View.INVISIBLE);
    }

    /**
     * Shows a picture fitted in the middle and reports touches to its tool. unit is the number of
     * source pixels per picture pixel, so marks and touches use source coordinates.
     */
    public static class PictureView extends View {
        private final EditFragment owner;
        /**
         * Bitmap filtering smooths the preview when it is drawn scaled.
         */
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        /**
         * toView maps source coordinates to view pixels and toSource maps them back; onDraw
         * rebuilds both on every draw.
         */
        private final Matrix toView = new Matrix();
        private final Matrix toSource = new Matrix();
        private Bitmap picture;
        /**
         * Starts at 1, so a picture set without scaling treats its pixels and source pixels alike.
         */
        private float unit = 1f;

        public PictureView(Context context, EditFragment owner) {
            super(context);
            this.owner = owner;
        }

        public void setPicture(Bitmap picture, float unit) {
            this.picture = picture;
            this.unit = unit;
            invalidate();
        }

        /** The view scale: view pixels per source pixel. */
        public float scale() {
            // Only the x scale is read because the fit scale is uniform. For a 1280-wide preview
            // of a 4000-wide source shown 1080 wide, this is 0.84375 / 3.125 = 0.27.
            float[] values = new float[9];
            toView.getValues(values);
            return values[Matrix.MSCALE_X];
        }

        /** Point i of event in source coordinates. */
        public float[] point(MotionEvent event, int i) {
            float[] p = {event.getX(i), event.getY(i)};
            // toSource is set in onDraw, so before the first draw it is the identity and points
            // stay in view pixels.
            toSource.mapPoints(p);
            return p;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (picture == null || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            // The smaller of the two ratios fits the whole picture; a 1280x960 picture in a
            // 1080x1600 view gets s = 0.84375 and is drawn at 1080x810.
            float s = Math.min(getWidth() / (float) picture.getWidth(), getHeight() / (float) picture.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(s, s);
            // Centres the scaled picture; in the example it sits (1600 - 810) / 2 = 395 pixels
            // down.
            matrix.postTranslate((getWidth() - picture.getWidth() * s) / 2f, (getHeight() - picture.getHeight() * s) / 2f);
            canvas.drawBitmap(picture, matrix, paint);
            toView.set(matrix);
            // Pre-scaling by 1/unit first turns source coordinates into picture pixels and then
            // applies the fit, so the overlay lines up with the preview.
            toView.preScale(1f / unit, 1f / unit);
            toView.invert(toSource);
            // save and restore keep the overlay's transform from affecting any later drawing on
            // this canvas.
            canvas.save();
            canvas.concat(toView);
            owner.drawOverlay(canvas);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Invalidating redraws the overlay after a tool has taken the touch; touches it does
            // not take fall back to normal View handling.
            if (picture != null && owner.onPictureTouch(event)) {
                invalidate();
                return true;
            }
            return super.onTouchEvent(event);
        }
    }
}
