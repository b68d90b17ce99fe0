package app.media;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;

import com.seldanix.forge.Base.ColorParser;

import java.util.ArrayList;
import java.util.List;

public class TextPaginator {
    public static List<TextLine> paginate(String plainText,
                                          TextPaint paint,
                                          List<LatexParser.TextNode> spanData,
                                          int lineCount, int lineWidth,
                                          String ellipsis, String wordBreak,
                                          String defaultAlign,
                                          String anchorAlign,
                                          int lineHeight, TextBox rect,
                                          String fontFamily,
                                          TypefaceProvider typefaceProvider) {
        List<TextLine> lines = new ArrayList<>();
        LineFiller filler = new LineFiller(spanData);

        // A lineCount of 0 or less means the number of lines is not limited.
        int maxLineCount = (lineCount > 0) ? lineCount : Integer.MAX_VALUE;

        for (int l = 0; !filler.isFinished() && l < maxLineCount; ++l) {
            // 마지막 줄 여부 (말줄임표는 마지막 줄의 마지막 영역에만 붙음)
            boolean lastParagraph = lineCount > 0 && l == lineCount - 1;

            int baselineY = l * lineHeight;
            TextBox lineRect = new TextBox(0, baselineY, lineWidth, lineHeight);
            // The region list can be empty when the line lies entirely inside rect. In that case
            // the line adds nothing and no text is consumed on it.
            TextBox[] textRegions = splitRect(lineRect, rect);

            for (int r = 0; r < textRegions.length; ++r) {
                boolean lastRow = r == textRegions.length - 1;
                List<TextFragment> fragments = new ArrayList<>();
                // Only the last region of the last allowed line receives the ellipsis.
                boolean rowFinished = filler.fillLine(fragments,
                        textRegions[r],
                        lastParagraph && lastRow ? ellipsis : "",
                        wordBreak, defaultAlign,
                        anchorAlign,
                        fontFamily, typefaceProvider,
                        plainText, paint);
                lines.add(new TextLine(fragments, textRegions[r], l));
                if (rowFinished) {
                    break; // 줄바꿈을 만나면 다음 줄로
                }
            }
        }

        return lines;
    }

    /** 스팬의 서식(색, 굵게/기울임, 밑줄/취소선, 위/아래 첨자)을 Paint 에 적용함.
     *  첨자의 세로 이동량은 fontMetricsInt[0] 에 담아 돌려줌.
     */
    public static void applyStyles(List<LatexParser.Style> styles, TextPaint paint,
                                   String fontFamily, TypefaceProvider typefaceProvider,
                                   int[] fontMetricsInt) {
        int fontStyle = 0;
        for (LatexParser.Style s : styles) {
            switch (s.styleType) {
                case 1: paint.setColor(ColorParser.parseColor(s.value)); break;
                case 2: fontStyle |= Typeface.BOLD; break;
                case 3: fontStyle |= Typeface.ITALIC; break;
                case 4:
                    if (s.value.equals("underline")) { paint.setUnderlineText(true); }
                    else if (s.value.equals("line-through")) { paint.setStrikeThruText(true); }
                    break;
                case 5: // sup
                {
                    // A superscript halves the text size and stores the height change, a negative
                    // value, as its vertical shift. A subscript instead stores half of the new
                    // height.
                    float originalHeight = paint.descent() - paint.ascent();
                    paint.setTextSize(paint.getTextSize() / 2);
                    float reducedHeight = (paint.descent() - paint.ascent());
                    if (fontMetricsInt != null && fontMetricsInt.length > 0)
                        fontMetricsInt[0] = (int) (reducedHeight - originalHeight);
                    break;
                }
                case 6: // sub
                    paint.setTextSize(paint.getTextSize() / 2);
                    if (fontMetricsInt != null && fontMetricsInt.length > 0)
                        fontMetricsInt[0] = (int) (((paint.descent() - paint.ascent()) / 2));
                    break;
            }
        }
        // The typeface is replaced only when bold or italic was requested; otherwise the current
        // one is kept.
        if (fontStyle > 0)
            paint.setTypeface(typefaceProvider.getTypeface(fontFamily, fontStyle));
    }

    // Paint 상태 저장용 클래스
    public static class PaintState {
        int color;
        boolean bold;
        boolean italic;
        boolean underline;
        boolean strikeThrough;
        float textSize;
        int baselineShift;
    }

