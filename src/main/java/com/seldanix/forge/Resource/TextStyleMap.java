/*
 * Holds named text styles in four maps, one per kind: paragraph layout, font, colour, and shadow
 * with optional stroke. The constructor seeds paragraph, font and colour defaults under
 * NativeDefault plus several preset colour styles; the shadow map starts empty. addStyles merges
 * more from a JSON array in which each object's T picks the kind and ID the key, and a repeated ID
 * replaces the earlier style of that kind. The getters look a style up by ID.
 */
package com.seldanix.forge.Resource;

import android.graphics.Color;
import android.util.Log;

import com.seldanix.forge.Base.ColorParser;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextStyleMap {
    private HashMap<String, ParagraphStyle> paragraphStyles;
    private HashMap<String, FontStyle> fontStyles;
    private HashMap<String, ColorStyle> colorStyles;
    private HashMap<String, ShadowStyle> shadowStyles;

    public TextStyleMap(){
        paragraphStyles = new HashMap<>();
        fontStyles = new HashMap<>();
        colorStyles = new HashMap<>();
        shadowStyles = new HashMap<>();

        initDefaultStyle();
    }

    /**
     * Each default comes from its style's reset(); the colour presets differ from the default only
     * in textColor.
     */
    private void initDefaultStyle(){
        ParagraphStyle paragraphDefault = new ParagraphStyle();
        paragraphDefault.reset();
        paragraphStyles.put("NativeDefault", paragraphDefault);

        FontStyle fontDefault = new FontStyle();
        fontDefault.reset();
        fontStyles.put("NativeDefault", fontDefault);

        ColorStyle colorDefault = new ColorStyle();
        colorDefault.reset();
        colorStyles.put("NativeDefault", colorDefault);

        ColorStyle red = new ColorStyle();
        red.reset();
        red.textColor = 0xFFFF0000;
        colorStyles.put("NativeRed", red);
        ColorStyle green = new ColorStyle();
        green.reset();
        green.textColor = 0xFF00FF00;
        colorStyles.put("NativeGreen", green);
        ColorStyle blue = new ColorStyle();
        blue.reset();
        blue.textColor = 0xFF0000FF;
        colorStyles.put("NativeBlue", blue);
        ColorStyle yellow = new ColorStyle();
        yellow.reset();
        yellow.textColor = 0xFFFFFF00;
        colorStyles.put("NativeYellow", yellow);

        ColorStyle watermark = new ColorStyle();
        watermark.reset();
        watermark.textColor = 0x77FF0000;
        colorStyles.put("NativeWatermark", watermark);
    }

    /**
     * parseStyle catches its own errors, so a bad element is logged and skipped; text that is not
     * a JSON array, or an element that is not an object, ends parsing while keeping the styles
     * added before it.
     */
    public void addStyles(String jsonText){
        try {
            JSONArray styleArray = new JSONArray(jsonText);
            for (int i = 0; i < styleArray.length(); i++) {
                JSONObject jsonStyle = styleArray.getJSONObject(i);
                parseStyle(jsonStyle);
            }
        }catch(JSONException e){
            Log.e("TextStyleMap", "addNewStyle failed,", e);
        }

    }

    /**
     * Like the other getters, this returns null for an id never stored.
     */
    public ColorStyle getColorStyle(String id){
        return colorStyles.get(id);
    }

    public ParagraphStyle getParagraphStyle(String id){
        return paragraphStyles.get(id);
    }

    public FontStyle getFontStyle(String id){
        return fontStyles.get(id);
    }

    public ShadowStyle getShadowStyle(String id) { return shadowStyles.get(id); }

    /**
     * A missing T or ID throws, so the element is logged and dropped; unknown T values are
     * ignored.
     */
    private void parseStyle(JSONObject jsonStyle){
        try {
            int type = jsonStyle.getInt("T");
            String id = jsonStyle.getString("ID"); //ID is required
            switch (type){
                case 0:{
                    // Missing keys fall back to the same values that reset() sets.
                    ParagraphStyle style = new ParagraphStyle();
                    style.align = jsonStyle.optString("A", "left");
                    style.verticalAlign = jsonStyle.optString("VA", "top");
                    style.verticalAlignAll = jsonStyle.optString("VAA", "top");
                    style.textOverflow = jsonStyle.optString("TO", "clip");
                    style.wordWrap = jsonStyle.optString("WW", "normal");
                    style.direction = jsonStyle.optString("DIR", "ltr");
                    style.lineDirection = jsonStyle.optString("TID", "unset");
                    paragraphStyles.put(id, style);
                    break;
                }
                case 1:{
                    FontStyle style = new FontStyle();
                    style.fontFamily = jsonStyle.optString("F",  "黑体");
                    style.bold = jsonStyle.optBoolean("B", false);
                    style.italic = jsonStyle.optBoolean("I", false);
                    fontStyles.put(id, style);
                    break;
                }
                case 2: {
                    ColorStyle style = new ColorStyle();
                    // These defaults differ from reset(): opaque black text on a transparent
                    // background, where reset() gives white text.
                    if(jsonStyle.has("TC"))
                        style.textColor = ColorParser.parseColor(jsonStyle.getString("TC"));
                    else
                        style.textColor = Color.parseColor("#FF000000");

                    if(jsonStyle.has("BC"))
                        style.backColor = ColorParser.parseColor(jsonStyle.getString("BC"));
                    else
                        style.backColor = Color.parseColor("#00FFFFFF");
                    colorStyles.put(id, style);
                    break;
                }
                case 3: {
                    ShadowStyle style = new ShadowStyle();
                    style.blurRadius = (float)jsonStyle.optDouble("B", 0);

                    // Offsets and colour are read only when the blur is positive; otherwise they
                    // stay 0.
                    if(style.blurRadius > 0){
                        style.offsetX = jsonStyle.optInt("OX", 0);
                        style.offsetY = jsonStyle.optInt("OY", 0);

                        // isNull is also true for an absent key, so shadowColor stays 0 unless C
                        // holds a value.
                        if(!jsonStyle.isNull("C"))
                            style.shadowColor = ColorParser.parseColor(jsonStyle.optString("C", null));
                    }

                    float strokeWidth = (float)jsonStyle.optDouble("SW", 0);

                    // A stroke is attached only for a positive SW; its colour stays 0 when SC is
                    // absent or null.
                    if(strokeWidth > 0) {
                        StrokeStyle stroke = new StrokeStyle();
                        stroke.width = strokeWidth;
                        style.stroke = stroke;
                        if(!jsonStyle.isNull("SC"))
                            stroke.color = ColorParser.parseColor(jsonStyle.optString("SC", null));
                    }

                    shadowStyles.put(id, style);
                    break;
                }
                default:
                    break;
            }
        }catch(JSONException e){
            Log.e("TextStyleMap", "parseStyle failed of [" + jsonStyle + "],", e);
        }
    }

    /**
     * Outline width and colour, held by a ShadowStyle.
     */
    public static class StrokeStyle{
        public float width;
        public int color;
    }

    /**
     * reset() gives opaque white text on a fully transparent background.
     */
    public static class ColorStyle{
        public int textColor;
        public int backColor;
        public void reset(){
            textColor = 0xffffffff;
            backColor = 0x00000000;
        }
    }

    public static class ParagraphStyle{
        public String align;
        public String verticalAlign;
        public String verticalAlignAll;
        public String textOverflow;
        public String wordWrap;
        public String direction;
        public String lineDirection;
        public void reset(){
            align = "left";
            verticalAlign = "top";
            verticalAlignAll = "top";
            textOverflow = "clip";
            wordWrap = "normal";
            direction = "ltr";
            lineDirection = "unset";
        }
    }

    /**
     * stroke stays null unless a positive stroke width was parsed.
     */
    public static class ShadowStyle{
        public float blurRadius;
        public int offsetX;
        public int offsetY;
        public int shadowColor;
        public StrokeStyle stroke;
    }

    public static class FontStyle{
        public String fontFamily; // 黑体
        public boolean italic; // false
        public boolean bold; // false

        public void reset(){
            fontFamily = "黑体";
            italic = false;
            bold = false;
        }
    }
}
