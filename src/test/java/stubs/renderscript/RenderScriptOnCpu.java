/*
 * Robolectric shadows: each bitmap Allocation keeps its own ARGB_8888 copy, copyTo writes that
 * copy back, and forEach blurs the input's copy into the output's.
 */
package stubs.renderscript;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * RenderScript's work is native: under Robolectric its native calls do nothing, so a blur hands
 * back its input unchanged. These shadows (for @Config(shadows = ...)) give bitmap allocations
 * their pixels and run the blur intrinsic on the CPU (CpuBlur); the framework's Java side stays.
 */
public class RenderScriptOnCpu {

    @Implements(Allocation.class)
    public static class BitmapAllocation {
        private Bitmap pixels;

        @Implementation
        protected static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
            Allocation allocation = reflector(AllocationReflector.class).createFromBitmap(rs, b);
            ((BitmapAllocation) Shadow.extract(allocation)).pixels = b.copy(Bitmap.Config.ARGB_8888, true);
            return allocation;
        }

        @Implementation
        protected void copyTo(Bitmap b) {
            int[] colours = new int[pixels.getWidth() * pixels.getHeight()];
            pixels.getPixels(colours, 0, pixels.getWidth(), 0, 0, pixels.getWidth(), pixels.getHeight());
            b.setPixels(colours, 0, pixels.getWidth(), 0, 0, pixels.getWidth(), pixels.getHeight());
        }
    }

    @Implements(ScriptIntrinsicBlur.class)
    public static class BlurOnCpu {
        @RealObject
        private ScriptIntrinsicBlur real;
        private float radius;
        private Allocation input;

        @Implementation
        protected void setRadius(float radius) {
            // The framework's range check stays.
            reflector(BlurReflector.class, real).setRadius(radius);
            this.radius = radius;
        }

        @Implementation
        protected void setInput(Allocation input) {
            // Unlike the framework's setInput, this skips its check against 1D allocations and
            // does not bind the input to the script.
            this.input = input;
        }

        @Implementation
        protected void forEach(Allocation output) {
            CpuBlur.blur(((BitmapAllocation) Shadow.extract(input)).pixels,
                    ((BitmapAllocation) Shadow.extract(output)).pixels, radius);
        }
    }

    @ForType(Allocation.class)
    interface AllocationReflector {
        @Static
        @Direct
        Allocation createFromBitmap(RenderScript rs, Bitmap b);
    }

    @ForType(ScriptIntrinsicBlur.class)
    interface BlurReflector {
        @Direct
        void setRadius(float radius);
    }
}
