package app.media;

import android.graphics.Typeface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the typeface of a font family: one the host app added, else the system's of that name.
 */
public class TypefaceProvider {
    /**
     * Filled from any thread. ConcurrentHashMap rejects a null name or typeface with an exception.
     */
    private static final Map<String, Typeface> hostFonts = new ConcurrentHashMap<>();

    public static void addTypeface(String name, Typeface typeface) {
        hostFonts.put(name, typeface);
    }

    /** The added font of the family, or null. */
    protected Typeface findFont(String family) {
        // The null check is needed because ConcurrentHashMap.get(null) throws.
        return family == null ? null : hostFonts.get(family);
    }

    /** style is Typeface.NORMAL, BOLD, ITALIC or BOLD_ITALIC. */
    public Typeface getTypeface(String family, int style) {
        Typeface font = findFont(family);
        // A family nobody added falls back to the system font of that name.
        return font != null ? Typeface.create(font, style) : Typeface.create(family, style);
    }

    public Typeface getTypeface(String family, boolean bold, boolean italic) {
        // Bold and italic give BOLD | ITALIC, 1 | 2 = 3, which is BOLD_ITALIC.
        return getTypeface(family, (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0));
    }

    public Typeface forSpec(TextLayout.TextStyle spec) {
        return getTypeface(spec.family, spec.bold, spec.italic);
    }
}
