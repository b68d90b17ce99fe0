/*
 * Loads a source into this player's AudioPool and drives that pool from the element's modifiers.
 * setSrc stops any current play, reports load start and loads on a background thread, fetching an
 * http source into the cache first. The pool then calls onEvent, which marks the sound loaded and
 * applies the modifiers. Each modifier setter stores its value and reapplies all of them. The
 * fields are read and written under this object's lock.
 */
package app.media;

import android.content.Context;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;

/**
 * An audio element played as decoded PCM through an AudioTrack: a one-voice AudioPool. A remote
 * source is fetched into the download cache first. It can't seek, and reports no end.
 */
public class AudioTrackPlayer implements VideoPlayer, AudioPool.PoolListener {

    public interface EventCallback {
        void onEvent(String eventName, JSONObject event);
    }

    private final DownloadManagerProxy downloads;
    private final EventCallback callback;
    private AudioPool pool;
    private int soundId = 0;
    private int playId = 0;
    private boolean loaded = false;
    private boolean paused = true;
    private boolean repeat = false;
    private boolean muted = false;
    private float volume = 1;
    private float rate = 1;

    public AudioTrackPlayer(Context context, DownloadManagerProxy downloads, EventCallback callback) {
        this.downloads = downloads;
        this.callback = callback;
    }

    @Override
    public synchronized void setSrc(String src) {
        // Makes sure a pool exists before anything is stopped or loaded.
        setEnablePlayer(true);
        if (playId != 0) {
            pool.stop(playId);
        }
        playId = 0;
        loaded = false;
        callback.onEvent(MediaEvent.EVENT_LOAD_START.toString(), new JSONObject(Collections.singletonMap("src",
                new JSONObject(Collections.singletonMap("uri", src)))));
        // The load goes to the pool current at this call. onEvent compares the pool it is given
        // with the current one, so events from a pool since released and replaced are dropped.
        AudioPool target = pool;
        new Thread(() -> {
            String path = src.startsWith("file://") ? src.substring("file://".length()) : src;
            if (src.startsWith("http")) {
                File file = FileDownloader.fetch(downloads, src);
                // A failed download leaves an empty path rather than the url.
                path = file != null ? file.getPath() : "";
            }
            // soundId is written under the lock, so onEvent and applyModifiers read it
            // consistently.
            synchronized (this) {
                soundId = target.load(path, 0);
            }
        }).start();
    }

    @Override
    public synchronized void onEvent(AudioPool soundPool, int sampleId, int status) {
        if (soundPool != pool || sampleId != soundId) {
            return;
        }
        // Status 0 is success. Any other status is reported to the element as an error with that
        // value as "what".
        if (status == 0) {
            loaded = true;
            callback.onEvent(MediaEvent.EVENT_LOAD.toString(), null);
            applyModifiers();
        } else {
            callback.onEvent(MediaEvent.EVENT_ERROR.toString(), new JSONObject(Collections.singletonMap("error",
                    new JSONObject(Collections.singletonMap("what", status)))));
        }
    }

    @Override
    public synchronized void applyModifiers() {
        if (!loaded) {
            return;
        }
        // playId 0 means no play exists, so a play is started only once it is loaded and not
        // paused. Later calls pause or resume that same play.
        if (playId == 0 && !paused) {
            // Volume 1/1 is only the starting value; the lines below set the real volume and rate
            // right away. Looping uses -1 for endless and 0 for once.
            playId = pool.play(soundId, 1, 1, 0, repeat ? -1 : 0, rate);
        } else if (paused) {
            pool.pause(playId);
        } else {
            pool.resume(playId);
        }
        pool.setLoops(playId, repeat ? -1 : 0);
        // Muting sends 0 but keeps the stored volume. For example, volume 0.5 while muted plays at
        // 0/0, and unmuting plays at 0.5/0.5.
        pool.setStereoVolume(playId, muted ? 0 : volume, muted ? 0 : volume);
        pool.setRate(playId, rate);
    }

    @Override
    public synchronized void setRepeatModifier(boolean repeat) {
        this.repeat = repeat;
        applyModifiers();
    }

    @Override
    public synchronized void setPausedModifier(boolean paused) {
        this.paused = paused;
        applyModifiers();
    }

    @Override
    public synchronized void setMutedModifier(boolean muted) {
        this.muted = muted;
        applyModifiers();
    }

    @Override
    public synchronized void setVolumeModifier(float volume) {
        this.volume = volume;
        applyModifiers();
    }

    @Override
    public synchronized void setRateModifier(float rate) {
        this.rate = rate;
        applyModifiers();
    }

    @Override
    public void seekTo(int msec) {
    }

    @Override
    public synchronized void setEnablePlayer(boolean enable) {
        // Disabling releases the pool and clears loaded and playId, so applyModifiers does nothing
        // until a new source loads.
        if (enable && pool == null) {
            pool = new AudioPool(1, 3, 0);
            pool.setListener(this);
        } else if (!enable && pool != null) {
            pool.release();
            pool = null;
            loaded = false;
            playId = 0;
        }
    }
}
