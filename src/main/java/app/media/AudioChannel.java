package app.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * One voice of an AudioPool: plays a decoded Sample through its own static AudioTrack. A play on a
 * busy channel stops the sound there and starts once the channel is released.
 */
class AudioChannel {
    /**
     * The pool gets the channel back through releaseChannel and supplies the handler for marker
     * callbacks.
     */
    private final AudioPool pool;
    private final int index;
    private AudioTrack track;
    private Sample sample;
    private int id = 0;
    private int priority = 0;
    private boolean autoPaused = false;
    /**
     * Only one play can wait; a later play on a busy channel replaces it.
     */
    private Runnable pending;
    private int pendingId = 0;

    AudioChannel(AudioPool pool, int index) {
        this.pool = pool;
        this.index = index;
    }

    int getPriority() {
        return priority;
    }

    void setPriority(int priority) {
        this.priority = priority;
    }

    /** The play id of the sound playing here, 0 when idle. */
    synchronized int getId() {
        return id;
    }

    /** The sample id of the play waiting for this channel, 0 when none. */
    synchronized int getPendingId() {
        return pendingId;
    }

    synchronized void play(Sample sample, int playId, float left, float right, int priority, int loops, float rate) {
        if (track != null) {
            // The lambda keeps every argument, so the waiting play starts with them unchanged.
            pending = () -> play(sample, playId, left, right, priority, loops, rate);
            pendingId = sample.getId();
            stop();
            return;
        }
        this.sample = sample;
        this.id = playId;
        this.priority = priority;
        int channelMask = sample.getChannelCount() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sample.getSampleRate(), channelMask,
                sample.getEncoding(), Math.max(sample.getDataLength(), 1), AudioTrack.MODE_STATIC);
        // In static mode the data must be written before play.
        track.write(sample.getData(), 0, sample.getDataLength());
        setLoop(loops);
        if (loops >= 0) {
            // A play with a loop count ends after its last frame; an endless loop only by stop.
            track.setNotificationMarkerPosition(sample.getFrameCount() * (loops + 1));
            track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack t) {
                    stop();
                }

                @Override
                public void onPeriodicNotification(AudioTrack t) {
                }
            }, pool.getHandler());
        }
        setStereoVolume(left, right);
        setRate(rate);
        track.play();
    }

    /** Starts the waiting play, if any. */
    void startPending() {
        Runnable start;
        synchronized (this) {
            start = pending;
            // Taking and clearing the pending play under the lock makes it run at most once, even
            // when two threads call this.
            cancelPending();
        }
        // Runs outside the lock; play takes the lock itself.
        if (start != null) {
            start.run();
        }
    }

    synchronized void cancelPending() {
        pending = null;
        pendingId = 0;
    }

    synchronized void pause() {
        if (track != null) {
            track.pause();
        }
    }

    synchronized void resume() {
        if (track != null) {
            track.play();
        }
    }

    /** Pauses a playing sound so that autoResume plays it again. */
    synchronized void autoPause() {
        if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            track.pause();
            autoPaused = true;
        }
    }

    synchronized void autoResume() {
        // Only sounds paused by autoPause restart; a sound paused by pause stays paused, and the
        // flag is cleared either way.
        if (track != null && autoPaused) {
            track.play();
        }
        autoPaused = false;
    }

    /** Ends the play and hands the channel back to the pool. */
    void stop() {
        synchronized (this) {
            if (track == null) {
                return;
            }
            track.stop();
            track.release();
            track = null;
            id = 0;
            priority = 0;
            autoPaused = false;
        }
        // Reached only when a track was stopped, and only after the lock is released.
        pool.releaseChannel(this);
    }

    /** Plays the sample loops more times; -1 loops until stopped. */
    synchronized void setLoop(int loops) {
        if (track != null) {
            track.setLoopPoints(0, sample.getFrameCount(), loops);
        }
    }

    void setVolume(float volume) {
        setStereoVolume(volume, volume);
    }

    @SuppressWarnings("deprecation")
    synchronized void setStereoVolume(float left, float right) {
        if (track != null) {
            track.setStereoVolume(left, right);
        }
    }

    /** 1 is the sample's own speed. */
    synchronized void setRate(float rate) {
        if (track != null) {
            // For example, a 44100 Hz sample at rate 0.5 plays at 22050 Hz.
            track.setPlaybackRate((int) (sample.getSampleRate() * rate));
        }
    }

    @Override
    public String toString() {
        return "AudioChannel#" + index;
    }
}
