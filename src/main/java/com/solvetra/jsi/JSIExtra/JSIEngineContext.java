/*
 * Holds the Android Context shared with extras; getContext logs an error with a stack trace when
 * called before setContext, yet still returns null in that case.
 */
package com.solvetra.jsi.JSIExtra;

import android.content.Context;
import android.util.Log;

public class JSIEngineContext extends JSIExtraAdvance {
	private Context context = null;

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		if(context == null) {
			Log.e("JSIEngineContext", "FATAL: get context too early!", new RuntimeException("Stack"));
		}
		return context;
	}

	public void attachCookies(JSICookies cookies) {}
}
