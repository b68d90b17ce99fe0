package app.media;

import android.view.Surface;

/**
 * A media element's player, as the page and the renderer drive it. Players without a view keep
 * the defaults of the view-only members.
 */
public interface VideoPlayer {
    void setSrc(String src);

    void setRepeatModifier(boolean repeat);

    void setPausedModifier(boolean paused);

    void setMutedModifier(boolean muted);

    void setVolumeModifier(float volume);

    void seekTo(int msec);

    void setRateModifier(float rate);

    void setEnablePlayer(boolean enable);

    /**
     * Seeks at once by default; a player may override this to defer the seek.
     */
    default void requestSeek(int msec) {
        seekTo(msec);
    }

    /**
     * The defaults below do nothing, so a player that keeps them drops the setting without error.
     */
    default void setPlayInBackground(boolean playInBackground) {
    }

    default void setTimeUpdateLess(boolean timeUpdateLess) {
    }

    default void setStartTime(int startTime) {
    }

    default void setPreDownload(boolean value) {
    }

    /** Applies the modifiers set so far; the page confirms its initial setup with it. */
    default void applyModifiers() {
    }

    default void onPlayerInfo(int what, int extra) {
    }

    default void setAspectRatio(String aspectRatio) {
    }

    default void setStyle(String style) {
    }

    default void setRotation(int rotation) {
    }

    default void setViewRect(int x, int y, int width, int height) {
    }

    default void setSurface(Surface surface) {
    }

    default void refresh() {
    }
}
