/*
 * Exposes runtime services to JavaScript: fetching and MD5-checking cached script files,
 * downloading resources, reporting screen, time, network and page info, and forwarding key,
 * visibility, cover and frame-rate requests to the view core. Most methods reach the core through
 * the session field host, which only performLinkingJsiEnhance assigns, so that call must come
 * before the others. Calls that change views are posted to the main looper, while blocking
 * downloads run on new threads and report back through host.sendMessage or through callPromise
 * callbacks. resolveJsCachePath downloads a script, compares its MD5 with one taken from the URL
 * or from the file header, and for the main script also hands keys to the core and remembers the
 * result.
 */
package com.solvetra.jsview.core.internal;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import com.solvetra.enhance.JSIEnhanceContext;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Function;
import com.solvetra.jsi.AbstractLayer.CalledByReflect;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;
import com.solvetra.jsi.JSIExtra.JSIExtraTimer;
import com.solvetra.jsview.core.DynamicConfig;
import com.solvetra.jsview.core.JsViewCore;
import com.solvetra.jsview.core.PageHistory;
import com.solvetra.jsview.core.internal.JsFileHeaderParser.JsvHeaderInfo;
import com.solvetra.jsview.core.internal.JsFileHeaderParser.ParseResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.media.DownloadManagerProxy;
import app.media.FileDownloader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuntimeUtils extends JSIExtraAdvance {
	/**
	 * Posts work onto the main looper thread; used for every call below that changes view state or
	 * dispatches keys.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Maps a JavaScript task id to its running downloader so cancelCacheRemoteResource can reach
	 * it; locked on the map itself because worker threads remove entries.
	 */
	private Map<Integer, FileDownloader> remoteTasks = new HashMap<>();
	private JsViewSession host;
    /**
     * Created in performLinkingJsiEnhance and used only by downloadResource.
     */
    private RuntimeDownloader downloader;
    /**
     * URL and local path of the last main script that passed verification, letting
     * resolveJsCachePath return at once for the same URL.
     */
    private String cachedMainUrl = null;
    private String cachedMainPath = null;

	@CalledByReflect
	public static boolean DeclareInMain() {
		return true;
	}

	@JavascriptInterface
	public void applyFont(String fontName, String fontUrl) {
		host.getCore().getCanvasAttach().applyFont(fontName, fontUrl);
	}

	@JavascriptInterface
	public void cacheRemoteResource(final int taskId, final String url) {
		// The task is registered before its thread starts, so a cancel issued right after this
		// call still finds it.
		DownloadManagerProxy downloadManager = host.getCore().getDownloadManagerProxy();
		final FileDownloader downloader = new FileDownloader(downloadManager);
		synchronized (remoteTasks) {
			remoteTasks.put(taskId, downloader);
		}
		new Thread(() -> {
			// Runs on the new thread; when it returns, the result file or error code is read and
			// sent as "__RemoteLoadDone", and the task entry is then removed.
			downloader.download(url, null, null, true, 0);
			File file = downloader.getResultFile();
			// With no result file the path is null, and org.json drops a null value, so "filePath"
			// is simply absent from the message.
			String path = file != null ? file.getAbsolutePath() : null;
			JSONObject msg = new JSONObject();
			try {
				msg.put("taskId", taskId);
				msg.put("filePath", path);
				msg.put("errorCode", downloader.getErrorCode());
				host.sendMessage("__RemoteLoadDone", msg.toString());
			} catch (JSONException e) {
				Log.e("RuntimeUtils", "JSON error:", e);
			}
			synchronized (remoteTasks) {
				remoteTasks.remove(taskId);
			}
		}).start();
	}

	@JavascriptInterface
	public void cancelCacheRemoteResource(final int taskId) {
		synchronized (remoteTasks) {
			// Tasks that already finished have been removed, so cancelling them does nothing.
			if (remoteTasks.containsKey(taskId)) {
				remoteTasks.get(taskId).cancel();
			}
		}
	}

	@JavascriptInterface
	public void debugToggleViewVisible(boolean visible) {
		mainHandler.post(() -> {
			Log.d("RuntimeUtils", "debugChangeViewVisible to visible="
					+ visible);
			// false maps to INVISIBLE, which hides the view but keeps its layout space.
			host.getCore().toggleViewVisibleInner(
					visible ? View.VISIBLE : View.INVISIBLE);
		});
	}

	@JavascriptInterface
	public void disableUICover() {
		host.getCore().getCanvasAttach().disableCover();
	}

	@JavascriptInterface
	public boolean doStarterBreak() {
		// Reports the flag set by enableDevtoolsStarterBreak.
		return host.isDebugMode();
	}

	@JavascriptInterface
	public void downloadResource(String url, String options,
			Function callback) {
		// Fails at once with errorCode 100 and starts no download.
		if (url == null || url.isEmpty()) {
			try {
				JSONObject failedResult = new JSONObject();
				failedResult.put("url", "");
				failedResult.put("errorCode", 100);
				failedResult.put("errorInfo", "url is empty");
				callPromise(callback, false, failedResult.toString());
			} catch (Exception e) {
			}
			return;
		}
		String netSetting = null;
		String fileType = null;
		// optString returns "" for a missing key, so an absent fileType becomes "" rather than
		// null; unparsable options leave both values null and the download still goes ahead.
		if (options != null && !options.isEmpty()) {
			try {
				JSONObject optionObj = new JSONObject(options);
				netSetting = optionObj.optString("netSetting");
				fileType = optionObj.optString("fileType");
			} catch (Exception e) {
				Log.e("RuntimeUtils", "");
			}
		}
		// Final copy so the anonymous callback can read it.
		final String requestedType = fileType;
		downloader.downloadFile(url, netSetting,
				new RuntimeDownloader.DownloadCallback() {
					@Override
					public void onSuccess(String path) {
						try {
							JSONObject successResult = new JSONObject();
							successResult.put("path", path);
							successResult.put("fileType", requestedType);
							successResult.put("url", url);
							// Only the exact type "image" triggers reading the image size.
							if (requestedType != null && requestedType.equals("image")) {
								// get image size
								InputStream is = null;
								try {
									is = new FileInputStream(new File(path));
									BitmapFactory.Options options = new BitmapFactory.Options();
									// Decodes only the header to fill outWidth and outHeight
									// without allocating pixels; if decoding fails, both are set
									// to -1.
									options.inJustDecodeBounds = true;
									BitmapFactory.decodeStream(is, null,
											options);
									int width = options.outWidth;
									int height = options.outHeight;
									JSONObject sizeObj = new JSONObject();
									sizeObj.put("width", width);
									sizeObj.put("height", height);
									successResult.put("imageSize", sizeObj);
								} catch (Exception e) {
									Log.e("RuntimeUtils",
											"getImageSize error:", e);
								} finally {
									if (is != null) {
										try {
											is.close();
										} catch (Exception e) {
										}
									}
								}
							}
							callPromise(callback, true,
									successResult.toString());
						} catch (Exception e) {
							// Any failure while building the success result is reported to
							// JavaScript as errorCode 101.
							Log.e("RuntimeUtils", "create file info error", e);
							try {
								JSONObject failedResult = new JSONObject();
								failedResult.put("url", url);
								failedResult.put("errorCode", 101);
								failedResult.put("errorInfo",
										"create file info failed");
								callPromise(callback, false,
										failedResult.toString());
							} catch (Exception ex) {
							}
						}
					}

					@Override
					public void onFailure(int errorCode, String errorMessage) {
						try {
							JSONObject failedResult = new JSONObject();
							failedResult.put("url", url);
							// Passes the downloader's own code and message through unchanged.
							failedResult.put("errorCode", errorCode);
							failedResult.put("errorInfo", errorMessage);
							callPromise(callback, false,
									failedResult.toString());
						} catch (Exception e) {
						}
					}
				});
	}

	@JavascriptInterface
	public void enableDevtoolsStarterBreak(boolean enabled) {
		host.setDebugMode(enabled);
	}

	@JavascriptInterface
	public void enableFpsDisplay(boolean show) {
		mainHandler.post(() -> {
			host.getCore().enableFpsDisplay(show);
		});
	}
    
	@JavascriptInterface
    public void enableUICover(int r, int g, int b, double alpha) {
        // Scales 0–255 channels to 0–1, for example r=255 gives 1.0 and r=128 about 0.502; alpha
        // is passed through as given.
        host.getCore().getCanvasAttach().enableCover(r / 255.0f, g / 255.0f, b / 255.0f, (float)alpha);
    }

	@JavascriptInterface
	public void ensureTesterUtils() {
		host.initTester();
	}

	@JavascriptInterface
	public String getAppUrl() {
		String appUrl = host.getBaseUrl();
		// The URL is passed down only when non-empty, but null or "" is still returned to the
		// caller.
		if (appUrl != null && !appUrl.isEmpty()) {
			host.getCore().triggerPassDownAppUrlInfo(appUrl);
		}
		return appUrl;
	}

	@JavascriptInterface
	public String getCurrentKeyInfo(int page, boolean isKeyDown) {
		return host.getCore().getCurrentKeyInfo(page, isKeyDown);
	}

	@JavascriptInterface
	public String getCurrentTimeMsJson() {
		JSONObject result = new JSONObject();
		try {
			// Time comes from WorldTimeClock, not from the device clock.
			result.put("now", WorldTimeClock.getWorldTime());
		} catch (JSONException e) {
			Log.e("RuntimeUtils", "getCurrentTimeMsJson error,", e);
		}
		return result.toString();
	}

	@JavascriptInterface
	public String getHistoryHashSpec() {
		return host.getHash();
	}

	@JavascriptInterface
	public String getHomepagePath() {
		Log.w("RuntimeUtils", "RuntimeUtils.getHomepagePath()");
		String path = host.waitHomepage();
		// No homepage gives "{}", and the core is then not told to pass down URL info.
		if (path == null) {
			return "{}";
		}
		// True for http and https URLs, so a local file path is reported as not remote.
		boolean isRemote = URLUtil.isNetworkUrl(path);
		host.getCore().triggerPassDownUrlInfo();
		try {
			JSONObject obj = new JSONObject();
			obj.put("url", path);
			obj.put("isRemote", isRemote);
			return obj.toString();
		} catch (JSONException e) {
			Log.d("RuntimeUtils", "JSON error:", e);
		}
		return "{}";
	}

	@JavascriptInterface
	public String getJsViewCoreAarBranchName() {
		return JsViewCore.sJsViewAarBranchName;
	}

	@JavascriptInterface
	public int getJsViewCoreCodeRevision() {
		// Throws NumberFormatException if the revision string is not a plain integer.
		return Integer.parseInt(JsViewCore.sJsViewCoreRevision);
	}

	@JavascriptInterface
	public String getJsvCachedPath(String url) {
		// Runs on the calling thread and blocks it for the whole download and check.
		return resolveJsCachePath(url);
	}

	@JavascriptInterface
	public void getJsvCachedPathAsync(final int id, final String url) {
		// Non-blocking variant that reports the path as "__EvCode" with the same id; a failed
		// lookup leaves out "filePath".
		new Thread(() -> {
			final String cachedPath = resolveJsCachePath(url);
			JSONObject msg = new JSONObject();
			try {
				msg.put("id", id);
				msg.put("filePath", cachedPath);
				host.sendMessage("__EvCode", msg.toString());
			} catch (JSONException e) {
				Log.e("RuntimeUtils", "JSON error:", e);
			}
		}).start();
	}

	@JavascriptInterface
	public String getNetStatus() {
		return host.getNetInfoJson();
	}

	@JavascriptInterface
	public String getPageInfo(String url) {
		PageHistory history = host.getCore().getPageHistoryData();
		String peek = history.peekUrl();
		// Returns and removes the saved data only when the newest entry matches url. For example,
		// after savePageInfo("a", "d"), getPageInfo("a") returns "d" and a second call returns
		// null; a different URL leaves the stack unchanged.
		if (peek != null && peek.equals(url))
			return history.popPage();
		else
			return null;
	}
	
    @JavascriptInterface
    public String getScreenInfo() {
        // Sizes are in pixels, and density is the display scale factor.
        DisplayMetrics metrics = host.getCore().getContext().getResources().getDisplayMetrics();
        JSONObject result = new JSONObject();
        try {
            result.put("width", metrics.widthPixels);
            result.put("height", metrics.heightPixels);
            result.put("density", metrics.density);
        } catch (JSONException e) {
            Log.e("RuntimeUtils", "getScreenInfo error,", e);
        }
        return result.toString();
    }
    
	@JavascriptInterface
	public String getUrlParameter() {
		return host.getCore().getUrlParameter();
	}

	@JavascriptInterface
	public int hasPendingUserInput() {
		// Reported as 1 or 0 instead of a boolean.
		return host.getCore().hasPendingKeyPress() ? 1 : 0;
	}

	@JavascriptInterface
	public boolean isInvalidUrl(String url) {
		return host.getCore().isInvalidUrl(url);
	}

	@JavascriptInterface
	public boolean isJsViewVisible() {
		return host.isVisibleAndConnected();
	}

	@JavascriptInterface
	public void notifyAppName(String appName) {
		// Null or empty names are ignored, so an earlier name is kept.
		if (appName == null || appName.isEmpty()) {
			return;
		}
		host.getCore().setAppNameFromJs(appName);
	}

	@JavascriptInterface
	public void notifyStartingStep(String stepInfoJson) {
		host.getCore().onJsStartingStepEvent(stepInfoJson);
	}

	@JavascriptInterface
	public void notifyUnhandledBack(int state) {
		Log.d("RuntimeUtils", "notifyUnhandledBack action=" + state);
		mainHandler.post(() -> {
			// State 1 means key down, and any other value is treated as key up.
			host.getCore().notifyUnhandledBack(
					state == 1 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP);
		});
	}

	@JavascriptInterface
	public void onMainTsDone() {
		host.getCore().onMainTsDone();
	}

	@JavascriptInterface
	public void performLinkingJsiEnhance(int hostId, JSIEnhanceContext enhance,
			DynamicConfig config, JSIExtraTimer timer) {
		// Binds this object to the session with hostId and wires the config, enhance context and
		// timer into it; downloader exists only after this call.
		host = JsViewSession.getSession(hostId);
		FrameLayout view = host.getCore();
		config.setSession(host);
		enhance.setContext(view.getContext());
		host.getCore().setJSIEnhanceContext(enhance);
		host.getCore().setJSITimer(timer.getTimer());
        downloader = new RuntimeDownloader(host);
	}
	
	@JavascriptInterface
	public void reduceFps(int rate) {
		// Posted to the main thread and then deferred until the core has a canvas.
		mainHandler.post(()-> {
			JsViewCore core = host.getCore();
			core.waitForCanvas(()->{
				core.getCanvas().reduceFps(rate);
			});
		});
	}

	@JavascriptInterface
	public void savePageInfo(String url, String data) {
		// Pushes without checking for duplicates; entries come back newest first through
		// getPageInfo.
		host.getCore().getPageHistoryData().pushPage(url, data);
	}

	@JavascriptInterface
	public void setDebugImageBaseUrl(String url) {
		host.getCore().getCanvas().loadImagePathScript("file://" + url + "/image_path.js");
	}

	@JavascriptInterface
	public void setIgnoreSizeCheckWebSites(String websiteArrayJson) {
		// Null clears the list; otherwise a JSON array of strings replaces it, and unparsable JSON
		// leaves the current list unchanged.
		if (websiteArrayJson == null) {
			host.getCore().setIgnoreSizeCheckWebSites(null);
			return;
		}
		try {
			ArrayList<String> array = new ArrayList<String>();
			JSONArray jsonArray = new JSONArray(websiteArrayJson);
			for (int i = 0; i < jsonArray.length(); ++i) {
				array.add(jsonArray.getString(i));
			}
			host.getCore().setIgnoreSizeCheckWebSites(array);
		} catch (JSONException e) {
			Log.e("RuntimeUtils", "JSON error:", e);
		}
	}

	@JavascriptInterface
	public void setMiniAppPermissionInfo(String permissionInfo) {
		// Null or empty info is ignored, keeping whatever was set before.
		if (permissionInfo != null && !permissionInfo.isEmpty()) {
			host.getCore().setMiniAppPermissionInfo(permissionInfo);
		}
	}

	@JavascriptInterface
	public void simKey(int code, int state) {
		mainHandler.post(() -> {
			host.getCore().keyDispatcher().simulateKey(code, state);
		});
	}

	@JavascriptInterface
	public void startUserInput() {
		host.getCore().startUserInput();
	}

	@JavascriptInterface
	public void takeCanvas(Function callback) {
		Log.d("RuntimeUtils", "RuntimeUtils.takeCanvas()");
		JsViewCore core = host.getCore();
		// Waits for the canvas to exist and then for it to be ready before the callback receives
		// the canvas handlers JSON.
		core.waitForCanvas(
				() -> core.getCanvas().runWhenReady(
						() -> callFunctionWithMode(callback,
								new String[] { core.getCanvas()
										.getHandlersJson() }, 1)));
	}

	@JavascriptInterface
	public void windowLocationReload() {
		mainHandler.post(() -> host.getCore().reload());
	}

	private void callPromise(Function callback, boolean success, String result) {
		// A null callback means the caller wants no result, so nothing is sent.
		if (callback == null)
			return;
		try {
			JSONObject promiseReturn = new JSONObject();
			// Status 0 means success and 1 failure; "info" holds the result JSON as a string, not
			// as a nested object.
			promiseReturn.put("status", success ? 0 : 1);
			promiseReturn.put("info", result);
			callFunctionWithFlag(true, callback, new Object[] { promiseReturn.toString() });
		} catch (Exception e) {
			Log.e("RuntimeUtils", "jsPromiseCallback error", e);
		}
	}

	// TODO: blocking of calling thread
	synchronized String resolveJsCachePath(String url) {
		// Parse url and get expected MD5
		if (url.indexOf(".jsv.") < 0) {
			// URLs without ".jsv." are rejected before any download. The method is synchronized,
			// so one resolution runs at a time and the cached main fields are never updated
			// concurrently.
			Log.e("RuntimeUtils", "Failed to get md5 from url: " + url);
			return null;
		}
		boolean isMain = url.contains("main.jsv");
		// Only the exact same main URL hits the cache; any other URL is downloaded and checked
		// again.
		if (isMain && url.equals(cachedMainUrl)) {
			Log.d("RuntimeUtils", "Instance return main-js cache.");
			return cachedMainPath;
		}
		DownloadManagerProxy downloadManager = host.getCore().getDownloadManagerProxy();
		long start = System.currentTimeMillis();
		final FileDownloader downloader = new FileDownloader(downloadManager);
		// The request options add an If-Modified-Since header of "0" to the download.
		downloader.download(url, null,
				"{\"header\":{\"If-Modified-Since\":\"0\"}}", true, 0);
		File file = downloader.getResultFile();
		// Stays false on every early return inside the try, so the finally block discards the
		// downloaded file unless verification fully passed.
		boolean success = false;
		try {
			long cost = System.currentTimeMillis() - start;
			Log.d("RuntimeUtils", "js cache file url=" + url + " file="
					+ file + " cost=" + cost);
			if (file == null || !file.exists()) {
				Log.e("RuntimeUtils", "Failed to download file from: " + url);
				return null;
			}
			String expectedMD5 = null;
			String realMD5 = null;
			int realMD5Len = 0;
			int realMD5Pos = 0;
			JsvHeaderInfo hdResult = null;
			// Ordinary scripts carry the MD5 in the file name; for example "lib.jsv.ab12.js" gives
			// "ab12". The pattern allows an empty group, which the later isEmpty check rejects.
			if (!isMain && !url.contains("chunk.jsv.")) {
				Pattern md5Pattern = Pattern.compile(".*\\.jsv\\.([0-9a-f]*)\\.[0-9a-z]+");
				Matcher m = md5Pattern.matcher(url);
				if (m.find()) {
					expectedMD5 = m.group(1);
				}
				if (expectedMD5 == null) {
					Log.e("RuntimeUtils", "Failed to get expected md5 from url: " + url);
					return null;
				}
				realMD5 = Md5Util.md5File(file.getAbsolutePath(), realMD5Len, realMD5Pos);
			} else {
				// Main and chunk scripts instead read the expected MD5 from their file header, and
				// a negative headerLength marks a failed read.
				StringBuffer outMD5Buf = new StringBuffer();
				hdResult = new JsvHeaderInfo();
				String filePath = file.getAbsolutePath();
				JsFileHeaderParser.readHeaderInfo(filePath, outMD5Buf, hdResult);
				if (hdResult.headerLength < 0) {
					Log.e("RuntimeUtils", "Failed to get jsv md5 from url: " + url);
					return null;
				}
				expectedMD5 = outMD5Buf.toString();
				// The header length is passed as the hash position when the header is at the tail,
				// otherwise as the hash length.
				if (hdResult.fromTail) {
					realMD5Pos = hdResult.headerLength;
				} else {
					realMD5Len = hdResult.headerLength;
				}
				realMD5 = Md5Util.md5File(filePath, realMD5Len, realMD5Pos);
			}
			if (expectedMD5 == null || expectedMD5.isEmpty()
					|| realMD5 == null || !realMD5.startsWith(expectedMD5)) {
				Log.e("RuntimeUtils", "Failed to compare md5 from: " + url
						+ ", expected/real=" + expectedMD5 + "/" + realMD5);
				return null;
			}
			cost = System.currentTimeMillis() - start;
			Log.d("RuntimeUtils", "js cache file md5 confirm passed cost="
					+ cost);

			// hdResult is always set here, since main scripts take the header branch above; the
			// parsed public keys and info go to the core before the path is cached.
			if (isMain) {
				final ParseResult result = new ParseResult();
				JsFileHeaderParser.parseFile(file.getAbsolutePath(), realMD5, result, hdResult, false);
				host.getCore().setAppPublicKeyAndMisc(result.publicKeys, result.info);
				cachedMainUrl = url;
				cachedMainPath = file.getAbsolutePath();
			}
			success = true;
			return file.getAbsolutePath();
		} catch (Exception e) {
			// Any exception falls through to return null, and the file is discarded in finally.
			Log.e("RuntimeUtils", "cache js failed. url=" + url);
		} finally {
			if (!success) {
				downloader.discardFile();
			}
		}
		return null;
	}
}
