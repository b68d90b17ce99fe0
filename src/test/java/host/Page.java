package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.seldanix.forge.NativeBridge.NativeBridge;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Function;
import com.solvetra.jsview.CoreEmbedded.EmbeddedSdk;
import com.solvetra.jsview.core.JsViewCore;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host app's part around a JsViewCore (preload with the extracted core, a view in an
 * activity) and the page's part of a loaded context: its core bundle's first steps.
 */
public final class Page {
    public final long ctx;
    public final long enhance;
    public final long subject;
    public final long intf;
    public final long runtime;
    public final long config;
    /**
     * The listener collects the view's messages for messages(); the timer callback is handed to
     * JSIExtraTimer.
     */
    public final Function listener = Engine.function();
    public final Function timerCallback = Engine.function();

    /** Runs posted tasks on the main thread, as preload asks of a host. */
    static void runOnMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * Static, so only the first view in the process extracts the SDK and preloads; later views
     * skip both.
     */
    private static boolean preloaded = false;
    /** The activity of the last new view. */
    public static ActivityController<Activity> activity;

    /** The device's part: a connected wifi network, and the stand-in libraries as the app's. */
    public static Context device() {
        Context app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("native.dir");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the type name, so getTypeName on this network gives WIFI.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        return app;
    }

    /** A view in a started activity, after the process preload a host does once. */
    public static JsViewCore newView() throws Exception {
        Context app = device();
        if (!preloaded) {
            EmbeddedSdk.extractSdk(app, null, null);
            Bundle paths = EmbeddedSdk.getPathes(app);
            JsViewCore.preload(app, Page.class.getDeclaredMethod("runOnMain", Runnable.class), app.getCacheDir().getPath(),
                    paths.getString("v8Dir"), paths.getString("forgeDir"), paths.getString("jsDir"), 1);
            preloaded = true;
        }
        activity = Robolectric.buildActivity(Activity.class).setup();
        JsViewCore view = new JsViewCore(activity.get());
        activity.get().setContentView(view);
        return view;
    }

    /** Runs the main looper, its clock and the other threads until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Each round moves the main looper's clock 20 ms, then sleeps 5 ms so other threads can
        // run; fails after 15 s.
        long end = System.currentTimeMillis() + 15000;
        boolean met;
        // met keeps the last evaluation, so the assertion checks the same result that ended the
        // loop.
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(met);
    }

    /** The newest context the engine created after before contexts, once its loop runs. */
    public static long awaitContext(int before) {
        waitFor(() -> NativeHost.callsOf("NativeCreateGlobalContext").size() > before);
        List<Object[]> created = NativeHost.callsOf("NativeCreateGlobalContext");
        // Index 3 of the recorded arguments is the new context: root, port, args, ctx.
        long ctx = (Long) created.get(created.size() - 1)[3];
        // The page's calls are made only once the context's loop is running.
        waitFor(() -> NativeHost.inLoop(ctx));
        return ctx;
    }

    public static int contexts() {
        return NativeHost.callsOf("NativeCreateGlobalContext").size();
    }

    /** A script the view gave the engine in the context, matching pattern, or null. */
    public static Matcher script(long ctx, String pattern) {
        for (Object[] run : NativeHost.callsOf("NativeRunJavaScript")) {
            // Scripts are searched oldest first, so the first match wins.
            Matcher matcher = Pattern.compile(pattern).matcher((String) run[1]);
            if ((Long) run[0] == ctx && matcher.find()) return matcher;
        }
        return null;
    }

    /** Loads the url in the view, as the host does, and runs the page's first steps. */
    public static Page load(JsViewCore view, String url) {
        int before = contexts();
        view.loadUrl(url, null);
        return new Page(awaitContext(before));
    }

    /** The core bundle's first steps in a running context: it links the page to its view. */
    public Page(long ctx) {
        this.ctx = ctx;
        // Order matters: the enhance context takes the engine's object, and the subject and the
        // interface manager take the enhance context's.
        long engine = Engine.create(ctx, "JSIEngineContext");
        enhance = Engine.create(ctx, "JSIEnhanceContext", Engine.object(ctx, engine));
        subject = Engine.create(ctx, "JSIMessageSubject", Engine.object(ctx, enhance), listener);
        intf = Engine.create(ctx, "JSIIntfManager", Engine.object(ctx, enhance));
        long timer = Engine.create(ctx, "JSIExtraTimer", timerCallback);
        config = Engine.create(ctx, "DynamicConfig");
        runtime = Engine.create(ctx, "RuntimeUtils");
        // The token comes from a script the view ran; with no match, script gives null and this
        // throws NullPointerException.
        int token = Integer.parseInt(script(ctx, "__CommonUtilsIdToken=(\\d+)").group(1));
        // Hands the token back with the enhance, config and timer objects, linking the page to its
        // view.
        Engine.call(ctx, runtime, "RuntimeUtils", "performLinkingJsiEnhance", token, Engine.object(ctx, enhance),
                Engine.object(ctx, config), Engine.object(ctx, timer));
    }

    /** Calls a RuntimeUtils method as the page does. */
    public Object runtime(String method, Object... args) {
        return Engine.call(ctx, runtime, "RuntimeUtils", method, args);
    }

    /** A handle of the view's canvas, by its name in getHandlersJson: canvas or runtime. */
    public static long handle(JsViewCore view, String name) throws JSONException {
        // Fails with JSONException while the canvas has no handlers JSON key of that name.
        return new JSONObject(view.getCanvas().getHandlersJson()).getLong(name);
    }

    /** Plays the renderer asking the view's canvas for a frame. */
    public static void swap(JsViewCore view) throws JSONException {
        NativeBridge.PlatformRequestSwap(handle(view, "canvas"));
    }

    /** The messages the view sent the page under a key, oldest first. */
    public List<String> messages(String key) {
        List<String> found = new java.util.ArrayList<>();
        // Index 0 is the key and index 1 the message; the action is last.
        for (Object[] call : Engine.callsOf(listener)) if (key.equals(call[0])) found.add((String) call[1]);
        return found;
    }
}
