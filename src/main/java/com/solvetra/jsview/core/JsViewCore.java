/*
 * Hosts one JavaScript page in a FrameLayout: a JS engine context driven through JsCoreHandler
 * plus a ForgeCanvas that renders it, with media views placed in a layer below the canvas. The
 * static preload methods run first; they record the main-thread runner and library paths and load
 * the native libraries once per process. Each instance's constructor then builds its view layers,
 * session, API managers and event dispatchers. Loading goes loadUrlInner → runJsContext →
 * resetJsContext, which stops any running engine on a background thread, rebuilds the canvas,
 * evaluates the bundle, starts the JS loop and flushes scripts queued before it was ready.
 * Activity lifecycle callbacks, visibility changes and closeAndRecycle pause, resume or tear down
 * this shared state, which mStatus, mCanvasLock and the app config lock coordinate across the main
 * and worker threads.
 */
package com.solvetra.jsview.core;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import com.seldanix.forge.Base.ForgeInit;
import com.seldanix.forge.Base.TextPaintApiRegistrar;
import com.seldanix.forge.Compontents.CanvasAttachment;
import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.Compontents.ReadPixelsCallback;
import com.seldanix.forge.Compontents.SharedAttachManager;
import com.seldanix.forge.NativeBridge.NativeBridge;
import com.solvetra.enhance.JSIEnhanceContext;
import com.solvetra.enhance.JSIMessageSubject;
import com.solvetra.enhance.JavaInterfaces.JSIIntfManager;
import com.solvetra.enhance.JavaInterfaces.JsPromiseManager;
import com.solvetra.enhance.JavaInterfaces.JavaApiManager;
import com.solvetra.enhance.JavaInterfaces.JavaApiManagerBase;
import com.solvetra.enhance.JavaInterfaces.ApiMethod;
import com.solvetra.enhance.JavaInterfaces.JavaDynamicApiManager;
import com.solvetra.enhance.JsCoreHandler;
import com.solvetra.enhance.TempStringStorage;
import com.solvetra.jsview.core.internal.RuntimeUtils;
import com.solvetra.jsview.core.internal.JsViewSession;
import com.solvetra.jsview.core.internal.JsFileHeaderParser;
import com.solvetra.jsview.core.internal.JsKeyDispatcher;
import com.solvetra.jsview.core.internal.AssetExtractor;
import com.solvetra.jsview.core.internal.Md5Util;
import com.solvetra.jsview.core.internal.NetworkHelper;
import com.solvetra.jsview.core.internal.WorldTimeClock;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.media.CacheConfig;
import app.media.JsTimer;
import app.media.UrlClient;
import app.media.ExtraRegistry;
import app.media.ViewEventIds;
import app.media.DownloadManagerProxy;
import app.media.DatabaseBridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsViewCore extends FrameLayout {
    public static void setSharedObjectMap(Map<String, Object> sharedObjects) {
    }

    /**
     * Static and shared by every instance through the DatabaseBridge singleton; it maps a database
     * owner id to the page URL of the session registered under that token, and gives an empty
     * string once the session is gone, for example after closeAndRecycle removed its token.
     */
    private static DatabaseBridge.DbIdResolver dbIdResolver = new DatabaseBridge.DbIdResolver() {
        @Override
        public String resolveId(int dbId) {
            JsViewSession jsViewSession = JsViewSession.getSession(dbId);
            if (jsViewSession != null) {
                return jsViewSession.getPageUrl();
            }
            return "";
        }
    };
    /**
     * Set by preloadWithAnt only when a target object is given; mMainThreadRunner is set only when
     * it is null. Each call updates one form and leaves the other as it was, and once s_Invoke is
     * non-null runWhenReadyOnMainThread prefers it.
     */
    private static Method s_Invoke;
    private static Object s_Target;
    private static Method mMainThreadRunner;
    /**
     * One promise manager is shared by the static and dynamic API managers, so both kinds of Java
     * API resolve their JS promises through the same instance.
     */
    private JsPromiseManager mPromiseManager;
    private JavaApiManager mApiManager;
    private JavaDynamicApiManager mDynamicApiManager;
    /**
     * Static and used by all instances; this method does not switch threads itself, because moving
     * the runnable to the main thread is left entirely to the method configured in preload.
     */
    public static void runWhenReadyOnMainThread(Runnable runnable) {
        try {
            // A method with a target object is called on the target with the runnable as its
            // argument; otherwise the static runner from preload() is used. If preload() was
            // never called, the null runner throws and the exception is only logged.
            if(s_Invoke!=null ){
                s_Invoke.invoke(s_Target, runnable);
            }
            else{
                mMainThreadRunner.invoke(null, runnable);
            }
        } catch (Exception e) {
            // Exceptions from the reflective call are logged and not rethrown, so callers get no
            // signal that their runnable was not scheduled.
            Log.e("JsViewCore",
                    "JsViewCore.runWhenReadyOnMainThread()", e);
        } 
    }
    
    /**
     * Walks the ContextWrapper chain through getBaseContext until an Activity turns up; a context
     * that is not a wrapper ends the loop with null, and so does an application context, whose
     * base is not a wrapper.
     */
    private Activity findActivity(Context context) {
        while(context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }                   
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }
    
    private Activity mActivity;
    /**
     * Lifecycle callbacks are registered only once per instance; attaching a different activity
     * just swaps mActivity, and because each callback compares against mActivity when the event
     * arrives, later events follow the new activity. The registration is undone in
     * closeAndRecycle.
     */
    public void attachToActivityStatus(Activity activity) {
        if (mActivity != null && activity == mActivity) {
            Log.d("JsViewCore", "Activity is already attached");
            return;
        }
        Log.d("JsViewCore", "attachToActivityStatus activity=" + activity);
        mActivity = activity;
        if (mActivityLifecycleCallbacks == null) {
            mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                
                @Override
                public void onActivityStopped(Activity a) {
                    // Other activities in the same application fire these callbacks too; only
                    // events from the attached activity are forwarded.
                    if (mActivity == a) {
                        sendActivityState("onActivityStopped");
                        // The page is reported offline while stopped or paused and online again
                        // only on resume.
                        mJsViewSession.setNetConnected(false);
                        if (mCanvas != null) {
                            mCanvas.onStop();
                        }
                    }
                }
                
                @Override
                public void onActivityStarted(Activity a) {
                    if (mActivity == a) {
                        sendActivityState("onActivityStarted");
                        if (mCanvas != null) {
                            mCanvas.restoreSurface();
                        }
                    }
                }
                
                @Override
                public void onActivityResumed(Activity a) {
                    if (mActivity == a) {
                        sendActivityState("onActivityResumed");
                        // In warm-up mode the timer stays paused; warmLoad resumes it when the
                        // page is actually shown.
                        mJsViewSession.setNetConnected(true);
                        if (!mWarmUpMode) {
                            mTimerController.resumeTimer();
                        }
                        if (mCanvas != null) {
                            mCanvas.onResume();
                        }
                    }
                }
                
                @Override
                public void onActivityPaused(Activity a) {
                    if (mActivity == a) {
                        sendActivityState("onActivityPaused");
                        mJsViewSession.setNetConnected(false);
                        // Pausing is recorded in TimerController even when no timer is set yet, so
                        // a timer installed later starts paused.
                        mTimerController.pauseTimer();
                        if (mCanvas != null) {
                            mCanvas.onPause();
                        }
                    }
                }
                
                @Override
                public void onActivitySaveInstanceState(Activity a, Bundle s) {
                    
                }
                
                @Override
                public void onActivityCreated(Activity a, Bundle b) {

                }
                
                @Override
                public void onActivityDestroyed(Activity a) {

                }
            };
            // The lifecycle callbacks are registered on the Application that this cast returns.
            Application application = (Application) activity.getApplicationContext();
            application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }
    }

    /**
     * Builds a one-key JSON object and sends it to JS as message onActivityState; for example
     * "onActivityPaused" is sent as {"State":"onActivityPaused"}. JSON or send failures are only
     * logged.
     */
    private void sendActivityState(String state) {
        try {
            JSONObject object = new JSONObject();
            object.put("State", state);
            mJsViewSession.sendMessage("onActivityState", object.toString());
        } catch (Exception e) {
            Log.e("JsViewCore", "sendActivityStateToJs error:", e);
        }
    }
    
    /**
     * Captured by preloadWithAnt; resolveUrl uses it for the cache directory and closeAndRecycle
     * uses it to unregister the lifecycle callbacks, so those paths expect preload to have run.
     */
    private static Context s_AppContext = null;
    /**
     * All setup happens in the two-argument constructor.
     */
    public JsViewCore(Context context) {
        this(context, null);
        Log.d("JsViewCore", "new JsViewCore");
    }
    /** JavaScript KeyCode */
    private JsKeyDispatcher mKeyDispatcher;
    /**
     * One handler object serves both the key dispatcher and the ack event for the back key bound
     * in the constructor.
     */
    private UnhandledBackHandler mUnhandledBackHandler;

    private JsCoreHandler mJsContext;
    
    /**
     * Each constructor takes the next id and increments it; the base keeps the starting value, so
     * mInstanceId minus the base is the instance's ordinal. With nextId 9226 the third instance
     * gets 9228, ordinal 2.
     */
    private static int s_NextInstanceId = 9226;
    private static int s_InstanceBaseId = 9226;
    private int mInstanceId;
    private static String s_CacheDir = null;
    private static String s_AntLibPath = null;
    private static String s_ForgeLibPath = null;
    private static String s_RootDir = null;
    private static boolean sAntLinkDone = false;
    /**
     * Holds the session token from the constructor; it is -1 only before construction finishes.
     */
    private int viewToken = -1;
    /**
     * Each runJsContext call draws its context token from here and increments it, so contexts get
     * tokens 100, 101, 102 and so on.
     */
    private static Integer jsContextCounter = 100;
    /**
     * Compared with antVer in preloadWithAnt and passed to the ant library loader.
     */
    public static String sAntRevision = "8.0";
    public static String sForgeRevision = "969.87eb";
    public static String sJsViewCoreRevision = "1021578";
    public static String sJsViewAarBranchName = "release_build";

    /**
     * Pairs a queued script with the contextToken current when it was queued; the flush in
     * runJsContext logs both tokens.
     */
    class PendingJsTask {
        public int token = 0;
        public Runnable task = null;

        public PendingJsTask(int token, Runnable task) {
            this.token = token;
            this.task = task;
        }
    }

    public static String getAntVersion() {
        return sAntRevision;
    }
   
   public static String getCoreVersion() {
       return sJsViewCoreRevision;
   }
    
    /**
     * Passes a null target, so the runnable method is invoked as a static method, and a null
     * antVer, so the ant library is loaded as well.
     */
    public static void preload(Context context, Method runnable, String cacheDir, String antLibPath, String forgeLibPath, String rootDir, int nextId) {
        preloadWithAnt(context, runnable, null, cacheDir, antLibPath, forgeLibPath, rootDir, nextId, null);
    }
    
    /* 预加载所需的原生动态库
     * 
     * @param runnable         在主线程执行Runnable的方法，obj为null时作为静态方法调用
     * @param obj              runnable方法的调用对象，可以为null
     * @param cacheDir         缓存目录
     * @param antLibPath       ant库的路径
     * @param forgeLibPath     forge底层so存储位置
     * @param rootDir          js-view内部js文件所在目录
     * @param nextId           创建的页面的instance id递增的起始值
     * @param antVer           期望的ant版本，为null时同时加载ant库
     * */
    public static boolean preloadWithAnt(Context context,
            Method runnable, Object obj,
            String cacheDir, String antLibPath, String forgeLibPath,
            String rootDir, int nextId, String antVer) {
        // The version check runs before any static field is written, so a mismatch returns false
        // and leaves earlier configuration untouched.
        if (antVer != null) {
            if (!antVer.equals(sAntRevision)) {
                Log.e("JsViewCore", "FATAL: Ant mismatch");
                return false;
            }
        }
        if (obj == null) {
            mMainThreadRunner = runnable;
            // Lets a non-public static runner be invoked reflectively.
            mMainThreadRunner.setAccessible(true);
        } else {
            s_Invoke = runnable;
            s_Target = obj;
        }
        s_CacheDir = cacheDir;
        s_AntLibPath = antLibPath;
        s_ForgeLibPath = forgeLibPath;
        s_RootDir = rootDir;
        // Resets both counters, so instances created after this call number from nextId again.
        s_NextInstanceId = nextId;
        s_InstanceBaseId = nextId;
        // An Activity or Service is replaced by its Application before it is kept in the static
        // field; other contexts are stored as passed.
        if (context instanceof Activity) {
            context = ((Activity) context).getApplication();
        } else if (context instanceof Service) {
            context = ((Service) context).getApplication();
        }        
        s_AppContext = context;
        // Library loading is guarded by sAntLinkDone, so a second preload updates the paths above
        // but loads nothing again.
        initNativeLibraries(context, antVer == null);
        return true;
    }

    /**
     * Only the LruCacheSize key is read, and it goes into a static field that is global to the
     * process; a null bundle or a missing key changes nothing.
     */
    public static void setGlobalConfig(Bundle bundle) {
        if (bundle != null && bundle.containsKey("LruCacheSize")) {
            CacheConfig.lruCacheSize = bundle.getLong("LruCacheSize");
        }
    }
    
    /**
     * resetJsContext moves IDLE or RUNNING to PREPARING, then to JSLOOP_EXITED, and runJsContext's
     * completion sets RUNNING. CLOSED is final: runJsContext refuses to start a context after it.
     */
    private enum JsViewStatus {
        STATUS_IDLE, // never loaded yet
        STATUS_PREPARING, // starting or stoping Js-Engine
        STATUS_JSLOOP_EXITED, // js engine exited
        STATUS_RUNNING, // everything is OK, running JavaScript code
        STATUS_CLOSED // closed, nothing can be done, just wait for gc()
    };

    private JsViewStatus mStatus = JsViewStatus.STATUS_IDLE;
    /**
     * Holds only the most recent reset requested while PREPARING; a newer request overwrites an
     * older one.
     */
    private Runnable pendingReset = null;
    /**
     * Scripts queued by evaluateJavascript before the current JS loop reported ready; each new
     * context clears them.
     */
    private List<PendingJsTask> pendingTasks = new ArrayList<PendingJsTask>();
    private int contextToken = -1;
    private boolean jsReady = false; 

    /**
     * Delegates to the ack dispatcher keyed by event type, event id and name;
     * removeAckEventListener undoes it with the same keys.
     */
    public void addAckEventListener(int eventType, int eventId, String name, Object target, Method method) {
        ackEventDispatcher.addMethodHandler(eventType, eventId, name, target, method);
    }

    public void addDynamicJavascriptInterface(Object object, String name) {
        Log.v("JsViewCore", "JsViewCore.addDynamicJavascriptInterface() obj=" + object + " name=" + name);
        mDynamicApiManager.addDynamicInterface(object, name);
    }

    /**
     * 注册对象中带有@JavascriptInterface注解的方法，JS侧名称为 name_方法名
     * */
    public void addJavascriptInterface(Object object, String name) {
        Log.v("JsViewCore", "JsViewCore.addJavascriptInterface() obj=" + object + " name=" + name);
        try {
            JavaApiManagerBase.ApiTarget holder = new JavaApiManagerBase.ApiTarget(object);
            // getMethods also returns inherited public methods; each annotated one is exposed as
            // name_method, so object name "jSqlDB" with a method exec becomes "jSqlDB_exec". All
            // of them share the one ApiTarget holder.
            for (Method method : object.getClass().getMethods()) {
                if (method.isAnnotationPresent(JavascriptInterface.class)) {
                    String apiName = name + "_" + method.getName();
                    ApiMethod apiMethod = new ApiMethod(name, holder, method);
                    mApiManager.addMethod(apiName, apiMethod);
                }
            }
        } catch (Exception e) {
            Log.e("JsViewCore", "addJavascriptInterface ERROR:", e);
        }
    }

    /**
     * Switches whether the key dispatcher intercepts key events synchronously.
     */
    public void changeKeyEventSyncAction(boolean sync) {
        mKeyDispatcher.setInterceptEnabled(sync);
    }

    public void closeView() {
        closeAndRecycle();
    }

    public void confirmRegisterApi() {
        mApiManager.confirmAll();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.v("JsViewCore", "JsViewCore.dispatchKeyEvent() keyEvent=" + event);
        // Fast repeat is flagged only on ACTION_DOWN with a repeat count above 2: count 3 sets it,
        // count 2 does not, and any other action clears it.
        if (mCanvas != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                mCanvas.setFastKeyRepeat(event.getRepeatCount() > 2);
            } else {
                mCanvas.setFastKeyRepeat(false);
            }
        }
        // JS gets the first chance at the key; if it consumes it, super is skipped and child views
        // never see the event.
        boolean consumed = mKeyDispatcher.dispatchKeyEvent(event);
        if (consumed) {
            Log.v("JsViewCore", "JsViewCore.dispatchKeyEvent() js consumed=" + consumed);
            return consumed;
        }
        return super.dispatchKeyEvent(event);
    }

    public void emitEvent(String name, JSONObject data, String extra) {
        // The data object is sent to JS as a JSON string under the given message name.
        mJsViewSession.sendMessage(name, data.toString());
    }
    
    /**
     * 是否开启抗锯齿
     * */
    public void enableAntiAliasing(boolean enable) {
        // Stored in canvasConfig, which createCanvas attaches to each new canvas.
        canvasConfig.msaaEnabled = enable;
    }
    
    /**
     * 是否显示fps
     * */
    public void enableFpsDisplay(boolean show) {
        // Deferred through waitForCanvas when no canvas exists yet, for example during warm-up.
        waitForCanvas(() -> {
            mCanvas.setFpsDisplay(show);
        });
    }
    
    /**
     * 在 JS 环境中执行脚本，JS 未就绪时先缓存，就绪后再执行
     * */
    public void evaluateJavascript(final String script) {
        // Before the current context's loop reports ready the script is queued with the current
        // token. runJsContext clears that queue when it starts a new context, so a script queued
        // before a reload's reset completes is dropped.
        runWhenReadyOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (jsReady) {
                    mJsContext.runScript(script);
                } else {
                    pendingTasks.add(new PendingJsTask(contextToken, new Runnable() {
                        @Override
                        public void run() {
                            mJsContext.runScript(script);
                        }
                    }));
                }
            }
        });
    }
    
    @Override
    protected void finalize() throws Throwable {        
        // Only logs; releasing resources is handled by closeAndRecycle.
        Log.d("JsViewCore", "finalize");
        super.finalize();
    }
    
    public void focusView() {
        requestFocus();
    }
    
    /**
     * 设置页面URL，callback在下次加载完成时使用
     * */
    public void fulfillUrl(String url, Runnable callback) {
        // The callback is kept in onLoadedCallback, which reload passes on; resolveUrl only
        // records and maps the URL, and no JS context is started here.
        onLoadedCallback = callback;
        resolveUrl(url);
    }
    
    /**
     * 获取APP config
     * 
     * @param outConfig
     *            out参数，被填充为当前的App config，包含
     *            AppName: APP Name
     *            Signature: APP Signature列表
     *            SignatureMd5: APP Signature的MD5值列表
     * */
    public void getAppConfig(Bundle outConfig) {
        mAppConfigHolder.fillAppConfig(outConfig);
    }
    
    public ForgeCanvas getCanvas() {
    	return mCanvas;
    }

    public CanvasAttachment getCanvasAttach() {
    	return canvasConfig.canvasAttachment;
    }
    
    /**
     * 获取按键的json信息
     * 
     * @param keyCode
     *            按键的KeyCode
     * @param in
     *            true为按下，false为抬起
     * */
    public String getCurrentKeyInfo(int keyCode, boolean in) {
        // true returns the key-down JSON, false the key-up JSON.
        if (in) {
            return mKeyDispatcher.getKeyDownJson(keyCode);
        } else {
            return mKeyDispatcher.getKeyUpJson(keyCode);
        }
    }
    
    public DownloadManagerProxy getDownloadManagerProxy() {
        return mDownloadManagerProxy;
    }
    
    /** store url parameter passed-in by client */
    private String urlParameter = null;
    
    /**
     * Created once in the constructor and never replaced, so callers can keep the reference.
     */
    public PageHistory getPageHistoryData() {
    	return mPageHistoryData;
    }
    
    public String getUrlParameter() {
    	return urlParameter;
    }
    
    /**
     * 返回是否存在正在等待Js处理的Key Event
     * */
    public boolean hasPendingKeyPress() {
        // Reports whether the key dispatcher is still active with a key event waiting for JS.
        return mKeyDispatcher.isActive();
    }
    private JSONArray mAuthorityArray = null;
    private String mAuthorityStatus = null;
    
    public boolean isInvalidUrl(String url) {
        // No rules, a null or empty URL, or a status other than "success" treats every URL as
        // valid.
        if (mAuthorityArray == null
                || mAuthorityArray.length() == 0
                || url == null
                || url.isEmpty()) {
            return false;
        }
        String lowCaseUrl = url.toLowerCase();
        if (mAuthorityStatus == null || !mAuthorityStatus.equals("success")) {
            return false;
        }
        boolean isInvalid = false;
        for (int i = 0; i < mAuthorityArray.length(); i++) {
            try {
                JSONArray group = mAuthorityArray.getJSONArray(i);
                // Empty groups are skipped rather than counted as matches.
                if (group.length() > 0) {
                    boolean groupMatched = true;
                    for (int j = 0; j < group.length(); j++) {
                        groupMatched &= lowCaseUrl.contains(group.getString(j).toLowerCase());
                        // Stops at the first substring missing from the URL, since the group can
                        // no longer match.
                        if (!groupMatched) {
                            break;
                        }
                    }
                    if (groupMatched) {
                        isInvalid = true;
                        break;
                    }
                }               
            }catch(JSONException e) {
                Log.e("JsViewCore", "check invalid:",e);
            }
        }
        if(isInvalid) {
            Log.d("JsViewCore", "This url is invalid, url:" +url);
            return true;
        }
        return false;
    }
    
    /**
     * 获取keyDispatcher
     * 
     */
    public JsKeyDispatcher keyDispatcher() {
        return mKeyDispatcher;
    }
    
    /**
     * 从URL加载App Config，结果以Bundle为参数通过method回调给target
     * */
    public void loadAppConfigFromUrl(final String url, final Object target, final Method method) {
        // Nothing is invoked when the download or parse yields null; the bundle has Signature and
        // SignatureMd5 plus the parsed info, but no AppName because null is passed for it.
        loadRemoteConfig(url, (ret) -> {
            if (target != null && ret != null) {
                Bundle config = new Bundle();
                ArrayList<String> signatureMd5List = new ArrayList<String>();
                ArrayList<String> signatureList = ret.publicKeys;
                if (signatureList != null) {
                    for (int j = 0; j < signatureList.size(); j++) {
                        // Each signature's MD5 is stored at the same index as its signature.
                        signatureMd5List.add(Md5Util.md5String(signatureList.get(j)));
                    }
                }
                
                putAppInfoToBundle(config,null,signatureList,signatureMd5List,ret.info);
                try {
                    method.invoke(target, config);
                } catch (Exception e) {
                    Log.e("JsViewCore", "loadAppConfigFromUrl failed,", e);
                }
            }
        }, true);
    }
    
    public void loadBasicJs() {
        // A null URL leaves the homepage and currentUrl as they were, so only the base bundle is
        // started.
        runJsContext(null, null, defaultLoadFlags);
    }
    
    public void loadUrl(String url) {
        loadUrlInner(url, null, defaultLoadFlags);
    }

    public void loadUrl(String url, Runnable callback) {
        // Unlike the one-argument overload, this pushes the current visibility to the session
        // before loading.
        mJsViewSession.setVisible(visibilityState == VISIBLE);
        loadUrlInner(url, callback, defaultLoadFlags);
    }
    
    public void notifyUnhandledBack(int keyCode) {
        mUnhandledBackHandler.onUnhandledBackKeyEvent(keyCode);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
  
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching closes the view for good; since CLOSED is final, attaching it to a window
        // again does not restart a page.
        closeAndRecycle();
    }
    
    public void onJsStartingStepEvent(final String msgGroup) {
        // Posted to the main thread; steps that arrive before any context token is assigned are
        // dropped.
        mMainHandler.post(() -> {
            if (contextToken != -1) {
                startupEventSink.sendAction(contextToken, msgGroup);
            }
        });
    }
    
    public void onMainTsDone() {
       // Passes the MD5 of the first public key, or null when the key list is empty.
       mStatsReporter.verifyAuth(mAppConfigHolder.appName, 
               mAppConfigHolder.publicKeys.size() == 0 ? null : Md5Util.md5String(mAppConfigHolder.publicKeys.get(0)),
               sJsViewAarBranchName,
               sJsViewCoreRevision, mJsViewSession.getBaseUrl());
    }
    
    /**
     * 等待App Config就绪后在主线程执行runnable
     * */
    public void prepareAppConfig(Runnable runnable) {
        // The task runs on the main runner once both the app name and the public keys are known.
        mAppConfigHolder.enqueueTask(runnable);
    }

    /**
     * 重新加载当前页面
     * */
    public void reload() {
        // Clears key state and reloads currentUrl with flag 1 instead of defaultLoadFlags, reusing
        // the callback from the previous load.
        mKeyDispatcher.reset();
        loadUrlInner(currentUrl, onLoadedCallback, 1);
    }

    public void removeAckEventListener(int eventType, int eventId, String name, Object target) {
        ackEventDispatcher.removeMethodHandler(eventType, eventId, name, target);
    }
    
    /**
     * 设置URL黑名单，命中的页面将停止渲染
     * 传入双层的数组，第一层的数组之间为"||"关系，第二层的数组之间为"&&"关系 */
    public void saveAuthorityData(String status, JSONArray arr) {
        // The rules stay stored and apply to every later isInvalidUrl call; this call checks only
        // the current base URL.
        Log.d("JsViewCore", "saveAuthorityData in!");
        mAuthorityArray = arr;
        mAuthorityStatus = status;
        if(isInvalidUrl(mJsViewSession.getBaseUrl())) {
            // Only an existing canvas is stopped; a page without one does not stop rendering here.
            if (mCanvas != null) {
                mCanvas.stopRendering();
            }
        }
    } 

    public void screenShot(final Object object,
            final Method finishedMethod) {
        // Without a canvas no capture callback is installed, so finishedMethod is not called.
        if (mCanvas != null) {
            mCanvas.setCaptureCallback(new ReadPixelsCallback() {
                @Override
                public void onReadPixels(int width, int height, IntBuffer pixels) {
                    Log.d("JsViewCore", "screenShot onScreenShotDone");
                    // A null target skips the callback; reflection errors are printed and not
                    // passed on.
                    if (object != null) {
                        try {
                            finishedMethod.invoke(object, width, height, pixels);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    public void setAppNameFromJs(String appName) {
       // May start a remote public-key request and runs queued config tasks once the config is
       // complete.
       mAppConfigHolder.setAppName(appName);
    }

    public void setAppPublicKeyAndMisc(ArrayList<String> publicKeys, Bundle misc) {
        // Clears the cached MD5 list and runs tasks waiting for the config.
        mAppConfigHolder.setPublicKeysAndMisc(publicKeys, misc);
    }
    
    /**
     * @param url 网页URL
     * */
    public void setAppUrl(String url) {
        // The base URL is also what saveAuthorityData checks and what the remote public-key
        // request prefers.
        mJsViewSession.setBaseUrl(url);
    }
    
    /**
     * 设置Canvas类型
     * @param mode 传入surface或者texture
     */
    public void setCanvasViewMode(String mode) {
        // "surface" maps to viewMode 1 and "texture" to 0; other values are logged and leave the
        // mode unchanged, which is surface by default. The mode affects canvases created later and
        // the media view type chosen in setJSIEnhanceContext.
        if (mode == null) {
            Log.e("JsViewCore", "setSurfaceMode: Mode is null");
            return;
        }
        if (mode.equals("surface")) {
            canvasConfig.viewMode = 1;
        } else if (mode.equals("texture")) {
            canvasConfig.viewMode = 0;
        } else {
            Log.e("JsViewCore", "setSurfaceMode: Unknown mode=" + mode);
        }       
    }
    
    public void setIgnoreSizeCheckWebSites(ArrayList list) {
        mDownloadManagerProxy.setIgnoreSizeCheckWebSites(list);
    }

    private JSIEnhanceContext jSIEnhanceContext;
    /**
     * Routes the context's message subject into the session, both API managers, the key dispatcher
     * and, once one exists, the canvas, then registers the API managers with the context's
     * interface manager.
     */
    public void setJSIEnhanceContext(JSIEnhanceContext jsiEnhanceContext) {
        jSIEnhanceContext = jsiEnhanceContext;
        setJSIMessageSubject(jsiEnhanceContext.getMessageSubject());

        JSIIntfManager manager = jsiEnhanceContext.getInterfaceManager();
        manager.setApiManager(mApiManager);
        manager.setDynamicApiManager(mDynamicApiManager);
        // media view uses the opposite view type of the canvas
        int renderViewType = canvasConfig.viewMode == 1 ? 0 : 1;
        Log.d("JsViewCore", "mediaView use " + (renderViewType == 1 ? "texture" : "surface" ));
        jsiEnhanceContext.setView(surfaceLayer, renderViewType);
        // Stays suspended while the page is warming up; warmLoad lifts the suspension.
        jsiEnhanceContext.setSuspended(mWarmUpMode);
        jsiEnhanceContext.setDownloadManager(mDownloadManagerProxy);

        // Reapplies a listener that was set before this context existed.
        jsiEnhanceContext.setExceptionListener(
                mOnExceptionListener, mOnExceptionListenerClass);
    }
    
    /**
     * 设置定时器
     * @param timer 实现了JsTimer接口的对象
     **/
    public void setJSITimer(JsTimer timer) {
        mTimerController.setTimer(timer);
    }

    private Object mOnExceptionListener;
    private Class<?> mOnExceptionListenerClass;
    /**
     * Kept in fields so a JSIEnhanceContext set later receives it too.
     */
    public void setJsExceptionListener(Object listener, Class<?> cls) {
        mOnExceptionListener = listener;
        mOnExceptionListenerClass = cls;
        if (jSIEnhanceContext != null) {
            jSIEnhanceContext.setExceptionListener(listener, cls);
        }
    }

    public void setMiniAppPermissionInfo(String params) {
        // Handed to the stats reporter for later use.
        mStatsReporter.setPendingJson(params);
    }

    private String currentUrl = null;

    /**
     * Applied through canvasConfig when the next canvas is created.
     */
    public void setUiFixedSize(int width, int height) {
        canvasConfig.surfaceWidth = width;
        canvasConfig.surfaceHeight = height;
    }

    public void setUrlParameter(String urlParameter) {
        this.urlParameter = urlParameter;
    }

    public void startUserInput() {
        mKeyDispatcher.activate();
    }

    /**
     * Tracks the visibility requested by the host separately from the view's own visibility, which
     * warmUp may set to GONE.
     */
    private int visibilityState = VISIBLE;
    /**
     * 切换视图可见状态
     * @param visibility 可见状态，参考VISIBLE, INVISIBLE, GONE
     */
    public void toggleViewVisible(int visibility) {
        // Acts only on a change, so repeating the same value causes no session or canvas update.
        if (visibilityState != visibility) {
            visibilityState = visibility;
            mJsViewSession.setVisible(visibility == VISIBLE);
            toggleViewVisibleInner(visibility);
        }
    }
    
    /**
     * Changes the view, canvas and media view without updating visibilityState or the session.
     */
    public void toggleViewVisibleInner(int visibility) {
        setVisibility(visibility);
        if (mCanvas != null) {
            mCanvas.setVisibilityState(visibility);
        }
        if (jSIEnhanceContext != null) {
            jSIEnhanceContext.setRenderViewVisibility(visibility);
        }
    }
    
    public void triggerPassDownAppUrlInfo(String appUrl) {
        // Deferred until the canvas exists.
        waitForCanvas(() -> {
            mCanvas.setSourcePath(appUrl);
        });
    }
    
    /**
     * The lambda reads currentUrl when it runs, so a deferred call passes the URL current at
     * canvas creation, not at this call.
     */
    public void triggerPassDownUrlInfo() {
        waitForCanvas(() -> {
            mCanvas.setSourcePath(currentUrl);
        });
    }
    
    /**
     * canvas已创建时立即执行task，否则在canvas创建后执行
     */
    public void waitForCanvas(Runnable task) {
        // With a canvas the task runs at once on the calling thread under mCanvasLock; otherwise
        // it waits for createCanvas. resetJsContext discards the queue before building a new
        // canvas, so tasks queued before a reset are lost.
        synchronized(mCanvasLock) {
            if(mCanvas!=null) {
                if (task != null) {
                    task.run();
                }
            }
            else {
                if(mPendingCanvasTasks == null) {
                    mPendingCanvasTasks = new ArrayList<Runnable>();
                }
                mPendingCanvasTasks.add(task);
            }
        }
    }
    
    /**
     * All the components share one message subject; the canvas gets it through waitForCanvas
     * because it may not exist yet.
     */
    private void setJSIMessageSubject(JSIMessageSubject messageSubject) {
    	mJsViewSession.setMessageSubject(messageSubject);
    	mApiManager.setMessageSubject(messageSubject);
    	mKeyDispatcher.setMessageSubject(messageSubject);
    	mDynamicApiManager.setMessageSubject(messageSubject);
    	waitForCanvas(() -> {
    		mCanvas.setJSIMessageSubject(messageSubject);
    	});
    }
    
    /* warm-up mode */
    private boolean mWarmUpMode = false;
    
    /**
     * 启动预先载入的页面，创建canvas并显示
     * @param url
     */
    public void warmLoad(String url) {
        // Acts only while warm-up is active and no canvas exists; a second call, or a call without
        // warmUp, only logs an error.
        synchronized(mCanvasLock) {
            if (mCanvas == null && mWarmUpMode == true) {
                // Warm-up is cleared before createCanvas because createCanvas skips building while
                // it is set.
                mWarmUpMode = false;
                mJsViewSession.setVisible(visibilityState == VISIBLE);
                if (visibilityState == VISIBLE) {
                    setVisibility(VISIBLE);
                }
                if (url != null) {
                    // The passed URL is set as the session hash, not loaded as a new page.
                    mJsViewSession.setHash(url);
                }
                mTimerController.resumeTimer();
                createCanvas();
                if (jSIEnhanceContext != null) {
                    jSIEnhanceContext.setSuspended(false);                
                } else {
                    Log.e("JsViewCore", "Error: No JSIEnhanceContext on warmLoad");
                }
            } else {
                Log.e("JsViewCore", "ERROR: Page already started, do nothing (warmup=" + mWarmUpMode + " canvas=" + mCanvas + ")");
            }
        }
    }

    
    /**
     * 预先载入JS界面，但是先别显示
     * @param url
     */
    public void warmUp(String url) {
        // Warm-up is set before loading so the reset's createCanvas skips the canvas; the view is
        // hidden with GONE while visibilityState stays as it was, and warmLoad restores it.
        mWarmUpMode = true;
        mTimerController.pauseTimer();
        setVisibility(GONE);
        loadUrlInner(url, null, defaultLoadFlags);
    }

    public void updateNetStatus(Bundle bundle) {
        mJsViewSession.setNetInfo(bundle);
    }

    /**
     * Kept so cancelNetStatusListener can remove the same runnable from both registrations.
     */
    private Runnable netStatusListener;
    
    private AuthManager mStatsReporter;
    
    private ContextEventSender startupEventSink;
    private AckEventManager ackEventDispatcher;
    
    /**
     * Null before the first createCanvas, throughout warm-up and after close.
     */
    ForgeCanvas mCanvas;
    Runnable onLoadedCallback;
    /**
     * Null when nothing is queued; createCanvas runs and discards it, and resetJsContext discards
     * it too.
     */
    private ArrayList<Runnable> mPendingCanvasTasks = null;
    
    private Object mCanvasLock = new Object();
    
    private ForgeCanvas.CanvasOptions canvasConfig;
    
    private DownloadManagerProxy mDownloadManagerProxy; 
    
    private PageHistory mPageHistoryData;
    
    private JsViewSession mJsViewSession;

    private DatabaseBridge mSqlDatabase;

    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = null;

    public JsViewCore(Context context, AttributeSet set) {
        super(context, set);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
        setClickable(true);
        Log.d("JsViewCore", "new JsViewCore2");
        // CookieSyncManager is created only for non-system UIDs on API levels below Lollipop.
        if (android.os.Process.myUid() != android.os.Process.SYSTEM_UID
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }        
        canvasConfig = new ForgeCanvas.CanvasOptions();
        // Surface mode is the default canvas view mode.
        canvasConfig.viewMode = 1;
        mDownloadManagerProxy = new DownloadManagerProxy(context);
        canvasConfig.downloadManager = mDownloadManagerProxy;
        mPageHistoryData = new PageHistory();
        // The session token is also used as viewToken, the shared attachment key and the database
        // owner id, and closeAndRecycle removes it.
        int sessionToken = JsViewSession.createToken(this);
        mJsViewSession = JsViewSession.getSession(sessionToken);
        mStatsReporter = new AuthManager(getContext(), mJsViewSession);
        this.viewToken = sessionToken;
        registerNetStatusListener();
        // surfaceLayer is added before canvasContainer, so the media views given to
        // JSIEnhanceContext are drawn below the ForgeCanvas.
        FrameLayout frameLayout = new FrameLayout(context);
        WindowManager.LayoutParams lpMid = new WindowManager.LayoutParams();
        lpMid.type = WindowManager.LayoutParams.TYPE_PHONE;
        lpMid.format = PixelFormat.RGBA_8888;
        lpMid.width = FrameLayout.LayoutParams.MATCH_PARENT;
        lpMid.height = FrameLayout.LayoutParams.MATCH_PARENT;
        lpMid.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        lpMid.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        addView(frameLayout, lpMid);
        this.surfaceLayer = new FrameLayout(context);
        frameLayout.addView(surfaceLayer, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.canvasContainer = new FrameLayout(context);
        frameLayout.addView(canvasContainer, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.ackEventDispatcher = new AckEventManager();
        mUnhandledBackHandler = new UnhandledBackHandler();
        // Back events from JS reach the same handler that the key dispatcher reports unhandled
        // backs to.
        ackEventDispatcher.bindHandler(ViewEventIds.BACK_EVENT_TYPE, ViewEventIds.BACK_EVENT_ID,
                mUnhandledBackHandler);
        mJsContext = new JsCoreHandler();
        mKeyDispatcher = new JsKeyDispatcher(mUnhandledBackHandler);
        mPromiseManager = new JsPromiseManager();
        mApiManager = new JavaApiManager(mPromiseManager);
        mDynamicApiManager = new JavaDynamicApiManager(mPromiseManager);
        canvasConfig.canvasAttachment = new CanvasAttachment();
        // Other components can look up the canvas attachment by session token until
        // closeAndRecycle removes it.
        SharedAttachManager.putAttach(mJsViewSession.getToken(), 
        		canvasConfig.canvasAttachment);
        startupEventSink = new ContextEventSender();
        ackEventDispatcher.bindHandler(
                ViewEventIds.STARTUP_EVENT_TYPE, ViewEventIds.STARTUP_EVENT_ID, startupEventSink);
        // Registers the text paint APIs and two built-in interfaces, exposed to JS with the
        // prefixes jStringStorage_ and jSqlDB_.
        TextPaintApiRegistrar.registerApis(mApiManager);
        this.addJavascriptInterface(TempStringStorage.getInstance(), "jStringStorage");
        mSqlDatabase = DatabaseBridge.getInstance(context);
        // Overwrites the resolver on the shared database singleton with the same static resolver
        // each time.
        mSqlDatabase.setIdResolver(dbIdResolver);
        this.addJavascriptInterface(mSqlDatabase, "jSqlDB");
        // Created before attaching to the activity, since the lifecycle callbacks use the timer
        // controller.
        mTimerController = new TimerController();
        Activity activity = findActivity(context);
        if (activity != null) {
            attachToActivityStatus(activity);
        }
        // Assigned last, from the static counter that preload may have reset.
        mInstanceId = s_NextInstanceId++;
        Log.d("JsViewCore", "JsViewCore created done");
    }

    /**
     * 停止当前的JS引擎（如果在运行），重建canvas并创建新的JS环境，完成后执行r。
     * 正在准备中时，本次请求会在准备结束后再执行
     * */
    private synchronized void resetJsContext(final Context context, 
    		int jsContextToken, int loadFlags, Runnable r) {
        // Calls from other threads are logged and dropped, so the requested load never runs.
        if(Looper.getMainLooper()!=Looper.myLooper()) {
            Log.e("JsViewCore", "Error: resetJsContext only run on main-thread");
            return;
        }
    	// While an earlier reset is still stopping the engine, this request is saved and replayed
    	// when that stop completes.
    	if (mStatus == JsViewStatus.STATUS_PREPARING) {
    		pendingReset = () -> {
    			resetJsContext(context, jsContextToken, loadFlags, r);
        	};
    		return;
    	}
    	mStatsReporter.reset();
    	Runnable runJsContext = () -> {
    		// The old canvas's reset event and event pump binding are detached before it is
    		// released.
    		detachCanvasResources();
    		ForgeCanvas oldCanvas = mCanvas;
    		if (oldCanvas != null) {
    			oldCanvas.release();
    		}
    		mCanvas = null;
    		canvasContainer.removeAllViews();
    		if (mPendingCanvasTasks != null) {
    			mPendingCanvasTasks = null;
    		}
    		this.createCanvas();
            // With pid 4321, instance id 9228 and base 9226 the name is "Jsv-4321-2".
            String devToolsName = "Jsv-" + android.os.Process.myPid() + "-" + (mInstanceId - s_InstanceBaseId);
            mDevToolsName = devToolsName;
            mJsContext.initContext(mInstanceId, loadFlags, devToolsName, jsContextToken);
            Method injectJSCore = null,uninjectJSCore = null;
            // If the native bridge methods are not found, the error is logged and null methods are
            // injected.
            try {
                injectJSCore = NativeBridge.class
                        .getDeclaredMethod(
                                "JSCoreInject",
                                long.class,
                                int.class,
                                int.class);
                uninjectJSCore = NativeBridge.class
                        .getDeclaredMethod("JSCoreUnInject",
                                int.class);
            } catch (Exception e) {
                Log.e("JsViewCore", "",e);
            }
            mJsContext.injectMethods(injectJSCore,uninjectJSCore,viewToken, jsContextToken);
            // Exposes the three tokens to JS as globals; with context token 101 one of them reads
            // global.__JsContextIdToken=101.
            mJsContext.evaluate("global.__CommonUtilsIdToken="
                    + mJsViewSession.getToken() + ";"
                    + "global.__JsContextIdToken=" + jsContextToken + ";"
                    + "global.__JsViewIdToken=" + viewToken);

            // The base bundle is evaluated from s_RootDir before the completion runnable, so the
            // page URL is resolved only after it has loaded.
            String[] jsList = { "jsview.index.bundle.js", };
            Log.d("JsViewCore", "Run jsview.index.bundle.js time=" + System.currentTimeMillis());
            for (String jsFilename : jsList) {
                File curFile = new File(s_RootDir, jsFilename);
                mJsContext.evaluateFile(curFile);
            }
            r.run();
    	};
    	JsViewStatus oldStatus = mStatus;
    	mStatus = JsViewStatus.STATUS_PREPARING;
    	if (oldStatus == JsViewStatus.STATUS_RUNNING) {
            // Stopping a running engine blocks in awaitResult and waitLoopExited, so it runs on a
            // new thread and the main thread stays free.
            new Thread(() -> {
                int exitCode = mJsContext.awaitResult();
                // A positive exit code replaces mInstanceId, which the next devtools name and the
                // DEVTOOLS-INFO log then use.
                if (exitCode > 0) {
                    mInstanceId = exitCode;
                }
                mJsContext.shutdownEngine();
                mJsContext.waitLoopExited();
                mStatsReporter.reset();
                mMainHandler.post(() -> {
                    mStatus = JsViewStatus.STATUS_JSLOOP_EXITED;
                    // A reset queued during the stop takes priority: this request is dropped and
                    // the queued one runs at once, since the status is now JSLOOP_EXITED.
                    if (pendingReset != null) {
                        Runnable task = pendingReset;
                        pendingReset = null;
                        task.run();
                    } else {                        
                        // Otherwise the session's homepage, message subject and tester and the
                        // enhance context are cleared before the new context starts.
                        mJsViewSession.resetHomepage();
                        mJsViewSession.setMessageSubject(null);
                        mJsViewSession.clearTester();
                        jSIEnhanceContext = null;
						runJsContext.run();
                    }
                });
            }).start();
    	} else {
            // With no running engine, from IDLE or JSLOOP_EXITED, the context starts synchronously
            // on this call.
            mStatus = JsViewStatus.STATUS_JSLOOP_EXITED;
    		runJsContext.run();
    	}
    } 
    
    /*
     * 网络URL直接使用，asset和res资源先复制到缓存目录后以file://形式使用
     * */
    private void resolveUrl(String url) {
        // currentUrl keeps the URL as passed, while the session homepage gets the mapped form.
        currentUrl = url;
        if (URLUtil.isNetworkUrl(url)) {
            mJsViewSession.setHomepage(url);
        } else {
            if (url.startsWith("file:///android_asset/")) {
                String assetsPath = url.replace("file:///android_asset/", "");
                File assetsFile = new File(s_AppContext.getCacheDir(), "/js-view/assets/" + assetsPath);                
                AssetExtractor.extractAssets(s_AppContext, assetsPath, assetsFile, false);
                url = "file://" + assetsFile.getAbsolutePath();
            } else if (url.startsWith("file:///android_res/")) {
                String resPath =  url.replace("file:///android_res/", "");
                String resps[] = resPath.split("/");
                String resName = resps[1].replaceAll("\\.\\w+", "");
                String resType = resps[0];
                int resId = getResources().getIdentifier(resName, resType, getContext().getPackageName());
                File resFile = new File(s_AppContext.getCacheDir(), "/js-view/res/" + resPath);
                AssetExtractor.extractRaw(s_AppContext, resId, resFile, false);
                url = "file://" + resFile.getAbsolutePath();
            } else if(!URLUtil.isFileUrl(url)) {
                // An unsupported scheme is only logged and is still set as the homepage below.
                Log.e("JsViewCore", "", new RuntimeException("Unsupport type. url: " + url));
            }
            mJsViewSession.setHomepage(url);
        }
    }

    private void registerNetStatusListener() {
         // Builds the network info from NetworkHelper and pushes it to the session as NetType and
         // Connected.
         Runnable listener = () -> {
            if(mJsViewSession != null) {
                Bundle bundle = new Bundle();
                bundle.putString("NetType", NetworkHelper.getNetworkType());
                bundle.putBoolean("Connected",NetworkHelper.isConnected());
                mJsViewSession.setNetInfo(bundle);
            }
         };
         netStatusListener = listener;
         // Runs once immediately so the page starts with the current state, then is registered for
         // both kinds of network callback.
         listener.run();
         NetworkHelper.callWhenNetworkConnectedOrMobile(listener, true);
         NetworkHelper.addAlwaysCallback(listener);
    }
    
    /**
     * Removes the listener from both registrations; a second call does nothing because the field
     * is cleared.
     */
    private void cancelNetStatusListener(){
         if(netStatusListener!=null) {
             NetworkHelper.removeAlwaysCallback(netStatusListener);
             NetworkHelper.unregisterConnectedCallbacks(netStatusListener);
             netStatusListener = null;
         }
    }
    
    /**
     * True when the activity's focused view is this view's parent or has that parent among its
     * ancestors below the root. For example, a focused sibling button inside the same parent
     * counts.
     */
    private boolean isActivityFocused() {
        if (mActivity == null) {
            return false;
        }
        View focusedView = mActivity.getCurrentFocus();
        if (focusedView == null) {
            return false;
        }        
        if (focusedView == this.getParent()) {
            return true;
        }
        View rootView = focusedView.getRootView();
        if (rootView == null) {
            return false;
        }
        View view = (View)focusedView.getParent();
        while (view != null && view != rootView) {
            if (view == this.getParent()) {
                return true;
            }
            view = (View)view.getParent();
        }
        return false;
    }
    
    /**
     * 关闭页面：在主线程隐藏canvas，在后台线程停止JS引擎，之后回到主线程释放资源
     * */
    private void closeAndRecycle() {
        // Repeated close calls are ignored once the status is CLOSED.
        if (mStatus == JsViewStatus.STATUS_CLOSED) {
        	Log.d("JsViewCore", "already in closed status");
        	return;
        }
        Runnable job = () -> {
            // check status again
            if (mStatus == JsViewStatus.STATUS_CLOSED) {
                return;
            }
            // CLOSED is set first so that runJsContext rejects new loads while teardown runs.
            mStatus = JsViewStatus.STATUS_CLOSED;            
            cancelNetStatusListener();
            ForgeCanvas currentCanvas = mCanvas;
            mCanvas = null;
            if (currentCanvas != null) {
                // The canvas is only hidden here; it is released on the main thread after the
                // engine has stopped.
                currentCanvas.setVisibility(View.INVISIBLE);
            }
            (new Thread(() -> {
                // Shutdown blocks until the JS loop exits, so it runs on its own thread.
                mJsContext.shutdownEngine();
                mJsContext.waitLoopExited();
                mStatsReporter.reset();
                mMainHandler.post(() -> {
                    // Back on the main thread the context, canvas, lifecycle callbacks, databases,
                    // shared attachment, session token and ack handlers are released in this
                    // order.
                    this.mJsContext.close();
                    this.detachCanvasResources();
                    if (currentCanvas != null) {
                        currentCanvas.release();
                        canvasContainer.removeAllViews();
                    }
                    if(mActivityLifecycleCallbacks != null) {
                        Application application = (Application)this.s_AppContext.getApplicationContext();
                        application.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
                    }
                    mSqlDatabase.closeDatabasesForOwner(mJsViewSession.getToken());
                    SharedAttachManager.removeAttach(mJsViewSession.getToken());
                    JsViewSession.removeToken(mJsViewSession.getToken());
                    ackEventDispatcher.clearAll();
                    Log.d("JsViewCore", "Recycle JsViewCore done ref=" + this);
                });
            })).start(); 
        };
        // Runs inline on the main thread, otherwise posts there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            job.run();
        } else {
            mMainHandler.post(job);
        }  
    }
    
    /**
     * Tells the startup event sink to reset the current context and unbinds the canvas event pump;
     * it runs before a canvas is replaced and during close.
     */
    private void detachCanvasResources() {
        if (contextToken != -1) {
            startupEventSink.sendReset(contextToken);
        }
        ackEventDispatcher.unbindHandler(ViewEventIds.CANVAS_EVENT_TYPE, ViewEventIds.CANVAS_EVENT_ID);
    }
    
    /**
     * Static and synchronized, and sAntLinkDone makes it run only once per process; later calls
     * only log.
     */
    private synchronized static void initNativeLibraries(Context context,
			boolean enableAntV8LibMigrate) {
        if (sAntLinkDone == false) {                       
        	ForgeInit.init(context);
            NetworkHelper.init(context);
            NetworkHelper.startMonitoring();
            WorldTimeClock.setContext(context);
            // A missing cache directory is only logged, and loading goes on.
            if (s_CacheDir == null) {
            	Log.e("JsViewCore", "Error: cache dir is not set");
            }
            // The ant library is loaded only when preload was not given an expected ant version.
            if (enableAntV8LibMigrate) {
            	Log.d("JsViewCore", "load ant with version=" + sAntRevision);
                NativeBridge.loadAntLibrary(context, s_ForgeLibPath, sAntRevision);
                JsCoreHandler.loadLibrary(context, s_AntLibPath);
            }
            NativeBridge.loadForgeLibrary(context, s_ForgeLibPath, sForgeRevision);
            JsCoreHandler.loadLibraryWithPaths(context, s_CacheDir, s_AntLibPath, s_RootDir);
            ExtraRegistry.getInstance().registerExtra(RuntimeUtils.class);
            ExtraRegistry.getInstance().registerExtra(DynamicConfig.class);
            // ForgeCanvas gets a handler bound to the main looper.
            ForgeCanvas.setMainThreadHandler(new Handler(Looper.getMainLooper()));
            sAntLinkDone = true;
        } else {
        	Log.e("JsViewCore", "already reloaded.");
        }
    }
    
    /**
     * A field initializer, so it exists before the constructor body runs.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    private void runJsContext(String url, Runnable callback, int loadFlags) {
    	if (Looper.getMainLooper() != Looper.myLooper()) {
    		Log.e("JsViewCore", "Error: runJsContext only run on main-thread");    
    		return;
    	}
    	if (mStatus == JsViewStatus.STATUS_CLOSED) {
    		Log.e("JsViewCore", "Error: already closed, should new JsView after the old one detach from window");
    		return;
    	}
    	final long startTime = System.currentTimeMillis();
    	Log.v("JsViewCore", "JsViewCore.runJsContext() start timestamp=" + startTime);
    	// Cleared at once and set again only when the new context completes, so a reload during
    	// startup has no callback.
    	this.onLoadedCallback = null;
    	int newContextToken;
        // Each call gets a unique context token before the reset starts, even if that reset is
        // deferred.
        synchronized (jsContextCounter) {
        	newContextToken = jsContextCounter;
        	jsContextCounter++;
		}
        resetJsContext(this.getContext(), newContextToken, loadFlags, () -> {
        	this.onLoadedCallback = callback;
        	// Per-page state is cleared before RUNNING: timer, app config, downloads, dynamic APIs
        	// and queued scripts.
        	mTimerController.clearTimer();
        	mAppConfigHolder.reset();
        	mDownloadManagerProxy.reset();
        	mDynamicApiManager.clearMethods();
        	pendingTasks.clear();
        	this.contextToken = newContextToken;
        	jsReady = false;
        	// A null URL, as from loadBasicJs, keeps the previous homepage.
        	if (url != null) {
        		resolveUrl(url);
        	}
        	mStatus = JsViewStatus.STATUS_RUNNING;
        	// once the JS loop is ready, flush scripts queued by evaluateJavascript
        	mJsContext.loop(() -> {
        		// The loop's ready callback is moved through the main-thread runner before jsReady
        		// and the queue are touched.
        		runWhenReadyOnMainThread(() -> {
        			jsReady = true;
        			for (int i = 0; i < pendingTasks.size(); i++) {
        				PendingJsTask pendingTask = pendingTasks.get(i);
        				Log.d("JsViewCore", "JsContext token invoker="
							+ pendingTask.token
							+ " cur="
							+ contextToken);
        				pendingTask.task.run();
        			}
        			pendingTasks.clear();
                });
            }, newContextToken);
        	// The new canvas gets a frame listener with the time this load started.
        	ForgeCanvas render = mCanvas;
        	if (render != null) {
            	render.setListener(new FrameDrawListener(this, startTime));
        	}
        });
    }

    /**
     * Returns without a canvas during warm-up; warmLoad calls it again after clearing the mode.
     */
    private void createCanvas() {
    	if (mWarmUpMode) {
    		Log.d("JsViewCore", "Delay canvas buiding for warm up mode");
    		return;
    	}
    	mCanvas = new ForgeCanvas(this.getContext());
    	// The current visibility and activity are copied into the shared options before they are
    	// attached.
    	canvasConfig.visibility = visibilityState;
    	canvasConfig.activity = mActivity;
    	mCanvas.attachOptions(canvasConfig);
    	canvasContainer.addView(mCanvas, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mStatsReporter.attachCanvas(mCanvas);
        // If focus is already within this view's parent, focus is requested again so it can move
        // to the new canvas.
        if (isActivityFocused()) {
            Log.d("JsViewCore",
                    "Trigger focus chain re-check again, will pass focus to ForgeCanvas");
            requestFocus();
        }
        ackEventDispatcher.bindHandler(ViewEventIds.CANVAS_EVENT_TYPE,
        		ViewEventIds.CANVAS_EVENT_ID, mCanvas.getSharedViewEventPump());
        // Queued tasks run after mCanvas is assigned, so they see the new canvas.
        if(mPendingCanvasTasks!=null) {
            for(Runnable task:mPendingCanvasTasks) {
                task.run();
            }
            mPendingCanvasTasks = null;
        }
        else {
            Log.d("JsViewCore", "warm load before systems js ready");
        }
    }    

    private void loadUrlInner(String url, Runnable callback, int loadFlags) {
        Log.v("JsViewCore", "JsViewCore.loadUrlInner() url=" + url);
        // Confirms pending API registrations before the new context starts.
        mApiManager.confirmAll();
        runJsContext(url, callback, loadFlags);
    }
    /**
     * Used by loadUrl, loadBasicJs and warmUp; reload passes 1 instead.
     */
    private static int defaultLoadFlags = 100;

    private FrameLayout surfaceLayer;
    private FrameLayout canvasContainer;
    private TimerController mTimerController = null;
        
    /**
     * Remembers the paused state on its own, so if the activity pauses before JS installs a timer,
     * setTimer pauses the new timer at once. clearTimer resets to unpaused with no timer at each
     * new context.
     */
    private class TimerController {
        boolean timerPaused = false;
        JsTimer timer = null;
        Object timerLock = new Object();
        
        public void setTimer(JsTimer timer) {
            // A null timer is ignored, and any earlier timer is kept.
            if (timer == null) {
                return;
            }
            synchronized(timerLock) {
                this.timer = timer;
                if (timerPaused) {
                    timer.pause();
                }
            }
        }
        
        public void clearTimer() {
            synchronized(timerLock) {
                timerPaused = false;
                timer = null;
            }
        }
        
        public void resumeTimer() {
            synchronized(timerLock) {
                if (timer != null) {
                    timer.resume();
                }
                timerPaused = false;
            }
        }
        
        public void pauseTimer() {
            synchronized(timerLock) {
                if (timer != null) {
                    timer.pause();
                }
                timerPaused = true;
            }
        }
    };

    private String mDevToolsName;
    // callback of loadRemoteConfig, result is null on failure
    private interface ConfigCallback {
    	void onResult(JsFileHeaderParser.ParseResult ret);
    }
    
    /**
     * A null bundle is ignored and AppName is written only when given; info is merged last, so its
     * keys replace the entries written before under the same names.
     */
    private static void putAppInfoToBundle(Bundle out,
    		String appName,
    		ArrayList<String> signature,
    		ArrayList<String> signatureMd5List,
    		Bundle info) {
    	if (out != null) {
    		if (appName != null) {
    			out.putString("AppName", appName);
    		}
    		out.putStringArrayList("Signature", signature);
    		out.putStringArrayList("SignatureMd5", signatureMd5List);
    		// copy info data to bundle; there is none before the keys are known.
    		if (info != null) {
    			out.putAll(info);
    		}
    	}
    }
    // download the file at url in a new thread and parse its header
    private static void loadRemoteConfig(final String url, final ConfigCallback callback, boolean isOldMode) {
    	// Runs on a new thread, and the request is built with async false.
    	new Thread(() -> {
    		UrlClient client = new UrlClient(true);
        	UrlClient.Request request = new UrlClient.Request();
    		request.url = url;
    		request.method = "GET";
    		request.headers = "{\"header\":{\"If-Modified-Since\":\"0\"}}";
    		request.responseType = 1;
    		request.async = false;
    		client.send(request, new UrlClient.Callback() {
    			@Override
    			public void onResponse(UrlClient.Response response) {
    				JsFileHeaderParser.ParseResult ret =
    						new JsFileHeaderParser.ParseResult();
    				// A non-200 status still delivers a freshly constructed, unparsed result
    				// rather than null; only onFinish delivers null.
    				if (response.statusCode == 200) {
    					JsFileHeaderParser.parseBytes(response.body, ret, isOldMode);
    				}
    				if (callback != null) {
    					callback.onResult(ret);
    				}
    			}
    			@Override
    			public void onFinish() {
    				if (callback != null) {
    					callback.onResult(null);
    				}
    			}
    		});
    	}).start();
    }
    
    private AppConfigHolder mAppConfigHolder = new AppConfigHolder();
    
    /**
     * The config is ready once both appName and publicKeys are set; tasks wait in pendingTasks
     * until then, and configVersion lets reset() discard remote responses that arrive too late.
     */
    private class AppConfigHolder {
    	private String appName = null;
        private Bundle appConfigBundle = null;
        private ArrayList<String> publicKeys = null;
        private ArrayList<String> publicKeyMd5s = null;
        
        private boolean requestInFlight = false;
        private Object configLock = new Object();
        private ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();
        private int configVersion = 1;
    	
    	/**
    	 * Increasing the version invalidates any remote request still in flight.
    	 */
    	void reset() {
    		synchronized(configLock) {
    			appName = null;
                publicKeys = null;
                publicKeyMd5s = null;
                appConfigBundle = null;
                configVersion++;
                requestInFlight = false;
                pendingTasks.clear();
    		}
    	}
    	
    	/**
    	 * When the keys are not yet known, setting the name starts a remote request, while
    	 * configLock is held.
    	 */
    	void setAppName(String name) {
    		synchronized(configLock) {
                appName = name;
                if (publicKeys == null) {
                    requestRemotePublicKey();
                }
    		}
    		// Runs outside the lock; the tasks run only if the keys are also present.
    		flushPendingTasks();
    		Log.d("JsViewCore", "**DEVTOOLS-INFO** [AppName:"
                + appName + " DevToolsName:" + mDevToolsName + " Port:"
                + mInstanceId + "]");
    	}
    	
    	void fillAppConfig(Bundle outConfig) {
    		synchronized(configLock) {
    			// Copies the lists so changes the caller makes to the bundle do not reach the held
    			// state.
    			ArrayList<String> outPublicKeys = publicKeys != null?
    					new ArrayList<String>(publicKeys) : new ArrayList<String>();
    			// The MD5 list is built lazily on first read and cached; reset() and
    			// setPublicKeysAndMisc() clear it, so it always follows the current keys.
    			if (publicKeyMd5s == null) {
                    publicKeyMd5s = new ArrayList<String>();
    				if (publicKeys != null) {
    					for (int j = 0; j < publicKeys.size(); j++) {
                            publicKeyMd5s.add(Md5Util.md5String(publicKeys.get(j)));
                        }
    				}
    			}
    			ArrayList<String> outPublicKeyMd5s = new ArrayList<String>(publicKeyMd5s);
    			putAppInfoToBundle(outConfig, 
    					appName, 
    					outPublicKeys,
	                    outPublicKeyMd5s,
	                    appConfigBundle);
    		}
    	}
    	
    	/**
    	 * A null key list leaves the config not ready, and clearing requestInFlight lets a later
    	 * setAppName request again.
    	 */
    	void setPublicKeysAndMisc(ArrayList<String> inPublicKeys, Bundle inBundle) {
    		synchronized(configLock) {
                publicKeys = inPublicKeys;
                publicKeyMd5s = null;
                appConfigBundle = inBundle;
                requestInFlight = false;
    		}
    		flushPendingTasks();
    	}
	
    	void enqueueTask(Runnable task) {
    		boolean postImmediately;
    		synchronized(configLock) {
    			if (task != null) {
    				pendingTasks.add(task);
    			}
    			// An immediate flush is attempted only when the keys are known; the flush also
    			// requires the name.
    			postImmediately = publicKeys != null;
    		}
    		if (postImmediately) {
    			flushPendingTasks();
    		}
    	}
	
    	private void flushPendingTasks() {
    		// Quick check without the lock; the locked check below decides.
    		if(appName == null || publicKeys == null) return;
       
            ArrayList<Runnable> readyTasks = null;
            synchronized(configLock) {
            	if (isConfigReady() && pendingTasks.size() > 0) {
                    // The list is swapped out under the lock, so tasks added while these run go to
                    // the new list.
                    readyTasks = pendingTasks;
                    pendingTasks = new ArrayList<Runnable>();
                }
        	}
            if (readyTasks != null) {
                final ArrayList<Runnable> tasksToRun = readyTasks;
                JsViewCore.runWhenReadyOnMainThread(() -> {
                	for (Runnable task:tasksToRun) {
                		task.run();
                	}
                });
            }
    	}
        
    	private boolean isConfigReady() {
    		return appName != null && publicKeys != null;
    	}
    	
    	private void requestRemotePublicKey() {
    		// Runs under configLock from setAppName, so the in-flight flag keeps it to one request
    		// at a time.
    		if (requestInFlight) {
            	Log.d("JsViewCore", "ignore duplicate requestConfigFromRemoteFile");
            	return;
            }
            requestInFlight = true;
            String srcUrl = mJsViewSession.getBaseUrl();
            boolean isOldMode;
            // With no base URL the page URL is fetched and parsed in old mode instead.
            if (srcUrl == null || srcUrl.isEmpty()) {
                srcUrl = currentUrl;
                isOldMode = true;
            }
            else {
            	isOldMode = false;
            }
            Log.d("JsViewCore",
                    "Do get public key from remote URL=" + srcUrl
                            + "(OldMode=" + isOldMode + ")");
            // The version at request time is captured, so a reset() before the response arrives
            // makes the callback return without storing anything.
            final int curConfigVer = configVersion;
            loadRemoteConfig(srcUrl, (ret) -> {
            	if (curConfigVer != configVersion) {
                    // config was reset after the request, discard the result
                    return;
            	}
                // A failed download leaves the keys unset, so tasks stay queued.
                if (ret == null) {
                    return;
                }
                setPublicKeysAndMisc(ret.publicKeys, ret.info);
            }, false);
    	}
    }

}
