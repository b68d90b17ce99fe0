/*
 * Holds the statically registered API methods and the stub script generated from them. Methods are
 * added by name, and repeated names become overloads, until confirmAll builds the script and marks
 * the list confirmed. takeConfirmedApis registers a one-shot taker that delivers the script at
 * once if the list is already confirmed, or later from inside confirmAll. Both paths hold lock, so
 * the taker runs once both steps have happened, whichever comes first.
 */
package com.solvetra.enhance.JavaInterfaces;

import android.util.Log;

import com.solvetra.enhance.JSIMessageSubject;

import java.util.HashMap;
import java.util.Map;

public class JavaApiManager extends JavaApiManagerBase {

	public Map<String, ApiMethod> methods = new HashMap<>();
	private boolean confirmed = false;
	private String pendingCode = null;
	private Object lock = new Object();
	private Runnable taker = null;

	public JavaApiManager(JsPromiseManager promiseManager) {
		super(promiseManager);
	}

	/**
	 * The first take returns the script built by confirmAll and then clears it, so a later take
	 * rebuilds the script from the current methods map.
	 */
	private String takePendingCode() {
		if (pendingCode == null) {
			synchronized (methods) {
				pendingCode = buildEvalScript(methods);
			}
		}

		String res = pendingCode;
		pendingCode = null;
		return res;
	}

	public void setMessageSubject(JSIMessageSubject msg) {
		promiseManager.setJSIMessageSubject(msg);
	}

	public void addMethod(String func_name, ApiMethod apiMethod) {
		if (confirmed) {
			// The method is still stored and can be called by name; only a script built after this
			// point contains a stub for it.
			Log.w("JavaApiManager", "ERROR: Method list has been confirmed, will be valid when reload");
		}
		synchronized (methods) {
			if (methods.containsKey(func_name)) {
				methods.get(func_name).addOverload(apiMethod);
			} else {
				methods.put(func_name, apiMethod);
			}
		}
	}

	public boolean containsApi(String func_name) {
		synchronized (methods) {
			return methods.containsKey(func_name);
		}
	}

	public void confirmAll() {
		Log.d("JavaApiManager", "confirmAllMethod");

		pendingCode = buildEvalScript(methods);

		synchronized (lock) {
			confirmed = true;
			if (taker != null) taker.run();
		}
	}

	public void takeConfirmedApis(final Callback callback) {
		if (taker != null) {
			Log.e("JavaApiManager", "Warning: taker is called twice");
		}
		Log.d("JavaApiManager", "takeConfirmedApis starting:[confirm=" + confirmed);
		taker = new Runnable() {
			@Override
			public void run() {
				Log.d("JavaApiManager", "takeConfirmedApis callbacking...");
				String evalCode = takePendingCode();
				if (callback != null) {
					callback.onResult(evalCode);
				}
				taker = null;
			}
		};
		synchronized (lock) {
			// A confirmAll on another thread may have run this taker already and cleared it.
			if (confirmed && taker != null) {
				taker.run();
			}
		}
		Log.d("JavaApiManager", "takeConfirmedApis done");
	}

	public interface Callback {
		void onResult(String evalCode);
	}

	public String[] callApi(String func_name, String params_str, Object[] intent) {
		return invokeMethod(func_name, params_str, intent, methods);
	}
}
