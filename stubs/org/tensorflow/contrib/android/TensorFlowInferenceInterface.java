// Stand-in for TensorFlow Mobile's inference interface: no graph is loaded; run() recolours the fed pixels by the fed style weights.
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.util.HashMap;
import java.util.Map;

public class TensorFlowInferenceInterface {
    private final Map<String, float[]> feeds = new HashMap<>();
    private final Map<String, long[]> shapes = new HashMap<>();
    private final Map<String, float[]> outputs = new HashMap<>();

    public TensorFlowInferenceInterface(AssetManager assets, String modelPath) {
    }

    public void feed(String inputName, float[] src, long... dims) {
        feeds.put(inputName, src.clone());
        shapes.put(inputName, dims);
    }

    /**
     * The fed tensor whose last dimension is 3 holds RGB pixels in 0..1; a rank-1 tensor holds
     * one weight per style. Every output is the weighted mix of the per-style colourings of the
     * pixels, or the pixels unchanged when the weights add up to 0.
     */
    public void run(String[] outputNames, boolean enableStats) {
        float[] pixels = null;
        float[] styles = new float[0];
        for (Map.Entry<String, long[]> shape : shapes.entrySet()) {
            long[] dims = shape.getValue();
            if (dims.length == 1) {
                styles = feeds.get(shape.getKey());
            } else if (dims.length > 1 && dims[dims.length - 1] == 3) {
                pixels = feeds.get(shape.getKey());
            }
        }
        if (pixels == null) {
            throw new IllegalStateException("no RGB input was fed");
        }
        float total = 0f;
        for (float w : styles) {
            total += w;
        }
        float[] result = pixels.clone();
        if (total != 0f) {
            // Style s tints towards a hue spaced evenly round the colour wheel.
            float[][] tints = new float[styles.length][3];
            for (int s = 0; s < styles.length; s++) {
                for (int c = 0; c < 3; c++) {
                    tints[s][c] = (float) (0.5 + 0.5 * Math.cos(2 * Math.PI * ((double) s / styles.length + c / 3.0)));
                }
            }
            for (int p = 0; p + 2 < pixels.length; p += 3) {
                float luma = 0.299f * pixels[p] + 0.587f * pixels[p + 1] + 0.114f * pixels[p + 2];
                for (int c = 0; c < 3; c++) {
                    float mixed = 0f;
                    for (int s = 0; s < styles.length; s++) {
                        if (styles[s] != 0f) {
                            mixed += styles[s] * (0.7f * luma * tints[s][c] + 0.3f * pixels[p + c]);
                        }
                    }
                    result[p + c] = Math.max(0f, Math.min(1f, mixed / total));
                }
            }
        }
        outputs.clear();
        for (String name : outputNames) {
            outputs.put(name, result);
        }
    }

    public void fetch(String outputName, float[] dst) {
        float[] output = outputs.get(outputName);
        if (output == null) {
            throw new IllegalStateException("output " + outputName + " was not run");
        }
        System.arraycopy(output, 0, dst, 0, Math.min(output.length, dst.length));
    }

    /** Lets go of the fed and fetched tensors, as the real interface closes its session and graph. */
    public void close() {
        feeds.clear();
        shapes.clear();
        outputs.clear();
    }
}
