/*
 * Runs style transfer on a local image off the main thread with a TensorFlow model loaded from
 * assets, then saves the result and hands it to a callback. doInBackground loads the bitmap
 * through dotfstyle. prepareBitmap picks a square canvas size, scales and centers the image on a
 * black canvas, and calls stylize, which runs the model on the canvas pixels. The image area is
 * then cropped into resultBitmap. An exception whose text mentions OOM retries one size step
 * smaller, and onPostExecute turns resultBitmap or memoryWeak into onSuccess or a coded onFailure;
 * the fields carry state between these steps, so one instance serves one run.
 */
package com.ralderex.app.magic.process;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.ralderex.app.util.Logger;
import com.ralderex.app.utils.PictureSaver;
import com.ralderex.app.common.utils.callback.ResultCallback;
import com.ralderex.app.main.utils.BitmapLoader;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class StylizeTask extends AsyncTask<Void,Integer,Void> {

    /**
     * Ascending canvas sizes; the order matters because chooseTargetSize scans upward and the OOM
     * retry finds the current size by binarySearch and takes the previous index.
     */
    private static final int[] SIZE_STEPS = {128, 192, 256, 384, 512,720, 1080,1280};

    private ResultCallback<Map> callback;
    private  String modelPath = "file:///android_asset/stylize_quantized.pb";

    private  int styleNum = 26;
    private int targetSize = 512;
    private int width = 0;
    private int height = 0;
    private int maxSides = 0;
    private  int[] intValues = null;
    private  float[] floatValues = null;
    private  Bitmap rgbFrameBitmap = null;
    private  Bitmap desiredSizeTemp = null;
    /**
     * Sized when the fields are initialized, before the constructor assigns styleNum, so it holds
     * 26 entries whatever styleSize is passed.
     */
    private   final float[] styleVals = new float[styleNum];
    private   Bitmap resultBitmap = null;
    private  int x = 0;
    private  int y = 0;
    private Context context;
    private TensorFlowInferenceInterface inferenceInterface;
    private String fileName;
    private String uristr;
    /**
     * Set to 1 when no smaller size is left to retry; onPostExecute then reports code 13 and
     * resets it.
     */
    private int memoryWeak= 0;
    public StylizeTask(Context context, String fileName, String uristr, String models, int styleSize, int styleIndex, ResultCallback<Map> callback){
        this.context = context;
        this.fileName = fileName;
        this.uristr = uristr;
        this.callback = callback;
        modelPath = models;
        styleNum = styleSize;
        // The model is loaded here on the calling thread and closed at the end of doInBackground.
        inferenceInterface = new TensorFlowInferenceInterface(context.getAssets(), modelPath);
        setStyleIndex(styleIndex);
    }

    // Picks the size step just above the longer image side
    private void chooseTargetSize()
    {
        // Each step below maxSides sets targetSize, and the loop stops when the next step is above
        // maxSides. For example, 600 passes 512 and picks 720, and above 1280 it ends at 1280. At
        // or below 128 no step matches, so the earlier targetSize stays. Exactly 512 leaves 384,
        // so that image gets scaled down.
        for (int i = 0; i < SIZE_STEPS.length; i++)
        {
            if (maxSides > SIZE_STEPS[i])
            {
                targetSize = SIZE_STEPS[i];
                if (i + 1 < SIZE_STEPS.length && maxSides < SIZE_STEPS[i + 1])
                {
                    targetSize = SIZE_STEPS[i + 1];
                    break;
                }
            }
        }
    }
    // One-hot vector selecting the style
    private void setStyleIndex(int position)
    {
        // A position outside 0 to styleNum-1 leaves every weight at zero.
        for (int j = 0; j < styleNum; j++) {
            if (j == position) {
                styleVals[j] = 1.0f;
            } else {
                styleVals[j] = 0.0f;
            }
        }
    }
    private void stylize(Bitmap b)
    {
        // Reads the whole square canvas, so intValues must hold targetSize squared pixels, which
        // prepareBitmap allocates just before.
        b.getPixels(intValues, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        for (int i = 0; i < intValues.length; i++)
        {
            final int val = intValues[i];
            // Splits each pixel into red, green and blue floats in 0..1, three per pixel, dropping
            // alpha.
            floatValues[i * 3] = ((val >> 16) & 0xFF) / 255f;
            floatValues[i * 3 + 1] = ((val >> 8) & 0xFF) / 255f;
            floatValues[i * 3 + 2] = (val & 0xFF) / 255f;
        }
        // The input is fed as one image of three channels with the canvas dimensions, together
        // with the one-hot style weights.
        inferenceInterface.feed("input", floatValues, 1, b.getWidth(), b.getHeight(), 3);
        inferenceInterface.feed("style_num", styleVals, styleNum);
        inferenceInterface.run(new String[]{"transformer/expand/conv3/conv/Sigmoid"}, true);
        // The output overwrites the input buffer in place; sigmoid values in 0..1 scale back to
        // 0..255 below.
        inferenceInterface.fetch("transformer/expand/conv3/conv/Sigmoid", floatValues);

        for (int i = 0; i < intValues.length; ++i)
        {
            // Rebuilds opaque pixels by forcing full alpha.
            intValues[i] = 0xFF000000
                    | (((int) (floatValues[i * 3] * 255)) << 16)
                    | (((int) (floatValues[i * 3 + 1] * 255)) << 8)
                    | ((int) (floatValues[i * 3 + 2] * 255));
        }
        b.setPixels(intValues, x, targetSize, x, 0, width, height + y);
    }

    private void prepareBitmap(Bitmap b,boolean onOOM){
        int w = 0;
        int h = 0;
        rgbFrameBitmap = b;
        width = b.getWidth();
        height = b.getHeight();
        maxSides = Math.max(width,height);

        // On retry the size steps down one, so 720 becomes 512. From 128 memoryWeak is set instead
        // and resultBitmap stays null.
        if (onOOM) {
            // Retry with the next smaller size step
            int index = Arrays.binarySearch(SIZE_STEPS,targetSize);
            if (targetSize>SIZE_STEPS[0]){
                if (index!=0){
                    targetSize = SIZE_STEPS[index - 1];
                } else {
                    memoryWeak = 1;
                    return;
                    }
                } else {
                    memoryWeak = 1;
                    return;
                }
        } else {
            chooseTargetSize();
        }
        Logger.e("desiredSize","desiredSize:"+targetSize);
        Logger.e("originalSize:",height+"|"+width);
        // A fresh canvas is built on every attempt; filling it with 0xFF000000 makes the padding
        // opaque black.
        desiredSizeTemp = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888);
        intValues = new int[targetSize*targetSize];                                //目标size
        desiredSizeTemp.getPixels(intValues, 0, desiredSizeTemp.getWidth(), 0, 0, desiredSizeTemp.getWidth(), desiredSizeTemp.getHeight());
        for (int i = 0; i < intValues.length; i++)
        {
            intValues[i] = 0xFF000000;
        }
        desiredSizeTemp.setPixels(intValues, 0, desiredSizeTemp.getWidth(), 0, 0, desiredSizeTemp.getWidth(), desiredSizeTemp.getHeight());
        // Only images larger than the canvas are scaled, keeping the aspect ratio: 2000x1500 with
        // target 1280 becomes 1280x960.
        if (maxSides > targetSize)
        {
            if (width >= height)
            {
                h = (int) (targetSize / (double)width  * height);
                w = targetSize;
                width = w;
                height = h;
                rgbFrameBitmap = Bitmap.createScaledBitmap(rgbFrameBitmap, w, h, false);

            }
            else
            {
                w = (int) (targetSize / (double)height * width);
                h = targetSize;
                width = w;
                height = h;
                rgbFrameBitmap = Bitmap.createScaledBitmap(rgbFrameBitmap, w, h, false);
            }
        }
        // Center the image on the black square canvas
        x = (int) (targetSize/2.0 - width/2);
        y = (int) (targetSize/2.0 - height/2);

        Canvas comboImage = new Canvas(desiredSizeTemp);
        comboImage.drawBitmap(desiredSizeTemp, 0f, 0f, null);
        comboImage.drawBitmap(rgbFrameBitmap, x, y, null);
        // Reallocated so the buffers match this attempt's targetSize, including after a step down.
        intValues =  new int[targetSize * targetSize];
        floatValues =  new float[targetSize * targetSize * 3];
        try {
            stylize(desiredSizeTemp);
            // Crops the image area back out of the canvas, dropping the black padding.
            resultBitmap = Bitmap.createBitmap(desiredSizeTemp, x, y, width, height);
            }
        catch (Exception e)
        {
            resultBitmap = null;
            Logger.e("OOMT", e.toString() +"|"+ targetSize);
            if (e.toString().contains("OOM")) {
                prepareBitmap(rgbFrameBitmap,true);
            }
        }
    }

    /**
     * Only clears references; no bitmap is recycled here.
     */
    public void destroy(){
        if (rgbFrameBitmap!=null){
            rgbFrameBitmap = null;
        }
        if (desiredSizeTemp!=null){
            desiredSizeTemp = null;
        }
        if (resultBitmap!=null){
            resultBitmap = null;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (!isCancelled()){
            dotfstyle();
        }
        // Closed even when the task was cancelled before any work ran.
        inferenceInterface.close();
        return null;
    }

    public void dotfstyle() {
        // uristr is used as a filesystem path and wrapped in a file-scheme Uri.
        Uri uri = new Uri.Builder().scheme("file").path(uristr).build();
        rgbFrameBitmap = BitmapLoader.getLocalBitmap(context,uri);
        if (rgbFrameBitmap == null) {
            Log.d("bitmat", "rgbFrameBitmap is null");
        } else {
            prepareBitmap(rgbFrameBitmap,false);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (resultBitmap != null){
            String filePath = MagicFileUtils.getTempFolderPath(context)+ File.separator+fileName;
            Uri saveUri = PictureSaver.savePicture(context,
                        resultBitmap, filePath);
            Map map = new HashMap();
            map.put("changed_photo_uri",saveUri);
            map.put("changed_photo",resultBitmap);
            callback.onSuccess(map);
        } else {
            Logger.e("OOMT",memoryWeak+"");
            if (memoryWeak==1){
                callback.onFailure(13,"Memory is weak! \nend of other applications or restart the system.");
                 memoryWeak = 0;
            } else {
                callback.onFailure(12,"data error");
            }
        }
    }
}
