/*
 * Builds an ordered list of filter codes, shows them as a scrolling row of buttons, and renders
 * the picture with the chosen one. createControls fills the list in a fixed order: "none", the
 * preset codes, "crayon", "sketch", then the downloaded codes, skipping any code that indexOf
 * already finds. showCodes rebuilds the row, applies a pending cached code first, and marks the
 * chosen button; tapping a button stores its code and calls refresh. render sends codes containing
 * "sketch" or "crayon" to a per-pixel sketch, and every other code to a colour matrix picked by
 * the words it contains.
 */
package com.ralderex.app.common.views.edit.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.lionmobi.cfilter.data.preset.FilterCodes;
import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.beauty.render.BeautyFilter;
import com.ralderex.app.common.views.FilterPanel;
import com.ralderex.app.common.views.edit.EditFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Applies one of the filters the app lists: "none", the preset codes, the built-in crayon and
 * sketch, and the downloaded filters. A code handed in by setCacheFilterCode is chosen when the
 * tool opens, or at once when it is open.
 */
public class FilterEditFragment extends EditFragment {

    /**
     * Button positions in the row match indexes in this list, so an index from choiceRow maps
     * straight back to a code; no two entries are equal under indexOf's comparison.
     */
    private final List<String> codes = new ArrayList<>();
    /**
     * Once the controls exist this always holds an entry of codes; "none" makes hasChanges false
     * and leaves the picture untouched.
     */
    private String code = "none";
    /**
     * A code waiting to be chosen; null when nothing is pending, and reset to null once showCodes
     * applies it.
     */
    private String cacheFilterCode;
    private HorizontalScrollView scroll;

    public FilterEditFragment() {
        super(BeautyActivity.EditType.Filter);
    }

    public void setCacheFilterCode(String filterCode) {
        cacheFilterCode = filterCode;
        // scroll is only set by createControls, and until both conditions hold the pending code
        // simply waits for createControls to call showCodes.
        if (scroll != null && getView() != null) {
            showCodes();
        }
    }

    @Override
    protected View createControls(Context context) {
        codes.clear();
        codes.add("none");
        for (String preset : FilterCodes.codes) {
            add(preset);
        }
        add("crayon");
        add("sketch");
        for (String downloaded : FilterPanel.getDownloadFilters(context)) {
            add(downloaded);
        }
        code = "none";
        scroll = new HorizontalScrollView(context);
        showCodes();
        return scroll;
    }

    /** Lists the codes as buttons; a cached code is added when missing and chosen. */
    private void showCodes() {
        // When code is missing from the list this is -1, and the Math.max below then marks the
        // first button, "none".
        int chosen = codes.indexOf(code);
        if (cacheFilterCode != null) {
            // A cached code differing only in case or a ".filter" part matches an existing entry
            // and adds nothing, so the listed spelling is the one kept.
            add(cacheFilterCode);
            // This cannot be -1, since the add call just made sure a matching entry exists.
            chosen = indexOf(cacheFilterCode);
            code = codes.get(chosen);
            cacheFilterCode = null;
        }
        // The listener reads the list at tap time; it is the same list the labels were built from,
        // so the index always fits.
        LinearLayout row = choiceRow(scroll.getContext(), codes.toArray(new String[codes.size()]), null, new Choice() {
            @Override
            public void chosen(int index) {
                code = codes.get(index);
                refresh();
            }
        });
        // Each button takes its natural size, so a long row grows wider than the screen and
        // scrolls instead of being squeezed.
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        markChosen(row, Math.max(0, chosen));
        // A scroll view holds a single child, so the old row has to go before the new one is
        // added.
        scroll.removeAllViews();
        scroll.addView(row);
        // While the tool opens, onCreateView renders the preview itself.
        if (getView() != null) {
            refresh();
        }
    }

    private void add(String filterCode) {
        // Null codes are ignored and codes indexOf already finds are skipped, so repeated
        // downloads never duplicate a button.
        if (filterCode != null && indexOf(filterCode) < 0) {
            codes.add(filterCode);
        }
    }

