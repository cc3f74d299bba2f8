/*
 * Whitens brushed pixels: blue rises toward the larger of red and green, then each channel moves a
 * fifth of the way to white before mix blends the result in.
 */
package com.ralderex.app.beauty.render;

/**
 * Tooth whitening under the brush: painted pixels lose their yellow cast and get lighter. The
 * eraser takes the whitening away again.
 */
public class EraserFilter extends BrushEffect {

    public EraserFilter() {
        super(0xFFFFFFFF);
    }

    @Override
    protected int blend(int pixel, int color, float amount) {
        int r = pixel >> 16 & 0xFF;
        int g = pixel >> 8 & 0xFF;
        int b = pixel & 0xFF;
        // Yellow is blue falling short of red and green; blue is raised toward them.
        int warm = Math.max(r, g);
        if (b < warm) {
            // Example: r 200, g 180, b 100 gives warm 200 and b 170; the next three lines make r
            // 211, g 195 and b 187.
            b += Math.round((warm - b) * 0.7f);
        }
        r += Math.round((255 - r) * 0.2f);
        g += Math.round((255 - g) * 0.2f);
        b += Math.round((255 - b) * 0.2f);
        return mix(pixel, r, g, b, Math.min(1f, amount / OPACITY));
    }
}
