/*
 * Runs MagicTaskManager.getMagicPhotofromTF from start to finish under Robolectric, with
 * TensorFlowInferenceInterface replaced by RecordingInference, which records every tensor fed to
 * it and answers with the inverted input. Each test writes a solid-colour PNG into the cache
 * folder and calls render. render starts the task and polls the main looper until the callback
 * delivers a result map or a failure code. The tests then check the square sizes, style vector and
 * pixel floats the shadow collected, together with the returned bitmap and the saved file. The
 * shadow keeps its records in static fields that outlive a single render, so reset clears the
 * counters and lists before every test.
 */
package com.ralderex.app.magic.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.ralderex.app.common.utils.callback.ResultCallback;
import com.ralderex.app.magic.task.MagicTaskManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Native graphics give bitmaps real pixel data, which the compress, decode and getPixel colour
 * checks depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StylizeTaskTest.RecordingInference.class)
public class StylizeTaskTest {
    /**
     * The shadowed constructor ignores this asset path, so no model is ever loaded.
     */
    private static final String MODEL = "file:///android_asset/stylize_quantized.pb";

    /** Records what the task feeds the graph and answers with the inverted input. */
    @Implements(TensorFlowInferenceInterface.class)
    public static class RecordingInference {
        /**
         * One entry per "input" feed, in order: a retry adds another edge, so the list length
         * counts the attempts and the values show how the square shrank.
         */
        static final List<Long> sizes = new ArrayList<>();
        /**
         * Copied so fetch can invert exactly what was fed; fetch therefore needs an "input" feed
         * before it in the same render.
         */
        static float[] input;
        static float[] styles;
        /**
         * While non-null, every run throws with this message, so a test can choose the error text
         * the task has to classify.
         */
        static String failure;
        static int closed;

        /**
         * Empty so that building the interface touches no assets.
         */
        @Implementation
        protected void __constructor__(AssetManager assets, String model) {
        }

        @Implementation
        protected void feed(String name, float[] src, long... dims) {
            // The input must be 4-D with dims[1] equal to dims[2], so every picture goes in as a
            // square; that edge is what gets recorded.
            if ("input".equals(name)) {
                assertEquals(4, dims.length);
                assertEquals(dims[1], dims[2]);
                sizes.add(dims[1]);
                input = src.clone();
            } else if ("style_num".equals(name)) {
                // The style tensor must be 1-D and its declared length must match its data.
                assertArrayEquals(new long[]{src.length}, dims);
                styles = src.clone();
            }
        }

        /**
         * Does nothing when it succeeds; the "output" is produced later in fetch.
         */
        @Implementation
        protected void run(String[] outputs, boolean stats) {
            if (failure != null) {
                throw new IllegalStateException(failure);
            }
        }

        @Implementation
        protected void fetch(String name, float[] dst) {
            // Each float becomes 1 - input at the same index, e.g. red 200/255 comes back as
            // 55/255. dst may not be longer than the recorded input.
            for (int i = 0; i < dst.length; i++) {
                dst[i] = 1f - input[i];
            }
        }

        @Implementation
        protected void close() {
            closed++;
        }
    }

    /**
     * Written by the callback: result on success, failCode on failure. render clears both first,
     * so they always describe the latest render.
     */
    private Map result;
    private int failCode;

    /**
     * The shadow's fields are static and survive from test to test, so counters and lists are
     * cleared here; input and styles are simply overwritten by the next feed.
     */
    @Before
    public void reset() {
        RecordingInference.sizes.clear();
        RecordingInference.failure = null;
        RecordingInference.closed = 0;
    }

