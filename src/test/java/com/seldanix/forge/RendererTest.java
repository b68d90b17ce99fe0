/*
 * Exercises the renderer's Java side under Robolectric, with the native library's calls recorded
 * by NativeHost. newCanvas loads the library, makes a ForgeCanvas whose CanvasAttachment is
 * registered under an attach id, lays it out at 100x80 and waits for the runtime to be created.
 * setUp keeps that runtime's handle and a resource provider built from it. The tests call
 * NativeBridge's Platform methods as the renderer would, then check the bitmaps, task runs, touch
 * and IME events, video surface calls and shared view layout that result. Page.waitFor is used
 * wherever the result arrives off the test thread.
 */
package com.seldanix.forge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.seldanix.forge.Compontents.CanvasAttachment;
import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.Compontents.ImeView;
import com.seldanix.forge.Compontents.SharedAttachManager;
import com.seldanix.forge.NativeBridge.NativeBridge;
import com.seldanix.forge.NativeBridge.NativeBridge_TaskRunner;
import com.solvetra.jsview.core.AckEventManager;
import com.solvetra.jsview.core.JsViewCore;

import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;

import app.media.DownloadManagerProxy;
import app.media.InputModes;
import app.media.ObjectRegistry;
import app.media.VideoPlayer;
import host.Engine;
import host.NativeHost;
import host.Page;

