/*
 * Works on a copy of the pixels in up to three stages. Skin-only smoothing runs first. A 256-entry
 * lookup curve then does whitening and brightening, and a red lift gives the rosy tone. The four
 * parameters live in one array, which setBeautyLevel replaces and setBeautyParam sets by
 * reference. The input bitmap is not written to; a new bitmap is returned unless every effect is
 * zero.
 */
package com.ralderex.app.beauty.render;

import android.graphics.Bitmap;

import com.ralderex.app.beauty.render2.ImageRenderer;

/**
 * Skin smoothing, whitening, a rosy tone and brightening, worked out on the pixels.
 * The parameters are {smooth, white, tone, bright}: smooth and white act as they fall below 1,
 * tone and bright as they rise above 0. {1, 1, 0, 0} leaves the picture as it is.
 */
public class BeautyFilter implements ImageRenderer.BeautyFunction {

    private float[] beautyParam = {1f, 1f, 0f, 0f};

    /** One-key beauty: 0 is off, and each level up smooths, whitens and brightens more. */
    public void setBeautyLevel(int level) {
        // Example: level 5 gives {0.4, 0.8, 0.1, 0.1}, which apply reads as smoothing 0.6,
        // whitening 0.2, tone 0.1 and brightening 0.1. From level 9 up, the smoothing passes 1 and
        // is clamped there.
        beautyParam = new float[]{1f - 0.12f * level, 1f - 0.04f * level, 0.02f * level, 0.02f * level};
    }

    public void setBeautyParam(float[] beautyParam) {
        // The array is kept, not copied, and must hold at least four values. Later edits to it
        // change the next render.
        this.beautyParam = beautyParam;
    }

    public float[] getBeautyParam() {
        return beautyParam;
    }

    @Override
    public Bitmap apply(Bitmap picture, float k) {
        // Each parameter becomes a strength in 0..1, so an out-of-range value acts as the nearest
        // end.
        float smooth = clamp(1f - beautyParam[0]);
        float white = clamp(1f - beautyParam[1]);
        float tone = clamp(beautyParam[2]);
        float bright = clamp(beautyParam[3]);
        if (smooth == 0f && white == 0f && tone == 0f && bright == 0f) {
            return picture;
        }
        int w = picture.getWidth();
        int h = picture.getHeight();
        int[] pixels = new int[w * h];
        picture.getPixels(pixels, 0, w, 0, 0, w, h);
        if (smooth > 0f) {
            smooth(pixels, w, h, smooth);
        }
        // Whitening lifts the darker tones on a log curve; brightening adds evenly.
        int[] curve = new int[256];
        // Example with white 0.2 and bright 0.1: beta is 5, so 64 maps to 255 * ln(64/255 * 4 + 1)
        // / ln 5 ≈ 110. Adding 255 * 0.3 * 0.1 ≈ 7.65 gives 118. Before brightening, 0 stays 0 and
        // 255 stays 255.
        double beta = 1 + 20 * white;
        for (int v = 0; v < 256; v++) {
            double c = white > 0 ? 255 * Math.log(v / 255.0 * (beta - 1) + 1) / Math.log(beta) : v;
            curve[v] = Math.min(255, (int) Math.round(c + 255 * 0.3 * bright));
        }
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = curve[p >> 16 & 0xFF];
            int g = curve[p >> 8 & 0xFF];
            int b = curve[p & 0xFF];
            // Only red is lifted toward 255. With tone 0.1, a red of 118 becomes 118 + 137 * 0.03
            // ≈ 122.
            r = Math.min(255, Math.round(r + (255 - r) * 0.3f * tone));
            // The alpha of the original pixel is kept through the mask.
            pixels[i] = (p & 0xFF000000) | r << 16 | g << 8 | b;
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Blends each pixel toward its blurred neighbourhood, but only on skin tones and only where the
     * blur differs little from the pixel, so edges such as eyes and lips stay sharp.
     */
    private static void smooth(int[] pixels, int w, int h, float strength) {
        // The radius scales with the picture: 1200 by 1600 gives 10, and any picture under 240
        // pixels on its short side gets 1.
        int[] blurred = blur(pixels, w, h, Math.max(1, Math.min(w, h) / 120));
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = p >> 16 & 0xFF;
            int g = p >> 8 & 0xFF;
            int b = p & 0xFF;
            int q = blurred[i];
            int br = q >> 16 & 0xFF;
            int bg = q >> 8 & 0xFF;
            int bb = q & 0xFF;
            // Cb and Cr are the JFIF YCbCr chroma values of the original pixel.
            float cb = 128 - 0.1687f * r - 0.3313f * g + 0.5f * b;
            float cr = 128 + 0.5f * r - 0.4187f * g - 0.0813f * b;
            // Skin lies in Cb 77..127 and Cr 133..173; the weight fades over 10 units outside.
            float skin = clamp(1f - Math.max(0f, Math.max(77 - cb, cb - 127)) / 10f)
                    * clamp(1f - Math.max(0f, Math.max(133 - cr, cr - 173)) / 10f);
            // Example: a summed channel difference of 30 gives an edge weight of 0.6, and 75 or
            // more gives 0. Likewise, a Cb of 70 gives a skin weight of 0.3.
            float edge = clamp(1f - (Math.abs(r - br) + Math.abs(g - bg) + Math.abs(b - bb)) / 75f);
            // The mix is at most the strength, which apply keeps within 0..1. Each channel
            // therefore ends between the pixel and its blurred value.
            float mix = strength * skin * edge;
            if (mix > 0f) {
                r += Math.round((br - r) * mix);
                g += Math.round((bg - g) * mix);
                b += Math.round((bb - b) * mix);
                pixels[i] = (p & 0xFF000000) | r << 16 | g << 8 | b;
            }
        }
    }

