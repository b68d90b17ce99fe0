/*
 * Lays out one block of styled text for drawing. The constructor resolves four named styles from a
 * TextStyleMap and reads size, box and flags from fontSetting; only when the width is positive
 * does it assign an id and lay out the lines. Layout parses the text into spans with LatexParser
 * and wraps them with TextPaginator, measuring with a paint at scale 1.0. It then sets the total
 * height and vertical offset from the vertical alignment. createPaint builds paints at any scale
 * for drawing, and the getters hand out the results.
 */
package app.media;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import com.seldanix.forge.Base.ColorParser;
import com.seldanix.forge.Resource.TextStyleMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 文本信息
public class TextInfo {
    /**
     * Shared by all instances and starting at 1, so id 0 marks text that was never laid out.
     */
    private static int instanceCounter = 1;

    private int id;
    private List<TextLine> lines;

    private String text;

    private String textAlign;
    private String lineVerticalAlign;
    private String verticalAlign;
    private String overflowMode;
    private String wrapMode;
    private String textDirection;

    private boolean breakWords;
    private boolean hinted;
    private boolean hasShadow;
    private String shadowJson;

    private String lineDirection = "unset";
    private String ellipsisText;

    private int textColor;
    private int backColor;

    private int shadowX;
    private int shadowY;
    private float shadowBlur;
    private int shadowColor;
    private float outlineWidth;
    private int outlineColor;

    private String fontFamily;
    private boolean italic;
    private boolean bold;
    private float fontSize;
    private int spacing;

    private TextBox padding;

    private int width;
    private int height;
    private int lineHeight;
    private int lineLimit;
    private int verticalOffset;
    private int totalHeight;

    private TypefaceProvider fontProvider;

    private boolean tooLarge;
    /**
     * styles needs at least four entries: the paragraph, font, color and shadow style names, and
     * the last may be "DISABLE". fontSetting needs at least eleven: size, width, height, line
     * height, spacing, the break-words flag, the hinted flag and four padding values.
     */
    public TextInfo(TextStyleMap textStyleMap, TypefaceProvider fontProvider, String text, String[] styles, int[] fontSetting, double[] paddings) {
        this.hasShadow = false;
        this.outlineWidth = 0;
        this.outlineColor = 0;
        this.breakWords = false;
        this.hinted = false;
        this.lineLimit = 0;
        this.verticalOffset = 0;
        this.id = 0;
        this.shadowJson = null;
        this.lines = null;
        this.text = text;
        this.fontProvider = fontProvider;

        TextStyleMap.ParagraphStyle paragraphStyle = textStyleMap.getParagraphStyle(styles[0]);
        this.textAlign = paragraphStyle.align;
        this.lineVerticalAlign = paragraphStyle.verticalAlign;
        this.verticalAlign = paragraphStyle.verticalAlignAll;
        this.overflowMode = paragraphStyle.textOverflow;
        this.wrapMode = paragraphStyle.wordWrap;
        this.textDirection = paragraphStyle.direction;
        this.ellipsisText = TextInfo.normalizeEllipsis(this.overflowMode);

        this.lineDirection = paragraphStyle.lineDirection;

        // "unset" picks rtl when the text starts with Arabic, and ltr otherwise.
        if (this.lineDirection.equals("unset")) {
            this.lineDirection = TextPaginator.startsWithArabic(text) ? "rtl" : "ltr";
        }

        TextStyleMap.FontStyle fontStyle = textStyleMap.getFontStyle(styles[1]);
        this.fontFamily = fontStyle.fontFamily;
        this.bold = fontStyle.bold;
        this.italic = fontStyle.italic;

        TextStyleMap.ColorStyle colorStyle = textStyleMap.getColorStyle(styles[2]);
        this.textColor = colorStyle.textColor;
        this.backColor = colorStyle.backColor;

        // "DISABLE" leaves the shadow offsets, blur and outline at zero.
        if (!styles[3].equals("DISABLE")) {
            TextStyleMap.ShadowStyle shadowStyle = textStyleMap.getShadowStyle(styles[3]);
            this.shadowX = shadowStyle.offsetX;
            this.shadowY = shadowStyle.offsetY;
            this.shadowBlur = shadowStyle.blurRadius;
            // A shadow counts only with a positive blur radius, while an outline from the stroke
            // is kept even when the blur is zero.
            if (this.shadowBlur > 0.0f) {
                this.hasShadow = true;
                this.shadowColor = shadowStyle.shadowColor;
            }

            if (shadowStyle.stroke != null) {
                this.outlineWidth = shadowStyle.stroke.width;
                this.outlineColor = shadowStyle.stroke.color;
            }
        }

        this.fontSize = fontSetting[0];
        this.width = fontSetting[1];
        this.height = fontSetting[2];
        this.lineHeight = fontSetting[3];
        this.spacing = fontSetting[4];
        // Each flag is on only for exactly 1.
        this.breakWords = fontSetting[5] == 1;
        this.hinted = fontSetting[6] == 1;

        this.padding = new TextBox(fontSetting[7], fontSetting[8], fontSetting[9], fontSetting[10]);
        // Line height never falls below the font size; for example, size 18 with line height 12
        // gives 18.
        if (this.lineHeight < this.fontSize) {
            this.lineHeight = (int)Math.ceil(this.fontSize);
        }

        // With no width, the object keeps id 0, null lines and zero total height.
        if (this.width <= 0) {
            return;
        }

        this.id = instanceCounter++;
        layoutLines();

    }