/** The renderer's view and its calls into Java, with this test doing the renderer's part. */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {
    /**
     * Attach id the test canvas registers its attachment under; setUp checks that the runtime was
     * created with it, and the front provider is looked up by it.
     */
    private static final int ATTACH = 21;
    private Context app;
    private ForgeCanvas canvas;
    private CanvasAttachment attachment;
    /**
     * Runtime handle from argument 0 of the latest NativeCreateForgeRT call; the resource and
     * view-op providers and the task runners are built from it.
     */
    private long canvasHandle;
    /**
     * Resource provider for the test runtime; the text, colour, QR and video surface calls all go
     * through it.
     */
    private Object provider;

    /** A canvas laid out at 100x80, its runtime created, as the view makes one. */
    static ForgeCanvas newCanvas(Context app, CanvasAttachment attachment, int attachId) {
        NativeBridge.loadForgeLibrary(app, System.getProperty("native.dir"), "969.87eb");
        // Counting the calls first lets the wait below spot the one this canvas causes, even when
        // earlier canvases already made calls.
        int before = NativeHost.callsOf("NativeCreateForgeRT").size();
        ForgeCanvas canvas = new ForgeCanvas(app);
        ForgeCanvas.CanvasOptions options = new ForgeCanvas.CanvasOptions();
        options.canvasAttachment = attachment;
        // The attachment is registered under attachId as well as set on the options.
        SharedAttachManager.putAttach(attachId, attachment);
        options.downloadManager = new DownloadManagerProxy(app);
        canvas.attachOptions(options);
        canvas.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        // After measure and layout the canvas is expected to create its runtime, which the wait
        // detects as a rise in the call count.
        canvas.layout(0, 0, 100, 80);
        Page.waitFor(() -> NativeHost.callsOf("NativeCreateForgeRT").size() > before);
        return canvas;
    }

    @Before
    public void setUp() {
        app = Engine.load();
        attachment = new CanvasAttachment();
        canvas = newCanvas(app, attachment, ATTACH);
        List<Object[]> created = NativeHost.callsOf("NativeCreateForgeRT");
        // Argument 0 is the runtime handle; argument 1 is the attach id it was created for.
        canvasHandle = (Long) created.get(created.size() - 1)[0];
        assertEquals(ATTACH, created.get(created.size() - 1)[1]);
        provider = NativeBridge.PlatformCreateResProvider(canvasHandle);
    }

    @Test
    public void canvasDrawsFramesTellsItsListenerAndHandsOverPixels() {
        int[] frames = {0};
        canvas.setListener(() -> frames[0]++);
        // With the cover enabled, the captured frame's middle pixel is expected to be red.
        attachment.enableCover(1, 0, 0, 1);
        int[][] captured = new int[1][];
        canvas.setCaptureCallback((w, h, pixels) -> {
            // Keeps the width, the height and the pixel at w * h / 2, which for 100x80 is index
            // 4000: row 40, column 0.
            captured[0] = new int[] {w, h, pixels.get(w * h / 2)};
        });
        Page.waitFor(() -> captured[0] != null && frames[0] > 0);
        assertTrue(NativeHost.callsOf("NativeForgeRTOnDraw").size() > 0);
        assertEquals(100, captured[0][0]);
        assertEquals(80, captured[0][1]);
        // The alpha byte is forced to 0xFF so that only the colour is compared.
        assertEquals(Color.RED, captured[0][2] | 0xFF000000);

        // Release has to reach the native side as a NativeReleaseForgeRT call.
        canvas.release();
        Page.waitFor(() -> !NativeHost.callsOf("NativeReleaseForgeRT").isEmpty());
    }

    @Test
    public void touchSequenceReachesTheRenderer() {
        int before = NativeHost.callsOf("NativeOnTouchEvent").size();
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 30, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 20, 0));
        List<Object[]> touches = NativeHost.callsOf("NativeOnTouchEvent");
        List<Integer> types = new ArrayList<>();
        // Only calls made after the count taken at the start are used; argument 1 is the
        // renderer's type, expected 0, 1, 2 for down, move, up, unlike MotionEvent where UP is 1
        // and MOVE is 2. Argument 2 is x.
        for (Object[] touch : touches.subList(before, touches.size())) types.add((Integer) touch[1]);
        assertEquals(Arrays.asList(0, 1, 2), types);
        assertEquals(50f, (Float) touches.get(touches.size() - 1)[2], 0);
    }

    private static boolean hasInk(Bitmap bitmap) {
        // True as soon as any pixel is more than half opaque, so a blank transparent bitmap counts
        // as having no ink.
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (Color.alpha(bitmap.getPixel(x, y)) > 128) return true;
        return false;
    }

    @Test
    public void textTexturesAreBuiltSyncAndAsync() {
        // Adds a bold style under the ID big, which the style list passed with the text names.
        NativeBridge.PlatformAddNewTextStyle(provider, "[{\"T\":1,\"ID\":\"big\",\"B\":true}]");
        String[] styles = {"NativeDefault", "big", "NativeDefault", "DISABLE"};
        int[] setting = {20, 200, 0, 24, 2048, 0, 0, 0, 0, 0, 0};
        byte[] text = "Hello renderer".getBytes(StandardCharsets.UTF_8);
        // layout[0] is the id later released, entries 4 to 7 are passed back to fetch the texture,
        // and entry 1 is expected to be 1.
        int[] layout = NativeBridge.PlatformGetTextInfo2(provider, text, styles, setting, new double[4]);
        assertEquals(1, layout[1]);
        Bitmap sync = NativeBridge.PlatformGetMultiLineTextTexture(provider, layout[0], layout[4], layout[5], layout[6], layout[7], 1.0);
        assertTrue(hasInk(sync));
        NativeBridge.PlatformReleaseTextInfo(provider, layout[0]);

        // The async path returns a request id, and its layout is uploaded only after the load info
        // reports 1.
        int async = NativeBridge.PlatformAsyncGetTextInfo2(provider, text, styles, setting, new double[4]);
        Page.waitFor(() -> NativeBridge.PlatformGetAsyncTextLoadInfo(provider, async) == 1);
        int[] asyncLayout = NativeBridge.PlatformUploadTextInfo(provider, async);
        NativeBridge.PlatformRemoveAsyncTextInfo(provider, async);
        // Index 0 is skipped because it is the layout's own id; every other entry has to match the
        // sync layout.
        assertArrayEquals(Arrays.copyOfRange(layout, 1, layout.length), Arrays.copyOfRange(asyncLayout, 1, asyncLayout.length));
        // The texture is requested with the async layout's values and polled until ready before
        // upload; the texture and the layout are both released afterwards.
        int texture = NativeBridge.PlatformAsyncRequestMultiLineTextTexture(provider, asyncLayout[0], asyncLayout[4],
                asyncLayout[5], asyncLayout[6], asyncLayout[7], 1.0);
        Page.waitFor(() -> NativeBridge.PlatformGetResTextureInfo(provider, texture) == 1);
        assertTrue(hasInk(NativeBridge.PlatformUploadToResTexture(provider, texture)));
        NativeBridge.PlatformRemoveAsyncResTexture(provider, texture);
        NativeBridge.PlatformReleaseTextInfo(provider, asyncLayout[0]);
    }

    @Test
    public void colourGradientBorderAndMaskTexturesAreDrawn() {
        Bitmap colour = NativeBridge.PlatformGetColorTexture(provider, 4, 3, "#FF00FF00");
        assertEquals(Color.GREEN, colour.getPixel(2, 1));
        Bitmap gradient = NativeBridge.PlatformGetLinearGradientTexture(provider, "{\"x0\":0,\"y0\":0,\"x1\":20,\"y1\":0}",
                "[{\"stop\":0,\"color\":\"#FFFF0000\"},{\"stop\":1,\"color\":\"#FF0000FF\"}]");
        // For a gradient from x 0 to 20 the texture is expected 23 wide, with red falling off from
        // left to right as the colour moves towards blue.
        assertEquals(23, gradient.getWidth());
        assertTrue(Color.red(gradient.getPixel(1, 1)) > Color.red(gradient.getPixel(20, 1)));
        Bitmap border = NativeBridge.PlatformGetBorderTexture(provider,
                "{\"borders\":[{\"color\":\"#FF0000FF\",\"width\":2}],\"type\":1,\"width\":20}");
        assertNotNull(border);
        assertTrue(hasInk(border));
        // A one-corner mask asked for with 8 comes back 8 wide.
        Bitmap mask = NativeBridge.PlatformGetOneCornerMaskTexture(provider, 8);
        assertEquals(8, mask.getWidth());
    }

    @Test
    public void qrTextureDecodesBackToItsText() throws Exception {
        Bitmap qr = NativeBridge.PlatformGetQRCodeTexture(provider,
                "{\"W\":200,\"H\":200,\"L\":1,\"TN\":0,\"URL\":\"https://example.test/q\",\"BG\":\"#FFFFFFFF\",\"FG\":\"#FF000000\"}");
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // ZXing reads the ARGB pixels as luminance, and decoding has to give back the exact URL.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals("https://example.test/q", new QRCodeReader().decode(image).getText());
        // A spec with only a width and no URL gives a 1 px wide bitmap rather than an error.
        assertEquals(1, NativeBridge.PlatformGetQRCodeTexture(provider, "{\"W\":200}").getWidth());
    }

    @Test
    public void rendererMeasuresTextThroughTheFrontProvider() {
        // The front provider is found by attach id rather than by a runtime handle.
        Object front = NativeBridge.PlatformCreateFrontResProvider(ATTACH);
        int width = NativeBridge.PlatformGetTextWidth(front, new Object[] {"Hello", "sans"}, new int[] {20, 0, 0});
        int[] widths = NativeBridge.PlatformGetOneLineTextDrawWidth(front, new Object[] {"Hello", "sans"}, new int[] {20, 0, 0});
        // There is one draw width per character of Hello, and raising the size from 20 to 40 has
        // to make the text wider.
        assertEquals(5, widths.length);
        assertTrue(width > 20);
        assertTrue(width < NativeBridge.PlatformGetTextWidth(front, new Object[] {"Hello", "sans"}, new int[] {40, 0, 0}));
    }

    @Test
    public void taskRunnersOfEachTypeRunPostsInOrderAndRelease() {
        // Each of types 0 to 3 gets its own native pointer, 500 + type, which tells its NativeRun
        // calls apart.
        for (int type = 0; type < 4; type++) {
            long pointer = 500 + type;
            long runner = NativeBridge_TaskRunner.PlatformCreate(pointer, type, canvasHandle, "runner" + type);
            // The second Post argument is the op id, which NativeRun records as argument 2; ops
            // have to run in the order posted.
            NativeBridge_TaskRunner.PlatformPost(runner, 1, 0, false);
            NativeBridge_TaskRunner.PlatformPost(runner, 2, 0, false);
            if (type == 0) NativeBridge_TaskRunner.PlatformPost(runner, 3, 0, true); // blocks until run
            Page.waitFor(() -> ops(pointer).size() >= 2);
            // For type 0 the blocking third post has already run when Post returns, so all three
            // ops are listed.
            assertEquals(type == 0 ? Arrays.asList(1, 2, 3) : Arrays.asList(1, 2), ops(pointer));
            // Releasing a runner has to end in a NativeCleanup call for its pointer.
            NativeBridge_TaskRunner.PlatformRelease(runner);
            Page.waitFor(() -> NativeHost.callsOf("NativeCleanup").stream().anyMatch(c -> (Long) c[0] == pointer));
        }
    }

    private static List<Integer> ops(long pointer) {
        List<Integer> ops = new ArrayList<>();
        // Collects, in order, the op ids of NativeRun calls made for this pointer.
        for (Object[] run : NativeHost.callsOf("NativeRun")) if ((Long) run[1] == pointer) ops.add((Integer) run[2]);
        return ops;
    }

    static class RecordingPlayer implements VideoPlayer {
        /**
         * Only enable, surface and rect calls are recorded, in call order; the other setters do
         * nothing.
         */
        final List<String> calls = new ArrayList<>();
        public void setSrc(String src) { }
        public void setRepeatModifier(boolean repeat) { }
        public void setPausedModifier(boolean paused) { }
        public void setMutedModifier(boolean muted) { }
        public void setVolumeModifier(float volume) { }
        public void seekTo(int msec) { }
        public void setRateModifier(float rate) { }
        public void setEnablePlayer(boolean enable) { calls.add("enable " + enable); }
        @Override public void setSurface(Surface surface) { calls.add("surface " + (surface != null)); }
        @Override public void setViewRect(int x, int y, int w, int h) { calls.add("rect " + x + "," + y + "," + w + "," + h); }
    }

    @Test
    public void videoSurfaceIsBuiltUpdatedPlacedAndReleased() {
        RecordingPlayer player = new RecordingPlayer();
        // The registry handle is how the bridge finds the player; 7 is the id used both to build
        // and to release its surface.
        long handle = ObjectRegistry.register(player);
        NativeBridge.PlatformBuildVideoPlayerSurface(provider, handle, 7);
        // A texture update for this player is expected to report false.
        assertEquals(false, NativeBridge.PlatformUpdateVideoPlayerTexture(provider, handle));
        Object viewOps = NativeBridge.PlatformCreateViewOpProvider(canvasHandle);
        NativeBridge.PlatformUpdateVideoPlayerLayoutParams(viewOps, handle, 1, 2, 30, 40);
        // The rect reaches the player only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        NativeBridge.PlatformReleaseVideoPlayerSurface(provider, 7);
        // Building hands the player a non-null surface, layout passes the rect through unchanged,
        // and releasing by the surface id disables the player.
        assertEquals(Arrays.asList("surface true", "rect 1,2,30,40", "enable false"), player.calls);
    }

    public static class HostListener {
        /**
         * Each layout bundle delivered, in order of arrival.
         */
        final List<Bundle> layouts = new ArrayList<>();

        public void onLayout(Bundle bundle) {
            layouts.add(bundle);
        }
    }

    @Test
    public void sharedViewLayoutReachesAHostListener() throws Exception {
        AckEventManager events = new AckEventManager();
        // The canvas's shared view event pump and the listener's onLayout are bound under the same
        // pair 3, 4, so layout events for video1 reach the listener.
        events.bindHandler(3, 4, canvas.getSharedViewEventPump());
        HostListener host = new HostListener();
        events.addMethodHandler(3, 4, "video1", host, HostListener.class.getMethod("onLayout", Bundle.class));
        Object viewOps = NativeBridge.PlatformCreateViewOpProvider(canvasHandle);
        // The bundle takes y from index 2 and width from index 3 of the renderer's array, as the
        // assertions read it; delivery happens on the main looper.
        NativeBridge.PlatformOnSharedViewLayout(viewOps, "video1", new int[] {1, 10, 20, 300, 200, 2, 0}, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.layouts.size());
        assertEquals(300, host.layouts.get(0).getInt("width"));
        assertEquals(20, host.layouts.get(0).getInt("y"));
    }

    /** The page's keyboard message for a text field of the input type, caret at the end. */
    private static String keyboard(int inputType, String text) throws Exception {
        // Caret and selection both sit at the text's length with no composition, and
        // showImeIfNeeded asks for the keyboard.
        return new JSONObject().put("textInputType", inputType).put("textInputFlags", 0).put("replyToRequest", 0)
                .put("contentText", text).put("selectionStart", text.length()).put("selectionEnd", text.length())
                .put("compositionStart", -1).put("compositionEnd", -1).put("showImeIfNeeded", true)
                .put("isNonImeChange", true).toString();
    }

    @Test
    public void pageOpensTheKeyboardAndTypedTextReachesTheRenderer() throws Exception {
        JsViewCore view = Page.newView();
        Page page = Page.load(view, "http://127.0.0.1:9/form.html");
        ForgeCanvas shown = view.getCanvas();
        long rt = Page.handle(view, "runtime");
        // The ImeView is found among the canvas's children.
        ImeView ime = null;
        for (int i = 0; i < shown.getChildCount(); i++) {
            if (shown.getChildAt(i) instanceof ImeView) ime = (ImeView) shown.getChildAt(i);
        }
        // Before the page asks for the keyboard, the ImeView gives no input connection.
        assertNull(ime.onCreateInputConnection(new EditorInfo()));
        ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE));
        // The page's __JsvIme message for a text field holding Hi opens the keyboard once the main
        // looper runs.
        Engine.call(page.ctx, page.subject, "JSIMessageSubject", "onPlatformNotify", "__JsvIme", keyboard(InputModes.TEXT, "Hi"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keyboard.isSoftInputVisible());
        EditorInfo info = new EditorInfo();
        InputConnection connection = ime.onCreateInputConnection(info);
        // The editor gets the GO action and a selection starting at 2, the end of Hi.
        assertEquals(EditorInfo.IME_ACTION_GO, info.imeOptions & EditorInfo.IME_ACTION_GO);
        assertEquals(2, info.initialSelStart);
        // The commit gives Hi!? with the caret after it, and deleting one character before the
        // caret then leaves Hi!.
        connection.commitText("!?", 1);
        connection.deleteSurroundingText(1, 0);
        assertEquals("Hi!", connection.getExtractedText(null, 0).text.toString());
        // The renderer has to receive the new content with caret 3 as exactly this JSON, for this
        // page's runtime.
        Page.waitFor(() -> NativeHost.callsOf("NativeOnImeEvent").stream().anyMatch(c -> (Long) c[0] == rt
                && c[2].equals("{\"contentText\":\"Hi!\",\"selectionStart\":3,\"selectionEnd\":3,\"compositionStart\":-1,\"compositionEnd\":-1}")));

        // Input mode NONE hides the keyboard.
        Engine.call(page.ctx, page.subject, "JSIMessageSubject", "onPlatformNotify", "__JsvIme", keyboard(InputModes.NONE, ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keyboard.isSoftInputVisible());
        // A truncated JSON message must not open the keyboard again, and afterwards the ImeView no
        // longer reports itself as a text editor.
        Engine.call(page.ctx, page.subject, "JSIMessageSubject", "onPlatformNotify", "__JsvIme", "{\"textInputType\":1");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keyboard.isSoftInputVisible());
        assertFalse(ime.onCheckIsTextEditor());
    }
}
