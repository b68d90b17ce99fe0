/*
 * Resamples one bitmap into another by passing the mode's numeric code and both bitmaps straight
 * to a native call.
 */
package app.media;

import android.graphics.Bitmap;

import com.seldanix.forge.NativeBridge.NativeBridge;
import com.seldanix.forge.NativeBridge.ResampleMode;

public class BitmapResampler {
    public static void resample(ResampleMode mode, final Bitmap bitmapSrc, final Bitmap bitmapDst) {
        NativeBridge.NativeImageResample(mode.getCode(), bitmapSrc, bitmapDst);
    }
}
