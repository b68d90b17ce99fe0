package app.media;

import java.util.List;

/**
 * The part [start, end) of a text span that falls on one row.
 */
public class TextFragment {
    /**
     * Indexes into the chars of the whole text, which is how StringDrawer reads them.
     */
    public int start;
    public int end;
    public List<LatexParser.Style> styles;
    /** Drawn after the text, where the span was cut. */
    public String ellipsis = "";
    public TextBox bounds;
    /** Bit 1: cut at the start of its span; bit 2: cut at the end. */
    public int clipFlags;
}
