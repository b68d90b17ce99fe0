/*
 * Draws laid-out text lines onto a Canvas. drawText walks the requested line range, places each
 * segment by its line box, the text alignment and a vertical offset, wraps the segment's
 * characters in bidi direction and joiner marks, and hands the string to drawJustifiedText, which
 * either draws it whole or spreads its characters over the view width. Styled segments change the
 * shared paint and restore it from a saved state afterwards. An error while drawing is logged and
 * the rest of the range is skipped.
 */
package app.media;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.Log;

import java.util.List;

public class StringDrawer {
    /**
     * One character and its measured width rounded to whole pixels.
     */
    private static class TextSegment {
        public TextSegment(String text, int width)
        {
            this.text = text;
            this.width = width;
        }

        public String text;
        public int width;
    }

    /**
     * Fills the text first and then outlines it with a copy of the paint, so the caller's paint
     * keeps its fill style and color.
     */
    static private void drawWithStroke(String text, float offsetX, float offsetY, Canvas canvas,
                                       Paint paint,
                                       float strokeWidth,
                                       int strokeColor) {
        canvas.drawText(text, offsetX, offsetY, paint);
        if (strokeWidth > 0) {
            Paint paintCopy = new Paint(paint);
            paintCopy.setStyle(Paint.Style.STROKE);
            paintCopy.setStrokeWidth(strokeWidth);
            paintCopy.setColor(strokeColor);
            canvas.drawText(text, offsetX, offsetY, paintCopy);
        }
    }

    /**
     * For justify each character is drawn on its own; visible counts characters with nonzero
     * width, so zero-width marks get no gap. Example: maxwidth 100 and three 10-pixel characters
     * give total 30, gap 35 and x positions 0, 45, 90 from offsetX. Any other alignment draws the
     * string once.
     */
    private static void drawJustifiedText(Canvas canvas,
                                          Paint paint, float outlineWidth, int outlineColor,
                                          String textString,
                                          float offsetX, float offsetY, float maxwidth,
                                          String justifyString)
    {
        if (canvas == null)
            return;

        int len = textString.length();
        if (justifyString.equals("justify") || len == 0) {
            TextSegment[] text = new TextSegment[len];
            int i = 0;
            int total = 0;
            int visible = 0;
            for (i = 0; i < len; i++) {
                String t = textString.substring(i, i + 1);
                int iwidth = (int)(paint.measureText(t) + 0.5);
                text[i] = new TextSegment(t, iwidth);
                total += iwidth;
                visible += iwidth > 0 ? 1 : 0;
            }

            // The room left is spread evenly between the characters that have a width.
            float gap = visible > 1 ? Math.max(0, (maxwidth - total) / (visible - 1)) : 0;
            for (i = 0; i < len; i++) {
                String t = text[i].text;
                int width = text[i].width;

                drawWithStroke(t, offsetX, offsetY, canvas, paint,
                        outlineWidth, outlineColor);
                offsetX += width + (width > 0 ? gap : 0);
            }

        } else {
            drawWithStroke(textString, offsetX, offsetY, canvas, paint,
                    outlineWidth, outlineColor);
        }
    }

    /**
     * Shifts offset by the spare width, half of it for center and all of it for right; left,
     * justify and unknown values leave it unchanged. Example: width 200 and text 150 with center
     * add 25.
     */
    private static float alignOffset(float offset, float textWidth_, float width_, String textAlign_) {
        if (textAlign_.equals("left")) {

        } else if (textAlign_.equals("center")) {
            offset += (width_ - textWidth_) / 2.0f;
        } else if (textAlign_.equals("right")) {
            offset +=  (width_ - textWidth_);
        } else if (textAlign_.equals("justify")) {

        }
        return offset;
    }

    public static void drawText(Canvas canvas,
                                TypefaceProvider typefaceProvider,
                                TextInfo textInfo,
                                int startLineIndex, int endLineIndex, int stringDrawOffsetY, float scaleX){
        if(null == textInfo.getLines() || 0 == textInfo.getLines().size()){
            return;
        }

        float lineWidth_ = scaleX * textInfo.getLineLimit();
        float vOffset = scaleX * textInfo.getVerticalOffset();

        TextPaint textPaint = textInfo.createPaint(scaleX);

        float textHeight = textInfo.getLineHeight() * scaleX;
        float viewWidth = textInfo.getWidth() * scaleX;

        String verticalAlign_ = textInfo.getLineVerticalAlign();
        List<TextLine> mLinesList = textInfo.getLines();
        try {
            Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
            float top = (float) fontMetrics.top;

            // Font height from the top to the bottom metric, truncated to whole pixels.
            float tH = (int) (fontMetrics.bottom - top);
            if (!(tH < textHeight) || verticalAlign_.equals("middle")) {
                vOffset += (textHeight - tH) / 2.0f;
            } else if (verticalAlign_.equals("bottom")) {
                vOffset += textHeight - tH;
            }

            // move the origin from the top of the line to the baseline
            float baseLine = vOffset + -top;

            // saved so styled segments can restore the paint afterwards
            TextPaginator.PaintState paintState = TextPaginator.captureState(textPaint);

            //draw lines in loop
            char[] chars = textInfo.getText().toCharArray();
            // endLineIndex is inclusive.
            for (int loopI = startLineIndex; loopI <= endLineIndex; loopI++) {
                TextLine line = mLinesList.get(loopI);
                TextBox box = line.getBox().scale(scaleX);
                List<TextFragment> segments = line.getSegments();
                float widthSum = 0;
                for (TextFragment f : segments) {
                    widthSum += f.bounds.width * scaleX;
                }

                // align by segment
                float pen_X = alignOffset(lineWidth_, widthSum, box.width, textInfo.getTextAlign());
                for (TextFragment segment : segments) {
                    // Whatever applyStyles leaves in to[0] is added to this segment's y position.
                    int[] to = new int[]{0};
                    boolean isAnyStyled = segment.styles != null && segment.styles.size() > 0;
                    if (isAnyStyled) {
                        TextPaginator.applyStyles(segment.styles, textPaint, textInfo.getFontFamily(), typefaceProvider, to);
                    }
                    // direction mark for the bidi algorithm
                    StringBuilder builder = new StringBuilder();
                    if (textInfo.getTextDirection().equals("rtl")) {
                        builder.append('\u200F');
                    } else {
                        builder.append('\u200E');
                    }

                    // flag bit 1: joined to the previous segment, bit 2: joined to the next one
                    if ((segment.clipFlags & 1) > 0) {
                        builder.append('\u200D');
                    }
                    // end is exclusive, so this copies end - start characters from the full text.
                    builder.append(chars, segment.start, segment.end - segment.start);
                    if ((segment.clipFlags & 2) > 0) {
                        builder.append('\u200D');
                    }
                    builder.append(segment.ellipsis);

                    drawJustifiedText(canvas, textPaint, scaleX * textInfo.getOutlineWidth(),
                            textInfo.getOutlineColor(),
                            builder.toString(),
                            box.x + pen_X,
                            stringDrawOffsetY + (box.y + baseLine + to[0]),
                            viewWidth,
                            textInfo.getTextAlign());

                    // Advances by the laid-out segment width, not by the width of the built
                    // string.
                    pen_X += segment.bounds.width * scaleX;
                    if (isAnyStyled) {
                        TextPaginator.restoreState(textPaint, paintState, textInfo.getFontFamily(), typefaceProvider);
                    }
                }
            }
        } catch (Exception e) {
            Log.d("StringDrawer", "DrawTextOnCanvasByDividedRows error.", e);
        }
    }
}
