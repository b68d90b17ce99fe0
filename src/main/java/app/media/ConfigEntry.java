/*
 * Holds one key and its value, both fixed at construction; getValue and getStringValue return the
 * same string.
 */
package app.media;

/**
 * One stored key and its value.
 */
public class ConfigEntry implements DataItem {
    private final String key;
    private final String value;

    public ConfigEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getStringValue() {
        return value;
    }
}
