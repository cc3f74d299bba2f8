/*
 * Blurs a bitmap with RenderScript's intrinsic blur at half size, then scales the result back up
 * to the original dimensions.
 */
package com.ralderex.app.market.pip;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BitmapBlur {

    public static Bitmap blurBitmap(Context context, Bitmap bitmap, float radius) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // Working at half size cuts the pixel count to a quarter. For a 1001x800 bitmap,
        // Math.round gives 501x400, and the final scale restores 1001x800.
        float mutiply = 0.5f;// 比例
        int scaleWidth = Math.round(bitmapWidth * mutiply);
        int scaleHeight = Math.round(bitmapHeight * mutiply);
        Bitmap inputBitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth,
                scaleHeight, false);
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);
        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs,
                Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25. Because the blur runs on the
        // half-size image, it spreads about twice as far in original pixels.
        theIntrinsic.setRadius(radius);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        inputBitmap.recycle();
        tmpOut.copyTo(outputBitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        rs.destroy();
        // The caller's bitmap is left untouched; the result is a separate full-size bitmap.
        bitmap = Bitmap.createScaledBitmap(outputBitmap, bitmapWidth,
                bitmapHeight, false);
        outputBitmap.recycle();
        return bitmap;
    }
}