    /** Codes match ignoring case; a ".filter" suffix is not part of the code. */
    private int indexOf(String filterCode) {
        // Every ".filter" in the text is removed, not only a trailing one; "Sepia.filter" and
        // "sepia" both become "sepia" and match.
        String wanted = filterCode.toLowerCase(Locale.US).replace(".filter", "");
        for (int i = 0; i < codes.size(); i++) {
            if (codes.get(i).toLowerCase(Locale.US).replace(".filter", "").equals(wanted)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected boolean hasChanges() {
        return !"none".equals(code);
    }

    @Override
    protected Bitmap render(Bitmap picture, float k) {
        // Checks use substrings, and "sketch" is tested first, so a code containing both words
        // gets the plain pencil sketch.
        String name = code.toLowerCase(Locale.US);
        if (name.contains("sketch")) {
            return sketch(picture, false);
        }
        if (name.contains("crayon")) {
            return sketch(picture, true);
        }
        return applyColorMatrix(picture, tone(name));
    }

    /**
     * Pencil sketch: grey levels dodged by their blurred negative, which leaves the edges dark on
     * white. The crayon look keeps the colours in a few flat steps and darkens them by the same
     * edges.
     */
    private static Bitmap sketch(Bitmap picture, boolean crayon) {
        int w = picture.getWidth();
        int h = picture.getHeight();
        // The whole picture is held as one int per pixel, plus a second array of the same size for
        // the negative.
        int[] pixels = new int[w * h];
        picture.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] negative = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // The negative is stored as an opaque grey pixel so the blur can treat it as an
            // ordinary picture.
            int g = 255 - luma(pixels[i]);
            negative[i] = 0xFF000000 | g << 16 | g << 8 | g;
        }
        // The blur radius is a 150th of the shorter side, at least 2; a 1200×900 picture gets 900
        // / 150 = 6.
        negative = BeautyFilter.blur(negative, w, h, Math.max(2, Math.min(w, h) / 150));
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int g = luma(p);
            // Colour dodge: where the blurred negative equals 255 − g the result is 255, so flat
            // areas turn white and only edges stay dark. With g = 100 and a blurred negative of
            // 120 the result is 100 × 255 / 135 = 188. Math.max avoids a zero divisor when the
            // negative is 255.
            int dodge = Math.min(255, g * 255 / Math.max(1, 255 - (negative[i] & 0xFF)));
            if (crayon) {
                // The dodge value becomes a 0..1 shade that darkens the stepped colour along
                // edges.
                float shade = dodge / 255f;
                int r = Math.round(step(p >> 16 & 0xFF) * shade);
                int gg = Math.round(step(p >> 8 & 0xFF) * shade);
                int b = Math.round(step(p & 0xFF) * shade);
                // The source alpha is kept; only the colour bits change.
                pixels[i] = (p & 0xFF000000) | r << 16 | gg << 8 | b;
            } else {
                pixels[i] = (p & 0xFF000000) | dodge << 16 | dodge << 8 | dodge;
            }
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    private static int luma(int p) {
        // The weights add up to 256, so the shift divides by 256 and white stays at (255 × 256) >>
        // 8 = 255.
        return ((p >> 16 & 0xFF) * 77 + (p >> 8 & 0xFF) * 150 + (p & 0xFF) * 29) >> 8;
    }

    /** Five flat steps per channel. */
    private static int step(int v) {
        // Rounds to the nearest multiple of 64, giving 0, 64, 128, 192 and 255; for example 100
        // becomes 132 / 64 = 2 × 64 = 128, and 240 becomes 256, capped at 255.
        return Math.min(255, (v + 32) / 64 * 64);
    }

    /**
     * The colour tone a code names. Codes that name no known tone get a light tint of their own,
     * turned round the colour wheel by the code.
     */
    private static ColorMatrix tone(String name) {
        ColorMatrix m = new ColorMatrix();
        // The groups are tried in this order and the first word found wins, so "gold" lands in the
        // warm group before the "old" of the sepia group is tested; short words such as "bw" or
        // "old" also match inside longer codes.
        if (has(name, "gray", "grey", "mono", "bw", "noir", "black")) {
            m.setSaturation(0f);
        } else if (has(name, "warm", "sun", "amber", "gold")) {
            // Red is raised by a tenth, blue lowered to 85%, and 8 is added to each channel.
            m.set(scale(1.1f, 1.0f, 0.85f, 8f));
        } else if (has(name, "sepia", "vintage", "retro", "old", "nostalgia")) {
            // Each output colour is a weighted sum of the input red, green and blue, which gives
            // the brown cast; alpha passes through unchanged.
            m.set(new float[]{
                    0.393f, 0.769f, 0.189f, 0, 0,
                    0.349f, 0.686f, 0.168f, 0, 0,
                    0.272f, 0.534f, 0.131f, 0, 0,
                    0, 0, 0, 1, 0});
        } else if (has(name, "invert", "negative")) {
            // Each colour channel becomes 255 minus itself; alpha is kept.
            m.set(new float[]{-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0});
        } else if (has(name, "fade", "film", "matte")) {
            m.setSaturation(0.75f);
            // postConcat applies the scale after the saturation; black rises to 30 and white drops
            // to 255 × 0.85 + 30 ≈ 247, a flat, washed look.
            m.postConcat(scale(0.85f, 0.85f, 0.85f, 30f));
        } else if (has(name, "vivid", "lomo", "pop", "bright")) {
            m.setSaturation(1.5f);
            // After the saturation boost, 1.15x − 19 leaves x ≈ 127 about where it was, pushes
            // darker values down and lighter values up, and clamps at 0 and 255.
            m.postConcat(scale(1.15f, 1.15f, 1.15f, -19f));
        } else if (has(name, "cool", "cold", "blue", "ice", "winter")) {
            m.set(scale(0.9f, 1.0f, 1.15f, 0f));
        } else if (has(name, "pink", "rose", "sweet", "romance")) {
            m.set(scale(1.08f, 0.95f, 1.04f, 10f));
        } else if (has(name, "green", "fresh", "forest")) {
            m.set(scale(0.95f, 1.1f, 0.95f, 0f));
        } else {
            // The remainder of the hash lies in −359..359, so the absolute value is an angle of
            // 0..359 degrees; the same code always gets the same tint. The three gains are 2.094
            // radians (a third of a turn) apart and stay within 0.88..1.12; at angle 0 red gets
            // 1.12 while green and blue each get 0.94.
            double a = Math.toRadians(Math.abs(name.hashCode() % 360));
            m.set(scale((float) (1 + 0.12 * Math.cos(a)), (float) (1 + 0.12 * Math.cos(a - 2.094)),
                    (float) (1 + 0.12 * Math.cos(a + 2.094)), 0f));
        }
        return m;
    }

    private static boolean has(String name, String... words) {
        for (String word : words) {
            if (name.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A per-channel gain plus the same offset on red, green and blue, with alpha left as it is.
     */
    private static ColorMatrix scale(float r, float g, float b, float add) {
        return new ColorMatrix(new float[]{
                r, 0, 0, 0, add,
                0, g, 0, 0, add,
                0, 0, b, 0, add,
                0, 0, 0, 1, 0});
    }
}
