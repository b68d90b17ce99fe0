/*
 * getResource creates a NativeBridgeCaller for a resource id. getTextWidth and
 * getOneLineTextDrawWidth cast the given Object back to NativeBridgeCaller and return its invoke
 * or invokeArray result.
 */
package com.seldanix.forge.NativeBridge;

import com.seldanix.forge.Resource.NativeBridgeCaller;

public class TextMeasureBridge {

    public static Object getResource(int resId) {
        return NativeBridgeCaller.create(resId);
    }

    public static int getTextWidth(Object resource, Object[] textInfo, int[] imageRect) {
        return ((NativeBridgeCaller) resource).invoke(textInfo, imageRect);
    }

    public static int[] getOneLineTextDrawWidth(Object resource, Object[] textInfo, int[] imageRect) {
        return ((NativeBridgeCaller) resource).invokeArray(textInfo, imageRect);
    }
}
