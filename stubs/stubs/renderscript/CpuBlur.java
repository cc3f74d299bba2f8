// Stand-in for RenderScript's blur intrinsic (native on a device): a Gaussian blur computed on the CPU.
package stubs.renderscript;

import android.graphics.Bitmap;

public class CpuBlur {

    /**
     * Blurs source into target (same size): a Gaussian whose kernel reaches radius pixels to each
     * side (sigma = radius / 3), run along rows then columns; edge pixels are repeated.
     */
    public static void blur(Bitmap source, Bitmap target, float radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // Any radius is accepted here, fractional or above 25; RenderScript's blur intrinsic
        // throws from setRadius unless the radius lies in (0, 25].
        int reach = (int) Math.ceil(radius);
        float[] kernel = new float[2 * reach + 1];
        float sigma = Math.max(radius / 3f, 0.01f);
        float sum = 0;
        for (int i = -reach; i <= reach; i++) {
            kernel[i + reach] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + reach];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        int[] rows = new int[pixels.length];
        pass(pixels, rows, width, height, kernel, true);
        pass(rows, pixels, width, height, kernel, false);
        target.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static void pass(int[] in, int[] out, int width, int height, float[] kernel, boolean alongRows) {
        int reach = kernel.length / 2;
        int length = alongRows ? width : height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float a = 0, r = 0, g = 0, b = 0;
                int at = alongRows ? x : y;
                for (int k = -reach; k <= reach; k++) {
                    int p = Math.min(length - 1, Math.max(0, at + k));
                    int c = alongRows ? in[y * width + p] : in[p * width + x];
                    float w = kernel[k + reach];
                    a += w * (c >>> 24);
                    r += w * ((c >> 16) & 0xff);
                    g += w * ((c >> 8) & 0xff);
                    b += w * (c & 0xff);
                }
                out[y * width + x] = (Math.round(a) << 24) | (Math.round(r) << 16) | (Math.round(g) << 8) | Math.round(b);
            }
        }
    }
}
