/*
 * Owns a MediaPlayer and audio focus for subclasses, which call createPlayer, one of the source
 * setters, preparePlayer and then startPlayback. After release, createPlayer must be called again.
 * The surface from the render view is kept even while there is no player, so a player created
 * later draws to it. The render view's scale is recomputed whenever the video size, the view size
 * or the measure mode changes.
 */
package app.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.Map;

/**
 * The view of a media element: it owns the MediaPlayer and audio focus, and shows the video in a
 * ScalableSurfaceView (surface mode) or a TextureView scaled by ScalableMatrixFactory (texture
 * mode), sized by the measure mode: 0 fills the view, 1 keeps the video's aspect ratio, 2 keeps a
 * given ratio.
 */
public abstract class BaseMediaView extends FrameLayout {
    /**
     * Every method that uses mediaPlayer needs it set by createPlayer; it is null after
     * releasePlayer.
     */
    protected MediaPlayer mediaPlayer;
    /**
     * Set by the video size callback; 0 until the player reports a size.
     */
    protected int videoWidth;
    protected int videoHeight;

    private final AudioManager audioManager;
    /**
     * The same listener instance has to be passed to both requestAudioFocus and abandonAudioFocus,
     * so it is kept in a field.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = this::onAudioFocusChange;
    private View renderView;
    private Surface surface;
    private int measureMode = 0;
    /**
     * Used only in measure mode 2.
     */
    private int ratioWidth;
    private int ratioHeight;

    public BaseMediaView(Context context) {
        super(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** No seamless source change is done here, so the flag and the extra argument are not used. */
    protected void initPlayer(int videoSeamlessChange, Object extra) {
    }

    /** Adds the view the video shows in: 0 a surface, 1 a texture. */
    void setViewType(int viewType) {
        // Any value other than 1 gives the surface view.
        if (viewType == 1) {
            TextureView texture = new TextureView(getContext());
            texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
                    setSurface(new Surface(st));
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    setSurface(null);
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture st) {
                }
            });
            renderView = texture;
        } else {
            ScalableSurfaceView surfaceView = new ScalableSurfaceView(getContext());
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    setSurface(holder.getSurface());
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    setSurface(null);
                }
            });
            renderView = surfaceView;
        }
        // The render view always fills the frame. Scaling is done afterwards by a transform or by
        // changeSize.
        addView(renderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSurface(Surface surface) {
        // Stored even with no player, so that createPlayer can attach it later.
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void setRenderViewVisibility(int visibility) {
        if (renderView != null) {
            renderView.setVisibility(visibility);
        }
    }

    protected void createPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            videoWidth = width;
            videoHeight = height;
            // A new video size changes the content size used by measure modes 1 and 2.
            applyMeasureMode();
        });
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    /**
     * Releases the player first and then drops the reference. Audio focus is given up only when
     * asked.
     */
    protected void releasePlayer(boolean abandonFocus) {
        mediaPlayer.release();
        mediaPlayer = null;
        if (abandonFocus) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    protected void setPlayerVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    protected void startPlayback() {
        // Focus is requested on every start. Its changes arrive at onAudioFocusChange, which does
        // nothing here unless a subclass overrides it.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayer.start();
    }

    protected void pausePlayback() {
        mediaPlayer.pause();
    }

    protected void setUriSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        mediaPlayer.setDataSource(context, uri, headers);
    }

    protected void setContentSource(Context context, Uri uri) throws IOException {
        mediaPlayer.setDataSource(context, uri);
    }

    protected void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
    }

    protected void setRawData(int resId) throws IOException {
        // The descriptor is closed once setDataSource returns.
        try (AssetFileDescriptor fd = getResources().openRawResourceFd(resId)) {
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    protected void preparePlayer(MediaPlayer.OnPreparedListener listener) {
        // The listener is set before prepareAsync, so the prepared callback can't arrive before it
        // is registered.
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.prepareAsync();
    }

    /** The player was reset by the new source, so it prepares as the first time. */
    protected void prepareAfterCompletion(MediaPlayer.OnPreparedListener listener) {
        preparePlayer(listener);
    }

    public void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    protected void onAudioFocusChange(int focusChange) {
    }

    public void setMeasureMode(int mode) {
        measureMode = mode;
        applyMeasureMode();
    }

    public void setRatioMeasureMode(int mode, int width, int height) {
        // The ratio is stored before the mode, so the applyMeasureMode call in setMeasureMode
        // already sees it.
        ratioWidth = width;
        ratioHeight = height;
        setMeasureMode(mode);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMeasureMode();
    }

    /**
     * Picks the content size from the mode. Mode 2 uses the given ratio, so a ratio of 4x3 scales
     * as 4x3 whatever the video's size. Any other mode uses the video size.
     */
    private void applyMeasureMode() {
        Dimensions view = new Dimensions(getWidth(), getHeight());
        Dimensions content = measureMode == 2 ? new Dimensions(ratioWidth, ratioHeight)
                : new Dimensions(videoWidth, videoHeight);
        // Before layout the view is 0 wide or high, so nothing is done here. onSizeChanged runs
        // this again once the view has a size.
        if (renderView == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        boolean full = measureMode == 0;
        // Fill mode needs no content size. Mode 1 before the first video size gives 0x0, so it
        // waits for the size callback.
        if (!full && (content.getWidth() == 0 || content.getHeight() == 0)) {
            return;
        }
        // A null transform resets the texture to its plain size. For the surface view, fill mode
        // restores full-size layout params, which undoes any earlier changeSize.
        if (renderView instanceof TextureView) {
            ((TextureView) renderView).setTransform(full ? null
                    : new ScalableMatrixFactory(view, content).getMatrix(LayoutCallback.FIT_CENTER));
        } else if (full) {
            renderView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            ((ScalableSurfaceView) renderView).changeSize(view, content, LayoutCallback.FIT_CENTER);
        }
    }
}
