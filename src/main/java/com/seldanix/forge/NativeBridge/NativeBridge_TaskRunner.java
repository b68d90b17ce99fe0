/*
 * Connects native task runners to Java SequencedTaskRunner objects. PlatformCreate builds a runner
 * through SequencedTaskRunner.Factory and returns its handle. PlatformPost resolves that handle
 * and posts the native task index to the runner, and PlatformRelease hands the handle back to the
 * Factory.
 */
package com.seldanix.forge.NativeBridge;

import android.util.Log;

import com.seldanix.forge.Base.SequencedTaskRunner;

public class NativeBridge_TaskRunner {

    public static native void NativeBenchmark(long boolAddress);
    public static native void NativeBenchmark2(long boolAddress);
    public static native void NativeRun(long forgeRTHandle, long timeoutInMills, int idleWorkQueueHandle);
    public static native void NativeCleanup(long idleWorkQueueHandle);

    /**
     * The returned long is the handle later passed to PlatformPost and PlatformRelease.
     */
    public static long PlatformCreate(long tid, int type, long forgeHandle, String name) {
        return NativeBridge_TaskRunner.TaskRunnerBridge.createTask(tid, type, forgeHandle, name);
    }

    public static void PlatformRelease(long runnerPlatformHandle) {
        NativeBridge_TaskRunner.TaskRunnerBridge.releaseTask(runnerPlatformHandle);
    }

    public static void PlatformPost(long runnerPlatformHandle, int nativeTid, int taskIndex, boolean isDelayTask) {
        NativeBridge_TaskRunner.TaskRunnerBridge.postTask(runnerPlatformHandle, nativeTid, taskIndex, isDelayTask);
    }

    private static class TaskRunnerBridge {

        public static long createTask(long tid, int type, long forgeHandle, String name) {
            return SequencedTaskRunner.Factory.create(tid, type, forgeHandle, name);
        }

        public static void releaseTask(long runnerPlatformHandle) {
            SequencedTaskRunner.Factory.release(runnerPlatformHandle);
        }

        public static void postTask(long runnerPlatformHandle, int nativeTid, int taskIndex, boolean isDelayTask) {
            // A handle that resolves to null is treated as a released runner: the task is dropped
            // with a warning instead of throwing.
            SequencedTaskRunner task = PlatformHandleBridge.fromHandleTyped(runnerPlatformHandle, SequencedTaskRunner.class);
            if (task == null) {
                Log.w("NativeBridge_TaskRunner","TaskRunner is released. runnerPlatformHandle=" + runnerPlatformHandle);
            } else {
                task.post(nativeTid, taskIndex, isDelayTask);
            }
        }
    }
}
