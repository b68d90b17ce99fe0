/*
 * Turns the renderer's shared-view layout into a Bundle keyed by field name and posts it through
 * the EventPump under the track id string.
 */
package com.seldanix.forge.Compontents;

import android.os.Bundle;
import android.util.Log;

import app.media.EventPump;

public class SharedViewEventPump extends EventPump {

    void onSharedViewLayout(String track_id_str, int[] layouts, final long mat4multiPtr) {
        // layouts must hold at least seven ints, in the order visible, x, y, width, height,
        // z-order, dw; a shorter array throws ArrayIndexOutOfBoundsException.
        int v = layouts[0];
        int x = layouts[1];
        int y = layouts[2];
        int width = layouts[3];
        int height = layouts[4];
        int order = layouts[5];
        int dw = layouts[6];

        Log.d("SharedViewEventPump","onSharedViewLayout " +
                " track_id_str=" + track_id_str +
                " v="+v +
                " z-order=" + order +
                " x=" + x +
                " y=" + y +
                " width=" + width +
                " height=" + height);

        Bundle bundle = new Bundle();
        bundle.putInt("visible", v);
        bundle.putInt("x", x);
        bundle.putInt("y", y);
        bundle.putInt("width", width);
        bundle.putInt("height", height);
        bundle.putInt("order", order);
        bundle.putInt("dw", dw);
        // Only the pointer value travels in the Bundle; the matrix it points at is not read here.
        bundle.putLong("mat4", mat4multiPtr);

        this.post(track_id_str,bundle);
    }
}