    /** Box blur of the colour channels with the given radius; alpha is kept. */
    public static int[] blur(int[] pixels, int w, int h, int radius) {
        int[] across = new int[pixels.length];
        int[] out = new int[pixels.length];
        // Rows first, then columns. The two one-dimensional passes act as a square box of side 2 *
        // radius + 1.
        boxPass(pixels, across, w, h, radius, true);
        boxPass(across, out, w, h, radius, false);
        return out;
    }

    private static void boxPass(int[] in, int[] out, int w, int h, int radius, boolean rows) {
        int lines = rows ? h : w;
        int length = rows ? w : h;
        int step = rows ? 1 : w;
        int span = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = rows ? line * w : line;
            int sr = 0;
            int sg = 0;
            int sb = 0;
            // The first window is centred on index 0 with indices clamped to the line, so the edge
            // pixel counts radius + 1 times. In effect, the line is extended by repeating its
            // border pixels.
            for (int j = -radius; j <= radius; j++) {
                int p = in[start + Math.max(0, Math.min(length - 1, j)) * step];
                sr += p >> 16 & 0xFF;
                sg += p >> 8 & 0xFF;
                sb += p & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                int at = start + i * step;
                // Each average is truncated by integer division. Alpha comes from the input pixel
                // at the same spot.
                out[at] = (in[at] & 0xFF000000) | (sr / span) << 16 | (sg / span) << 8 | (sb / span);
                // The window slides by one: the pixel at i - radius leaves and the one at i +
                // radius + 1 enters, both clamped. Each pixel therefore costs the same whatever
                // the radius.
                int leaving = in[start + Math.max(0, i - radius) * step];
                int entering = in[start + Math.min(length - 1, i + radius + 1) * step];
                sr += (entering >> 16 & 0xFF) - (leaving >> 16 & 0xFF);
                sg += (entering >> 8 & 0xFF) - (leaving >> 8 & 0xFF);
                sb += (entering & 0xFF) - (leaving & 0xFF);
            }
        }
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
