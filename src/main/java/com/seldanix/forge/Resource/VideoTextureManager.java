package com.seldanix.forge.Resource;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.seldanix.forge.NativeBridge.PlatformHandleBridge;

import app.media.VideoPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages video textures (SurfaceTextures) for video playback integration.
 *
 * <p>
 *     This class serves as a registry for {@link SurfaceTexture} objects used for video
 *     rendering. It maintains a map of active video surfaces, links them to the
 *     correct {@link VideoPlayer} instances, and performs frame availability checks.
 * </p>
 *
 * <p>
 *     Key Responsibilities:
 * </p>
 * <ul>
 *     <li>Creating and destroying SurfaceTextures for specific texture IDs.</li>
 *     <li>Attaching Surfaces to the VideoPlayer.</li>
 *     <li>Hooking into the frame callback mechanism (onFrameAvailable) to signal the renderer.</li>
 * </ul>
 */
public class VideoTextureManager
{
    private Map<Integer, VideoSurfaceEntry> surfaces =
            new ConcurrentHashMap<Integer, VideoSurfaceEntry>();
    private String logTag = "VideoTextureManager";
    private Object lock = new Object();

    /**
     * Represents a single registered video surface entity.
     * Links a specific texture ID to a player ID and manages the frame-ready state.
     */
    public class VideoSurfaceEntry
    {
        /** The SurfaceTexture used by the hardware decoder. */
        public SurfaceTexture texture;

        /**
         * Listener attached to the SurfaceTexture.
         * Sets the frame-ready flag and runs the frame callback.
         */
        private SurfaceTexture.OnFrameAvailableListener frameListener =
                new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture)
            {
                // frameReady is guarded by the frameListener monitor. consumeFrame claims the flag
                // under the same lock.
                synchronized (frameListener) {
                    frameReady = true;
                }

                // Inside the anonymous listener, this is frameListener itself, so the callback
                // runs while holding the same monitor that guards frameReady.
                synchronized (this) {
                    if (frameCallback != null) {
                        frameCallback.run();
                    }
                }
            }
        };

        private Runnable frameCallback;
        private long playerId;
        private boolean frameReady;

        /**
         * Constructs a video surface entry.
         *
         * @param pID      The video player's handle.
         * @param _surface The SurfaceTexture instance.
         * @param _target  The Android Surface wrapper.
         * @param _cb      An optional callback to run when a frame is available.
         */
        VideoSurfaceEntry(final long pID, SurfaceTexture _surface, Surface _target, Runnable _cb)
        {
            texture = _surface;
            texture.setOnFrameAvailableListener(frameListener);
            frameCallback = _cb;
            playerId = pID;
            frameReady = false;
        }

        /**
         * Updates the texture image to the latest frame if available.
         * Calls updateTexImage, so the texture's GL context must be current on the calling thread.
         *
         * @return true if a new frame was consumed and updated.
         */
        public boolean consumeFrame()
        {
            boolean newFrame = false;
            // Claim and clear the flag under the lock, so each onFrameAvailable leads to at most
            // one updateTexImage.
            synchronized (frameListener) {
                if (texture != null && frameReady) {
                    newFrame = true;
                    frameReady = false;
                }
            }

            if (newFrame) {
                // Runs outside the lock, so frame callbacks are not blocked while the texture
                // updates.
                texture.updateTexImage();
                return true;
            }
            return false;
        }
    }

    /**
     * Registers a new video surface.
     * Creates a SurfaceTexture for the given texture ID and associates it with the player.
     *
     * @param playerID The native video player handle.
     * @param tex_id   The OpenGL texture ID to bind the SurfaceTexture to.
     * @param cb       A callback to run when a new frame is available.
     */
    public void createSurface(long playerID, int tex_id, Runnable cb)
    {
        synchronized (lock) {
            final SurfaceTexture texture = new SurfaceTexture(tex_id);
            final Surface target = new Surface(texture);
            final VideoSurfaceEntry entry = new VideoSurfaceEntry(playerID, texture, target, cb);
            // Entries are keyed by GL texture id. Creating again with the same id replaces the
            // earlier entry without releasing its texture.
            surfaces.put(tex_id, entry);

            VideoPlayer player = PlatformHandleBridge.fromHandleTyped(
                    playerID,VideoPlayer.class);
            if (player != null) {
                // The player renders into the Surface. Frames then arrive through the listener
                // registered in the entry.
                player.setSurface(target);
            }
        }
    }

    /**
     * Releases a video surface and its resources.
     * Disables playback on the associated player and releases the SurfaceTexture.
     *
     * @param tex_id The OpenGL texture ID.
     */
    public void releaseSurface(int tex_id)
    {
        synchronized (lock) {
            if (surfaces.containsKey(tex_id)) {
                VideoSurfaceEntry entry = surfaces.remove(tex_id);
                VideoPlayer player = PlatformHandleBridge.fromHandleTyped(
                        entry.playerId, VideoPlayer.class);
                if (player != null) {
                    // Turn the player off before releasing the texture it draws into.
                    player.setEnablePlayer(false);
                }

                entry.texture.release();
            } else {
                Log.e(logTag, "releaseSurface video texture not exist! texture_id:" + tex_id);
            }
        }
    }

    /**
     * Checks if a new frame is available for the specified player and consumes it.
     *
     * @param playerID The native video player handle.
     * @return true if a new frame was consumed and the texture updated.
     */
    public boolean hasNewFrame(long playerID)
    {
        synchronized (lock) {
            VideoPlayer player = PlatformHandleBridge.fromHandleTyped(
                    playerID, VideoPlayer.class);
            if (player == null) {
                return false;
            }

            // Only the first entry found for the player is checked. Other surfaces bound to the
            // same player are not consumed.
            for (VideoSurfaceEntry surface: surfaces.values()) {
                if (surface.playerId == playerID) {
                    return surface.consumeFrame();
                }
            }
            return false;
        }
    }

    /** Told when a player has a new frame in its texture. */
    public interface ISurfaceCallback extends Runnable {
        void onFrameAvailable();

        @Override
        default void run() {
            onFrameAvailable();
        }
    }
}
