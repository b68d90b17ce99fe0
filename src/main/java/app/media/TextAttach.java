package app.media;

import android.graphics.Typeface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The text side of one view: the fonts its page applied come before the host's.
 */
public class TextAttach extends TypefaceProvider {
    /**
     * ConcurrentHashMap rejects null keys and values, so addFont with either one null throws;
     * findFont checks family first.
     */
    private final Map<String, Typeface> pageFonts = new ConcurrentHashMap<>();

    public void addFont(String name, Typeface typeface) {
        pageFonts.put(name, typeface);
    }

    @Override
    protected Typeface findFont(String family) {
        Typeface font = family == null ? null : pageFonts.get(family);
        return font != null ? font : super.findFont(family);
    }
}
