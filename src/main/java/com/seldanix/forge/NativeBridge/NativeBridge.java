/*
 * Java side of the JNI boundary for the Forge renderer. The native methods cover creating and
 * drawing a ForgeRT, touch, IME and JS-core events, and image resampling; they resolve only after
 * System.load has loaded the library that defines them. The static Platform methods forward their
 * opaque provider Object to NativeBridgeImpl or TextMeasureBridge. loadForgeLibrary locates the
 * forge .so through findLibrary, loads it, and then passes the current uptime to native code.
 */
package com.seldanix.forge.NativeBridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import app.media.FileUtils;

public class NativeBridge {

    public static native long NativeCreateForgeRT(long canvasHandle, int attachId);
    public static native void NativeReleaseForgeRT(long rtHandle);
    public static native int NativeForgeRTOnDraw(long forgeRTHandle, long vSyncTimeNs);
    public static native void NativeForgeRTOnScreenHidden(long forgeRTHandle);
    public static native void NativeForgeRTShowAuthCorner(long forgeRTHandle, int type);
    public static native void NativeUpdateForgeRTDynamicSet(long forgeRTHandle, String json);
    public static native void NativeImageResample(int sampleMode, Bitmap source, Bitmap dest);
    public static native void NativeOnTouchEvent(long forgeRTHandle, int touchId, float x, float y, float vx, float vy);
    public static native int NativeSample(int value);
    public static native void NativeSetUptimeFromJava(long timestampMS);
    public static native void NativeOnImeEvent(long forgeRTHandle, int eventType, String jsonString);
    public static native void NativeTerminateSyncThread(long forgeRTHandle);
    public static native void NativeJSCoreInject(long forgeRTHandle, int domId, int type);
    public static native void NativeJSCoreUnInject(int type);
    /**
     * Searches four directories in order: the given one, the app's nativeLibraryDir, /system/lib
     * and /data/local/tmp. The first existing file wins, so a library present in both
     * nativeLibraryDir and /system/lib is taken from nativeLibraryDir. Returns null when no
     * directory holds it.
     */
    private static String findLibrary(Context context, String defaultDir, String lib) {
        // A null defaultDir becomes an empty parent path rather than being skipped.
        String appDir = defaultDir != null ? defaultDir : "";

        String libPath = null;
        String[] paths = { appDir, context.getApplicationInfo().nativeLibraryDir, "/system/lib", "/data/local/tmp" };
        for (int j = 0; j < paths.length; ++j) {
            File candidate = new File(paths[j], lib);
            if (candidate.exists()) {
                libPath = candidate.getAbsolutePath();
                break;
            }
        }
        if (libPath == null) {
            Log.e("NBridge", "findLibrary() Failed to found library " + lib);
            return null;
        }
        if (libPath.startsWith("/data/local/tmp") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On Android N and later, libraries in /data/local/tmp are copied into the cache directory and loaded from there.
            File newFile = new File(context.getCacheDir(), lib);
            String newPath = newFile.getAbsolutePath();
            // A cache copy that already exists is reused as is, even if the file under
            // /data/local/tmp has changed since it was copied.
            if (!FileUtils.exists(newPath)) {
                Log.i("NBridge", "findLibrary() Copy library " + lib + " from " + libPath);
                FileUtils.copyRecursively(libPath, newPath);
            }
            libPath = newPath;
        }
        Log.i("NBridge", "findLibrary() Found library " + lib + " from " + libPath);
        try {
            // Resolves symlinks and relative segments; the canonical path is returned only when it
            // differs. If resolution fails with IOException, the path found above is returned
            // instead.
            String canonicalLibPath = new File(libPath).getCanonicalPath();
            if (!canonicalLibPath.equals(libPath)) {
                Log.i("NBridge", "findLibrary() CanonicalPath to " + canonicalLibPath);
                return canonicalLibPath;
            }
        } catch (IOException e) {
            Log.d("NBridge","take canonical failed of path="+libPath);
        }
        return libPath;
    }

    /**
     * The file name is built as libant.<libName>.so, so "core" looks for libant.core.so. If
     * findLibrary returns null, System.load throws NullPointerException.
     */
    public static void loadAntLibrary(Context ctx, String dir, String libName) {
        String libPath = findLibrary(ctx, dir, "libant." + libName + ".so");
        System.load(libPath);
        Log.d("NBridge","load ant lib done path="+libPath);
    }

