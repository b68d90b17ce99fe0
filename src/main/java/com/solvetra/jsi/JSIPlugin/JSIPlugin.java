/*
 * Builds URL connections for the JSI layer, optionally routed through an extension object supplied
 * by JsView. syncSupportedExtensions must run first: it stores JsView's factory method and records
 * which extension ids both sides support and which are enabled. openConnection then asks
 * createExtensionProxy for a ConnectionExtension, which wraps the factory's object in a dynamic
 * proxy that calls the matching method on it. Without a proxy, or when it yields no connection,
 * url.openConnection() is used, and the result is wrapped in a JSIURLConnection.
 */
package com.solvetra.jsi.JSIPlugin;

import android.util.Log;

import com.solvetra.jsi.AbstractLayer.CalledByReflect;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.media.HttpsConnectionSetup;

public class JSIPlugin {
    private static final String TAG = "JSIPlugin";
    /**
     * 该集合中的扩展能力才会创建 Proxy
     */
    static private Set<Integer> supportedTypes = new HashSet<>();
    /**
     * Core 之间共享的 JSI 扩展能力
     */
    static private Set<Integer> sharedEnabledTypes = new HashSet<>();
    /**
     * JsView 中声明的扩展能力，初始化时由 JsView 传递过来
     */
    static private Method methodNewExtension = null;

    /**
     * 该方法将被 JsView 反射调用.
     */
    @SuppressWarnings("unused")
    @CalledByReflect
    static Set<Integer> syncSupportedExtensions(Method newExtensionMethod, Set<Integer> jsViewSupported, Set<Integer> enabledTypes) {
        // setAccessible lets invoke reach a non-public factory; it is later invoked with a null
        // receiver, so it must be a static method.
        newExtensionMethod.setAccessible(true);
        methodNewExtension = newExtensionMethod;

        Set<Integer> coreSupportedTypes = ExtensionType.collectTypeIds();
        // supportedTypes keeps the intersection of core and JsView ids and is never cleared, so
        // repeated calls only add to it; for example, core {0,10,20} and JsView {0,20,30} give
        // {0,20}.
        for (Integer coreSupportedType : coreSupportedTypes) {
            int supported = coreSupportedType;
            for (Integer jsTypeId : jsViewSupported) {
                if (supported == jsTypeId) {
                    supportedTypes.add(supported);
                }
            }
        }

        {
            for (Integer enabledType : enabledTypes) {
                int enabled = enabledType;
                boolean found = false;

                for (Integer supportedType : JSIPlugin.supportedTypes) {
                    if (enabled == supportedType) {
                        found = true;
                        break;
                    }
                }

                // An enabled id outside the supported set is only logged and still stored below,
                // but createExtensionProxy checks supportedTypes first and never proxies it.
                if (!found) {
                    Log.e(TAG, "Core not supported enabled type id=" + enabled);
                }
            }
        }

        JSIPlugin.sharedEnabledTypes = enabledTypes;
        Log.d(TAG, "JsView supported types: " + jsViewSupported);
        Log.d(TAG, "Core supported types: " + coreSupportedTypes);
        Log.d(TAG, "Sync supported types: " + supportedTypes);

        return supportedTypes;
    }

    private static class ExtensionInvocationHandler implements InvocationHandler {
        private Object target;
        /**
         * Maps a method name to the target methods already resolved under that name, so a found
         * method is not searched for again by reflection.
         */
        private HashMap<String, Set<Method>> methodCache = new HashMap<>();

        private Method findMethod(Method invokedMethod) throws NoSuchMethodException {
            String name = invokedMethod.getName();
            Class<?>[] parameterTypes = invokedMethod.getParameterTypes();

            Set<Method> methods = methodCache.get(name);
            if (methods == null) {
                methods = new HashSet<>();
                methodCache.put(name, methods);
            } else {
                for (Method method : methods) {
                    if (Arrays.equals(parameterTypes, method.getParameterTypes())) {
                        return method;
                    }
                }
            }

            // Walks from the target's class up through its superclasses, so private and inherited
            // methods match. Only the name and the exact parameter types are compared, never the
            // return type or any interface. Calls to equals, hashCode or toString on the proxy
            // also arrive here.
            for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
                Method[] declaredMethods = cls.getDeclaredMethods();
                for (Method method : declaredMethods) {
                    Class<?>[] types = method.getParameterTypes();
                    if (!method.getName().equals(name)) { continue; }

                    if (Arrays.equals(parameterTypes, types)) {
                        method.setAccessible(true);
                        methods.add(method);
                        return method;
                    }
                }
            }

            throw new NoSuchMethodException("Failed to find method: " + name + " from " + target.getClass());
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            method = findMethod(method);
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // The target's own exception, such as an IOException, reaches the caller as is.
                throw e.getCause();
            }
        }

        private ExtensionInvocationHandler(Object delegate) {
            target = delegate;
        }
    }

    /**
     * Returns null when syncSupportedExtensions has not run, the type is unsupported (logged), it
     * is not enabled (silent), or the factory returns null or throws (logged).
     */
    private static <T extends JSIExtension> T createExtensionProxy(Class<T> clz, ExtensionType type) {
        if (methodNewExtension == null) {
            return null;
        }

        if (!supportedTypes.contains(type.typeId)) {
            Log.e(TAG, "Extension type " + type + " is NOT supported.");
            return null;
        }

        if (!sharedEnabledTypes.contains(type.typeId)) {
            return null;
        }

        try {
            Object extension = methodNewExtension.invoke(null, type.typeId);
            if (extension == null) {
                Log.e(TAG, "JsView newExtension return null.");
                return null;
            }

            ClassLoader classLoader = clz.getClassLoader();
            Class<?>[] interfaces = new Class[]{clz};
            // The proxy implements only clz and forwards each call to the factory's object, which
            // need not implement clz itself.
            @SuppressWarnings("unchecked") T proxy = (T) Proxy.newProxyInstance(classLoader, interfaces,
                    new ExtensionInvocationHandler(extension));
            return proxy;
        } catch (Exception e) {
            Log.e(TAG, "Failed to create ExtensionProxy.", e);
            return null;
        }
    }

    public static JSIURLConnection openConnection(URL url) throws IOException {
        return openConnection(url, 0, null);
    }

    public static JSIURLConnection openConnection(URL url, int retry, Exception lastError) throws IOException {
        boolean useJSIDefault = false;

        ConnectionExtension ext = createExtensionProxy(ConnectionExtension.class, ExtensionType.URLResolve);
        if (ext == null) {
            useJSIDefault = true;
            ext = (url1, retry1, lastError1) -> url1.openConnection();
        }

        // An IOException from the extension or from url.openConnection() propagates to the caller.
        URLConnection connection = ext.openConnection(url, retry, lastError);
        if (connection == null) {
            Log.i(TAG, "Using default openConnection.");
            connection = url.openConnection();
        }

        JSIURLConnection result = new JSIURLConnection(url, connection);
        // Setup runs only when no extension proxy existed; if an extension returned null and the
        // fallback opened the connection, useJSIDefault is still false and setup is skipped.
        if (useJSIDefault && url.getProtocol().equals("https")) {
            HttpsConnectionSetup.setup(result);
        }

        return result;
    }

    private JSIPlugin() { }
}
