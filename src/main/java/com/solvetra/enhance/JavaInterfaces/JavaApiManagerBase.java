/*
 * Shared call path for Java methods called from script. invokeMethod parses the JSON parameter
 * array, picks an overload by argument count, converts each argument by the ApiMethod signature
 * letters, invokes the method through reflection and returns two strings: a JSON status object and
 * a side string. buildEvalScript writes the script that defines the callable stubs for a methods
 * map. A failure at any stage returns a status text instead of throwing.
 */
package com.solvetra.enhance.JavaInterfaces;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaApiManagerBase {
	/**
	 * Pairs the object whose methods are invoked with the constructor that wraps its "P" promise
	 * arguments; ApiMethod fills the constructor the first time it meets such a parameter.
	 */
	public static class ApiTarget {
		public Object target = null;
		public Constructor promiseConstructor = null;

		public ApiTarget(Object target) {
			this.target = target;
		}
	}

	JsPromiseManager promiseManager;

	JavaApiManagerBase(JsPromiseManager promiseManager) {
		this.promiseManager = promiseManager;
	}

	/**
	 * The side string is empty because an error result carries no separate return string.
	 */
	private String[] errorResult(String err) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("status", err);
			ret.put("ret", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String[]{ret.toString(), ""};
	}

	public String[] invokeMethod(String func_name, String params_str, Object[] intent, Map<String, ApiMethod> methods) {
		JSONArray paramJson = null;
		try {
			paramJson = new JSONArray(params_str);
		} catch (Exception e) {
			return errorResult("Params string is not a jsonstring");
		}

		JSONObject retJson = new JSONObject();
		Object retObj = null;
		String[] strObj = {"", ""};
		int paramLen = paramJson.length();
		ApiMethod apiOfName = methods.get(func_name);
		if (apiOfName == null) {
			return errorResult("Can't find method" + func_name + ": Function name doesn't exit.");
		}
		// The overload is chosen only by JSON array length: "[1,\"a\"]" selects the two-parameter
		// variant, and types are not checked yet.
		ApiMethod overload = apiOfName.findOverload(paramLen);
		if (overload == null) {
			return errorResult("Can't find method" + func_name + " with " + paramJson.length() + " params");
		}

		Object java_intf_Obj = overload.target.target;
		Method method = overload.method;
		String sig = overload.signature;

		// A no-argument signature "v_" splits to just ["v"] because split drops trailing empty
		// strings, so params stays null.
		String[] temp = sig.split("_");
		String retType = sig.split("_")[0];

		Object[] params = null;
		if (temp.length > 1) { //with parameter
			String argType = sig.split("_")[1].trim();
			params = new Object[argType.length()];
			try {

				int count = 0;
				// Index i selects both the signature letter and the JSON element, so a missing
				// element or one of the wrong type throws JSONException and produces the type
				// error below.
				for (int i = 0; i < argType.length(); i++) {
					char type = argType.charAt(i);

					switch (type) {
						case 'P': {
							// The JSON value is the promise id; the wrapper object comes from the
							// target's stored constructor.
							params[i] = promiseManager.createWrapPromise(paramJson.getInt(i), overload.target.promiseConstructor);
							break;
						}
						case 'p':
							params[i] = new JsPromise(paramJson.getInt(i), promiseManager);
							break;
						case 'i':
							params[i] = paramJson.getInt(i);
							break;
						case 'l':
							params[i] = paramJson.getLong(i);
							break;
						case 'd':
							params[i] = paramJson.getDouble(i);
							break;
						case 'f':
							params[i] = (float) paramJson.getDouble(i);
							break;
						case 'S':
							// A JSON null becomes a Java null, and a marker with no intent left,
							// such as a third marker when two intents were passed, is passed on as
							// the literal string.
							if (!paramJson.isNull(i)) {
								String pii = paramJson.getString(i);
								// "~`!" marks a string to be taken from the passed intents in order
								if (pii.equals("~`!") && intent != null && intent.length > 0 && count < intent.length) {
									params[i] = (String) intent[count++];
								} else params[i] = pii;
							} else {
								params[i] = null;
							}
							break;
						case 'z':
							params[i] = paramJson.getBoolean(i);
							break;
					}
				}
			} catch (JSONException e) {
				return errorResult("Params' type error. It should be:" + sig);
			}
		}

		try {
			// Primitive results are unboxed and reboxed into retObj for "ret"; void leaves retObj
			// null, and org.json drops a key that is put with null.
			switch (retType) {
				case "v":
					method.invoke(java_intf_Obj, params);
					break;
				case "i":
					retObj = (int) method.invoke(java_intf_Obj, params);
					break;
				case "d":
					retObj = (double) method.invoke(java_intf_Obj, params);
					break;
				case "f":
					retObj = (float) method.invoke(java_intf_Obj, params);
					break;
				case "S":
					// A null String result leaves both slots empty and "ret" unset.
					strObj[0] = (String) method.invoke(java_intf_Obj, params);
					if (strObj[0] != null) {
						// The string is returned separately; "ret" only carries a marker
						strObj[1] = strObj[0];
						strObj[0] = "~`#";
						retObj = strObj[0];
					}
					break;
				case "z":
					retObj = (boolean) method.invoke(java_intf_Obj, params);
					break;
				default:
					// long and the types without a code of their own
					retObj = method.invoke(java_intf_Obj, params);
					break;
			}
			retJson.put("status", "OK");
			retJson.put("ret", retObj);
		} catch (Exception e) {
			Log.e("JavaApiManagerBase", "Invoke failed e=", e);
			return errorResult("Invoke function failed.");
		}
		return new String[]{retJson.toString(), strObj[1]};
	}

	/*
	Builds a script that defines, per api name, a class whose static stubs
	forward to n(key, hasPromise, ...arguments).
	 */
	String buildEvalScript(Map<String, ApiMethod> methods) {
		// Stubs are grouped by apiName, so keys that share an apiName become static methods of one
		// class. Key "dev_getName" with apiName "dev" yields m.dev=class{static getName(){return
		// n("dev_getName",false,...arguments)}}. Each key has one stub, and its overloads are told
		// apart by argument count at call time.
		Set<String> keys = methods.keySet();
		StringBuilder jsCode = new StringBuilder();

		Map<String, StringBuilder> classBuilders = new HashMap<>();
		for (String key : keys) {
			ApiMethod apiMethod = methods.get(key);
			StringBuilder classBuilder;
			if (!classBuilders.containsKey(apiMethod.apiName)) {
				classBuilder = new StringBuilder();
				classBuilders.put(apiMethod.apiName, classBuilder);

				classBuilder.append("m.").append(apiMethod.apiName).append("=class{");
			} else {
				classBuilder = classBuilders.get(apiMethod.apiName);
			}
			classBuilder.append("static ").append(apiMethod.method.getName()).append("(){return n(\"").append(key).append("\",").append(apiMethod.hasPromise).append(",...arguments)}");
		}

		jsCode.append("((m,n)=>{");
		for (StringBuilder sb : classBuilders.values()) {
			jsCode.append(sb.toString());
			jsCode.append("};");
		}
		// The outer arrow function is called with w and f, which the evaluating context must
		// define.
		jsCode.append("})(w,f);");

		String jsCodeStr = jsCode.toString();
		Log.v("JavaApiManagerBase", "length=" + jsCode.toString().length() + " evalCode=\n" + jsCodeStr);
		return jsCodeStr;
	}
}