    /**
     * clip and none give no ellipsis text, ellipsis gives three dots, and any other mode string is
     * itself used as the ellipsis text.
     */
    private static String normalizeEllipsis(String text) {
        if (text.equals("clip") || text.equals("none")) {
            return "";
        } else if (text.equals("ellipsis")) {
            return "...";
        } else {
            return text;
        }
    }

    /**
     * Relies on verticalOffset still being 0, as the constructor sets it, because the line count
     * subtracts it.
     */
    private void layoutLines() {
        int maxLines;
        if (this.wrapMode.equals("none")) {
            maxLines = 1;
        } else if (this.height <= 0) {
            maxLines = -1;
        } else {
            // For example, height 100 and line height 24 allow 4 lines. Wrap mode none always
            // allows 1 line, and a non-positive height passes -1.
            maxLines = (int)((double)(this.height - this.verticalOffset * 2) / this.lineHeight);
        }

        List<LatexParser.TextNode> latexSpans = null;
        try {
            // A parse failure is logged and leaves no spans, so the text gets no lines.
            latexSpans = LatexParser.parse(this.text, this.breakWords);
        } catch (Exception e) {
            Log.e("TextInfo", "divide line failed", e);
        }
        
        // Empty markup text gives no spans, and so no lines.
        this.lines = new ArrayList<>();
        if (latexSpans != null) {
            // Lines are measured with an unscaled paint.
            this.lines = TextPaginator.paginate(
                this.text, this.createPaint(1.0), latexSpans, 
                maxLines, this.width, 
                this.ellipsisText, this.wrapMode, this.lineDirection, 
                this.textDirection, this.lineHeight, this.padding, 
                this.fontFamily, this.fontProvider
            );
        }
        
        this.totalHeight = this.lines.size() * this.lineHeight;
        // Text is too large when the distance from the first to the last line exceeds 2048. With
        // line height 24, 87 lines give 2064 and are too large, while 86 lines give 2040 and are
        // not.
        this.tooLarge = this.lineHeight * (this.lines.size() - 1) > 2048;

        // Too-large text keeps offset 0 and its own content height, whatever the alignment.
        if (!this.tooLarge) {
            // middle is tested first, and both tests use contains. With height 100 and two lines
            // of 24, middle gives offset 26 and bottom gives 52; content taller than the box makes
            // the offset negative. Either way, totalHeight becomes the box height.
            if (this.verticalAlign.contains("middle")) {
                this.verticalOffset = (this.height - this.totalHeight) / 2;
                this.totalHeight = this.height;
            } else if (this.verticalAlign.contains("bottom")) {
                this.verticalOffset = this.height - this.totalHeight;
                this.totalHeight = this.height;
            }
        }
    }

