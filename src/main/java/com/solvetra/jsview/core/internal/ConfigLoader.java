package com.solvetra.jsview.core.internal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Debug settings a developer leaves on the device: a file of the key's name in /data/local/tmp.
 */
public class ConfigLoader {
    private static final File DIR = new File("/data/local/tmp");

    /**
     * True only for a regular file; a directory of that name does not count.
     */
    public static boolean hasValue(String key) {
        return new File(DIR, key).isFile();
    }

    /** The file's text, or null when it can't be read. */
    public static String loadValue(String key) {
        try {
            // The whole file decoded as UTF-8, any trailing newline included.
            return new String(Files.readAllBytes(new File(DIR, key).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
