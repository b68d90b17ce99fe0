package com.seldanix.forge.Compontents;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.seldanix.forge.Base.TouchEventProxy;
import com.seldanix.forge.NativeBridge.NativeBridge;
import com.seldanix.forge.NativeBridge.PlatformHandleBridge;
import com.solvetra.enhance.JSIMessageSubject;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.media.DownloadManagerProxy;

/**
 * The view the native renderer draws a page into, on a surface or a texture. It registers itself
 * for a handle, creates the renderer's runtime on its own render thread and draws a frame there
 * at the vsync after each redraw request. It forwards touch to the renderer, hosts the keyboard's
 * view and covers the page with its attachment's cover colour.
 */
public class ForgeCanvas extends FrameLayout {

    public static class CanvasOptions {
        /** 1 a surface, 0 a texture. */
        public int viewMode = 1;
        public boolean msaaEnabled = false;
        public CanvasAttachment canvasAttachment;
        public DownloadManagerProxy downloadManager;
        /** A fixed size of the drawing surface; 0 follows the view. */
        public int surfaceWidth = 0;
        public int surfaceHeight = 0;
        public int visibility = View.VISIBLE;
        public Activity activity;
    }

    public interface FrameListener {
        /** A frame was drawn. */
        void onFrame();
    }

    /**
     * Shared by all canvases. requestRedraw calls Choreographer.getInstance() on this handler's
     * thread, so a replacement must run a Looper.
     */
    private static Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private CanvasOptions options;
    private final long canvasHandle;
    /**
     * Written on the render thread and read on others; 0 until the runtime exists and again after
     * release.
     */
    private volatile long rtHandle = 0;
    /**
     * Stays -1 when the attachment is not in SharedAttachManager.
     */
    private int attachId = -1;
    private final HandlerThread renderThread = new HandlerThread("ForgeRender", Process.THREAD_PRIORITY_DISPLAY);
    private final Handler renderHandler;
    private final VSyncTimeProvider vsyncTime = new VSyncTimeProvider();
    private final SharedViewEventPump sharedViewEventPump = new SharedViewEventPump();
    private TouchEventProxy touchEventProxy;
    private volatile FrameListener listener;
    private volatile ReadPixelsCallback captureCallback;
    /**
     * Also the lock that guards rtHandle's publication and framePending.
     */
    private final List<Runnable> readyTasks = new ArrayList<>();
    private boolean framePending = false;
    private volatile boolean rendering = true;
    private volatile boolean shown = true;
    private String sourcePath = "";
    private ImeView imeView;

