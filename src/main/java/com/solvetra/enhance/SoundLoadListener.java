/*
 * Receives AudioPool completion events and, under the owner's pendingLock, calls the callback
 * parked for that sound id with the id and status, then removes it.
 */
package com.solvetra.enhance;

import android.util.Log;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;

import app.media.AudioPool;

class SoundLoadListener implements AudioPool.PoolListener {
    final JSISoundPool owner;

    SoundLoadListener(JSISoundPool owner) {
        this.owner = owner;
    }

    @Override
    public void onEvent(AudioPool soundPool, int soundId, int status) {
        Log.d("JSISoundPool", "load complete " + soundId + " " + status);
        synchronized (owner.pendingLock) {
            // Ids without an entry, such as loads made without a callback, are ignored.
            if(owner.pendingLoads.containsKey(soundId)) {
                AbstractLayer.Extra.Function function = owner.pendingLoads.get(soundId);
                owner.callFunctionWithFlag(true, function, soundId, status);
                owner.pendingLoads.remove(soundId);
            }
        }
    }
}