    // 为字体添加阴影
    private void applyShadow(TextPaint paint, String shadow, double factor) {
        // Type 0 reads P.L, a JSON string with x0, y0, x1 and y1, and P.S, a JSON string holding
        // an array of stop and color pairs, then sets a repeating linear gradient shader. A parse
        // error is logged and leaves the paint without a shader, since setShader comes last.
        try {
            JSONObject pObj;

            JSONObject shadowObj = new JSONObject(shadow);
            int t = shadowObj.getInt("T");

            switch (t) {
                case 0:
                    pObj = shadowObj.getJSONObject("P");
                    String l = pObj.getString("L");
                    JSONObject lObj = new JSONObject(l);

                    int x0 = lObj.getInt("x0");
                    int y0 = lObj.getInt("y0");
                    int x1 = lObj.getInt("x1");
                    int y1 = lObj.getInt("y1");

                    String s = pObj.getString("S");
                    JSONArray sArray = new JSONArray(s);
                    int[] colors = new int[sArray.length()];
                    float[] stops = new float[sArray.length()];
                    for (int i = 0; i < sArray.length(); i++) {
                        pObj = sArray.getJSONObject(i);
                        stops[i] = (float)pObj.getDouble("stop");
                        colors[i] = ColorParser.parseColor(pObj.getString("color"));
                    }
                    // Coordinates scale by factor, and the end point is pushed one unit out before
                    // scaling: x1 of 99 at factor 2 gives 200.
                    Shader shader = new LinearGradient(
                            Math.round(x0 * factor),
                            Math.round(y0 * factor),
                            Math.round((x1+1) * factor),
                            Math.round((y1+1) * factor),
                            colors,
                            stops,
                            Shader.TileMode.REPEAT);
                    paint.setShader(shader);
                    break;
                case 1:
                    pObj = shadowObj.getJSONObject("P");
                    int rId = pObj.getInt("RId");
                    break;
                default:
                    Log.e("TextInfo", "LinearGradient type error:" + t);
                    break;
            }
        } catch (Exception e) {
            Log.e("TextInfo", "parse shadow string failed,", e);
        }
    }


    // 按缩放系数创建画笔
    public TextPaint createPaint(double factor) {
        // Text size scales with factor, so font 16 at factor 1.5 gives 24, while shadow blur and
        // offsets are used unscaled. A blurred shadow takes precedence over the JSON shadow.
        Typeface typeface = this.fontProvider.getTypeface(this.fontFamily, this.bold, this.italic);

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        if (!this.hinted) {
            // 非对齐，完全按矢量图缩放
            paint.setLinearText(true);
        }
        paint.setTextSize((float)(this.fontSize * factor));
        paint.setTypeface(typeface);
        paint.setColor(this.textColor);

        if (this.hasShadow) {
            paint.setShadowLayer(this.shadowBlur, this.shadowX, this.shadowY, this.shadowColor);
        } else if (this.shadowJson != null && this.shadowJson.length() > 0) {
            this.applyShadow(paint, this.shadowJson, factor);
        }

        return paint;
    }

    /**
     * start and end resolve against textDirection, not lineDirection: start gives right for rtl
     * and left otherwise, and end gives the reverse. Other values pass through unchanged.
     */
    public String getTextAlign() {
        if (this.textAlign.equals("start")) {
            return this.textDirection.equals("rtl") ? "right" : "left";
        } else if (this.textAlign.equals("end")) {
            return this.textDirection.equals("rtl") ? "left" : "right";
        } else {
            return this.textAlign;
        }
    }

    // 获取行数限制
    public int getLineLimit() {
        return this.lineLimit;
    }

    public int getLineHeight() {
        return this.lineHeight;
    }

    /**
     * Null when the width was not positive, and empty when layout produced no lines.
     */
    public List<TextLine> getLines() {
        return this.lines;
    }

    /**
     * The content height, or the box height once middle or bottom alignment applied.
     */
    public int getTotalHeight() {
        return this.totalHeight;
    }

    // 获取垂直描点
    public int getVerticalOffset() {
        // Can be negative when the content is taller than the box.
        return this.verticalOffset;
    }

    public String getLineVerticalAlign() {
        return this.lineVerticalAlign;
    }

    // 获取内容
    public String getText() {
        return this.text;
    }

    // 获取间隔
    public int getSpacing() {
        return this.spacing;
    }

    // 获取字体
    public String getFontFamily() {
        return this.fontFamily;
    }

    // 获取第几条
    public int getId() {
        // 0 when the text was not laid out.
        return this.id;
    }

    public int getWidth() {
        return this.width;
    }

    public float getOutlineWidth() {
        return this.outlineWidth;
    }

    public int getOutlineColor() {
        return this.outlineColor;
    }

    public int getBackColor() {
        return this.backColor;
    }

    /**
     * The raw align value, unlike getTextAlign, which resolves start and end.
     */
    public String getAlignment() {
        return this.textAlign;
    }

    public String getTextDirection() {
        return this.textDirection;
    }

    public boolean isTooLarge() {
        return tooLarge;
    }
}
