/*
 * Limits how many holders decode at once and picks which waiting holder goes next. Every change to
 * pending and running is posted to one HandlerThread, so these fields are only touched on that
 * thread and need no lock. runDecode ends with onTaskFinished, which frees a slot and starts the
 * next task.
 */
package com.seldanix.forge.Resource;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;

public class DecodeTaskManager {
    private int maxConcurrent = 2;
    private int running = 0;
    private ArrayList<DecoderHolder> pending = new ArrayList<>();
    private AsyncResourceManager manager;
    private HandlerThread taskThread = null;
    private Handler taskHandler = null;

    public DecodeTaskManager(AsyncResourceManager mgr) {
        manager = mgr;
        taskThread = new HandlerThread("DecodeTaskManager");
        taskThread.start();
        taskHandler = new Handler(taskThread.getLooper());
    }

    /**
     * Picks the live holder whose counter is closest behind the manager's current swap count and
     * drops cancelled ones on the way. With cur 5, a holder at 3 has distance 2 and one at 510 has
     * 512 + 5 - 510 = 7, so the first wins. On a tie the later entry wins, because the scan runs
     * backwards with a strict comparison.
     */
    private DecoderHolder pickNextTask()
    {
        int count = -1;
        DecoderHolder chosen = null;
        int cur = manager.getCurrentSwapCount();
        int distance;
        for (int i = pending.size() - 1; i >= 0; i--) {
            DecoderHolder holder = pending.get(i);
            if (holder.isCancelled()) {
                pending.remove(i);
                continue;
            }
            int c = holder.getCount();
            // swap counter wraps around at 512
            if(holder.getCount() > cur) {
                distance = (1<<9) + cur - c;
            } else {
                distance = cur - c;
            }
            if(count < 0 || count > distance) {
                count = distance;
                chosen = holder;
            }
        }
        if(null != chosen) {
            pending.remove(chosen);
        }
        return chosen;
    }

    private void runNextTask()
    {
        if (running < maxConcurrent) {
            DecoderHolder task = pickNextTask();
            if(task != null) {
                running ++;
                task.runDecode();
            }
        }
    }

    public void setMaxConcurrent(int max)
    {
        taskHandler.post(() -> {
            maxConcurrent = max;
            // each slot the new limit frees takes a pending task
            for (int i = running; i < max; i++) runNextTask();
        });
    }

    public void addTask(DecoderHolder holder)
    {
        taskHandler.post(()-> {
            pending.add(holder);
            runNextTask();
        });
    }

    public void onTaskFinished()
    {
        taskHandler.post(() -> {
            running --;
            runNextTask();
        });
    }
}
