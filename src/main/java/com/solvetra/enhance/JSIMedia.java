/*
 * Bridges one JavaScript media element to a native player. onPlatformCreate reads six arguments:
 * context, callback, handle, offscreen flag, sound-only flag and player type, and picks one of
 * four players. Player events come back through sendEvent as an event name plus JSON text.
 * Property changes, manual events and release go through the context's runOrQueue, so they follow
 * its suspension and main-thread rules. Because the on-screen player is also created through
 * runOrQueue, work queued after creation runs after it. Until that player exists, mediaHandle
 * stays 0.
 */
package com.solvetra.enhance;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

import app.media.AudioMediaPlayer;
import app.media.AudioTrackPlayer;
import app.media.MediaView;
import app.media.MediaViewFactory;
import app.media.ObjectRegistry;
import app.media.OffscreenPlayer;
import app.media.VideoPlayer;

import org.json.JSONObject;

public class JSIMedia extends JSIExtraAdvance {
    private JSIEnhanceContext context;
    private AbstractLayer.Extra.Function callback = null;
    private VideoPlayer player = null;
    /**
     * Registry handle for the player. Release frees it, and mediaHandler returns it to script.
     */
    private long mediaHandle = 0;
    private boolean offscreen = false;
    private boolean soundOnly = false;
    private String playerType = null;

    public JSIMedia() {
        new Handler(Looper.getMainLooper());
    }

    @JavascriptInterface
    public void jsvManualPlayerEvent(int what, int extra) {
        Log.i("JSIHelper", "JSIMedia.jsvManualPlayerEvent() what=" + what + " extra=" + extra);
        // The event is applied later on the main thread, or queued while suspended, and is dropped
        // if no player exists by then.
        this.context.runOrQueue(
                () -> {
                    if (player != null) player.onPlayerInfo(what, extra);
                }
        );
    }

    @JavascriptInterface
    public int mediaHandler() { return (int)this.mediaHandle; }

    @Override
    @JavascriptInterface
    public void onPlatformCreate(Object... obj) {
        super.onPlatformCreate(obj);

        if (obj == null || obj.length != 6 || obj[1].getClass() != AbstractLayer.Extra.Function.class) {
            Log.e("JSIHelper", "", new RuntimeException("JSIMedia create with invalid arguments."));
        }
        // Arguments are read by fixed position, so their order must match the six listed for
        // create.
        this.context = (JSIEnhanceContext) obj[0];
        this.callback = (AbstractLayer.Extra.Function) obj[1];
        long handle = toLong(obj[2]);
        this.offscreen = toBoolean(obj[3]);
        this.soundOnly = toBoolean(obj[4]);
        this.playerType = toJsString(obj[5]);

        // Sound-only wins over offscreen. Type "AudioTrack" selects AudioTrackPlayer; any other
        // type selects AudioMediaPlayer.
        if (this.soundOnly) {
            if (this.playerType.equals("AudioTrack")) {
                AudioTrackPlayer.EventCallback emitter = this::sendEvent;
                this.player = new AudioTrackPlayer(this.context.getContext(), this.context.getDownloadManager(), emitter);
                this.mediaHandle = ObjectRegistry.register(player);
            } else {
                AudioMediaPlayer.EventCallback emitter = this::sendEvent;
                this.player = new AudioMediaPlayer(this.context.getContext(), this.context.getDownloadManager(), emitter);
                this.mediaHandle = ObjectRegistry.register(player);
            }
        } else {
            if (!this.offscreen) {
                MediaView.EventListener emitter = this::sendEvent;
                // Only the on-screen view player is built through runOrQueue, since it creates
                // views. The other players are built on the calling thread.
                this.context.runOrQueue(
                        () -> {
                            this.player = MediaViewFactory.create(this.context, emitter, handle);
                            this.mediaHandle = ObjectRegistry.register(this.player);
                        }
                );
            } else {
                OffscreenPlayer.EventListener emitter = this::sendEvent;
                this.player = new OffscreenPlayer(this.context.getContext(), emitter);
                this.mediaHandle = ObjectRegistry.register(player);
            }
        }
    }

