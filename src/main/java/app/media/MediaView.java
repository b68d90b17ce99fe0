/*
 * Wraps an Android MediaPlayer in a view and turns its callbacks into named events with JSON
 * payloads for an EventListener. setSrc clears the tracking state, loads a network, local, content
 * or raw-resource source and prepares the player; onPrepared reports load info, performs any start
 * or pending seek, then replays stored modifiers. Until prepared is set, modifier setters and
 * requestSeek only record their values. A handler runnable reports progress while prepared, not
 * completed and buffer-ready. The wake lock is taken on preparation and dropped on completion,
 * error or disabling. Layout values are scaled from designWidth to parentWidth.
 */
package app.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the MediaPlayer callbacks itself, so the registrations in initPlayerListeners and
 * setEnablePlayer route every player notification to the methods below.
 */
public class MediaView
        extends BaseMediaView
        implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnSeekCompleteListener, VideoPlayer {
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the view.
     */
    private Handler progressHandler = new Handler();
    private Runnable progressRunnable = null;
    private Context context;
    private String sourceUri = null;
    private boolean repeatEnabled = false;
    /**
     * Starts true, so a freshly prepared player stays paused until setPausedModifier(false) is
     * called.
     */
    private boolean paused = true;
    private boolean muted = false;
    /**
     * Applied to both channels when not muted; kept while muted so unmuting restores the same
     * level.
     */
    private float volume = 1;
    private float rate = 1;
    private boolean timeUpdateLess = false;
    /**
     * True only from onPrepared until the next setSrc, disable or detach; it gates modifiers,
     * seeks and progress reports.
     */
    private boolean prepared = false;

    /**
     * Milliseconds from getDuration in onPrepared; zero before that, which keeps bufferedPosition
     * at zero too.
     */
    private int duration = 0;
    private int bufferedPosition = 0;
    /**
     * Buffered position sent in the last progress event, compared in time-update-less mode to
     * detect change.
     */
    private int lastPlayableDuration = 0;
    /**
     * Starts at -1, which no position equals, so the first position read is always logged.
     */
    private int lastCurrentTime = -1;
    private boolean completed = false;
    /**
     * Seek target stored by requestSeek before preparation; onPrepared uses and clears it only
     * when startTime is not positive.
     */
    private int pendingSeekTime = 0;
    /**
     * A positive value wins over pendingSeekTime and is never cleared, so every preparation,
     * including a reload after completion, seeks there again.
     */
    private int startTime = 0;
    private EventListener listener;

    private PowerManager.WakeLock wakeLock;
    /**
     * Set by rendering start, buffering end and the two extra info codes; cleared by seeks,
     * buffering start and completion.
     */
    private boolean bufferReady = false;

    /**
     * parseSize scales pixel values by parentWidth/designWidth; parentWidth is re-read from the
     * parent before each layout update.
     */
    public int parentWidth = 1280;
    public int designWidth = 1280;


    /**
     * The wake lock belongs to the caller and is only acquired and released through keepScreenOn.
     */
    public MediaView(Context context, EventListener listener, int videoSeamlessChange, PowerManager.WakeLock wakeLock) {
        super(context);
        this.context = context;
        this.wakeLock = wakeLock;
        initPlayer(videoSeamlessChange, null);
        this.listener = listener;
        Log.d("MediaView", "MediaView Create. this="+this);

        // Polls every 500 ms until the view is detached, and again once it is attached. The
        // runnable reposts itself even when nothing is reported, so progress resumes without
        // rescheduling once prepared, not completed and bufferReady all hold again.
        progressHandler.post( progressRunnable = new Runnable() {
            public void run() {
                if(prepared && !completed && bufferReady) {
                    reportProgress();
                }
                progressHandler.postDelayed(progressRunnable, 500);
            }
        } );
    }

    /**
     * Needs mediaPlayer to exist, so it runs right after createPlayer; the seek-complete listener
     * is registered separately in setEnablePlayer.
     */
    private void initPlayerListeners()
    {
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnInfoListener(this);
    }

    /**
     * Times go out in seconds, so 12345 ms becomes 12.345. Outside time-update-less mode every
     * call sends an event, while the position is logged only when it differs from the last call.
     */
    private void reportProgress() {
        Map<String, Double> eData = new HashMap<String, Double>();
        // With time-update-less mode, progress is only reported when the buffered position moved
        boolean progressChanged = !(timeUpdateLess && bufferedPosition == lastPlayableDuration);
        int currentTime = mediaPlayer.getCurrentPosition();
        if(progressChanged) {
            lastPlayableDuration = bufferedPosition;
            eData.put("currentTime", (double)currentTime / 1000);
            eData.put("playableDuration", (double)lastPlayableDuration / 1000);
            listener.onEvent(MediaEvent.EVENT_PROGRESS.toString(), new JSONObject(eData));
        }
        if(currentTime != lastCurrentTime) {
            lastCurrentTime = currentTime;
            Log.v("MediaView", "Current time=" + (double) currentTime / 1000);
        }
    }

    /**
     * Volume has no separate step because setMutedModifier applies the stored volume when not
     * muted. Paused is applied before rate, and setRateModifier re-pauses a player that was not
     * playing.
     */
    public void applyModifiers() {
        setRepeatModifier(this.repeatEnabled);
        setPausedModifier(this.paused);
        setRateModifier(this.rate);
        setMutedModifier(this.muted);
    }

    /**
     * Removing before posting leaves exactly one queued copy of the runnable, even if one was
     * still pending.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        progressHandler.removeCallbacks(progressRunnable);
        progressHandler.post(progressRunnable);
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Turns the buffered percent into milliseconds of the duration: 200000 ms at 37% gives
        // 74000.
        bufferedPosition = (int)Math.round((double)(duration * percent) / 100);
    }

    /**
     * With repeat on, playback restarts and completed stays false, so no end event is sent.
     * Otherwise a last progress report goes out before bufferReady and completed stop polling.
     */
    public void onCompletion(MediaPlayer player) {
        if(repeatEnabled) {
            // Goes through this class's seekTo, so a seek event is sent and bufferReady stays
            // false until rendering start or buffering end is reported.
            seekTo(1);
            mediaPlayer.start();
        } else {
            keepScreenOn(false);
            reportProgress();
            Log.d("MediaView", "MediaView.onCompletion()");
            bufferReady = false;
            completed = true;
            listener.onEvent(MediaEvent.EVENT_END.toString(), null);
        }
    }

    protected void onDetachedFromWindow() {
        // Polling stops while detached and starts again on attach.
        progressHandler.removeCallbacks(progressRunnable);
        // From here on, modifier setters and requestSeek only store values until the player is
        // prepared again.
        prepared = false;
        super.onDetachedFromWindow();
    }

    /**
     * Payload is {"error":{"what":…,"extra":…}}. Returning true tells MediaPlayer the error was
     * handled, so onCompletion is not called after it.
     */
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.d("MediaView", "MediaView.onError()");
        keepScreenOn(false);
        HashMap<String, Object> eError = new HashMap<String, Object>();
        eError.put("what", what);
        eError.put("extra", extra);
        HashMap<String, Object> eData = new HashMap<String, Object>();
        eData.put("error", eError);

        listener.onEvent(MediaEvent.EVENT_ERROR.toString(), new JSONObject(eData));
        return true;
    }

    /**
     * Shares handlePlayerEvent with onPlayerInfo, so platform info codes and codes delivered
     * through onPlayerInfo raise the same events.
     */
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        handlePlayerEvent(what, extra);
        return false;
    }

    /**
     * Load info carries duration and currentTime in seconds, the natural size and capability flags
     * that are all true.
     */
    public void onPrepared(MediaPlayer player) {
        Log.d("MediaView", "MediaView.onPrepared() view w/h=" + player.getVideoWidth() + "/" + player.getVideoHeight());
        keepScreenOn(true);

        prepared = true;
        duration = player.getDuration();

        JSONObject eInfo = new JSONObject();
        try {
            JSONObject naturalSize = new JSONObject();
            naturalSize.put("width", player.getVideoWidth());
            naturalSize.put("height", player.getVideoHeight());
            // Only a strictly wider frame counts as landscape, so a square 720x720 video is
            // reported as portrait.
            if(player.getVideoWidth() > player.getVideoHeight()) {
                naturalSize.put("orientation", "landscape");
            } else {
                naturalSize.put("orientation", "portrait");
            }
            eInfo.put("duration", (double) duration / 1000);
            eInfo.put("currentTime", (double) player.getCurrentPosition() / 1000);
            eInfo.put("naturalSize", naturalSize);
            eInfo.put("canPlayFastForward", true);
            eInfo.put("canPlaySlowForward", true);
            eInfo.put("canPlaySlowReverse", true);
            eInfo.put("canPlayReverse", true);
            eInfo.put("canPlayFastForward", true);
            eInfo.put("canStepBackward", true);
            eInfo.put("canStepForward", true);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        listener.onEvent(MediaEvent.EVENT_LOAD.toString(), eInfo);

        // startTimeSeekTo bypasses seekTo, so the initial seek sends no seek event and leaves
        // bufferReady alone. A pending seek is kept, not cleared, when startTime wins.
        if(startTime > 0) {
            startTimeSeekTo(startTime);
        } else {
            if (pendingSeekTime > 0) {
                startTimeSeekTo(pendingSeekTime);
                pendingSeekTime = 0;
            }
        }
        // Modifiers set before preparation were only stored. They are replayed here, after the
        // initial seek, so playback starts from the right position.
        applyModifiers();
    }

    /**
     * Seek completions while not prepared are dropped; otherwise they are reported as an extension
     * event.
     */
    public void onSeekComplete(MediaPlayer mp) {
        Log.d("MediaView", "MediaView.onSeekComplete()");
        if(!prepared) {
            return;
        }
        Map<String, Object> eExt = new HashMap<String, Object>();
        eExt.put("eventExt", "videoSeekComplete");
        listener.onEvent(MediaEvent.EVENT_EXT.toString(), new JSONObject(eExt));
    }

    /**
     * Accepts "origin" or "full" in any case, or a "W:H" pair such as "16:9", which becomes
     * setRatioMeasureMode(2, 16, 9). "4:3:1" splits into three parts and "a:b" fails to parse;
     * both are logged and ignored.
     */
    public void setAspectRatio(String aspectRatio) {
        int width;
        int height;
        Log.d("MediaView", "Aspect ratio="+aspectRatio);
        if(aspectRatio.equalsIgnoreCase("origin")) {
            setMeasureMode(1);
        } else if(aspectRatio.equalsIgnoreCase("full")) {
            setMeasureMode(0);
        } else {
            String[] pair = aspectRatio.split(":");
            if(pair.length != 2) {
                Log.e("MediaView", "invalid state aspect ratio. ratio="+aspectRatio);
                return;
            }
            try {
                width = Integer.parseInt(pair[0]);
                height = Integer.parseInt(pair[1]);
                setRatioMeasureMode(2, width, height);
            } catch(Exception exc) {
                Log.e("MediaView", "Parse aspect ratio error:", exc);
            }
        }
    }

    /**
     * Each direction returns at once if already in the target state: enabling with a player
     * present, or disabling without one. The synchronized block keeps creation and release from
     * interleaving.
     */
    public void setEnablePlayer(boolean enable) {
        Log.i("MediaView", "MediaView.setEnablePlayer() enable="+enable);
        synchronized(this) {
            if(enable) {
                if(this.mediaPlayer != null)
                    return;
                this.createPlayer();
                this.initPlayerListeners();
                // Registered here because initPlayerListeners leaves it out.
                mediaPlayer.setOnSeekCompleteListener(this);
            } else {
                if(mediaPlayer == null)
                    return; // already disable
                keepScreenOn(false);
                prepared = false;
                releasePlayer(true);
            }
        }
    }

    /**
     * Muting sets both channels to 0 but keeps volume, so unmuting with volume 0.5 sets 0.5 on
     * each channel again.
     */
    public void setMutedModifier(boolean muted) {
        this.muted = muted;
        if(!prepared) {
            return;
        }
        if(muted) {
            setPlayerVolume(0.0F, 0.0F);
        } else {
            setPlayerVolume(volume, volume);
        }
    }

    public void setPausedModifier(boolean paused) {
        this.paused = paused;
        if(!prepared) {
            return;
        }
        // The isPlaying checks stop repeated calls from pausing or starting playback a second
        // time.
        if(paused) {
            if (mediaPlayer.isPlaying()) {
                pausePlayback();
            }
        } else {
            if (!mediaPlayer.isPlaying()) {
                // A finished clip cannot simply be restarted, so the stored source is loaded again;
                // onPrepared then starts it, as paused is already false.
                if(completed && sourceUri != null) {
                    setSrc(sourceUri);
                    return;
                }
                startPlayback();
            }
        }
    }

    public void setPlayInBackground(boolean playInBackground) {
    }

    /**
     * Applied only when prepared and on API 23 or later, where setPlaybackParams exists; otherwise
     * the rate is just stored for applyModifiers.
     */
    public void setRateModifier(float rate) {
        this.rate = rate;
        if (prepared && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("MediaView", "set rate "+ rate);
            try {
                boolean wasPlaying = mediaPlayer.isPlaying();
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(rate));
                // setPlaybackParams with a nonzero speed starts playback, so a player that was not
                // playing is paused again to keep its state.
                if (!wasPlaying) {
                    mediaPlayer.pause();
                }
            } catch (Exception e) {
                Log.e("MediaView", "set rate error", e);
            }
        }
    }

    /**
     * Read only in onCompletion, so a change takes effect the next time the clip ends.
     */
    public void setRepeatModifier(boolean repeat) {
        this.repeatEnabled = repeat;
    }

    public void setRotation(int rotation) {
        super.setRotation(rotation);
    }

    public void setSrc(String uriString) {
        boolean isNetwork = uriString.startsWith("http://")||uriString.startsWith("https://")||uriString.startsWith("rtsp://")
                || uriString.startsWith("rtmp://") || uriString.startsWith("udp://") || uriString.startsWith("rtp://");
        boolean isLocalFile = uriString.startsWith("assets-library://") || uriString.startsWith("file://") || uriString.startsWith("content://");

        Log.d("MediaView", "isNetwork=" + isNetwork + " uriString=" + uriString);
        sourceUri = uriString;
        // Read before completed is cleared below: a load after a finished clip uses
        // prepareAfterCompletion, any other load uses preparePlayer.
        boolean skipReset = !completed;

        if(mediaPlayer != null) {
            mediaPlayer.stop();
        }

        // Cleared before loading so duration, buffering and progress values of the previous source
        // are never reported for the new one.
        prepared = false;
        duration = 0;
        bufferedPosition = 0;
        lastPlayableDuration = 0;
        lastCurrentTime = -1;
        completed = false;

        if(!uriString.equalsIgnoreCase("about:blank") && !uriString.equalsIgnoreCase("about:null")){
            this.setEnablePlayer(true);

            // Returns the player to the idle state that MediaPlayer requires before a new data
            // source can be set.
            mediaPlayer.reset();

            videoHeight = 0;
            videoWidth = 0;

            try {
                if(isNetwork) {
                    Uri uri = Uri.parse(uriString);
                    Uri.Builder builder = uri.buildUpon();
                    Map<String, String> headers = new HashMap<>();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            // Cookies that the WebView cookie store holds for this URL are passed
                            // on as a Cookie header; any failure only logs and loads without it.
                            String cookieStr = CookieManager.getInstance().getCookie(
                                    builder.build().toString());

                            if (cookieStr != null) {
                                headers.put("Cookie", cookieStr);
                            }
                        } catch (Exception e) {
                            Log.i("MediaView", "load Cookie failed");
                        }
                    }

                    setUriSource(context, uri, headers);
                } else if(isLocalFile){
                    if (uriString.startsWith("content://")) {
                        Uri uri = Uri.parse(uriString);
                        setContentSource(context, uri);
                    } else {
                        setDataSource(uriString);
                    }
                } else {
                    // getIdentifier returns 0 when no raw resource has that name.
                    setRawData(context.getResources().getIdentifier(uriString, "raw",
                            context.getPackageName()));
                }
            } catch (Exception e) {
                Log.e("MediaView", "SetSource failed:", e);
                // After a source failure no load-start event is sent and the player is left
                // unprepared.
                return;
            }

            Map<String, Object> srcData = new HashMap<String, Object>();
            srcData.put("uri", uriString);
            srcData.put("isNetwork", isNetwork);
            Map<String, Object> jsonMap = new HashMap<String, Object>();
            jsonMap.put("src", srcData);

            // Payload is {"src":{"uri":…,"isNetwork":…}}, sent before preparation starts.
            listener.onEvent(MediaEvent.EVENT_LOAD_START.toString(), new JSONObject(jsonMap));

            try {
                if (skipReset) {
                    preparePlayer(this);
                } else {
                    prepareAfterCompletion(this);
                }
            } catch (Exception e) {
                Log.e("MediaView", "Prepare failed:", e);
            }
        }else{
            Log.i("MediaView", "MediaView.setSrc() is abort. uri="+uriString);
            this.setEnablePlayer(false);
        }
    }

    /**
     * Milliseconds; not applied immediately, only by onPrepared when positive.
     */
    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    /**
     * Expects a JSON object whose values are size strings for parseSize, such as
     * {"left":"10%","width":"640px"}. Keys are written into the current layout params as they are
     * read, and setLayoutParams runs only if every key parses.
     */
    public void setStyle(String style)
    {
        Log.d("MediaView", "MediaView.setStyle() style="+style);
        FrameLayout.LayoutParams params;
        JSONObject styleJSON = null;

        // Refreshed first because parseSize scales by parentWidth; with no parent the previous
        // width is used.
        View parentView = (View)getParent();
        if(parentView != null) {
            parentWidth = parentView.getMeasuredWidth();
        }
        params = (FrameLayout.LayoutParams)getLayoutParams();

        try {
            styleJSON = new JSONObject(style);
            if(styleJSON.has("bottom")) {
                params.bottomMargin = parseSize(styleJSON.getString("bottom"));
            }

            if(styleJSON.has("left")) {
                params.leftMargin = parseSize(styleJSON.getString("left"));
            }
            if(styleJSON.has("right")) {
                params.rightMargin = parseSize(styleJSON.getString("right"));
            }
            if(styleJSON.has("top")) {
                params.topMargin = parseSize(styleJSON.getString("top"));
            }
            if(styleJSON.has("height")) {
                params.height = parseSize(styleJSON.getString("height"));
            }
            if(styleJSON.has("width")) {
                params.width = parseSize(styleJSON.getString("width"));
            }
        } catch (Exception exc) {
            Log.e("MediaView", "Parse style error:", exc);
            return;
        }
        setLayoutParams(params);
    }

    public void setTimeUpdateLess(boolean timeUpdateLess)
    {
        this.timeUpdateLess = timeUpdateLess;
    }

    /**
     * Goes through setMutedModifier so a muted view stays silent while the new level is stored for
     * unmuting.
     */
    public void setVolumeModifier(float volume) {
        this.volume = volume;
        setMutedModifier(this.muted);
    }

    /**
     * Acquires on true; on false, releases only if held, so turning it off twice does nothing the
     * second time.
     */
    private void keepScreenOn(boolean keepScreenOn)
    {
        Log.i("MediaView", "MediaView.keepScreenOn() on="+keepScreenOn);
        if(keepScreenOn) {
            wakeLock.acquire();
        } else if(wakeLock.isHeld()){
            wakeLock.release();
        }
    }

    /**
     * Event names come from MediaEvent's toString; the payload is null for end, ready, stall,
     * resume and focus-gain events.
     */
    public interface EventListener {
        void onEvent(String eventName, JSONObject event);
    }

    /**
     * Before preparation only the latest request is kept, and onPrepared uses it only when no
     * positive startTime is set.
     */
    @Override
    public void requestSeek(int msec) {
        if(prepared) {
            seekTo(msec);
        } else {
            pendingSeekTime = msec;
        }
    }

    @Override
    public void setPreDownload(boolean value) {

    }

    /**
     * Gain sends no payload, the three loss kinds send {"change":focusChange}, and other values
     * are ignored.
     */
    @Override
    protected void onAudioFocusChange(int focusChange) {
        Log.d("MediaView", "onAudioFocusEvent changed="+focusChange);
        switch(focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onEvent(MediaEvent.EVENT_AUDIO_FOCUS_GAIN.toString(), null);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                JSONObject eChange = new JSONObject();
                JSONObject eData = null;
                try {
                    eChange.put("change", focusChange);
                    eData = eChange;
                } catch (JSONException e) {
                    Log.e("MediaView", "Json error:", e);
                }
                listener.onEvent(MediaEvent.EVENT_AUDIO_FOCUS_LOSS.toString(), eData);
                break;
        }
    }

    /**
     * Sends current and target times in seconds before seeking, so a seek from 5000 ms to 65000 ms
     * reports 5.0 and 65.0. When not prepared the request is dropped here; requestSeek is the path
     * that defers it.
     */
    @Override
    public void seekTo(int msec) {
        Log.d("MediaView", "MediaView.seekTo() msec=" + msec);
        bufferReady = false;
        if(prepared) {
            Map<String, Double> eData = new HashMap<String, Double>();
            eData.put("currentTime", (double) getCurrentPosition() / 1000);
            eData.put("seekTime", (double) msec / 1000);
            listener.onEvent(MediaEvent.EVENT_SEEK.toString(), new JSONObject(eData));

            super.seekTo(msec);
            // A seek inside a finished clip clears completed so polling can resume once
            // bufferReady is set again. With duration 0 or a target at or past the end, the clip
            // stays finished.
            if (completed && duration != 0 && msec < duration) {
                completed = false;
            }
        }
    }

    /**
     * Calls the base seek directly, with no seek event, no prepared check and no change to
     * bufferReady.
     */
    public void startTimeSeekTo(int msec) {
        Log.d("MediaView", "MediaView.startTimeSeekTo() msec=" + msec);
        super.seekTo(msec);
    }

    /**
     * Inputs are design-width pixels passed through parseSize, so x=100 with a 1920 parent and
     * 1280 design width becomes a 150 margin.
     */
    @Override
    public void setViewRect(int x, int y, int width, int height) {
        Log.d("MediaView", "MediaView.setLayoutParams() "+x+"/"+y+"/"+width+"/"+height);
        FrameLayout.LayoutParams params;
        View parentView = (View)getParent();
        if(parentView != null) {
            parentWidth = parentView.getMeasuredWidth();
        }
        params = (FrameLayout.LayoutParams)getLayoutParams();
        try {
            int leftMargin = parseSize(x +"px");
            int topMargin = parseSize(y +"px");
            int elementWidth = parseSize(width +"px");
            int elementHeight = parseSize(height +"px");

            // Unless the view spans the parent width, grow it by one pixel on every side
            if (elementWidth != parentWidth) {
                leftMargin -= 1;
                topMargin -= 1;
                elementWidth += 2;
                elementHeight += 2;
            }
            params.leftMargin = leftMargin;
            params.topMargin = topMargin;
            params.width = elementWidth;
            params.height = elementHeight;
        } catch (ParseException exc) {
            Log.e("MediaView", "Parse style error:", exc);
            return;
        }
        setLayoutParams(params);
    }

    /**
     * Maps info codes to listener events and to bufferReady, which gates progress polling;
     * unlisted codes are only logged.
     */
    private void handlePlayerEvent(int eventType, int status) {
        Log.v("MediaView", "MediaView.onPlayerEvent() what=" + eventType + " extra=" + status);
        switch(eventType) {
            case 3: //MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                Log.d("MediaView", "MediaView.onPlayerEvent() what=MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START");
                bufferReady = true;
                listener.onEvent(MediaEvent.EVENT_READY_FOR_DISPLAY.toString(), null);
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.d("MediaView", "MediaView.onPlayerEvent() what=MediaPlayer.MEDIA_INFO_BUFFERING_START");
                bufferReady = false;
                listener.onEvent(MediaEvent.EVENT_STALLED.toString(), null);
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.d("MediaView", "MediaView.onPlayerEvent() what=MediaPlayer.MEDIA_INFO_BUFFERING_END");
                bufferReady = true;
                listener.onEvent(MediaEvent.EVENT_RESUME.toString(), null);
                break;

            case 802: //MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                Log.d("MediaView", "MediaView.onPlayerEvent() what=MediaPlayer.MEDIA_INFO_METADATA_UPDATE");
                Map<String, Object> eExt = new HashMap<String, Object>();
                eExt.put("eventExt", "videoMetadataUpdate");
                listener.onEvent(MediaEvent.EVENT_EXT.toString(), new JSONObject(eExt));
                break;

            case 10086:
            case 1017:
                // Sends a resume only on the change to ready, so repeated reports of these codes
                // send one event.
                if (!bufferReady) {
                    bufferReady = true;
                    listener.onEvent(MediaEvent.EVENT_RESUME.toString(), null);
                }
                break;
        }
    }

    @Override
    public void onPlayerInfo(int what, int extra) {
        handlePlayerEvent(what, extra);
    }

    /**
     * A value ending in % is a fraction of parentWidth, so "50%" with a 1920 parent gives 960.
     * Otherwise "px" is removed and the number is scaled by parentWidth/designWidth, so "640px"
     * with 1920/1280 gives 960.
     */
    private int parseSize(String size) throws ParseException {
        if(size == null) {
            Log.e("MediaView", "", new RuntimeException("value null is not support."));
        }
        double measure;

        if (size.endsWith("%")) {
            double percent = NumberFormat.getPercentInstance().parse(size).doubleValue();
            measure = parentWidth * percent;
        } else {
            double value = Double.parseDouble(size.replaceAll("px", ""));
            double ratio = (double)this.parentWidth / (double)this.designWidth;
            measure = value * ratio;
        }
        return toPixels(measure);
    }

    /**
     * The cast truncates toward zero: 149.9 becomes 149 and -0.5 becomes 0.
     */
    private static int toPixels(double value)
    {
        return (int)value;
    }

    @Override
    public void refresh() {}
}
