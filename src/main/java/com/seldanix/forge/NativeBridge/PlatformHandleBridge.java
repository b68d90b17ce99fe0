/*
 * Thin layer over ObjectRegistry: toHandle registers an object, fromHandleTyped gets it by type,
 * and fromHandle calls release.
 */
package com.seldanix.forge.NativeBridge;

import app.media.ObjectRegistry;

public class PlatformHandleBridge {

    public static <T> long toHandle(final T object) {
        return ObjectRegistry.register(object);
    }

    public static <T> T fromHandleTyped(final long handle, final Class<T> clazz) {
        return ObjectRegistry.get(handle, clazz);
    }

    public static <T> T fromHandle(final long handle) {
        return ObjectRegistry.release(handle);
    }
}