    /**
     * A w×h PNG filled with rgb(200, 60, 20) and named after its size, so calling again with the
     * same size overwrites the same file.
     */
    private String picture(int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 60, 20));
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), w + "x" + h + ".png");
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f.getPath();
    }

    private void render(String path, int style) throws InterruptedException {
        result = null;
        failCode = 0;
        // The output is named "style<n>_x.jpg", and 26 is passed alongside the style index; a new
        // manager is built for every render.
        new MagicTaskManager(RuntimeEnvironment.getApplication()).getMagicPhotofromTF("style" + style + "_x.jpg", path, MODEL, 26, style,
                new ResultCallback<Map>() {
                    @Override
                    public void onSuccess(Map map) {
                        result = map;
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        failCode = code;
                    }
                });
        // Waits at most 1000 × 10 ms (about 10 s). Idling the main looper on every round lets
        // callbacks posted there run, and the loop ends as soon as either field is set.
        for (int i = 0; i < 1000 && result == null && failCode == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Bitmap rendered() {
        // Throws NullPointerException if the last render failed or never finished, because result
        // is then null.
        return (Bitmap) result.get("changed_photo");
    }

    @Test
    public void theSquareIsTheStepAboveTheLongerSideAndOnlyLargerPicturesShrinkKeepingTheirShape() throws Exception {
        // 1600x1200 goes in as a 1280 square and comes back 1280x960 (both sides × 0.8). 400x600
        // goes into a 720 square and 100x80 into a 512 square, and both keep their original size.
        render(picture(1600, 1200), 1);
        assertEquals(1280, rendered().getWidth());
        assertEquals(960, rendered().getHeight());
        render(picture(400, 600), 1);
        assertEquals(400, rendered().getWidth());
        assertEquals(600, rendered().getHeight());
        render(picture(100, 80), 1);
        assertEquals(100, rendered().getWidth());
        assertEquals(Long.valueOf(1280), RecordingInference.sizes.get(0));
        assertEquals(Long.valueOf(720), RecordingInference.sizes.get(1));
        assertEquals(Long.valueOf(512), RecordingInference.sizes.get(2));
    }

    @Test
    public void theStyleIsOneOfTwentySixAndPixelsTravelAsRgbFractions() throws Exception {
        // A 600x400 picture with style 3: the style vector must be 26 floats with a single 1 at
        // index 3.
        render(picture(600, 400), 3);
        float[] styles = new float[26];
        styles[3] = 1f;
        assertArrayEquals(styles, RecordingInference.styles, 0f);

        // 720 square: the picture starts at (60, 160); the rest is black.
        float[] in = RecordingInference.input;
        // Pixels are laid out row by row with three floats each (no alpha). Centring 600x400 in
        // 720 gives offsets (720-600)/2 = 60 and (720-400)/2 = 160, so (360, 360) lies inside the
        // picture.
        int centre = (360 * 720 + 360) * 3;
        assertEquals(200 / 255f, in[centre], 1e-6);
        assertEquals(60 / 255f, in[centre + 1], 1e-6);
        assertEquals(20 / 255f, in[centre + 2], 1e-6);
        assertEquals(0f, in[0], 0f);
        // Row 160, column 59 is the padding pixel just left of the picture, so it must stay zero.
        assertEquals(0f, in[(160 * 720 + 59) * 3], 0f);

        Bitmap out = rendered();
        // Channels are truncated back to 0..255: 1 - 200/255 gives 54 or 55.
        for (int px : new int[]{out.getPixel(0, 0), out.getPixel(599, 399)}) {
            assertEquals(0xFF, Color.alpha(px));
            assertEquals(55, Color.red(px), 1);
            assertEquals(195, Color.green(px), 1);
            assertEquals(235, Color.blue(px), 1);
        }
        Uri saved = (Uri) result.get("changed_photo_uri");
        // The URI must point into the temp folder under the requested file name and hold an image
        // that decodes.
        assertEquals(new File(MagicFileUtils.getTempFolderPath(RuntimeEnvironment.getApplication()), "style3_x.jpg").getPath(), saved.getPath());
        FileInputStream file = new FileInputStream(saved.getPath());
        assertNotNull(BitmapFactory.decodeStream(file));
        file.close();
    }

    @Test
    public void eachRenderClosesItsSessionWhetherItWorkedOrNot() throws Exception {
        render(picture(100, 80), 1);
        render("/no/such/picture.png", 1);
        // One success and one unreadable path both count, so close runs on both paths.
        assertEquals(2, RecordingInference.closed);
    }

    @Test
    public void anUnreadablePictureIsADataErrorAndOutOfMemoryRetriesDownToMemoryError() throws Exception {
        // A missing file fails with code 12 before anything is fed to the graph.
        render("/no/such/picture.png", 1);
        assertEquals(12, failCode);
        assertTrue(RecordingInference.sizes.isEmpty());

        String path = picture(600, 400);
        RecordingInference.failure = "OOM when allocating tensor";
        render(path, 1);
        assertEquals(13, failCode);
        // Each out-of-memory run retries with a smaller square from 720 down to 128, six attempts
        // in all, and then fails with code 13.
        assertEquals("[720, 512, 384, 256, 192, 128]", RecordingInference.sizes.toString());

        RecordingInference.sizes.clear();
        RecordingInference.failure = "Invalid argument";
        render(path, 1);
        // Any other run error fails with code 12 after one attempt and no retry.
        assertEquals(12, failCode);
        assertEquals(1, RecordingInference.sizes.size());
    }
}
