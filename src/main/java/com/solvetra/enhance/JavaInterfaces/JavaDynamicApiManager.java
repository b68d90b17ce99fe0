/*
 * Registers Java objects at runtime: each public @JavascriptInterface method of an object becomes
 * an API keyed "name_method", first collected in a batch map. If the batch has entries and a
 * message subject is set, the stub script for that batch alone is sent as "onDynaApiDone", and the
 * batch is merged into dynamicMethods. Invocation, merging and clearing all lock dynamicMethods.
 */
package com.solvetra.enhance.JavaInterfaces;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.enhance.JSIMessageSubject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class JavaDynamicApiManager extends JavaApiManagerBase {

	JSIMessageSubject messageSubject = null;
	public Map<String, ApiMethod> dynamicMethods = new HashMap<>();

	public JavaDynamicApiManager(JsPromiseManager promiseManager) {
		super(promiseManager);
	}

	public void addDynamicInterface(Object target, String name) {
		Map<String, ApiMethod> addedMethods = new HashMap<>();
		try {
			ApiTarget java_intf_obj = new ApiTarget(target);
			Class<?> intfClass = target.getClass();
			Method[] methods = intfClass.getMethods();
			for (Method medi : methods) {
				if (medi.isAnnotationPresent(JavascriptInterface.class)) {
					addMethod(name + "_" + medi.getName(), new ApiMethod(name, java_intf_obj, medi), addedMethods);
				}
			}
		} catch (Exception e) {
			Log.e("JavaDynamicApiManager", "addDynamicJavascriptInterface ERROR:", e);
		}

		if (!addedMethods.isEmpty() && messageSubject != null) {
			synchronized(dynamicMethods) {
				String evalCode = buildEvalScript(addedMethods);
				// The script is sent before the merge, both inside the lock, so an invokeDynamic
				// for these names waits until the merge is done.
				messageSubject.notifyNow("onDynaApiDone", evalCode);

				dynamicMethods.putAll(addedMethods);
			}
		}
	}

	public void setMessageSubject(JSIMessageSubject msg) {
		messageSubject = msg;
	}

	public String[] invokeDynamic(String func_name, String params_str, Object[] intent) {
		synchronized(dynamicMethods) {
			return invokeMethod(func_name, params_str, intent, dynamicMethods);
		}
	}

	public void clearMethods() {
		synchronized(dynamicMethods) {
			dynamicMethods.clear();
		}
	}

	private void addMethod(String func_name, ApiMethod apiMethod, Map<String, ApiMethod> addedMethods) {
		synchronized(dynamicMethods) {
			// A name already confirmed, or already in this batch, gets the method as an overload.
			if (dynamicMethods.containsKey(func_name)) {
				dynamicMethods.get(func_name).addOverload(apiMethod);
			}
			else if (addedMethods.containsKey(func_name)) {
				addedMethods.get(func_name).addOverload(apiMethod);
			}
			else {
				addedMethods.put(func_name, apiMethod);
			}
		}
	}
}