    /**
     * Paint 상태 저장
     * @param paint 상태를 저장할 Paint
     */
    public static PaintState captureState(TextPaint paint) {
        PaintState state = new PaintState();
        state.color = paint.getColor();
        // Throws if the paint has no typeface set.
        state.bold = paint.getTypeface().isBold();
        state.italic = paint.getTypeface().isItalic();
        state.underline = paint.isUnderlineText();
        state.strikeThrough = paint.isStrikeThruText();
        state.textSize = paint.getTextSize();
        state.baselineShift = paint.baselineShift;
        return state;
    }

    /**
     * Paint 상태 복원
     * @param paint 상태를 복원할 Paint
     * @param state 저장된 상태
     * @param fontFamily 폰트 패밀리
     * @param typefaceProvider TypefaceProvider 인스턴스
     */
    public static void restoreState(TextPaint paint, PaintState state,
                                    String fontFamily, TypefaceProvider typefaceProvider) {
        int fontStyle = 0;
        if (state.bold) fontStyle |= Typeface.BOLD;
        if (state.italic) fontStyle |= Typeface.ITALIC;
        // The typeface is always rebuilt from fontFamily, so any other typeface that was on the
        // paint is not restored.
        paint.setTypeface(typefaceProvider.getTypeface(fontFamily, fontStyle));
        paint.setTextSize(state.textSize);

        paint.setColor(state.color);
        paint.setUnderlineText(state.underline);
        paint.setStrikeThruText(state.strikeThrough);
        paint.baselineShift = state.baselineShift;
    }

