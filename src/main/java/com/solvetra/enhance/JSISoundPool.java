/*
 * Exposes an AudioPool to JavaScript. Creation posts to the main thread, which takes the context
 * and its download manager and builds the pool from params[1] with a SoundLoadListener attached.
 * Playback methods forward to the pool under soundLock and do nothing, or return -1, while the
 * pool is null, either before that post runs or after release. load runs on a new thread started
 * from the main thread. It downloads http sources, retrying once, then loads the local path into
 * the pool. The callback is either parked in pendingLoads under the sound id until the listener
 * reports completion, or called at once with -1 when loading fails.
 */
package com.solvetra.enhance;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.media.AudioPool;
import app.media.DownloadManagerProxy;
import app.media.FileDownloader;

public class JSISoundPool extends JSIExtraAdvance {

    private DownloadManagerProxy downloadManager;

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private AudioPool soundPool;
    /**
     * Callbacks waiting for their load to finish, keyed by sound id; guarded by pendingLock, which
     * SoundLoadListener also takes before calling and removing an entry.
     */
    Map<Integer, AbstractLayer.Extra.Function> pendingLoads = new HashMap<Integer, AbstractLayer.Extra.Function>();
    Object pendingLock = new Object();

    private JSIEnhanceContext jsContext = null;
    /**
     * Guards soundPool; release nulls it under this lock, so every forwarding method sees either a
     * live pool or null.
     */
    private Object soundLock = new Object();

    @JavascriptInterface
    public void autoPause() {
        synchronized (soundLock) {
            if (soundPool == null) {
                return;
            }
            soundPool.pauseAll();
        }
    }

    @JavascriptInterface
    public void autoResume() {
        synchronized (soundLock) {
            if (soundPool == null) {
                return;
            }
            soundPool.resumeAll();
        }
    }

    @JavascriptInterface
    public void load(final String source, final String extra, final int priority, final AbstractLayer.Extra.Function function) {
        // The post and the new thread keep the blocking download and load off both the caller's
        // thread and the main thread.
        mainHandler.post(() -> new Thread(() -> {
            String path = source;
            // -1 marks "no sound"; on failure the callback receives it as both the id and the
            // status.
            int soundId = -1;

            if (path == null || path.trim().isEmpty()) {
                Log.e("JSISoundPool", "source path is empty");
                if (function != null) {
                    callFunctionWithFlag(true, function, soundId, soundId);
                }
                return;
            }
            Log.d("JSISoundPool", "load " + path + " " + priority);
            // Matches any source starting with "http", so https as well; anything else is used as
            // a local file path.
            if (path.indexOf("http") == 0) {
                File resource = downloadFile(path, extra);
                if (resource == null) {
                    Log.d("JSISoundPool", "retry download " + path);
                    // One retry only; if both attempts return null the path becomes "" and the
                    // load below is skipped, so the callback gets -1.
                    resource= downloadFile(path, extra);
                }
                path = (resource != null)?resource.getAbsolutePath():"";
            }

            // The load and the registration of its callback hold pendingLock together, so a
            // completion event arriving first waits for the entry.
            synchronized (pendingLock) {
            if (!path.isEmpty()) {
                synchronized (soundLock) {
                    if(soundPool != null) {
                        soundId = soundPool.load(path, priority);
                        Log.d("JSISoundPool", "load sound. soundId=" + soundId + " " + path);
                    }
                }
            }
            if (function != null) {
                if(soundId != -1) {
                    // pendingLock is already held by the enclosing block; Java monitors are
                    // reentrant, so this nested acquire succeeds at once.
                    synchronized (pendingLock) {
                        pendingLoads.put(soundId, function);
                    }
                } else {
                    Log.e("JSISoundPool", "source load failed." + source);
                    // Also reached when the pool is null, before creation has run or after
                    // release.
                    callFunctionWithFlag(true, function, soundId, soundId);
                }
            }
            }
        }).start());
    }

    @Override
    @JavascriptInterface
    public void onPlatformCreate(Object... params) {
        super.onPlatformCreate(params);
        // The fields are set later on the main thread, so calls made before this post runs find a
        // null pool.
        mainHandler.post(() -> {
            jsContext = (JSIEnhanceContext) params[0];
            downloadManager = jsContext.getDownloadManager();

            soundPool = new AudioPool((Integer)params[1], 3, 0);
            // The listener keeps this instance to reach pendingLoads and the callback helper.
            soundPool.setListener(new SoundLoadListener(JSISoundPool.this));
        });
        Log.d("JSISoundPool", "register listener " + ((Integer)params[1]).intValue());
    }

    @JavascriptInterface
    public void pause(int streamId) {
        synchronized (soundLock) {
            if (soundPool == null) {
                return;
            }
            soundPool.pause(streamId);
        }
    }

    @JavascriptInterface
    public int play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
        synchronized (soundLock) {
            if (soundPool == null) {
                return -1;
            }
            // The stream id comes from the pool, or -1 when no pool exists.
            return soundPool.play(soundId, leftVolume, rightVolume, priority, loop, rate);
        }
    }

    @JavascriptInterface
    public void release() {
        // Posted to the main thread, so it is ordered after the creation post; once it runs, every
        // other method becomes a no-op.
        mainHandler.post(()-> {
            synchronized (soundLock) {
                if (soundPool == null) {
                    return;
                }
                soundPool.release();
                soundPool = null;
            }
        });
    }

    @JavascriptInterface
    public void resume(int streamId) {
        synchronized (soundLock) {
            if (soundPool == null) {
                return;
            }
            soundPool.resume(streamId);
        }
    }

    @JavascriptInterface
    public void setLoop(int streamId, int loop) {
        synchronized (soundLock) {
            if (soundPool == null) {
                return;
            }
            soundPool.setLoops(streamId, loop);
        }
    }

    @JavascriptInterface
    public void setPriority(int streamId, int priority) {
        synchronized (soundLock) {
            if (soundPool == null) {
                return;
            }
            soundPool.setPriority(streamId, priority);
        }
    }

    @JavascriptInterface
    public void setRate(int streamId, float rate) {
        synchronized (soundLock) {
            if (soundPool == null) {
                return;
            }
            soundPool.setRate(streamId, rate);
        }
    }

    @JavascriptInterface
    public void setVolume(int streamId, float leftVolume, float rightVolume) {
        synchronized (soundLock) {
            if (soundPool == null) {
                return;
            }
            soundPool.setStereoVolume(streamId, leftVolume, rightVolume);
        }
    }

    @JavascriptInterface
    public void stop(int streamId) {
        synchronized (soundLock) {
            if (soundPool == null) {
                return;
            }
            soundPool.stop(streamId);
        }
    }

    @JavascriptInterface
    public void unload(int soundId) {
        synchronized (soundLock) {
            if (soundPool == null) {
                return;
            }
            soundPool.unload(soundId);
        }
    }

    private File downloadFile(String source, String extra) {
        // download blocks this worker thread; load treats a null result file as a failed download.
        FileDownloader fileDownloader = new FileDownloader(downloadManager);
        fileDownloader.download(source, null, extra, true, 0);
        return fileDownloader.getResultFile();
    }
}
