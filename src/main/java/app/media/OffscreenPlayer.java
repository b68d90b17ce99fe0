/*
 * Plays a media element through MediaPlayer, drawing video into a Surface it is given and
 * reporting events to its listener as JSON. setSrc creates the player if needed, resets it and
 * prepares it asynchronously, and onPrepared marks it prepared and applies the stored modifiers.
 * Until then, applyModifiers returns early, so settings made before preparation take effect once
 * it finishes. setEnablePlayer(false) releases the MediaPlayer; a later setSrc creates a new one
 * and reattaches the stored surface.
 */
package app.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A media element's player without a view: the video goes to the Surface it is given (the
 * renderer's texture), the sound to the speaker.
 */
public class OffscreenPlayer implements VideoPlayer, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface EventListener {
        void onEvent(String eventName, JSONObject event);
    }

    protected final Context context;
    private final EventListener listener;
    private MediaPlayer player;
    private Surface surface;
    private boolean prepared = false;
    /**
     * Starts paused, so playback only begins after setPausedModifier(false).
     */
    private boolean paused = true;
    private boolean repeat = false;
    private boolean muted = false;
    /**
     * Muting sends volume 0 to the player but keeps this value, so unmuting restores it.
     */
    private float volume = 1;
    private float rate = 1;

    public OffscreenPlayer(Context context, EventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void emit(MediaEvent event, String key, Object value) {
        // A null key sends no payload; otherwise the payload is a one-entry object, e.g. seeking
        // to 2500 ms gives {"seekTime":2.5}.
        listener.onEvent(event.toString(), key == null ? null : new JSONObject(Collections.singletonMap(key, value)));
    }

    @Override
    public void setSrc(String src) {
        setEnablePlayer(true);
        player.reset();
        // Cleared so that modifiers and seeks wait for the new source's onPrepared.
        prepared = false;
        try {
            player.setDataSource(context, Uri.parse(src));
            // Sent only after setDataSource succeeds, with the payload {"src":{"uri":src}}.
            emit(MediaEvent.EVENT_LOAD_START, "src", new JSONObject(Collections.singletonMap("uri", src)));
            player.prepareAsync();
        } catch (Exception e) {
            Log.e("OffscreenPlayer", "SetSource failed:", e);
            // A failed source is reported through the same path as player errors, so the listener
            // receives an error event.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Converts the duration from milliseconds to seconds, e.g. 90500 gives 90.5.
        emit(MediaEvent.EVENT_LOAD, "duration", (double) mp.getDuration() / 1000);
        applyModifiers();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // No end event is sent while repeat is set.
        if (!repeat) {
            emit(MediaEvent.EVENT_END, null, null);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Map<String, Object> error = new HashMap<>();
        error.put("what", what);
        error.put("extra", extra);
        emit(MediaEvent.EVENT_ERROR, "error", new JSONObject(error));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /** Applies looping, volume, rate and the paused state once the player is prepared. */
    @Override
    public void applyModifiers() {
        if (!prepared) {
            return;
        }
        player.setLooping(repeat);
        player.setVolume(muted ? 0 : volume, muted ? 0 : volume);
        // setPlaybackParams exists only from API 23, so on older devices the rate is left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate));
            } catch (Exception e) {
                // A rejected rate is logged, and the pause state below is still applied.
                Log.e("OffscreenPlayer", "set rate error", e);
            }
        }
        // Compares the wanted state with the actual one, so pause and start are called only when
        // the state must change.
        if (paused && player.isPlaying()) {
            player.pause();
        } else if (!paused && !player.isPlaying()) {
            player.start();
        }
    }

    @Override
    public void setRepeatModifier(boolean repeat) {
        this.repeat = repeat;
        applyModifiers();
    }

    @Override
    public void setPausedModifier(boolean paused) {
        this.paused = paused;
        applyModifiers();
    }

    @Override
    public void setMutedModifier(boolean muted) {
        this.muted = muted;
        applyModifiers();
    }

    @Override
    public void setVolumeModifier(float volume) {
        this.volume = volume;
        applyModifiers();
    }

    @Override
    public void setRateModifier(float rate) {
        this.rate = rate;
        applyModifiers();
    }

    @Override
    public void seekTo(int msec) {
        // A seek made before preparation is dropped, not queued.
        if (prepared) {
            emit(MediaEvent.EVENT_SEEK, "seekTime", (double) msec / 1000);
            player.seekTo(msec);
        }
    }

    @Override
    public void setEnablePlayer(boolean enable) {
        if (enable && player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            // Attaches any surface set earlier, so a surface given before the player existed still
            // takes effect.
            player.setSurface(surface);
        } else if (!enable && player != null) {
            // Cleared so that applyModifiers and seekTo leave the released player alone.
            prepared = false;
            player.release();
            player = null;
        }
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
        // Without a player, the surface is only stored until setEnablePlayer creates one.
        if (player != null) {
            player.setSurface(surface);
        }
    }
}