    public static void loadForgeLibrary(Context ctx, String dir, String libName) {
        // Looks for libforge.<libName>.so with the same search as loadAntLibrary.
        String libPath = findLibrary(ctx, dir, "libforge." + libName + ".so");

        System.load(libPath);
        Log.d("NBridge","load forge lib done path="+libPath);

        // elapsedRealtime counts milliseconds since boot, including deep sleep.
        // NativeSetUptimeFromJava can only be called after System.load has succeeded, which is why
        // it comes last.
        long timeMS = SystemClock.elapsedRealtime();

        NativeSetUptimeFromJava(timeMS);
    }


    public static void PlatformAddNewTextStyle(Object resProvider, String styleName) {
        NativeBridgeImpl.addNewTextStyle(resProvider, styleName);
    }

    /**
     * textInfo must really be a String[], because NativeBridgeImpl casts it; an Object[] holding
     * strings still throws ClassCastException.
     */
    public static int PlatformAsyncGetTextInfo2(Object resProvider, byte[] face,
            Object[] textInfo, int[] imageRect, double[] padding) {
        return NativeBridgeImpl.asyncGetTextInfo2(resProvider, face, textInfo, imageRect, padding);
    }

    public static int PlatformAsyncRequestMultiLineTextTexture(Object resProvider,
            int textInfoHandle, int lineNumber, int lineHeight, int textAlign, int breakLineFix, double touchBottom) {
        // touchBottom is narrowed from double to float, so for example 12.345678901 arrives as
        // roughly 12.345679.
        return NativeBridgeImpl.asyncRequestMultiLineTextTexture(resProvider, textInfoHandle,
                lineNumber, lineHeight, textAlign, breakLineFix, (float) touchBottom);
    }

    /**
     * Forwards to the provider's ensurePoolSize with the width and height; nothing is returned.
     */
    public static void PlatformCreateBitmap(Object resProvider, int width, int height) {
        NativeBridgeImpl.createBitmap(resProvider, width, height);
    }

    public static void PlatformBuildVideoPlayerSurface(Object resProvider, long videoPlayerHandle, long videoCanvasHandle) {
        NativeBridgeImpl.buildVideoPlayerSurface(resProvider, videoPlayerHandle, videoCanvasHandle);
    }

    /**
     * Returns a NativeBridgeCaller, not a ResProvider. That object is the one PlatformGetTextWidth
     * and PlatformGetOneLineTextDrawWidth expect, because TextMeasureBridge casts their provider
     * back to NativeBridgeCaller.
     */
    public static Object PlatformCreateFrontResProvider(int providerId) {
        return TextMeasureBridge.getResource(providerId);
    }

    /**
     * The ResProvider returned here is the provider every NativeBridgeImpl-backed resource method
     * casts its Object argument to.
     */
    public static Object PlatformCreateResProvider(long platformCanvasHandle) {
        return NativeBridgeImpl.createResProvider(platformCanvasHandle);
    }

    /**
     * The ViewOpProvider returned here must be the object later passed to
     * PlatformOnSharedViewLayout and PlatformUpdateVideoPlayerLayoutParams.
     */
    public static Object PlatformCreateViewOpProvider(long platformCanvasHandle) {
        return NativeBridgeImpl.createViewOpProvider(platformCanvasHandle);
    }

    public static int PlatformGetAsyncTextLoadInfo(Object resProvider, int textInfoHandle) {
        return NativeBridgeImpl.getAsyncTextLoadInfo(resProvider, textInfoHandle);
    }

    public static Bitmap PlatformGetBorderTexture(Object resProvider, String border) {
        return NativeBridgeImpl.getBorderTexture(resProvider, border);
    }

    public static Bitmap PlatformGetColorTexture(Object resProvider, int width, int height, String color) {
        return NativeBridgeImpl.getColorTexture(resProvider, width, height, color);
    }

    public static Bitmap PlatformGetLinearGradientTexture(Object resProvider, String gradient, String stops) {
        return NativeBridgeImpl.getLinearGradientTexture(resProvider, gradient, stops);
    }

    public static Bitmap PlatformGetMultiLineTextTexture(Object resProvider,
            int textInfoHandle, int lineNumber, int lineHeight, int textAlign, int breakLineFix, double touchBottom) {
        // Same double-to-float narrowing of touchBottom as in the async request.
        return NativeBridgeImpl.getMultiLineTextTexture(resProvider, textInfoHandle,
                lineNumber, lineHeight, textAlign, breakLineFix, (float) touchBottom);
    }

    public static Bitmap PlatformGetOneCornerMaskTexture(Object resProvider, int borderRadius) {
        return NativeBridgeImpl.getOneCornerMaskTexture(resProvider, borderRadius);
    }