    /**
     * FontSpec을 기반으로 Paint 설정하는 공통 메서드
     */
    public static TextPaint createPaint(TextLayout.TextStyle spec, TypefaceProvider typefaceProvider) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        // Without hinting, linear text scaling is used so that glyph widths scale evenly.
        if (!spec.hinting) paint.setLinearText(true);
        paint.setTextSize(spec.textSize);
        paint.setTypeface(typefaceProvider.forSpec(spec));
        return paint;
    }

    private static class LineFiller {
        List<LatexParser.TextNode> items;
        int index;
        int lastEnd;
        boolean finished = false;

        LineFiller(List<LatexParser.TextNode> items) {
            this.items = items;
            index = 0;
            // Assumes the span list is not empty; an empty list throws here.
            lastEnd = items.get(index).startIndex;
        }

        boolean isFinished() { return finished; }

        // 라인을 적절하게 채운다. 줄바꿈 스팬에서 멈췄으면 true 를 반환
        boolean fillLine(List<TextFragment> fragments, TextBox bounds,
                         String ellipsis, String wordBreak,
                         String paragraphAlign,
                         String textAlign, String fontFamily,
                         TypefaceProvider typefaceProvider,
                         CharSequence plainText, TextPaint paint) {
            boolean newlineReached = false;
            float remainingWidth = bounds.width;
            float currentX = bounds.x;
            float currentY = bounds.y;
            float rowHeight = bounds.height;
            float[] coveredWidth = new float[]{0f};

            PaintState initialState = TextPaginator.captureState(paint);

            // The loop runs until the row has no width left or the spans run out. A span that is
            // clipped sets remainingWidth to 0, so the rest of the text goes to the next region.
            while (remainingWidth > 0 && index <= items.size() - 1) {
                LatexParser.TextNode currentSpan = items.get(index);

                // A newline span is consumed without producing a fragment. Returning true makes
                // paginate skip the remaining regions of this line.
                if (currentSpan.newline) {
                    ++index;
                    newlineReached = true;
                    break;
                }

                if (!currentSpan.styles.isEmpty())
                    applyStyles(currentSpan.styles, paint, fontFamily, typefaceProvider, null);

                // The span resumes at lastEnd when an earlier row already took part of it.
                int spanStart = Math.max(lastEnd, currentSpan.startIndex);
                int spanEnd = currentSpan.endIndex;

                // 텍스트 자르기 실행
                TextRange pageRange = fitText(paint, plainText, spanStart, spanEnd,
                        remainingWidth, ellipsis, wordBreak,
                        paragraphAlign, textAlign, coveredWidth);

                TextFragment fragment = new TextFragment();
                int clippedStart = pageRange.start;
                int clippedEnd = pageRange.end;
                fragment.start = clippedStart;
                fragment.styles = currentSpan.styles;

                int stride = spanEnd - spanStart;
                // The span was taken whole only if the returned range is exactly as long as what
                // was asked for. Any shorter range counts as a clip, even one that holds all but
                // the last character.
                if ((clippedEnd - clippedStart) == stride) {
                    // 스팬 전체가 들어가는 경우
                    fragment.ellipsis = "";
                    fragment.end = spanEnd;
                    fragment.bounds = new TextBox(currentX, currentY, coveredWidth[0], rowHeight);
                    fragments.add(fragment);

                    currentX += coveredWidth[0];
                    remainingWidth -= coveredWidth[0];
                    ++index;

                    lastEnd = pageRange.end;
                }
                else {
                    // 스팬이 잘리는 경우: 이 영역은 여기서 끝
                    fragment.ellipsis = ellipsis;
                    fragment.end = clippedEnd;
                    fragment.bounds = new TextBox(currentX, currentY, coveredWidth[0], rowHeight);

                    // Bit 1 means the fragment does not begin at the span start, and bit 2 means
                    // it does not end at the span end.
                    int f = 0;
                    if (fragment.start != currentSpan.startIndex) f |= 1; // 스팬의 시작이 아닌 경우
                    if (fragment.end != currentSpan.endIndex) f |= 2; // 스팬의 끝이 아닌 경우
                    fragment.clipFlags = f;

                    fragments.add(fragment);

                    lastEnd = pageRange.end;
                    remainingWidth = 0;
                }

                // The styles applied above are undone for each styled span, so the next span
                // starts from the paint state captured at the start of this row.
                if (!currentSpan.styles.isEmpty())
                    restoreState(paint, initialState, fontFamily, typefaceProvider);
            }

            // 모든 텍스트가 처리되었는지 확인
            if (index >= items.size() - 1 && lastEnd >= items.get(items.size() - 1).endIndex) {
                finished = true;
            }

            return newlineReached;
        }
    }

    /**
     * 텍스트를 주어진 가용 폭에 맞게 줄이기
     * 폭이 초과되면 말줄임표 폭을 남겨두고 줄바꿈함
     *
     * @param size 실제 측정된 폭 반환
     * @return (클리핑된 시작 인덱스, 끝인덱스+1인 TextRange)
     */
    private static TextRange fitText(
            Paint paint,
            CharSequence text,
            int start,
            int end,
            float availableWidth,
            String ellipsis,
            String wordBreak,
            String paragraphAlign,
            String textAlign,
            float[] size)
    {
        int clippedStart;
        int step;
        // 1. 긴 텍스트는 측정 구간을 단계적으로 늘려감
        if (text.length() >= 300) {
            final float charWidth = paint.measureText(".");
            step = Math.max((int)(availableWidth/charWidth), 1);
            clippedStart = Math.min(start + step, end);
        } else {
            clippedStart = end;
            step = 0;
        }

        // 2. 말줄임표(ellipsis) 고려
        int ellipsisWidth = ellipsis.isEmpty() ? 0 :
                (int)(paint.measureText(ellipsis) + 0.5);

        // 3. 초기 클리핑 지점 계산
        float textWidth;
        while (true) {
            textWidth = paint.measureText(text, start, clippedStart);

            // Each pass adds half a step, at least one character, until the window is wider than
            // the room or reaches end. For short text step is 0 and clippedStart is already end,
            // so the loop runs once.
            if (textWidth < availableWidth && clippedStart != end)
                clippedStart = Math.min(clippedStart + Math.max(step / 2, 1), end);
            else break;
        }

        // 4. 짧은 텍스트 처리 ( 한줄내 모두 표시 가능한 경우 )
        if (textWidth <= availableWidth) {
            if (size != null)
                size[0] = textWidth;
            return new TextRange(start, end);
        } else {
            // 5. 폭을 넘는 경우 정밀한 줄바꿈 실행
            float[] _size = new float[1];
            // The ellipsis width is reserved before breaking. It is then added back and rounded up
            // into the reported width, so the fragment box also covers the ellipsis.
            TextRange range = breakLine(
                    paint, text, start, clippedStart,
                    availableWidth - ellipsisWidth,
                    wordBreak.equals("normal"), textAlign,
                    paragraphAlign, _size);

            // 실제 측정된 너비에 말줄임표 폭 추가
            if (size != null)
                size[0] = (float)Math.ceil(_size[0] + ellipsisWidth);

            return range; // (start, end)
        }
    }


    /**
     * Breaks the text so that it fits into the given {@code width} using
     * {@code Paint.breakText()}. If word wrapping is enabled, the break is
     * moved back to the last character that is not a Latin letter, so that
     * a word is not cut in the middle.
     *
     * @return the range of the text that fits; measured from the end of the
     * range when the two alignments differ.
     */
    private static TextRange breakLine(Paint paint, CharSequence text,
                                       int start, int end, float width, boolean wordWrap,
                                       String textAlign, String paragraphAlign, float[] size) {
        int breakCount;

        // breakText measures forward only when the text and paragraph alignments are equal. On
        // older SDKs the direction comes from whether the text alignment is "rtl".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean samePD = textAlign.equals(paragraphAlign);

            breakCount = paint.breakText(text, start, end, samePD, width, size);

            // 먼저 일반적인 영문자 처리
            if (wordWrap && breakCount > 0 ) {
                if (samePD) {
                    // Walks back from the break until a character that is not an ASCII Latin
                    // letter, so a word is not split. For "ab cd" where the break falls after the
                    // "c", breakCount becomes 3 and the row keeps "ab ". If every character is a
                    // letter the loop ends without a match and the breakText count stays.
                    for (int countAlpha = breakCount; countAlpha > 0; --countAlpha) {
                        final char ch = text.charAt(start + countAlpha - 1);
                        if (!((ch >= 'A' && ch <= 'Z') || ((ch >= 'a' && ch <= 'z')))) {
                            breakCount = countAlpha;
                            break;
                        }
                    }
                } else {
                    // Backward measurement counts characters from end, so the character checked
                    // for a count n is end - n rather than start + n - 1.
                    for (int countAlpha = breakCount; countAlpha > 0; --countAlpha) {
                        final char ch = text.charAt(end - countAlpha);
                        if (!((ch >= 'A' && ch <= 'Z') || ((ch >= 'a' && ch <= 'z')))) {
                            breakCount = countAlpha;
                            break;
                        }
                    }
                }
            }
        }
        else {
            if (textAlign.equals("rtl")) {
                breakCount = paint.breakText(text, start, end, false, width, size);
                // 먼저 일반적인 영문자 처리
                if (wordWrap && breakCount > 0 ) {
                    for (int countAlpha = breakCount; countAlpha > 0; --countAlpha) {
                        final char ch = text.charAt(end - countAlpha);
                        if (!((ch >= 'A' && ch <= 'Z') || ((ch >= 'a' && ch <= 'z')))) {
                            breakCount = countAlpha;
                            break;
                        }
                    }
                }
            } else {
                breakCount = paint.breakText(text, start, end, true, width, size);
                if (wordWrap && breakCount > 0 ) {
                    for (int countAlpha = breakCount; countAlpha > 0; --countAlpha) {
                        final char ch = text.charAt(start + countAlpha - 1);
                        if (!((ch >= 'A' && ch <= 'Z') || ((ch >= 'a' && ch <= 'z')))) {
                            breakCount = countAlpha;
                            break;
                        }
                    }
                }
            }
        }

        // The word wrap may have moved the break back, so the width is of the kept text.
        size[0] = textAlign.equals(paragraphAlign) ? paint.measureText(text, start, start + breakCount)
                : paint.measureText(text, end - breakCount, end);
        if (textAlign.equals(paragraphAlign))
            return new TextRange(start, breakCount + start);
        else // 방향이 다르면 breakText가 반대쪽에서 측정하므로..
            return new TextRange(end - breakCount, end);
    }

    /**
     * 줄 영역에서 textRect 와 겹치는 부분을 빼고 남은 왼쪽/오른쪽 영역을 반환.
     * 겹치지 않으면 줄 영역을 그대로 반환함.
     */
    private static TextBox[] splitRect(TextBox lineRect, TextBox textRect) {
        List<TextBox> res = new ArrayList<>();
        // This is a strict overlap test, so boxes that only touch at an edge do not count as
        // overlapping.
        if (lineRect.x < textRect.x + textRect.width &&
                lineRect.x + lineRect.width > textRect.x && // min-right > max-left
                lineRect.y < textRect.y + textRect.height &&
                lineRect.y + lineRect.height > textRect.y) {

            if (lineRect.x < textRect.x)
                res.add(new TextBox(lineRect.x, lineRect.y,
                        textRect.x - lineRect.x, lineRect.height));
            if (lineRect.x + lineRect.width > textRect.x + textRect.width)
                res.add(new TextBox(textRect.x + textRect.width, lineRect.y,
                        (lineRect.x + lineRect.width) - (textRect.x + textRect.width), lineRect.height));
        } else res.add(lineRect);
        return res.toArray(new TextBox[0]);
    }

    public static boolean startsWithArabic(String str) {
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Leading spaces are skipped, and only the first other character is tested against the
            // Arabic block U+0600 to U+06FF. An empty string or one made only of spaces gives
            // false.
            if (c != ' ')
                return (c >= '\u0600' && c <= '\u06FF');
        }
        return false;
    }

    static class TextRange {
        int start, end;

        public TextRange(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
}
