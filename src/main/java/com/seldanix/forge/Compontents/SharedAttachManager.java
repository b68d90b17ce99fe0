/*
 * Process-wide static map from integer attach ids to CanvasAttachment objects. putAttach replaces
 * any earlier entry for the same id and accepts null. getAttach returns null for an unknown,
 * removed or null-valued id. The HashMap has no locking of its own.
 */
package com.seldanix.forge.Compontents;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SharedAttachManager {
    static Map<Integer,CanvasAttachment> attachMap = new HashMap<>();

    public static void putAttach(int attachId,CanvasAttachment attach) {
        Log.d("SharedAttachManager","putAttach id="+attachId+" attach is null="+(attach ==null));
        attachMap.put(attachId,attach);
    }

    public static void removeAttach(int attachId) {
        Log.d("SharedAttachManager","removeAttach id="+attachId);

        attachMap.remove(attachId);
    }

    public static CanvasAttachment getAttach(int attachId) {
        return attachMap.get(attachId);
    }
}
