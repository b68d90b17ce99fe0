package app.media;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept under keys in one named preference file.
 */
public class KeyValueStore {
    private final SharedPreferences preferences;

    public KeyValueStore(Context context, String name) {
        // MODE_PRIVATE keeps the file readable by this app alone.
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String get(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /** A null value removes the key. */
    public void put(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so get sees the value
        // right away.
        preferences.edit().putString(key, value).apply();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }
}
