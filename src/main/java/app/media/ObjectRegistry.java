package app.media;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives objects small non-zero handles that script and native code can hold.
 */
public class ObjectRegistry {
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
    private static long lastHandle = 0;

    public static synchronized long register(Object object) {
        // Synchronized pre-increment gives each caller a distinct handle starting at 1, so 0 is
        // never issued.
        long handle = ++lastHandle;
        objects.put(handle, object);
        return handle;
    }

    /** Null when the handle is unknown or its object is not a T. */
    public static <T> T get(long handle, Class<T> clazz) {
        Object object = objects.get(handle);
        return clazz.isInstance(object) ? clazz.cast(object) : null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T release(long handle) {
        // Null for an unknown handle. The cast is unchecked, so a wrong T fails only where the
        // caller uses the result.
        return (T) objects.remove(handle);
    }
}