    public ForgeCanvas(Context context) {
        super(context);
        canvasHandle = PlatformHandleBridge.toHandle(this);
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());
        setWillNotDraw(false);
        setFocusable(true);
    }

    public static void setMainThreadHandler(Handler handler) {
        mainThreadHandler = handler;
    }

    public static Handler getMainThreadHandler() {
        return mainThreadHandler;
    }

    /** Builds the surface or texture and the keyboard's view, and creates the runtime. */
    public void attachOptions(CanvasOptions options) {
        this.options = options;
        // The last key whose value is this exact attachment wins.
        for (Map.Entry<Integer, CanvasAttachment> entry : SharedAttachManager.attachMap.entrySet()) {
            if (entry.getValue() == options.canvasAttachment) {
                attachId = entry.getKey();
            }
        }
        if (options.viewMode == 1) {
            SurfaceView surface = new SurfaceView(getContext());
            // A fixed size is set only when both values are above 0.
            if (options.surfaceWidth > 0 && options.surfaceHeight > 0) {
                surface.getHolder().setFixedSize(options.surfaceWidth, options.surfaceHeight);
            }
            // -1 is MATCH_PARENT for both width and height.
            addView(surface, -1, -1);
        } else {
            addView(new TextureView(getContext()), -1, -1);
        }
        imeView = new ImeView(getContext(), attachId);
        // A 1 by 1 pixel view that only hosts the keyboard connection.
        addView(imeView, 1, 1);
        setVisibilityState(options.visibility);
        // The runtime is created on the render thread, and every native runtime call below is
        // posted there.
        renderHandler.post(() -> {
            long rt = NativeBridge.NativeCreateForgeRT(canvasHandle, attachId);
            // rtHandle is still 0 here, so this is queued and runs after the runtime is published.
            updateDynamicSet("msaa", options.msaaEnabled);
            List<Runnable> tasks;
            synchronized (readyTasks) {
                // Published and drained under the lock runWhenReady checks, so a task is either
                // queued and taken here or run directly, never lost.
                rtHandle = rt;
                tasks = new ArrayList<>(readyTasks);
                readyTasks.clear();
            }
            // Runs on the render thread, outside the lock, in the order the tasks were queued.
            for (Runnable task : tasks) {
                task.run();
            }
        });
    }

    /** Runs the task once the runtime exists, at once if it does. */
    public void runWhenReady(Runnable task) {
        synchronized (readyTasks) {
            if (rtHandle == 0) {
                readyTasks.add(task);
                return;
            }
        }
        // Runs on the calling thread, outside the lock; callers that need the render thread post
        // inside the task.
        task.run();
    }

    /** The handles the page's script reaches this canvas by. */
    public String getHandlersJson() {
        try {
            // runtime is 0 before the runtime exists; attach is -1 without a registered
            // attachment.
            return new JSONObject().put("canvas", canvasHandle).put("runtime", rtHandle).put("attach", attachId).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /** Runs the task on the render thread. */
    public void onPostRunnable(Runnable task) {
        renderHandler.post(task);
    }

    /** Asks for a frame at the next vsync; any thread may call it. */
    public void requestRedraw() {
        synchronized (readyTasks) {
            // framePending folds repeated requests into a single frame until drawFrame clears it.
            if (framePending || !rendering || !shown || rtHandle == 0) {
                return;
            }
            framePending = true;
        }
        // The frame callback is posted from the main thread and fires there at vsync; the draw
        // itself then moves to the render thread.
        mainThreadHandler.post(() -> Choreographer.getInstance().postFrameCallback(
                frameTimeNanos -> renderHandler.post(this::drawFrame)));
    }

    private void drawFrame() {
        synchronized (readyTasks) {
            // Cleared before drawing, so a request made during this draw schedules the next frame.
            framePending = false;
        }
        long rt = rtHandle;
        if (rt == 0 || !rendering) {
            return;
        }
        int more = NativeBridge.NativeForgeRTOnDraw(rt, vsyncTime.predictVsync(System.nanoTime()));
        mainThreadHandler.post(this::afterFrame);
        // A nonzero result means the renderer asks for another frame.
        if (more != 0) {
            requestRedraw();
        }
    }

    /** Tells the listener, hands the drawn pixels to a waiting capture, and draws the cover. */
    private void afterFrame() {
        ReadPixelsCallback capture = captureCallback;
        // Taken and cleared first, so each callback receives exactly one frame.
        captureCallback = null;
        if (capture != null && getWidth() > 0 && getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap));
            // One int per pixel, e.g. 1080 × 1920 = 2,073,600; rewind() because copyPixelsToBuffer
            // leaves the position at the end.
            IntBuffer pixels = IntBuffer.allocate(getWidth() * getHeight());
            bitmap.copyPixelsToBuffer(pixels);
            pixels.rewind();
            capture.onReadPixels(getWidth(), getHeight(), pixels);
        }
        FrameListener frameListener = listener;
        if (frameListener != null) {
            frameListener.onFrame();
        }
        // Redraws the view so dispatchDraw paints the current cover colour.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, so the cover lies over the page.
        int cover = options != null && options.canvasAttachment != null ? options.canvasAttachment.getCoverColor() : 0;
        if (cover != 0) {
            canvas.drawColor(cover);
        }
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    /** The pixels of the frame drawn after this call go to the callback, once. */
    public void setCaptureCallback(ReadPixelsCallback callback) {
        captureCallback = callback;
        runWhenReady(this::requestRedraw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        long rt = rtHandle;
        if (rt == 0) {
            return false;
        }
        if (touchEventProxy == null) {
            // Created lazily at the first touch after the runtime exists, bound to that runtime
            // handle.
            touchEventProxy = new TouchEventProxy(rt);
        }
        touchEventProxy.onTouchEvent(event);
        // Consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }

    public SharedViewEventPump getSharedViewEventPump() {
        return sharedViewEventPump;
    }

    public CanvasAttachment getCanvasAttach() {
        return options.canvasAttachment;
    }

    public DownloadManagerProxy getDownloadManager() {
        return options.downloadManager;
    }

    /** The page's URL, whose folder relative resources are found in. */
    public void setSourcePath(String url) {
        sourcePath = url == null ? "" : url;
        updateDynamicSet("sourcePath", sourcePath);
    }

    /** Whether the page is a local file. */
    public boolean isAbsoluteSourcePath() {
        return sourcePath.startsWith("file://") || sourcePath.startsWith("/");
    }

    /** The folder of the page, without file:// for a local one. */
    public String getRelativePath() {
        String path = sourcePath.startsWith("file://") ? sourcePath.substring("file://".length()) : sourcePath;
        int query = path.indexOf('?');
        path = query >= 0 ? path.substring(0, query) : path;
        return path.substring(0, Math.max(path.lastIndexOf('/'), 0));
    }

    /** An Android thread priority, the render thread's. */
    public int getDrawThreadPriority() {
        return Process.THREAD_PRIORITY_DISPLAY;
    }

    /**
     * The page's message key for the soft keyboard; the message is a JSON object of
     * ImeView.updateImeAdapter's arguments under their parameter names, without cursorPosition.
     */
    private static final String IME_MESSAGE_KEY = "__JsvIme";

    /** The page's keyboard messages go to the keyboard's view. */
    public void setJSIMessageSubject(JSIMessageSubject messageSubject) {
        messageSubject.addListener(IME_MESSAGE_KEY, message -> {
            try {
                JSONObject ime = new JSONObject(message);
                // The last argument, cursorPosition, is always null here. A missing key or a wrong
                // type throws JSONException, and the message is logged and dropped.
                imeView.updateImeAdapter(ime.getInt(ImeView.TEXT_INPUT_TYPE), ime.getInt(ImeView.TEXT_INPUT_FLAGS),
                        ime.getInt(ImeView.REPLY_TO_REQUEST), ime.getString(ImeView.CONTENT_TEXT),
                        ime.getInt(ImeView.SELECTION_START), ime.getInt(ImeView.SELECTION_END),
                        ime.getInt(ImeView.COMPOSITION_START), ime.getInt(ImeView.COMPOSITION_END),
                        ime.getBoolean(ImeView.SHOW_IME_IF_NEEDED), ime.getBoolean(ImeView.IS_NON_IME_CHANGE), null);
            } catch (JSONException e) {
                Log.e("ForgeCanvas", "Invalid keyboard message: " + message, e);
            }
        });
    }

    /** Hands a keyboard event to the renderer once the runtime exists. */
    void sendImeEvent(int eventType, String json) {
        // Posted even when runWhenReady runs the task at once, so the native call always runs on
        // the render thread.
        runWhenReady(() -> renderHandler.post(() -> NativeBridge.NativeOnImeEvent(rtHandle, eventType, json)));
    }

    public void showAuthCorner(int state) {
        runWhenReady(() -> renderHandler.post(() -> NativeBridge.NativeForgeRTShowAuthCorner(rtHandle, state)));
    }

    private void updateDynamicSet(String key, Object value) {
        runWhenReady(() -> renderHandler.post(() -> {
            try {
                NativeBridge.NativeUpdateForgeRTDynamicSet(rtHandle, new JSONObject().put(key, value).toString());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }));
    }

    public void setFpsDisplay(boolean show) {
        updateDynamicSet("fpsDisplay", show);
    }

    public void setFastKeyRepeat(boolean fast) {
        updateDynamicSet("fastKeyRepeat", fast);
    }

    public void reduceFps(int rate) {
        updateDynamicSet("reduceFps", rate);
    }

    public void loadImagePathScript(String url) {
        updateDynamicSet("imagePathScript", url);
    }

    private void hide() {
        // Stops new frame requests; a frame already pending still draws, since drawFrame checks
        // rendering but not shown.
        shown = false;
        runWhenReady(() -> renderHandler.post(() -> NativeBridge.NativeForgeRTOnScreenHidden(rtHandle)));
    }

    private void show() {
        shown = true;
        // Has no effect before the runtime exists or after stopRendering.
        requestRedraw();
    }

    public void setVisibilityState(int visibility) {
        if (visibility == View.VISIBLE) {
            show();
        } else {
            hide();
        }
    }

    public void onPause() {
        hide();
    }

    public void onStop() {
        hide();
    }

    public void onResume() {
        show();
    }

    public void restoreSurface() {
        show();
    }

    /** The page is blocked: no more frames. */
    public void stopRendering() {
        // Nothing in this class sets rendering back to true.
        rendering = false;
        hide();
    }

    /** Ends the runtime and the render thread; the canvas is not used again. */
    public void release() {
        rendering = false;
        PlatformHandleBridge.fromHandle(canvasHandle);
        renderHandler.post(() -> {
            if (rtHandle != 0) {
                // The sync thread is ended before the runtime is released.
                NativeBridge.NativeTerminateSyncThread(rtHandle);
                NativeBridge.NativeReleaseForgeRT(rtHandle);
                rtHandle = 0;
            }
        });
        // quitSafely lets the release task already queued run before the thread ends; anything
        // posted afterwards is not run.
        renderThread.quitSafely();
    }
}
