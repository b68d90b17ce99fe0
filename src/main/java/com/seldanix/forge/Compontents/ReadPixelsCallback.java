/*
 * Single-method callback interface taking a width, a height and an IntBuffer.
 */
package com.seldanix.forge.Compontents;

import java.nio.IntBuffer;

public interface ReadPixelsCallback {
    void onReadPixels(int width, int height, IntBuffer buffer);
}
