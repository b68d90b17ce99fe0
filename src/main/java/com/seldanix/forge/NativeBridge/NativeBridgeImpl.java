/*
 * Carries out the Platform forwards. Each method casts the opaque provider argument to ResProvider
 * or ViewOpProvider and calls the matching method, or resolves a ForgeCanvas from its registry
 * handle. No method checks the argument's type, so the wrong object throws ClassCastException, and
 * a null provider throws NullPointerException at the call.
 */
package com.seldanix.forge.NativeBridge;

import android.graphics.Bitmap;
import android.util.Log;

import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.Compontents.ViewOpProvider;
import com.seldanix.forge.Resource.ResProvider;

public class NativeBridgeImpl {

    /**
     * Uses NativeBridge's simple name, so these logs appear under the "NativeBridge" tag.
     */
    private static final String TAG = NativeBridge.class.getSimpleName();

    /**
     * Returns value plus one: 7 gives 8.
     */
    public static int sample(int value) {
        Log.d(TAG, "NativeBridgeImpl.PlatformSample() " + value);

        return value + 1;
    }

    @Deprecated
    public static void sendRenderEvent(long platformViewHandle, int tag, String value) {
    }

    public static void addNewTextStyle(Object provider, String newTextStyles) {
        ((ResProvider) provider).addTextStyles(newTextStyles);
    }

    /**
     * The canvas is looked up on every call; a null result is logged as a lost canvas and nothing
     * is redrawn.
     */
    public static void requestSwap(long platformCanvasHandle) {
        ForgeCanvas canvas = PlatformHandleBridge.fromHandleTyped(platformCanvasHandle, ForgeCanvas.class);
        if (canvas == null) {
            Log.e(TAG, "Error: PlatformRequestSwap() canvas lost: canvasHandle=" + platformCanvasHandle);
        } else {
            canvas.requestRedraw();
        }
    }

    public static Object createResProvider(long platformCanvasHandle) {
        return ResProvider.create(platformCanvasHandle);
    }

    public static void releaseTextInfo(Object provider, int textInfoHandle) {
        ((ResProvider) provider).releaseTextInfo(textInfoHandle);
    }

    public static void removeAsyncResTexture(Object provider, int asyncResTextureHandle) {
        ((ResProvider) provider).removeResTexture(asyncResTextureHandle);
    }

    /**
     * Returns the provider's isAsyncTextLoaded result as is.
     */
    public static int getAsyncTextLoadInfo(Object provider, int textInfoHandle) {
        return ((ResProvider) provider).isAsyncTextLoaded(textInfoHandle);
    }

    public static void removeAsyncTextInfo(Object provider, int textInfoHandle) {
        ((ResProvider) provider).removeAsyncTextInfo(textInfoHandle);
    }

    /**
     * Returns the provider's getAsyncTextLayout result for the handle.
     */
    public static int[] uploadTextInfo(Object provider, int textInfoHandle) {
        return ((ResProvider) provider).getAsyncTextLayout(textInfoHandle);
    }

    public static Bitmap uploadToResTexture(Object provider, int resTextureHandle) {
        return ((ResProvider) provider).getResTexture(resTextureHandle);
    }

    public static int getResTextureInfo(Object provider, int resTextureHandle) {
        return ((ResProvider) provider).isResTextureReady(resTextureHandle);
    }

    public static int[] getTextInfo2(Object provider, byte[] textCache, Object[] jsTextInfo,
            int[] digits, double[] quantisedPadding) {
        // The (String[]) cast requires an array created as String[]; an Object[] whose elements
        // are strings still fails.
        return ((ResProvider) provider).createTextInfoSync(textCache, (String[]) jsTextInfo, digits,
                quantisedPadding);
    }

    public static int asyncGetTextInfo2(Object provider, byte[] textCache, Object[] jsTextInfo,
            int[] digits, double[] quantisedPadding) {
        return ((ResProvider) provider).createTextInfoAsync(textCache, (String[]) jsTextInfo, digits,
                quantisedPadding);
    }

