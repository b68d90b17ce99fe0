/*
 * Bridges native script scopes to Java extra objects through reflection. declareAll must run first
 * for a scope id. It records a Scope, declares each registered class and each root object's class,
 * with their superclasses, to the native layer, and then exposes the root objects as global
 * properties. Native calls then come through invoke. On onPlatformCreate it creates or reuses the
 * Java object for a handle, then runs a method found by name and marked @JavascriptInterface (or
 * one of the two lifecycle methods), and after onPlatformDestroy it drops the handle. Method
 * results go back in rval.data, and status comes back as an int: 0 for success, and a negative
 * code for each kind of failure.
 */
package app.media;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;
import com.solvetra.jsi.JSIExtra.JSIExtraIDBDatabase;
import com.solvetra.jsi.JSIExtra.JSIExtraTimer;
import com.solvetra.jsi.JSIExtra.JSIExtraWebSocket;
import com.solvetra.jsi.JSIExtra.JSIExtraXMLHttpRequest;
import com.solvetra.jsi.JSIExtra.JSIValueConverter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ExtraRegistry {

    /**
     * Callback that receives each object createObject binds; it is looked up per scope by the
     * object's declared class.
     */
    public interface ObjectListener {
        void onObjectCreated(JSIValueConverter object);
    }

    /**
     * A concurrent set, because registration can run while declareAll iterates it.
     */
    Set<Class<? extends JSIValueConverter>> registeredClasses = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Root objects keyed by the global property name declareAll gives them. createObject also
     * binds these shared instances instead of constructing new ones for their class.
     */
    private ConcurrentHashMap<String, JSIValueConverter> extrasByName = new ConcurrentHashMap<>();

    /**
     * Per-scope state, replaced whole by declareAll and removed by destroyScope.
     */
    private class Scope {

        /**
         * Declared classes keyed by simple name, so declareClass skips a second class with the
         * same simple name.
         */
        ConcurrentHashMap<String, Class<? extends JSIValueConverter>> classesByName = new ConcurrentHashMap<>();

        /**
         * Live objects keyed by the native handle passed as thiz.
         */
        ConcurrentHashMap<Long, JSIValueConverter> objectsById = new ConcurrentHashMap<>();

        ConcurrentHashMap<Class<? extends JSIValueConverter>, ObjectListener> listeners = new ConcurrentHashMap<>();
    }

    /**
     * Scopes keyed by the native scope id. invoke, getExtra and the create and destroy paths read
     * this map without a null check, so the scope must be declared before any of them runs.
     */
    private ConcurrentHashMap<Long, Scope> scopesById = new ConcurrentHashMap<>();

    /**
     * Resolved methods keyed by class name and method name and shared by all scopes; the key
     * ignores parameter types.
     */
    private ConcurrentHashMap<String, Method> methodCache = new ConcurrentHashMap<>();

    /**
     * Volatile, so a thread that sees a non-null instance also sees the registrations its
     * constructor made.
     */
    private static volatile ExtraRegistry instance;

    private ExtraRegistry() {
        // The four default extras are registered before getInstance hands out the instance.
        registerDefaults();
    }

    /**
     * Double-checked locking on a volatile field.
     */
    public static ExtraRegistry getInstance() {
        if(null == instance)
        {
            synchronized(ExtraRegistry.class) {
                if(null == instance)
                    instance = new ExtraRegistry();
            }
        }
        return instance;
    }

    /**
     * Sets up AsyncSQLiteDB and passes the context, locale path and assets path to
     * JSIValueConverter's static configuration.
     */
    public void init(Context context, String localePath, String assetsPath){
        AsyncSQLiteDB.init(context);
        JSIValueConverter.configure(context, localePath, assetsPath);
    }

    /**
     * Adds a class to the set declareAll walks; adding the same class twice has no effect. A class
     * added after declareAll ran for a scope is not declared there until declareAll runs again.
     */
    public void registerExtra(Class<? extends JSIValueConverter> clazz){
        registeredClasses.add(clazz);
    }

    public int declareAll(long scope, boolean inMain) {

        Log.w("JSI", CallerInfo.describe() + " timestamp=" + System.currentTimeMillis());
        // Scope
        Scope s = new Scope();
        // A fresh Scope replaces any earlier one with the same id, dropping its declared classes
        // and live objects.
        scopesById.put(scope, s);

        // Declare Class
        for (Class<? extends JSIValueConverter> clazz : registeredClasses) {
            // Skip if not supported in thread
            if (!canDeclare(clazz, inMain)){
                continue;
            }
            // Declare will all super classes
            int code = declareHierarchy(scope, clazz, inMain);
            if (code < 0) {
                Log.e("JSI", CallerInfo.describe() + " Failed to declear " + clazz);
                return code;
            }
        }

        // The classes of root objects are declared too, since they need not be among the
        // registered classes.
        for (Map.Entry<String, JSIValueConverter> entry : extrasByName.entrySet()) {
            Class<? extends JSIValueConverter> clazz = entry.getValue().getClass();
            // Skip if not supported in thread
            if (!canDeclare(clazz, inMain)){
                continue;
            }
            // Register super classes
            int code = declareHierarchy(scope, clazz, inMain);
            if (code < 0) {
                Log.e("JSI", CallerInfo.describe() + " Failed to declear " + clazz);
                return code;
            }
        }

        // Root objects
        for (Map.Entry<String, JSIValueConverter> entry : extrasByName.entrySet()) {
            String name = entry.getKey();
            JSIValueConverter object = entry.getValue();
            // Skip if not supported in thread
            if (!canDeclare(object.getClass(), inMain)){
                continue;
            }
            // Create root
            String clazz = getExtraName(object.getClass());
            name = nameIfExtra(name, object);
            int code = AbstractLayer.Extra.NativeDeclareGlobalProperty(scope, clazz, name);
            if (code < 0) {
                Log.e("JSI", CallerInfo.describe() + " Failed to create " + name);
                return code;
            }
        }
        return 0;
    }

    /**
     * Only forgets the Java side of the scope; no native call is made here.
     */
    public int destroyScope(long scope) {
        Log.w("JSI", CallerInfo.describe());
        scopesById.remove(scope);
        return 0;
    }

    /**
     * The object is removed by its handle alone; clazz is not consulted.
     */
    private int destroyObject(long scope, long thiz, String clazz) {
        Scope s = scopesById.get(scope);
        s.objectsById.remove(thiz);
        return 0;
    }

    /**
     * On onPlatformCreate the object is bound before the method runs, so its handler can be
     * invoked. On onPlatformDestroy the handler runs first and the handle is dropped afterward,
     * whatever code the handler returned. If creation fails, its code is returned and nothing is
     * invoked.
     */
    public int invoke(long scope, long thiz, String clazz, String method, Object[] args, AbstractLayer.Extra.Argument rval) {
        int code = 0;

        // Create object
        if (method.equals("onPlatformCreate")) {
            code = createObject(scope, thiz, clazz);
            if (code < 0) {
                return code;
            }
        }
        // Invoke method
        code = invokeMethod(scope, thiz, clazz, method, args, rval);

        // Dispose object
        if (method.equals("onPlatformDestroy")) {
            destroyObject(scope, thiz, clazz);
        }

        return code;
    }

    /**
     * Returns null when the handle has no object or its object is not a JSIExtraAdvance. The cast
     * to T is unchecked, so a wrongly chosen T fails at the caller.
     */
    public <T extends JSIExtraAdvance> T getExtra(long scope, long thiz) {

        Scope s = scopesById.get(scope);
        JSIValueConverter object = s.objectsById.get(thiz);

        if (object == null) {
            return null;
        }
        if (object instanceof JSIExtraAdvance == false) {
            return null;
        }

        return (T)object;
    }

    /**
     * Off the main thread every class is allowed. On it, the class's own static no-argument
     * DeclareInMain() decides. It is looked up with getDeclaredMethod, so a DeclareInMain
     * inherited from a superclass is not seen, and any failure to find or call it leaves the class
     * allowed.
     */
    private boolean canDeclare(Class<? extends JSIValueConverter> clazz, boolean inMain) {
        if (!inMain) {
            // Always support in thread
            return true;
        }

        // Declared by default
        boolean result = true;

        try {
            Method decl = clazz.getDeclaredMethod("DeclareInMain");
            result = (Boolean) decl.invoke(null);
        } catch (Exception e) {
            Log.w("JSI", CallerInfo.describe() + " Failed to found DeclareInMain() on " + clazz.getSimpleName() + ". " + e.getMessage());
        }

        return result;
    }

    private void registerDefaults() {
        // base
        this.registerExtra(JSIExtraTimer.class);
        this.registerExtra(JSIExtraXMLHttpRequest.class);
        this.registerExtra(JSIExtraWebSocket.class);
        this.registerExtra(JSIExtraIDBDatabase.class);
    }


    /**
     * Error codes: -2 means no object for the handle, -7 no invocable method, -8 the method itself
     * threw, -3 arguments that do not fit the parameters, and -4 anything else. The method's
     * return value, null for void methods, goes to rval.data only on success.
     */
    private int invokeMethod(long scope, long thiz, String clazz, String method, Object[] args, AbstractLayer.Extra.Argument rval) {
        Scope s = scopesById.get(scope);
        JSIValueConverter object = s.objectsById.get(thiz);

        if (object == null) {
            Log.e("JSI", CallerInfo.describe() + " Failed to found object " + thiz);
            return -2;
        }
        try {
            Method javaMethod = findMethodOn(object, method);
            if (null == javaMethod) {
                Log.e("JSI", CallerInfo.describe() + " Failed to found method " + method);
                return -7;
            }
            // An exception thrown inside the called method arrives wrapped in
            // InvocationTargetException, which is why it maps to its own code.
            Object result = javaMethod.invoke(object, adaptArguments(javaMethod, args));
            rval.data = result;
        } catch (NoSuchMethodException e) {
            Log.e("JSI", CallerInfo.describe() + " Failed to found method " + method, e);
            return -7;
        } catch (InvocationTargetException e) {
            Log.e("JSI", CallerInfo.describe() + " Failed to invoke method " + method, e);
            return -8;
        } catch (IllegalArgumentException e) {
            Log.e("JSI", CallerInfo.describe() + " Failed to exec method " + method, e);
            return -3;
        } catch (Exception e) {
            Log.e("JSI", CallerInfo.describe() + " Failed to exec method " + method, e);
            return -4;
        }

        return 0;
    }

    /**
     * Returns -9 when clazz was not declared in this scope, -6 when a shared root instance is
     * already bound in it, -5 when instantiation fails, and -4 for other reflective errors.
     */
    private int createObject(long scope, long thiz, String clazz) {
        Scope s = scopesById.get(scope);

        // Find registered class
        Class<? extends JSIValueConverter> extraClass = s.classesByName.get(clazz);
        if (extraClass == null) {
            return -9;
        }

        JSIValueConverter object = null;
        try {

            // Reuse if exist
            for (JSIValueConverter extra : extrasByName.values()) {
                if (extra.getClass() == extraClass) {
                    // ConcurrentHashMap.contains tests values, so this asks whether the shared
                    // instance is already bound to some handle in this scope.
                    if (s.objectsById.contains(extra)) {
                        // Recreate failed
                        Log.e("JSI", CallerInfo.describe() + " Failed to create object " + extraClass + " recreate.");
                        return -6;
                    }
                    object = extra;
                    break;
                }
            }
            if (object == null) {
                // Create new instance

                Constructor<? extends JSIValueConverter> constructor = extraClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                object = constructor.newInstance();
                // Advanced extras receive their native scope and handle so they can reach back to
                // their own script object.
                if(object instanceof JSIExtraAdvance)
                    ((JSIExtraAdvance)object).setHandles(scope, thiz);
            }

            // Register
            s.objectsById.put(thiz, object);

            // Notify listener
            if (s.listeners.containsKey(extraClass)) {
                ObjectListener listener = s.listeners.get(extraClass);
                listener.onObjectCreated(object);
            }

        } catch (InstantiationException e) {
            Log.e("JSI", CallerInfo.describe() + " Failed to create object " + extraClass, e);
            return -5;
        } catch (Exception e) {
            Log.e("JSI", CallerInfo.describe() + " Failed to create object " + extraClass, e);
            return -4;
        }

        return 0;
    }

    /**
     * Fits the script arguments to a final array parameter. For example, with (String a, Object[]
     * rest), args ["x", 1, 2] become ["x", [1, 2]] and args ["x"] become ["x", null]. Args ["x",
     * null] pass as is. A byte[] last parameter, or any last parameter that is not an array, gets
     * args unchanged.
     */
    private Object[] adaptArguments( Method method, Object[] args) {
        Class<?>[] methodParamTypes = method.getParameterTypes();
        int len = methodParamTypes.length;

        // Fast path
        if (len <= 0) {
            return args;
        }

        Class<?> lastType = methodParamTypes[len-1];
        if (lastType.isArray() == false) {
            // Not array
            return args;
        } else if (lastType.isAssignableFrom(byte[].class)) {
            // Binaries
            return args;
        }

        // Array
        if (args == null && len - 1 > 0){
            // No arguments for array
            throw new IllegalArgumentException();
        } else if (args != null && len - 1 > args.length) {
            // No arguments for array
            throw new IllegalArgumentException();
        } else if (args == null) {
            // Empty array
            return new Object[] { null };
        }

        // No arguments, or a null last argument, is an array given as null.
        Class<?> last = args.length == 0 || args[args.length-1] == null ? Object[].class : args[args.length-1].getClass();
        if (len == args.length && lastType.isAssignableFrom(Object[].class) && last.isAssignableFrom(Object[].class)) {
            // As is
            return args;
        }

        // Pack
        Object[] newArgs = new Object[len];
        for(int i = 0; i < len-1; ++i) {
            newArgs[i] = args[i];
        }

        // Every argument from index len-1 on goes into the packed array.
        if (args.length >= len) {
            newArgs[len-1] = Arrays.asList(args).subList(len-1, args.length).toArray();
        } else {
            newArgs[len-1] = null;
        }
        return newArgs;
    }

    /**
     * Recurses up the superclass chain to Object and declares parents first, so each class's
     * parent name is already known natively when the class itself is declared. Returns -9 when a
     * class in the chain is not a JSIValueConverter.
     */
    private int declareHierarchy(long scope, Class<? extends JSIValueConverter> clazz, boolean inMain) {
        if (clazz == null || clazz.equals(Object.class)){
            return 0;
        }

        if (JSIValueConverter.class.isAssignableFrom(clazz) == false) {
            // Not implement JSIValueConverter
            Log.e("JSI", CallerInfo.describe() + " Failed to cast class " + clazz);
            return -9;
        }

        Class<? extends JSIValueConverter> parentClazz = (Class<? extends JSIValueConverter>) clazz.getSuperclass();

        int code = declareHierarchy(scope, parentClazz, inMain);
        if (code < 0) {
            return code;
        }

        return declareClass(scope, clazz);
    }

    /**
     * The simple name, without package, is the script-visible class name; a class outside
     * JSIValueConverter gives null.
     */
    private String getExtraName(Class<?> extraClass) {
        if (!JSIValueConverter.class.isAssignableFrom(extraClass)) {
            return null;
        }
        return extraClass.getSimpleName();
    }

    private int declareClass(long scope, Class<? extends JSIValueConverter> clazz) {
        String extraName = getExtraName(clazz);
        Scope s = scopesById.get(scope);

        if  (s.classesByName.containsKey(extraName))
        {
            return 0;
        }

        // The parent name is null when the superclass is not a JSIValueConverter.
        String parent = getExtraName(clazz.getSuperclass()); //handle super 'JSIExtra...'
        List<String> functionNames = new ArrayList<>();

        for (Method method : clazz.getDeclaredMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) {
                functionNames.add(method.getName());
            }
        }
        int code = AbstractLayer.Extra.NativeDeclareGlobalClass(scope, extraName, parent, functionNames.toArray(new String[functionNames.size()]));

        if (code < 0) {
            Log.d("JSI", CallerInfo.describe() + " Failed to declear " + clazz);
            return code;
        }
        s.classesByName.put(extraName, clazz);

        Log.i("JSI", CallerInfo.describe() + " Success to declear " + extraName);

        return code;
    }

    private String nameIfExtra(String name, Object object) {
        if (JSIValueConverter.class.isAssignableFrom(object.getClass()) == false) {
            return null;
        }
        return name;
    }

    /**
     * Searches the object's class and then each superclass, taking the first declared method with
     * that name that isInvocable accepts. Overloads are not told apart, and when a class has
     * several same-named methods, which one is found depends on getDeclaredMethods order.
     * setAccessible lets non-public handlers be called.
     */
    private Method findMethodOn(Object obj, String name) throws NoSuchMethodException {
        String cacheKey = obj.getClass().getName() + "." + name + "()";

        Method method = methodCache.get(cacheKey);

        if (method != null) {
            return method;
        }

        for (Class<?> clazz = obj.getClass() ; method == null && clazz != null ; clazz = clazz.getSuperclass()) {
            for (Method m : clazz.getDeclaredMethods()) {
                if (m.getName().equals(name) && isInvocable(m)) {
                    method = m;
                    break;
                }
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(obj.getClass().getCanonicalName() + "." + name + "()");
        }
        method.setAccessible(true);
        methodCache.put(cacheKey, method);
        return method;
    }

    /**
     * The lifecycle names are accepted without the annotation, so onPlatformCreate and
     * onPlatformDestroy reach the object even when they are not marked.
     */
    private boolean isInvocable(Method m) {
        String name = m.getName();
        return m.isAnnotationPresent(JavascriptInterface.class)
                || name.equals("onPlatformCreate")
                || name.equals("onPlatformDestroy");
    }

}