    /**
     * resProvider must come from PlatformCreateFrontResProvider; a ResProvider here throws
     * ClassCastException.
     */
    public static int[] PlatformGetOneLineTextDrawWidth(Object resProvider, Object[] textInfo, int[] imageRect) {
        return TextMeasureBridge.getOneLineTextDrawWidth(resProvider, textInfo, imageRect);
    }

    public static Bitmap PlatformGetQRCodeTexture(Object resProvider, String qrString) {
        return NativeBridgeImpl.getQRCodeTexture(resProvider, qrString);
    }

    public static int PlatformGetResTextureInfo(Object resProvider, int resTextureHandle) {
        return NativeBridgeImpl.getResTextureInfo(resProvider, resTextureHandle);
    }

    /**
     * The synchronous counterpart of PlatformAsyncGetTextInfo2, with the same String[] requirement
     * on textInfo.
     */
    public static int[] PlatformGetTextInfo2(Object resProvider, byte[] face,
            Object[] textInfo, int[] imageRect, double[] padding) {
        return NativeBridgeImpl.getTextInfo2(resProvider, face, textInfo, imageRect, padding);
    }

    public static int PlatformGetTextWidth(Object resProvider, Object[] textInfo, int[] imageRect) {
        return TextMeasureBridge.getTextWidth(resProvider, textInfo, imageRect);
    }

    /**
     * Reaches SharedViewEventPump.onSharedViewLayout through the ViewOpProvider's canvas, on the
     * calling thread.
     */
    public static void PlatformOnSharedViewLayout(Object viewOpProvider, String track_id, int[] layoutParams, final long mat4MultiPtr) {
        NativeBridgeImpl.onSharedViewLayout(viewOpProvider, track_id, layoutParams, mat4MultiPtr);
    }

    public static void PlatformReleaseTextInfo(Object resProvider, int textInfoHandle) {
        NativeBridgeImpl.releaseTextInfo(resProvider, textInfoHandle);
    }

    public static void PlatformReleaseVideoPlayerSurface(Object resProvider, long surfaceHandle) {
        NativeBridgeImpl.releaseVideoPlayerSurface(resProvider, surfaceHandle);
    }

    public static void PlatformRemoveAsyncResTexture(Object resProvider, int asyncResTextureHandle) {
        NativeBridgeImpl.removeAsyncResTexture(resProvider, asyncResTextureHandle);
    }

    public static void PlatformRemoveAsyncTextInfo(Object resProvider, int resTextureHandle) {
        NativeBridgeImpl.removeAsyncTextInfo(resProvider, resTextureHandle);
    }

    public static int PlatformRequestAsyncQRCodeTexture(Object resProvider, String qrString) {
        return NativeBridgeImpl.requestAsyncQRCodeTexture(resProvider, qrString);
    }

    /**
     * Looks the ForgeCanvas up by handle and requests a redraw; a handle that resolves to null is
     * logged instead.
     */
    public static void PlatformRequestSwap(long platformCanvasHandle) {
        NativeBridgeImpl.requestSwap(platformCanvasHandle);
    }

    /**
     * Answered entirely in Java: value plus one, so 41 returns 42.
     */
    public static int PlatformSample(int value) {
        return NativeBridgeImpl.sample(value);
    }

    public static void PlatformSendRenderEvent(long platformViewHandle, int tag, String value) {
        NativeBridgeImpl.sendRenderEvent(platformViewHandle, tag, value);
    }

    /**
     * Returns before the rectangle is applied, because the work is posted to the main thread.
     */
    public static void PlatformUpdateVideoPlayerLayoutParams(Object viewOpProvider, long videoPlayerHandle, int x, int y, int width, int height) {
        NativeBridgeImpl.updateVideoPlayerLayoutParams(viewOpProvider, videoPlayerHandle, x, y, width, height);
    }

    public static boolean PlatformUpdateVideoPlayerTexture(Object resProvider, long videoPlayerSurfaceHandle) {
        return NativeBridgeImpl.updateVideoPlayerTexture(resProvider, videoPlayerSurfaceHandle);
    }

    public static int[] PlatformUploadTextInfo(Object resProvider, int textInfoHandle) {
        return NativeBridgeImpl.uploadTextInfo(resProvider, textInfoHandle);
    }

    public static Bitmap PlatformUploadToResTexture(Object resProvider, int resTextureHandle) {
        return NativeBridgeImpl.uploadToResTexture(resProvider, resTextureHandle);
    }

    /**
     * Public wrappers around the native inject calls.
     */
    public static void JSCoreInject(long forgeRTHandle, int domId, int type) {
        NativeJSCoreInject(forgeRTHandle, domId, type);
    }

    public static void JSCoreUnInject(int type) {
        NativeJSCoreUnInject(type);
    }
}
