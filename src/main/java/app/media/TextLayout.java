package app.media;

import android.text.TextPaint;

import java.util.List;

/**
 * Measures and lays out plain text in one font for the page and the renderer, the way TextInfo
 * lays it out for drawing.
 */
public class TextLayout {

    /** A font: family (null for the default), size in pixels, bold, italic and hinting. */
    public static class TextStyle {
        public final String family;
        public final float textSize;
        public final boolean bold;
        public final boolean italic;
        public final boolean hinting;

        public TextStyle(String family, float textSize, boolean bold, boolean italic, boolean hinting) {
            this.family = family;
            this.textSize = textSize;
            this.bold = bold;
            this.italic = italic;
            this.hinting = hinting;
        }
    }

    public static class TextSize {
        public int width;
        public int height;
    }

    public static class CursorPosition {
        public int x;
        public int y;
    }

    /** What a layout gives cursorAt. */
    public static class TextLayoutResult {
        String text;
        TextPaint paint;
        List<TextLine> lines;
        int lineHeight;
        int width;
    }

    public static int measureWidth(String text, TextStyle style, TextAttach attach) {
        // Rounds up to whole pixels, so 12.2 pixels gives 13.
        return (int) Math.ceil(TextPaginator.createPaint(style, attach).measureText(text));
    }

    public static int[] getCharWidths(String text, TextStyle style, TextAttach attach) {
        float[] widths = new float[text.length()];
        TextPaginator.createPaint(style, attach).getTextWidths(text, widths);
        int[] result = new int[widths.length];
        for (int i = 0; i < widths.length; i++) {
            // Each width is rounded on its own, so the sum can differ from measureWidth: two
            // glyphs of 3.4 give 3 + 3 = 6, while measureWidth gives ceil(6.8) = 7.
            result[i] = Math.round(widths[i]);
        }
        return result;
    }

    /**
     * Breaks the text into lines of at most maxWidth ("none" wrapping keeps one line), and gives
     * the width of the widest line and the height of all lines. The box height, the text width
     * and the auto-size mode do not change the measure.
     */
    public static TextSize layout(String text, TextStyle style, int rectHeight, int lineHeight, int maxWidth,
                                  int textWidth, String autoSize, String wrapping, String direction,
                                  TextAttach attach, TextLayoutResult result) {
        TextPaint paint = TextPaginator.createPaint(style, attach);
        // A line count of -1 means no limit. The empty box never overlaps a line, so every line
        // gets one full-width region, and the empty ellipsis means none is drawn.
        List<TextLine> lines = TextPaginator.paginate(text, paint, LatexParser.parse(text, false),
                "none".equals(wrapping) ? 1 : -1, maxWidth, "", wrapping, direction, direction,
                lineHeight, new TextBox(0, 0, 0, 0), style.family, attach);
        TextSize size = new TextSize();
        for (TextLine line : lines) {
            size.width = Math.max(size.width, (int) Math.ceil(lineWidth(line)));
        }
        // Height counts every line, so 3 lines of 20 pixels give 60.
        size.height = lines.size() * lineHeight;
        if (result != null) {
            result.text = text;
            result.paint = paint;
            result.lines = lines;
            result.lineHeight = lineHeight;
            // The stored width is maxWidth, not the measured width, so cursorAt aligns lines
            // within maxWidth.
            result.width = maxWidth;
        }
        return size;
    }

    private static float lineWidth(TextLine line) {
        float width = 0;
        for (TextFragment fragment : line.getSegments()) {
            width += fragment.bounds.width;
        }
        return width;
    }

    /** Where a cursor before the character at offset stands; past the text it ends the last line. */
    public static CursorPosition cursorAt(TextLayoutResult layout, int offset, String align) {
        CursorPosition cursor = new CursorPosition();
        for (int i = 0; i < layout.lines.size(); i++) {
            TextLine line = layout.lines.get(i);
            // With width 100 and a line of 60, "center" starts the line at 20 and "right" at 40.
            float free = layout.width - lineWidth(line);
            float x = "center".equals(align) ? free / 2 : "right".equals(align) ? free : 0;
            cursor.y = i * layout.lineHeight;
            for (TextFragment fragment : line.getSegments()) {
                if (offset < fragment.end) {
                    // An offset before the fragment clamps to the fragment start.
                    int end = Math.max(offset, fragment.start);
                    cursor.x = Math.round(x + fragment.bounds.x + layout.paint.measureText(layout.text, fragment.start, end));
                    return cursor;
                }
            }
            // The offset lies past this line, so the cursor parks at its end and the search goes
            // on. With no lines the cursor stays at 0, 0.
            cursor.x = Math.round(x + lineWidth(line));
        }
        return cursor;
    }
}
