/*
 * Bridges script calls into the Java API managers. The two synchronous entry points pass a
 * function name, a JSON parameter string and an intent array to the static or the dynamic manager,
 * and log the elapsed time. nativeTakeConfirmedApis returns the generated stub script once the
 * static API list is confirmed. onPlatformCreate registers this object with the enhance context
 * given as its first argument. Both managers must be set through the setters before any call
 * arrives, since the fields start null.
 */
package com.solvetra.enhance.JavaInterfaces;

import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.enhance.JSIEnhanceContext;
import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.AbstractLayer.CalledByReflect;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

public class JSIIntfManager extends JSIExtraAdvance {

	@CalledByReflect
	public static boolean DeclareInMain() {
		return true;
	}

	private JSIEnhanceContext enhanceContext;

	private JavaApiManager apiManager;
	private JavaDynamicApiManager dynamicApiManager;

	@JavascriptInterface
	public String[] nativeCallSyncApi(String func_name, String params_str, Object[] intents) {
		long ts = SystemClock.elapsedRealtime();
		String[] res = apiManager.callApi(func_name, params_str, intents);
		Log.d("JSIIntfManager", "nativeCallSyncApi:func_name=" + func_name + " cost=" + (SystemClock.elapsedRealtime() - ts) + " ms");
		return res;
	}

	@JavascriptInterface
	public String[] nativeCallSyncDynamicApi(String func_name, String params_str, Object[] intents) {
		long ts = SystemClock.elapsedRealtime();
		String[] res = dynamicApiManager.invokeDynamic(func_name, params_str, intents);
		Log.d("JSIIntfManager", "nativeCallSyncApi:func_name=" + func_name + " cost=" + (SystemClock.elapsedRealtime() - ts) + " ms");
		return res;
	}

	@JavascriptInterface
	public void nativeTakeConfirmedApis(final AbstractLayer.Extra.Function function) {
		apiManager.takeConfirmedApis(new JavaApiManager.Callback() {
			@Override
			public void onResult(String evalCode) {
				// The stub script is passed as the only argument and called with the
				// AsyncNowaitCallAndRelease action.
				callFunctionWithMode(function, new String[]{evalCode}, AbstractLayer.Extra.Action.AsyncNowaitCallAndRelease);
			}
		});
	}

	@Override
	@JavascriptInterface
	public void onPlatformCreate(Object... args) {
		super.onPlatformCreate(args);

		enhanceContext = (JSIEnhanceContext) args[0];
		enhanceContext.setInterfaceManager(this);
	}

	public void setApiManager(JavaApiManager apiManager) {
		this.apiManager = apiManager;
	}

	public void setDynamicApiManager(JavaDynamicApiManager manager) {
		this.dynamicApiManager = manager;
	}
}
