/*
 * Checks text layout and drawing under Robolectric. layout() builds a TextStyleMap with paragraph,
 * font and colour styles and a TextInfo for the text at a given size. draw() renders every line
 * into a bitmap with StringDrawer, and ink() finds the leftmost and rightmost columns where a
 * colour channel shows. The tests compare line breaks, fragments, ellipsis and ink bounds to check
 * alignment, justification and markup colour, guard against endless line breaking, and check that
 * a page font changes measured width.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.seldanix.forge.Compontents.CanvasAttachment;
import com.seldanix.forge.Resource.TextStyleMap;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Text laid out for the renderer and drawn into its textures. */
@RunWith(RobolectricTestRunner.class)
public class TextLayoutTest {
    /**
     * One font holder shared by every layout in the class; draw() uses a fresh TextAttach for
     * drawing.
     */
    private final TextAttach fonts = new TextAttach();

    private TextInfo layout(String text, String align, boolean markup, int width, int height) {
        TextStyleMap styles = new TextStyleMap();
        // Three styles by ID: p sets the alignment and ellipsis overflow, f is a font style with
        // no settings, and c sets the text colour whose blue channel ink(..., 0x0000FF) looks for.
        styles.addStyles("[{\"T\":0,\"ID\":\"p\",\"A\":\"" + align + "\",\"TO\":\"ellipsis\"},"
                + "{\"T\":1,\"ID\":\"f\"},{\"T\":2,\"ID\":\"c\",\"TC\":\"#FF0000FF\"}]");
        // Names go in as paragraph, font, colour and a DISABLE entry; the ints carry width and
        // height at positions 1 and 2 and the markup flag at position 5.
        return new TextInfo(styles, fonts, text, new String[] {"p", "f", "c", "DISABLE"},
                new int[] {20, width, height, 25, 0, markup ? 1 : 0, 0, 0, 0, 0, 0}, null);
    }

    private static Bitmap draw(TextInfo info) {
        // The bitmap is as wide as the laid-out text and a fixed 50 px high; drawing outside it is
        // clipped by the canvas.
        Bitmap bitmap = Bitmap.createBitmap(info.getWidth(), 50, Bitmap.Config.ARGB_8888);
        StringDrawer.drawText(new Canvas(bitmap), new TextAttach(), info, 0, info.getLines().size() - 1, 0, 1f);
        return bitmap;
    }

    /** Bounds {left, right} of the pixels of a colour channel, or {-1, -1}. */
    private static int[] ink(Bitmap bitmap, int mask) {
        int left = -1, right = -1;
        // Scans column by column, so left is the first column with a matching pixel and right the
        // last; the alpha test skips faint antialiased edges.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if ((bitmap.getPixel(x, y) & mask) != 0 && Color.alpha(bitmap.getPixel(x, y)) > 128) {
                    if (left < 0) left = x;
                    right = x;
                }
            }
        }
        return new int[] {left, right};
    }

    @Test
    public void textIsBrokenIntoLinesAlignedEllipsizedAndDrawn() {
        String text = "one two three four five six seven eight nine ten";
        TextInfo info = layout(text, "left", false, 120, 50);
        List<TextLine> lines = info.getLines();
        // At width 120 the ten words stop at two lines, and the second line ends in an ellipsis
        // fragment.
        assertEquals(2, lines.size());
        TextFragment first = lines.get(0).getSegments().get(0);
        assertEquals(0, first.start);
        // The first fragment runs from index 0 to just past a space, so breaks fall after the
        // space between words.
        assertEquals(' ', text.charAt(first.end - 1));
        List<TextFragment> last = lines.get(1).getSegments();
        assertEquals("...", last.get(last.size() - 1).ellipsis);
        int[] ink = ink(draw(info), 0x0000FF);
        assertTrue(ink[0] >= 0 && ink[0] < 5);

        // Centred in 120 px, the short word's ink has to lie between 40 and 80.
        int[] centred = ink(draw(layout("hi", "center", false, 120, 50)), 0x0000FF);
        assertTrue(centred[0] > 40 && centred[1] < 80);

        // With markup on, the textcolor command is not laid out as text: the first fragment covers
        // only the two letters inside its braces.
        TextInfo marked = layout("\\textcolor{#FF00FF00}{go} on", "left", true, 120, 50);
        TextFragment green = marked.getLines().get(0).getSegments().get(0);
        assertEquals("go", "\\textcolor{#FF00FF00}{go} on".substring(green.start, green.end));
        Bitmap markedBitmap = draw(marked);
        assertTrue(ink(markedBitmap, 0x00FF00)[0] >= 0);
        // The rest of the line keeps the default colour and lies to the right of the green word.
        assertTrue(ink(markedBitmap, 0x0000FF)[0] > ink(markedBitmap, 0x00FF00)[1]);

        // Empty text gives no lines at all.
        assertTrue(layout("", "left", true, 120, 50).getLines().isEmpty());
    }

    @Test
    public void justifiedTextSpreadsOverTheWidth() {
        int[] justified = ink(draw(layout("a b", "justify", false, 120, 50)), 0x0000FF);
        // Justified, the two words' ink runs from under 5 px to past 100 px of the 120 px width.
        assertTrue(justified[0] < 5 && justified[1] > 100);
    }

    @Test
    public void longTextWithNarrowRowsIsBrokenWithoutLoopingForever() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 400; i++) text.append('W');
        // Rows of width 8 at this size leave almost no room, yet layout has to end with more than
        // one line and no fragment past the text.
        TextInfo info = layout(text.toString(), "left", false, 8, 500);
        assertTrue(info.getLines().size() > 1);
        for (TextLine line : info.getLines()) {
            for (TextFragment fragment : line.getSegments()) assertTrue(fragment.end <= text.length());
        }
    }

    @Test
    public void pageFontAppliedToTheAttachmentIsUsedForLayout() throws Exception {
        File font = File.createTempFile("page", ".ttf");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/ComingSoon.ttf")) {
            Files.copy(in, font.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        CanvasAttachment attachment = new CanvasAttachment();
        TextLayout.TextStyle style = new TextLayout.TextStyle("PageFont", 30, false, false, false);
        // Measured with the attachment's store before PageFont is applied, then with its
        // TextAttach after; the widths differ only if the applied font is used for layout.
        int before = TextLayout.measureWidth("Hello world", style, attachment.getStore());
        attachment.applyFont("PageFont", "file://" + font.getPath());
        assertNotEquals(before, TextLayout.measureWidth("Hello world", style, attachment.getTextAttach()));
    }
}