    private void sendEvent(String event, JSONObject params) {
        if (this.callback == null) Log.i("JSIHelper", "JSIMedia.sendEvent() not ready");
        // params becomes a JSON string, or null, so the callback always receives two strings.
        callFunctionWithMode(this.callback, new String[]{event, params != null ? params.toString() : null}, AbstractLayer.Extra.Action.AsyncNowaitCallAndRetain);
    }

    @Override
    @JavascriptInterface
    public void onPlatformDestroy() {
        Log.w("JSIHelper", "JSIMedia.onPlatformDestroy()");

        // Release is queued like other player work, so changes already queued run before the
        // player is dropped.
        this.onReleaseResource();

        super.onPlatformDestroy();
    }

    @JavascriptInterface
    public void onPlatformSetProperty(String key, Object val) {
        Log.i("JSIHelper", "JSIMedia.onPlatformSetProperty() key=" + key + " value=" + val);
        this.context.runOrQueue(
                () -> {
                    if (player == null) return;
                    // Keys must match exactly; an unknown key is logged and ignored.
                    if (key.equals("src")) {
                        String path = (String) val;
                        if (path != null && !path.isEmpty()) {
                            path = path.trim();
                            Log.d("JSIHelper", "JSIMedia play src=[" + path + "] Offscreen:" + offscreen + " SoundOnly:" + soundOnly);
                            player.setSrc(path);
                        } else {
                            Log.w("JSIHelper", "JSIMedia.onPlatformSetProperty() src is null or empty");
                        }
                    } else if (key.equals("repeat")) {
                        player.setRepeatModifier((boolean) val);
                    } else if (key.equals("paused")) {
                        player.setPausedModifier((boolean) val);
                    } else if (key.equals("muted")) {
                        player.setMutedModifier((boolean) val);
                    } else if (key.equals("volume")) {
                        player.setVolumeModifier((float) toDouble(val));
                    } else if (key.equals("seek")) {
                        // Seek arrives in seconds and is sent in milliseconds: 1.5 becomes 1500.
                        // startTime below is converted the same way, through a float.
                        player.requestSeek((int) (toDouble(val) *
                                1000));
                    } else if (key.equals("rate")) {
                        player.setRateModifier((float) toDouble(val));
                    } else if (key.equals("playInBackground")) {
                        player.setPlayInBackground((boolean) val);
                    } else if (key.equals("timeUpdateLess")) {
                        player.setTimeUpdateLess((boolean) val);
                    } else if (key.equals("aspectRatio")) {
                        player.setAspectRatio((String) val);
                    } else if (key.equals("startTime")) {
                        player.setStartTime((int) ((float) toDouble(val) * 1000.0F));
                    } else if (key.equals("enablePlayer")) {
                        player.setEnablePlayer((boolean) val);
                    } else if (key.equals("style")) {
                        player.setStyle((String) val);
                    } else if (key.equals("confirmInitSetup")) {
                        // Applies the modifiers set by the earlier property calls in one step.
                        player.applyModifiers();
                    } else if (key.equals("preDownload")) {
                        player.setPreDownload((boolean) val);
                    } else {
                        Log.w("JSIHelper", "JSIMedia.onPlatformSetProperty() UNIMPLEMENT: key=" + key);
                    }
                }
        );
    }

    @JavascriptInterface
    public void onPlatformSetVideoRotation(int rotation) {
        // Reads the field once and calls on the caller's thread without runOrQueue, so rotation is
        // not held back during suspension.
        VideoPlayer player = this.player;
        if (player != null) {
            player.setRotation(rotation);
        }
    }

    @JavascriptInterface
    public void onReleaseResource() {
        // The callback is cleared at once, before the queued teardown runs, so sendEvent finds no
        // callback from then on.
        this.callback = null;
        this.context.runOrQueue(
                () -> {
                    if (player == null) return;

                    if (this.soundOnly) {
                        this.player.setEnablePlayer(false);
                        ObjectRegistry.release(this.mediaHandle);
                        this.player = null;
                    } else
                    if (!this.offscreen) {
                        // View players are torn down through the factory with the context; the
                        // others are only disabled. All three paths free the registry handle and
                        // clear the field.
                        MediaViewFactory.release(this.player, this.context);
                        ObjectRegistry.release(this.mediaHandle);
                        this.player = null;
                    } else {
                        this.player.setEnablePlayer(false);
                        ObjectRegistry.release(this.mediaHandle);
                        this.player = null;
                    }
                }
        );
    }
}
