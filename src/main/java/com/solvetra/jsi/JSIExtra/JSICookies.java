/*
 * Lets script read and write Android WebView cookies for a single domain, which script itself
 * chooses through nativeSetDomain. Every read or write first checks isAllowed, which refuses in
 * the system-uid process and while no domain is set. A refused read returns an empty string and a
 * refused write does nothing. On creation the instance hands itself to the JSIEngineContext passed
 * as the first argument.
 */
package com.solvetra.jsi.JSIExtra;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.CalledByReflect;

public class JSICookies extends JSIExtraAdvance {
	private JSIEngineContext engineContext;
	private String domain = null;

	public boolean isAllowed() {
		// 1000 is Process.SYSTEM_UID, so the bridge stays off when running as the Android system
		// user.
		if(android.os.Process.myUid() == 1000)
			return false;

		if(domain == null || domain.isEmpty())
			return false;
		return true;
	}

	@JavascriptInterface
	public String nativeGetCookies() {
		if(!isAllowed())
			return "";

		try {
			// Any exception from CookieManager is logged and returns an empty string, the same
			// result as a refused read.
			return CookieManager.getInstance().getCookie(domain);
		} catch (Exception ex) {
			Log.e("JSICookies", "Get cookies failed", ex);
			return "";
		}
	}

	@JavascriptInterface
	public void nativeInitCookies(String cookies) {
		if(!isAllowed())
			return;

		// Splitting "a=1; b=2" gives "a=1" and " b=2", and each piece, leading space included, is
		// set on its own. A null string throws NullPointerException here.
		String[] cookieArray = cookies.split(";");
		if(cookieArray == null)
			return;
		CookieManager cm = CookieManager.getInstance();
		for(String cookie : cookieArray) {
			cm.setCookie(domain, cookie);
		}
		Log.d("JSICookies", "set initCookies done count=" + cookieArray.length);
	}

	@JavascriptInterface
	public void nativeSetCookie(String cookie) {
		if(!isAllowed())
			return;

		CookieManager.getInstance().setCookie(domain, cookie);
	}

	@JavascriptInterface
	public void nativeSetDomain(String domain) {
		this.domain = domain;
	}

	@JavascriptInterface
	@Override
	public void onPlatformCreate(Object... arguments) {
		super.onPlatformCreate(arguments);
		
		// arguments[0] must be a JSIEngineContext, or the cast throws ClassCastException.
		engineContext = (JSIEngineContext) arguments[0];
		engineContext.attachCookies(this);
	}

	@JavascriptInterface
	@Override
	public void onPlatformDestroy() {
		super.onPlatformDestroy();
	}

	@CalledByReflect
	public static boolean DeclareInMain() {
		return true;
	}
}