    public static int asyncRequestMultiLineTextTexture(Object provider, int textInfoHandle,
            int requiredLineCount, int requiredLineHeight, int textAlignMode, int flagOfBreakLine,
            float paddingBorderMaxBottom) {
        // The float bound comes from a double narrowed in NativeBridge.
        return ((ResProvider) provider).createMultLineTextAsync(
                textInfoHandle, requiredLineCount, requiredLineHeight, textAlignMode, flagOfBreakLine,
                paddingBorderMaxBottom);
    }

    public static Bitmap getMultiLineTextTexture(Object provider, int textInfoHandle,
            int requiredLineCount, int requiredLineHeight, int textAlignMode, int flagOfBreakLine,
            float paddingBorderMaxBottom) {
        return ((ResProvider) provider).getMultLineTextTexture(
                textInfoHandle, requiredLineCount, requiredLineHeight, textAlignMode, flagOfBreakLine,
                paddingBorderMaxBottom);
    }

    /**
     * Only ensures the provider's pool can hold the given size; no Bitmap is returned.
     */
    public static void createBitmap(Object provider, int width, int height) {
        ((ResProvider) provider).ensurePoolSize(width, height);
    }

    /**
     * Passes both handles through unchanged; the provider resolves them.
     */
    public static void buildVideoPlayerSurface(Object provider, long videoPlayerHandle,
            long videoCanvasHandle) {
        ((ResProvider) provider).buildVideoPlayerSurface(videoPlayerHandle, videoCanvasHandle);
    }


    public static void releaseVideoPlayerSurface(Object provider, long surfaceHandle) {
        ((ResProvider) provider).releaseVideoPlayerSurface(surfaceHandle);
    }

    /**
     * Returns the provider's boolean as is.
     */
    public static boolean updateVideoPlayerTexture(Object provider, long videoPlayerSurfaceHandle) {
        return ((ResProvider) provider).updateVideoPlayerTexture(videoPlayerSurfaceHandle);
    }


    public static Bitmap getLinearGradientTexture(Object provider, String gradient,
            String stops) {
        return ((ResProvider) provider).createLinearGradientBitmap(gradient, stops);
    }

    public static Bitmap getColorTexture(Object provider, int width, int height,
            String color) {
        return ((ResProvider) provider).createSolidBitmap(width, height, color);
    }

    public static Bitmap getBorderTexture(Object provider, String border) {
        return ((ResProvider) provider).createBorderBitmap(border);
    }

    public static Bitmap getQRCodeTexture(Object provider, String qrCodeText) {
        return ((ResProvider) provider).buildQRCodeBitmap(qrCodeText);
    }

    public static Bitmap getOneCornerMaskTexture(Object provider, int borderRadius) {
        return ((ResProvider) provider).createOneCornerMaskBitmap(borderRadius);
    }

    /**
     * viewOpProviderP must be the object created by createViewOpProvider.
     */
    public static void onSharedViewLayout(Object viewOpProviderP, String track_id_str, int[] layoutParams, final long mat4multiPtr) {
        ((ViewOpProvider) viewOpProviderP).forwardSharedViewLayout(track_id_str, layoutParams, mat4multiPtr);
    }

    public static int requestAsyncQRCodeTexture(Object provider, String qrCodeText) {
        return ((ResProvider) provider).createQRCodeTextureAsync(qrCodeText);
    }



    /**
     * The canvas is resolved from the handle at this point, not later.
     */
    public static Object createViewOpProvider(long platformCanvasHandle) {
        return ViewOpProvider.create(platformCanvasHandle);
    }


    /**
     * ViewOpProvider posts the update to the main thread, so this returns before the player moves.
     */
    public static void updateVideoPlayerLayoutParams(Object provider, long videoPlayerHandle,
            int x, int y, int width, int height) {
        ((ViewOpProvider) provider).updateVideoPlayerLayoutParams(videoPlayerHandle, x, y, width, height);
    }


}
