/*
 * Keeps per-view session state in a static concurrent registry keyed by integer token: createToken
 * builds and registers a session, getSession looks it up and removeToken drops it. A session holds
 * a weak reference to its core and a homepage handoff, where one thread calls setHomepage while
 * another blocks in waitHomepage. It also holds visibility and network flags whose combined online
 * state is pushed to the page. All outgoing events go through sendMessage, so nothing is delivered
 * until setMessageSubject has supplied a subject.
 */
package com.solvetra.jsview.core.internal;

import android.os.Bundle;
import android.util.Log;

import com.solvetra.enhance.JSIMessageSubject;
import com.solvetra.jsview.core.JsViewCore;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JsViewSession {
    /**
     * createToken increments this before use, so the first token handed out is 2.
     */
    private static int tokenCounter = 1;
    private static Map<Integer, JsViewSession> sessions = new ConcurrentHashMap<>();

    private int token;
    private String homepageData;
    private boolean homepageReady = false;
    private Object readyLock = new Object();
    private JSIMessageSubject messageSubject = null;
    private Object subjectLock = new Object();
    private String pageUrl = "";
    private boolean visible = false;
    private boolean netConnected = true;
    private Bundle netInfo = null;
    private boolean netPending = false;
    private String hash = null;
    private DemoTesterUtils demoTester = null;
    /**
     * Held weakly so that a session still in the registry does not keep its core alive; getCore
     * returns null once the core has been collected.
     */
    WeakReference<JsViewCore> coreRef;
    private String baseUrl;
    private boolean debugMode = false;

    private JsViewSession(int token, JsViewCore core) {
        this.token = token;
        coreRef = new WeakReference<>(core);
    }

    public static int createToken(JsViewCore core) {
        int newToken = (++tokenCounter);
        sessions.put(newToken, new JsViewSession(newToken, core));
        Log.d("CommonUtils", "create token=" + newToken);
        return newToken;
    }

    public static JsViewSession getSession(int token) {
        return sessions.get(token);
    }

    /**
     * Copies every Bundle entry into a JSON object. If netInfo is unset, or a value cannot be put,
     * it falls back to a fixed JSON string that reports no connection.
     */
    private String buildNetInfoJson() {
        if (netInfo != null) {
            try {
                JSONObject json = new JSONObject();
                for (String key : netInfo.keySet())
                    json.put(key, netInfo.get(key));
                return json.toString();
            } catch (JSONException e) {
                Log.e("CommonUtils", "JSON error", e);
            }
        } else Log.e("CommonUtils", "Error: Net status unset!");
        return "{\"NetType\":\"none\",\"Connected\":false}";
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setHomepage(String content) {
        // The data and the flag are written under readyLock before notifyAll, so a woken
        // waitHomepage sees both together.
        synchronized (readyLock) {
            homepageData = content;
            homepageReady = true;
            readyLock.notifyAll();
        }
    }

    public String getHash() {
        return hash;
    }

    public JsViewCore getCore() {
        return coreRef.get();
    }

    public String getNetInfoJson() {
        return buildNetInfoJson();
    }

    public boolean isVisibleAndConnected() {
        return visible && netConnected;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void clearTester() {
        demoTester = null;
    }

    public int getToken() {
        return token;
    }

    /**
     * Returns at once if the homepage is already set; otherwise it waits exactly once. If it was
     * woken by resetHomepage or interrupted, homepageReady is still false and null is returned.
     */
    public String waitHomepage() {
        synchronized (readyLock) {
            if (!homepageReady) {
                try {
                    readyLock.wait();
                } catch (InterruptedException e) {
                    Log.e("CommonUtils", "HomepageReady wait error.", e);
                }
                if(!homepageReady) return null;
            }
            return homepageData;
        }
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setPageUrl(String url) {
        if (url != null) {
            pageUrl = url;
        }
    }

    public void setNetConnected(boolean connected) {
        // Online means visible and connected, and a message goes out only when that combined value
        // flips. For example, while visible is false, toggling connected sends nothing.
        boolean oldIsOnline = visible && netConnected;
        netConnected = connected;
        boolean newIsOnline = visible && netConnected;
        if (oldIsOnline != newIsOnline) notifyVisibility(newIsOnline);
        // Net info that arrived while disconnected (see setNetInfo) is sent once, when the
        // connection returns.
        if (netConnected && netPending) {
            netPending = false;
            sendMessage("__JsvNet", buildNetInfoJson());
        }
    }

    public void setVisible(boolean visible) {
        boolean oldIsOnline = this.visible && netConnected;
        this.visible = visible;
        boolean newIsOnline = this.visible && netConnected;
        if (oldIsOnline != newIsOnline) notifyVisibility(newIsOnline);
    }

    public static void removeToken(int token) {
        Log.d("CommonUtils", "remove token=" + token);
        sessions.remove(token);
    }

    public String getPageUrl() {
        return pageUrl;
    }

    private void notifyVisibility(boolean visible) {
        String msg = visible ? "{\"status\":\"show\"}" : "{\"status\":\"hide\"}";
        sendMessage("__JsvVisibility", msg);
    }

    /**
     * Wakes any caller blocked in waitHomepage; that caller then sees not-ready and returns null.
     */
    public void resetHomepage() {
        synchronized (readyLock) {
            homepageData = null;
            homepageReady = false;
            readyLock.notifyAll();
        }
    }

    public void initTester() {
        if (demoTester == null) {
            demoTester = new DemoTesterUtils(coreRef);
            // Exposes the tester to the page under the interface name jJsvDemoTester. It then
            // notifies with notifyNow rather than the async path that sendMessage uses.
            coreRef.get().addDynamicJavascriptInterface(demoTester, "jJsvDemoTester");
            messageSubject.notifyNow("__DemoTesterReady", "{}");
        }
    }

    public void setMessageSubject(JSIMessageSubject subject) {
        synchronized (subjectLock) {
            messageSubject = subject;
        }
    }

    public void sendMessage(String name, String json) {
        // Holding subjectLock stops a concurrent setMessageSubject from swapping the subject
        // mid-send. Messages sent while no subject is set are dropped, not queued.
        synchronized (subjectLock) {
            if (messageSubject != null) {
                messageSubject.notifyAsync(name, json);
            }
        }
    }

    public void setNetInfo(Bundle netInfo) {
        this.netInfo = netInfo;
        // While disconnected, the info is only stored and marked pending; setNetConnected(true)
        // sends it later.
        if (netConnected) {
            netPending = false;
            sendMessage("__JsvNet", buildNetInfoJson());
        } else netPending = true;
    }

    public void setHash(String hash) {
        // Ensures a leading '#', so 'top' becomes '#top'; null is stored and sent unchanged.
        if (hash != null && !hash.startsWith("#")) {
            hash = "#" + hash;
        }
        this.hash = hash;
        sendMessage("__JsvHHC", hash);
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
