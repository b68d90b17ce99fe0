/*
 * Stand-in for the native JS engine (libant, libv8) and the native renderer (libforge); not the
 * real libraries. The build saves this one library under each of their names. Every native
 * method of AbstractLayer, NativeBridge and NativeBridge_TaskRunner forwards to the same-named
 * static method of host.NativeHost (stubs/java), which plays the host's part.
 */
#include <jni.h>

#define HOST "host/NativeHost"
#define AL(c, n) Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024##c##_##n
#define NB(n) Java_com_seldanix_forge_NativeBridge_NativeBridge_##n
#define TR(n) Java_com_seldanix_forge_NativeBridge_NativeBridge_1TaskRunner_##n
#define S "Ljava/lang/String;"
#define BM "Landroid/graphics/Bitmap;"
#define EX "Lcom/solvetra/jsi/AbstractLayer/AbstractLayer$Extra$"

static jclass host(JNIEnv *env) {
    return (*env)->FindClass(env, HOST);
}

/* FWD(type, Call<Type>StaticMethod, C name, Java name, descriptor, (parameters), arguments) */
#define FWD(T, CALL, CNAME, NAME, SIG, PARAMS, ...) \
    JNIEXPORT T JNICALL CNAME(JNIEnv *env, jclass cls, PARAMS) { \
        jclass h = host(env); \
        return (*env)->CALL(env, h, (*env)->GetStaticMethodID(env, h, #NAME, SIG), __VA_ARGS__); \
    }
#define VFWD(CNAME, NAME, SIG, PARAMS, ...) \
    JNIEXPORT void JNICALL CNAME(JNIEnv *env, jclass cls, PARAMS) { \
        jclass h = host(env); \
        (*env)->CallStaticVoidMethod(env, h, (*env)->GetStaticMethodID(env, h, #NAME, SIG), __VA_ARGS__); \
    }
#define P(...) __VA_ARGS__

/* The engine */
VFWD(AL(Log, NativeSetLevel), NativeSetLevel, "(I)V", jint level, level)
VFWD(AL(Initiator, NativePreset), NativePreset, "(" S S S ")V", P(jstring root, jstring db, jstring ex), root, db, ex)
VFWD(AL(Initiator, NativeSetV8Cache), NativeSetV8Cache, "(Z)V", jboolean enable, enable)
VFWD(AL(Initiator, NativeSetInspectorInfo), NativeSetInspectorInfo, "(" S ")V", jstring info, info)
FWD(jstring, CallStaticObjectMethod, AL(ErrCode, NativeToString), NativeToString, "(I)" S, jint code, code)
FWD(jlong, CallStaticLongMethod, AL(JSCore, NativeCreateGlobalContext), NativeCreateGlobalContext, "(" S "I" S ")J",
    P(jstring root, jint port, jstring args), root, port, args)
VFWD(AL(JSCore, NativeDestroyGlobalContext), NativeDestroyGlobalContext, "(J)V", jlong ctx, ctx)
FWD(jint, CallStaticIntMethod, AL(JSCore, NativeGetCurrDebugPort), NativeGetCurrDebugPort, "(J)I", jlong ctx, ctx)
FWD(jint, CallStaticIntMethod, AL(JSCore, NativeRunJavaScript), NativeRunJavaScript, "(J" S S ")I",
    P(jlong ctx, jstring code, jstring readable), ctx, code, readable)
FWD(jint, CallStaticIntMethod, AL(JSCore, NativeRunJavaScriptFromFile), NativeRunJavaScriptFromFile, "(J" S S ")I",
    P(jlong ctx, jstring uri, jstring readable), ctx, uri, readable)
FWD(jlong, CallStaticLongMethod, AL(JSCore, NativeGetV8ContextHandle), NativeGetV8ContextHandle, "(J)J", jlong ctx, ctx)
FWD(jint, CallStaticIntMethod, AL(JSCore, NativeEnterLoop), NativeEnterLoop, "(J)I", jlong ctx, ctx)
VFWD(AL(JSCore, NativeExitLoop), NativeExitLoop, "(J)V", jlong ctx, ctx)
FWD(jint, CallStaticIntMethod, AL(Extra, NativeEvaluate), NativeEvaluate, "(J" S S "I)I",
    P(jlong ctx, jstring name, jstring value, jint count), ctx, name, value, count)
FWD(jint, CallStaticIntMethod, AL(Extra, NativeDeclareGlobalProperty), NativeDeclareGlobalProperty, "(J" S S ")I",
    P(jlong ctx, jstring name, jstring value), ctx, name, value)
FWD(jint, CallStaticIntMethod, AL(Extra, NativeDisclaimGlobalProperty), NativeDisclaimGlobalProperty, "(JJ)I",
    P(jlong ctx, jlong handle), ctx, handle)
FWD(jint, CallStaticIntMethod, AL(Extra, NativeDeclareGlobalClass), NativeDeclareGlobalClass, "(J" S S "[" S ")I",
    P(jlong ctx, jstring a, jstring b, jobjectArray names), ctx, a, b, names)
FWD(jint, CallStaticIntMethod, AL(Extra, NativeCallFunction), NativeCallFunction,
    "(JJ" EX "Function;[Ljava/lang/Object;" EX "Argument;I)I",
    P(jlong ctx, jlong obj, jobject fn, jobjectArray args, jobject ret, jint action), ctx, obj, fn, args, ret, action)

/* The renderer */
FWD(jlong, CallStaticLongMethod, NB(NativeCreateForgeRT), NativeCreateForgeRT, "(JI)J", P(jlong canvas, jint attach), canvas, attach)
VFWD(NB(NativeReleaseForgeRT), NativeReleaseForgeRT, "(J)V", jlong rt, rt)
FWD(jint, CallStaticIntMethod, NB(NativeForgeRTOnDraw), NativeForgeRTOnDraw, "(JJ)I", P(jlong rt, jlong ns), rt, ns)
VFWD(NB(NativeForgeRTOnScreenHidden), NativeForgeRTOnScreenHidden, "(J)V", jlong rt, rt)
VFWD(NB(NativeForgeRTShowAuthCorner), NativeForgeRTShowAuthCorner, "(JI)V", P(jlong rt, jint type), rt, type)
VFWD(NB(NativeUpdateForgeRTDynamicSet), NativeUpdateForgeRTDynamicSet, "(J" S ")V", P(jlong rt, jstring json), rt, json)
VFWD(NB(NativeImageResample), NativeImageResample, "(I" BM BM ")V", P(jint mode, jobject src, jobject dst), mode, src, dst)
VFWD(NB(NativeOnTouchEvent), NativeOnTouchEvent, "(JIFFFF)V",
    P(jlong rt, jint id, jfloat x, jfloat y, jfloat vx, jfloat vy), rt, id, x, y, vx, vy)
FWD(jint, CallStaticIntMethod, NB(NativeSample), NativeSample, "(I)I", jint value, value)
VFWD(NB(NativeSetUptimeFromJava), NativeSetUptimeFromJava, "(J)V", jlong ms, ms)
VFWD(NB(NativeOnImeEvent), NativeOnImeEvent, "(JI" S ")V", P(jlong rt, jint type, jstring json), rt, type, json)
VFWD(NB(NativeTerminateSyncThread), NativeTerminateSyncThread, "(J)V", jlong rt, rt)
VFWD(NB(NativeJSCoreInject), NativeJSCoreInject, "(JII)V", P(jlong rt, jint dom, jint type), rt, dom, type)
VFWD(NB(NativeJSCoreUnInject), NativeJSCoreUnInject, "(I)V", jint type, type)

/* The renderer's task runner */
VFWD(TR(NativeBenchmark), NativeBenchmark, "(J)V", jlong address, address)
VFWD(TR(NativeBenchmark2), NativeBenchmark2, "(J)V", jlong address, address)
VFWD(TR(NativeRun), NativeRun, "(JJI)V", P(jlong rt, jlong timeout, jint queue), rt, timeout, queue)
VFWD(TR(NativeCleanup), NativeCleanup, "(J)V", jlong queue, queue)
