/*
 * Lipstick and hair colour options, each an ARGB colour plus the path of a solid swatch image.
 * Both enums hand their colour and a prefixed lower-case name to swatch. On the first call for a
 * name, swatch writes the PNG under the system temporary directory, and every call returns the
 * file's path.
 */
package com.ralderex.app.beauty.render2;

import android.graphics.Bitmap;

import com.ralderex.app.beauty.color.ColorOption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The lipstick and hair colours. Each example picture is a swatch of the colour, written once to
 * the temporary folder (the app's cache on a device).
 */
public class ColorPresets {

    public enum LipstickColor implements ColorOption {
        RED(0xFFD32F2F), ROSE(0xFFE91E63), CORAL(0xFFFF7F6B), PINK(0xFFF48FB1),
        BERRY(0xFF9C1B47), PLUM(0xFF6A1B4D), NUDE(0xFFC98B7B), ORANGE(0xFFFF5722);

        private final int color;

        LipstickColor(int color) {
            this.color = color;
        }

        @Override
        public int getColor() {
            return color;
        }

        @Override
        public String getExampleFilePath() {
            // RED gives lip_red.png; the lip_ and hair_ prefixes keep the two enums' files apart.
            return swatch("lip_" + name().toLowerCase(), color);
        }
    }

    public enum HairColor implements ColorOption {
        BLACK(0xFF1B1B1B), DARK_BROWN(0xFF3E2723), CHESTNUT(0xFF6D3B1F), COPPER(0xFFB4582A),
        HONEY_BLONDE(0xFFD6A85C), BURGUNDY(0xFF7B1E3A), ASH_GREY(0xFF9E9E9E), BLUE(0xFF2E4A9E);

        private final int color;

        HairColor(int color) {
            this.color = color;
        }

        @Override
        public int getColor() {
            return color;
        }

        @Override
        public String getExampleFilePath() {
            return swatch("hair_" + name().toLowerCase(), color);
        }
    }

    private static String swatch(String name, int color) {
        File file = new File(new File(System.getProperty("java.io.tmpdir"), "beauty_swatches"), name + ".png");
        // An existing file is reused as is, so each swatch is encoded once per temporary folder.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    // PNG is lossless, so the quality value has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                // Write failures are only printed; the path is returned either way.
                e.printStackTrace();
            }
        }
        return file.getAbsolutePath();
    }
}
