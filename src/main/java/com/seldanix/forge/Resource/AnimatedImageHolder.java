package com.seldanix.forge.Resource;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.support.framesequence.FrameSequence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class AnimatedImageHolder extends DecoderHolder {
    private static final String TAG = "APicAsyncHolder";

    private String source;
    private File localFile = null;
    private boolean autoLoop;
    private boolean fromDownload = false;

    private FileInputStream inputStream = null;
    private FrameSequence frameSequence = null;
    private FrameSequence.State frameSequenceState = null;
    /**
     * Raised when a new loop mode begins playing and lowered by consumeLoopChanged.
     */
    private AtomicBoolean  loopChanged = new AtomicBoolean(false);
    private AtomicBoolean finished = new AtomicBoolean(false);

    private final Object lock = new Object();
    /**
     * Chooses the next frame index. It is null until setLoopInfo runs, and the animation thread
     * calls it without a null check, so it must be set before startAnimation.
     */
    private LoopController loopController;
    private Thread animThread;
    private AtomicBoolean released = new AtomicBoolean(false);

    private int playState = 0; // 0: not started, 1: playing, 2: played, 3: before request, wait decode first frame done
    private boolean started = false;
    /**
     * Double buffer: frames[currentFrame] is on screen and the other slot is decoded ahead. Both
     * slots stay null until allocateFrames runs in decodeResource.
     */
    private FrameBuffer[] frames = new FrameBuffer[2];
    private int currentFrame = 0;
    /**
     * Uptime in ms when the current frame went on screen; that frame's duration is measured from
     * here.
     */
    private long lastFrameTime;
    /**
     * Stays true until decodeResource sees more than one frame, so getCurrentFrame does no
     * flipping before the decode.
     */
    private boolean isStatic = true;
    private int frameCount = 0;
    private AnimatedDecodeState animatedState;

    public AnimatedImageHolder(AsyncResourceManager mgr, String src, int tk, boolean autoloop, int counter, AsyncResourceManager.HolderCacheLimiter cacheLimiter)
    {
        super(mgr, tk, counter, cacheLimiter);
        source = src;
        autoLoop = autoloop;
    }

    private abstract static class LoopController {
        abstract int nextFrame();

        abstract void init(int frames, int defaultLoop);
    }

    /**
     * Counts complete passes through all frames. Mode 0 takes its limit from the file's default
     * loop count at init and loops forever when that count is zero or negative. Mode 1 ignores the
     * limit, and mode 2 keeps the count given to setLoopInfo.
     */
    private class CountLoopController extends LoopController {
        int frameCount;
        int loopLimit;
        int loopsDone = 0;
        int lastIndex = 0;
        int mode = 0; // 0: default, 1: forever, 2: after default loop

        CountLoopController(int loopMode, int loop) {
            mode = loopMode;
            loopLimit = loop;
        }

        @Override
        void init(int frames, int defaultLoop) {
            frameCount = frames;
            if(mode == 0) {
                loopLimit = defaultLoop;
            }
        }

        /**
         * A pass counts when the previous index was the last frame. With 3 frames and a limit of
         * 2, calls made after frame 0 return 1, 2, 0, 1, 2 and then -1 from then on, which ends
         * playback. In mode 2 a limit of zero or less yields -1 at once.
         */
        @Override
        int nextFrame() {
            int next = -1;
            switch(mode){
                case 0: //default
                    if(loopLimit <= 0) {
                        next = (lastIndex + 1) % frameCount;
                    } else {
                        if(lastIndex == frameCount -1){
                            ++loopsDone;
                        }
                        if(loopsDone < loopLimit) {
                            next  = (lastIndex + 1) % frameCount;
                        }
                    }
                    break;
                case 1: //infinite
                    next = (lastIndex + 1) % frameCount;
                    break;
                case 2: //after default
                    if(lastIndex == frameCount - 1) {
                        ++loopsDone;
                    }
                    if(loopsDone < loopLimit) {
                        next = (lastIndex + 1) % frameCount;
                    }
                    break;
            }
            lastIndex = next;
            return next;
        }
    }

    /**
     * Plays segments listed as JSON arrays of [repeat, start, end] frame indices, one after
     * another, then runs on to the last frame once they are used up. A repeat of zero or less
     * repeats the current segment forever. Any bad segment sets hasError, and nextFrame then
     * returns -1 on every call.
     */
    private class PartLoopController extends LoopController {
        JSONArray loopInfo;
        int segmentIndex = 0;
        int lastIndex = 0;
        int segmentStart = 0;
        int segmentEnd = 0;
        int segmentRepeat = 0;
        int repeatCount = 0;
        boolean hasError = false;
        int frameCount;

        PartLoopController(JSONArray loop) {
            super();
            if(loop == null) {
                Log.e(TAG, "PartLoopTool info is null.");
                hasError = true;
                return;
            }
            loopInfo = loop;
        }

        /**
         * Reads segment segmentIndex and seeks the decoder state to its start frame, so
         * frameSequenceState must already exist. An index at or past frameCount, or a malformed
         * entry, marks the controller failed and clears its position.
         */
        private boolean loadSegment(){
            boolean ret = false;
            try {
                JSONArray segment = loopInfo.getJSONArray(segmentIndex);
                segmentRepeat = segment.getInt(0);
                segmentStart = segment.getInt(1);
                segmentEnd = segment.getInt(2);
                if(segmentStart >= frameCount || segmentEnd >= frameCount) {
                    Log.e(TAG, "data error, frame number out of size " + loopInfo.toString());
                    hasError = true;
                    reset();
                } else {
                    frameSequenceState.seekTo(segmentStart);
                    ret = true;
                }
            } catch (Exception e) {
                hasError = true;
                reset();
                Log.e(TAG, "get loop set error", e);
            }
            return ret;
        }

        @Override
        void init(int frames, int defaultLoop) {
            frameCount = frames;
            if(!loadSegment()) {
                Log.e(TAG, "PartLoopTool init loop info error." + loopInfo);
                hasError = true;
            }
        }

        void reset() {
            segmentIndex = 0;
            lastIndex = 0;
            segmentStart = segmentEnd = 0;
            segmentRepeat = 0;
            repeatCount = 0;
        }

        /**
         * With 6 frames and segments [[2,1,3]], calls made after frame 0 return 1, 2, 3, 1, 2, 3.
         * The segment then has its two passes and no segment follows, so the calls return 4 and 5,
         * and -1 after that.
         */
        @Override
        int nextFrame() {
            if(hasError) {
                return -1;
            }
            int next = -1;
            int segmentCount = loopInfo.length();
            if(segmentIndex < segmentCount){
                if(lastIndex < segmentEnd){
                    next = lastIndex + 1;
                } else {
                    if(segmentRepeat <= 0) { //infinite
                        next = segmentStart;
                    } else {
                        if((++repeatCount) < segmentRepeat) {
                            next = segmentStart;
                        } else {
                            if ((++segmentIndex) < segmentCount) {
                                loadSegment();
                                repeatCount = 0;
                                next = lastIndex + 1;
                            } else {
                                if(lastIndex < frameCount - 1){
                                    next = (++lastIndex);
                                }
                            }
                        }
                    }
                }
            } else if(lastIndex < frameCount - 1){
                next = ++lastIndex;
            }
            if(next >= 0) {
                lastIndex = next;
            }
            return next;
        }
    }

    /**
     * Marks both buffers as needing a decode and forgets their frame index while keeping the
     * bitmaps for reuse; allocateFrames must have run first.
     */
    private void resetFrames()
    {
        for(FrameBuffer frame : frames) {
            frame.state = FrameState.IDLE;
            frame.duration = -1;
            frame.index = -1;
        }
    }

    /**
     * Recycles both bitmaps and returns their byte count to cacheLimiter, undoing what onDecoded
     * added. The base cancel calls this while holding the state lock.
     */
    @Override
    protected void resume() {
        super.resume();
        int size = 0;
        for (FrameBuffer frame : frames) {
            if(frame != null && frame.bitmap != null) {
                size += frame.bitmap.getByteCount();
                frame.bitmap.recycle();
                frame.bitmap = null;
            }
        }
        cacheLimiter.releaseBytes(size, 1);
    }

    @Override
    protected AnimatedDecodeState createState() {
        animatedState = new AnimatedDecodeState();
        return animatedState;
    }

    /**
     * Normal frame changes reach the manager through this main-thread handler. Only the end and
     * failure paths of the animation thread call requestSwap directly.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable swapRunnable = () -> manager.requestSwap();

    /**
     * Starts a thread that lives until playState becomes 2. Each round it decodes into the back
     * buffer only when that buffer is IDLE, which happens after getCurrentFrame has flipped. It
     * then waits on lock for the next notify.
     */
    private void startAnimation() {
        animThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(true) {
                    try {
                        while(true) {
                            // Holding lock across the decode keeps getCurrentFrame and setLoopInfo
                            // away from the buffers mid-decode; wait releases it.
                            synchronized (lock) {
                                if(playState == 2) {
                                    Log.d(TAG, "animate image stop.");
                                    return;
                                }
                                FrameBuffer buffer = getNextFrame(currentFrame);
                                if(buffer.state == FrameState.IDLE) {
                                    int frameIndex = loopController.nextFrame();
                                    if(frameIndex < 0) {
                                        playState = 2;
                                        finished.set(true);
                                        manager.requestSwap();
                                        Log.d(TAG, "animate image loop done.");
                                        return;
                                    }
                                    if(decodeFrame(buffer, frameIndex)) {
                                        long duration = frames[currentFrame].duration;
                                        // Example: lastFrameTime 1000, duration 100 and now 1040
                                        // give a delay of 60, posted as 61 ms. When the swap runs,
                                        // the elapsed-time check in getCurrentFrame already
                                        // passes. A late decode gives a delay of 0 and posts at 1
                                        // ms.
                                        long schedule = lastFrameTime + duration;
                                        long now  = SystemClock.uptimeMillis();
                                        long delay = now > schedule ? 0:(schedule - now);
                                        mainHandler.postDelayed(swapRunnable, delay + 1);
                                    } else {
                                        playState = 2;
                                        finished.set(true);
                                        Log.d(TAG, "animate image decode failed " + frameIndex);
                                        manager.requestSwap();
                                        return;
                                    }
                                }
                                lock.wait();
                            }
                        }
                    } catch (InterruptedException ie){
                        Log.e(TAG, "decode thread interrupted", ie);
                    } catch (Exception e) {
                        Log.e(TAG, "decode thread error", e);
                        return;
                    }
                }
            }
        });
        animThread.start();
    }

    /**
     * Runs on a decode pool thread, entirely under lock, because setLoopInfo may already have run.
     * In that case playState is 3 and a controller is waiting for frameCount, so init and the
     * animation thread start here.
     */
    @Override
    protected ResourceResult decodeResource()
    {
        boolean ret = true;
        if(localFile == null) {
            Log.e(TAG, "Error: local file not prepared");
            return new AnimatedResult(false);
        }
        try {
            synchronized (lock) {
                inputStream = new FileInputStream(localFile);
                frameSequence = FrameSequence.decodeStream(inputStream);
                frameSequenceState = frameSequence.createState();
                frameCount = frameSequence.getFrameCount();
                isStatic = (frameCount == 1);
                allocateFrames(frameSequence.getWidth(), frameSequence.getHeight());
                currentFrame = 0;
                lastFrameTime = SystemClock.uptimeMillis();
                started = true;
                ret = decodeFrame(frames[currentFrame], 0);
                if (ret) {
                    if (!isStatic) {
                        if (playState == 3) {
                            if(loopController != null) {
                                loopController.init(frameCount, frameSequence.getDefaultLoopCount());
                            }
                            startAnimation();
                            playState = 1;
                            loopChanged.set(true);
                        } else {
                            playState = 0;
                        }
                    }
                    // autoLoop selects mode 0 with a count of -1, which init replaces with the
                    // file's default loop count. It also runs for a single-frame file. setLoopInfo
                    // re-enters lock, which Java monitors allow.
                    if (autoLoop) {
                        setLoopInfo(0, new JSONArray("[[-1,-1,-1]]"));
                    }
                }
            }
        } catch (Exception e) {
            // Reached on an unreadable file, a FrameSequence failure or a loop-info error; the
            // result then reports failure.
            ret = false;
            Log.e(TAG, "local file error,mLocalFile:" + localFile.getAbsolutePath(), e);
        }
        return new AnimatedResult(ret);
    }

    /**
     * Downloads source with no checksum. fromDownload lets decodeFrame delete the local copy after
     * an I/O error.
     */
    @Override
    protected boolean prepareSource() {
        boolean ret = false;
        DownloadResult download = new DownloadResult();
        downloadFile(source, null, download);
        if(download.success) {
            localFile = download.file;
            fromDownload = true;
            ret = true;
        }
        return ret;
    }

    @Override
    protected boolean isRemote()
    {
        localFile = null;
        source = resolvePath(source);
        if(source.indexOf("file://") == 0) {
            localFile = new File(source.substring(7));
        }
        return (localFile == null);
    }


    /**
     * Called when a swap is handled. It advances only while playing, once the current frame's
     * duration has elapsed and the back buffer is READY. It then flips currentFrame, marks the
     * buffer just replaced as IDLE so the thread decodes into it, and notifies. Otherwise the same
     * bitmap is returned again.
     */
    public Bitmap getCurrentFrame()
    {
        if(!isStatic && !released.get()) {
            synchronized (lock) {
                long now = SystemClock.uptimeMillis();
                if (playState == 1 && (now - lastFrameTime) >= frames[currentFrame].duration) {
                    FrameBuffer buffer = getNextFrame(currentFrame);
                    if (buffer.state == FrameState.READY) {
                        lastFrameTime = now;
                        currentFrame = (currentFrame == 0) ? 1 : 0;
                        getNextFrame(currentFrame).state = FrameState.IDLE;
                        lock.notify();
                    }
                }
            }
        } else {
            Log.d(TAG, "static image or stopped " + playState);
        }
        return frames[currentFrame].bitmap;
    }


    /**
     * Read-and-clear: a true result lowers the flag, so the next call returns false unless
     * playback ends or stops again.
     */
    public boolean consumeFinished() {
        boolean result = false;
        if(finished.get()){
            finished.set(false);
            result = true;
        }
        return result;
    }

    public boolean consumeLoopChanged() {
        boolean result = false;
        if(loopChanged.get()){
            loopChanged.set(false);
            result = true;
        }
        return result;
    }

    /**
     * Marks playback done without waking the thread, which exits the next time it leaves wait.
     * When playback is already stopped nothing happens, so finished and the swap request are
     * raised once per stop.
     */
    public void stopAnimation() {
        synchronized (lock){
            if(playState != 2) {
                playState = 2;
                finished.set(true);
                manager.requestSwap();
                Log.d(TAG, source + " stop");
            }
        }
    }

    /**
     * Returns the buffer that which does not select: 0 maps to frames[1], anything else to
     * frames[0].
     */
    private FrameBuffer getNextFrame(int which)
    {
        return frames[which == 0 ? 1 : 0];
    }

    @Override
    public int fillStatus(int token, int[] data)
    {
        return 0;
    }

    @Override
    public int getStatus() {
        return 0;
    }

    /**
     * Stops playback first so the interrupted thread sees playState 2 and exits. It then frees the
     * decoder state and closes the stream. super.cancel marks the state cancelled and calls
     * resume, which recycles the bitmaps.
     */
    @Override
    public void cancel() {
        stopAnimation();
        try {
            if (frameSequenceState != null) {
                frameSequenceState.destroy();
                frameSequence = null;
                frameSequenceState = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if(animThread != null) {
                animThread.interrupt();
                animThread = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "release failed.", e);
        }
        super.cancel();
    }

    /**
     * Each buffer is a new ARGB_8888 bitmap at the image size, 4 bytes per pixel. A 100 x 50 image
     * takes 20000 bytes per buffer and 40000 in all, the amount onDecoded charges.
     */
    private void allocateFrames(int width, int height) {
        for (int i = 0; i < frames.length; i++) {
            FrameBuffer frame = new FrameBuffer();
            frames[i] = frame;
            frames[i].bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frames[i].duration = -1L;
            frames[i].index = -1;
            frames[i].state = FrameState.IDLE;
        }
    }

    /**
     * Modes 0, 1 and 2 read only info[0][0] as the loop count; mode 3 hands the whole array to
     * PartLoopController. Before decodeResource has run, it only keeps the controller and sets
     * playState 3. After that it restarts from frame 0, decoding it into the back buffer.
     * Resetting gives the shown buffer a duration of -1, so the next getCurrentFrame flips without
     * waiting.
     */
    public void setLoopInfo(int loop, JSONArray info){
        synchronized (lock) {
            if (loop == 0 || loop == 1 || loop == 2) {
                try {
                    JSONArray jArr = info.getJSONArray(0);
                    int count = jArr.getInt(0);
                    loopController = new CountLoopController(loop, count);
                } catch (Exception e) {
                    Log.e(TAG, "loop info error", e);
                    return;
                }
            } else if (loop == 3) {
                loopController = new PartLoopController(info);
            } else {
                Log.e(TAG, "undefined loop type " + loop);
                return;
            }
            if (!started) {
                playState = 3;
                return;
            }
            loopController.init(frameCount, frameSequence.getDefaultLoopCount());
            finished.set(false);
            currentFrame = 0;
            resetFrames();
            FrameBuffer buffer = getNextFrame(currentFrame);
            if(decodeFrame(buffer, 0)) {
                // States 0 and 2 have no live thread, so one is started; while playing, the
                // running thread is woken by the posted swap instead.
                if(playState == 2 || playState == 0) {
                    lastFrameTime = SystemClock.uptimeMillis();
                    startAnimation();
                    playState = 1;
                } else {
                    mainHandler.postDelayed(swapRunnable, buffer.duration + 1);
                }
                loopChanged.set(true);
            } else {
                Log.e(TAG, "decode first frame failed");
                playState = 2;
            }
        }
    }

    /**
     * Unlike the base rule, which looks at whether the result was shown, this depends only on the
     * paused flag.
     */
    @Override
    public boolean canDrop() {
        return !paused;
    }

    /**
     * getFrame draws frame index into the buffer's bitmap and returns its display time in ms. The
     * hint index - 2 names the frame that bitmap held before, since the two buffers alternate
     * during in-order playback. A negative index or any exception returns false with the buffer
     * state unchanged. An IOException on a downloaded file also deletes that file.
     */
    private boolean decodeFrame(FrameBuffer buffer, int index) {
        try {
            if (index < 0) return false;
            buffer.duration = frameSequenceState.getFrame(index, buffer.bitmap, index - 2);
            buffer.index = index;
            buffer.state = FrameState.READY;
            return true;
        } catch(Exception e) {
            Log.e(TAG, "decode frame "+ index + " error", e);
            if(fromDownload) {
                if (e instanceof IOException) {
                    localFile.delete();
                }
            }
            return false;
        }
    }

    @Override
    protected void applyState(DecodeState state) {

    }

    /**
     * Charges both bitmaps to cacheLimiter once the decode succeeds; resume releases the same
     * bytes.
     */
    @Override
    protected void onDecoded(ResourceResult result) {
        for (int i = 0; i < frames.length; i++) {
            if(frames[i].bitmap != null) {
                cacheLimiter.addBytes(frames[i].bitmap.getByteCount(), 1);
            }
        }
    }

    class AnimatedDecodeState extends DecodeState
    {

    }

    class AnimatedResult extends ResourceResult
    {
        AnimatedResult(boolean ret)
        {
            super(ret);
        }

        @Override
        public void recycle()
        {
            Log.d(TAG, "instantRecycleResource");
        }
    }

    /**
     * duration is -1 before any decode, and index is -1 until a frame lands; IDLE marks a buffer
     * the animation thread may decode into.
     */
    private class FrameBuffer {
        Bitmap bitmap;
        long duration;
        int index;
        FrameState state;

    }

    enum FrameState {
        IDLE,
        READY
    }

    /**
     * Item 0 reads and clears the loop-changed flag, item 1 reads and clears the finished flag, and
     * item 2 reports whether the image is static. Any other value returns -1.
     */
    @Override
    public int queryValue(int swap, int item) {
        int ret = -1;

        switch(item) {
            case 0:
                ret = consumeLoopChanged() ? 1:0;
                break;
            case 1:
                ret = consumeFinished() ? 1:0;
                break;
            case 2:
                ret = isStatic ? 1:0;
                break;
        }
        return ret;
    }
}
