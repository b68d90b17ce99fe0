/*
 * Wraps one reflected Java method exposed to script, with its target object, parameter count and a
 * letter signature such as "S_iS" for a method that returns String and takes int and String.
 * JavaApiManagerBase.invokeMethod parses this signature again to convert JSON arguments. Methods
 * that share a name are chained as overloads keyed by parameter count.
 */
package com.solvetra.enhance.JavaInterfaces;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ApiMethod {

	private static final String promiseClassName = JsPromise.class.getName();
	public JavaApiManagerBase.ApiTarget target = null;
	public String signature = "";
	public int paramCount = 0;

	public Method method = null;
	public String apiName = null;
	public boolean hasPromise = false;
	/**
	 * Keyed by parameter count, so a later overload with the same count replaces the earlier one;
	 * the method this object wraps is matched in findOverload before this map is consulted.
	 */
	private Map<Integer, ApiMethod> overloads = null;

	public ApiMethod(String api_name, JavaApiManagerBase.ApiTarget target, Method method) throws NoSuchMethodException {
		this.apiName = api_name;
		this.target = target;
		this.method = method;
		Class<?>[] paramTypes = method.getParameterTypes();

		paramCount = paramTypes.length;
		String parList = "";
		for (Class paramType : paramTypes) {
			String curType = typeCode(paramType.getName());
			if (curType.equals("P")) {
				if (target.promiseConstructor == null) {
					// Only the first foreign promise type met for a target sets the constructor,
					// and every "P" parameter of that target is later built with it.
					target.promiseConstructor = paramType.getConstructor(Object.class);
				}
				hasPromise = true;
			} else if (curType.equals("p")) {
				hasPromise = true;
			}
			parList = parList + curType;
		}
		this.signature = typeCode(method.getReturnType().getName()) + "_" + parList;
	}

	public void addOverload(ApiMethod overload) {
		if (overloads == null) {
			overloads = new HashMap<>();
		}
		overloads.put(overload.paramCount, overload);
	}

	// May be null
	public ApiMethod findOverload(int paramCount) {
		ApiMethod api = null;
		if (paramCount == this.paramCount) api = this;
		else if (overloads != null) api = overloads.get(paramCount);
		return api;
	}

	/**
	 * A type with no code, such as Object, gives "", so it adds nothing to the parameter string
	 * and the signature can be shorter than paramCount.
	 */
	private String typeCode(String className) {
		String type = "";
		switch (className) {
			case "int":
				type = "i";
				break;
			case "long":
				type = "l";
				break;
			case "double":
				type = "d";
				break;
			case "java.lang.String":
				type = "S";
				break;
			case "boolean":
				type = "z";
				break;
			case "float":
				type = "f";
				break;
			case "void":
				type = "v";
				break;
		}
		if (type.isEmpty()) {
			// Promise
			if (className.equals(promiseClassName)) {
				type = "p";
			} else if (className.endsWith(".JsPromise")) {
				type = "P";
			}
		}
		return type;
	}
}
