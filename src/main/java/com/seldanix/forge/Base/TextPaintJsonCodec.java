/*
 * Decodes JSON option strings from the script side, runs TextLayout on them and encodes the
 * result. getTextInfo and getCursorPosition read the same keys (ST, LH, RT.W/H, FT.F/S/B/I/A,
 * TA.T/W) and call TextLayout.layout with direction "ltr"; getCursorPosition also reads CUR and
 * asks cursorAt for x and y. Those two methods catch any exception and answer with zeros, while
 * getTextWidth catches only JSON errors and then returns -1.
 */
package com.seldanix.forge.Base;

import app.media.TextAttach;
import app.media.TextLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class TextPaintJsonCodec {

    public static String getTextInfo(String ops, TextAttach attach) {

        JSONObject json = new JSONObject();
        try {

            // Every key read with a get method is required: a missing one throws JSONException,
            // and the zero result below follows.
            JSONObject optionsJSON = new JSONObject(ops);
            String text = optionsJSON.getString("ST");
            int lineHeight = optionsJSON.getInt("LH");

            JSONObject resultJSON = optionsJSON.getJSONObject("RT");
            int rect_w = resultJSON.getInt("W");
            int rect_h = resultJSON.getInt("H");

            JSONObject fontJSON = optionsJSON.getJSONObject("FT");
            String fontfamily = fontJSON.getString("F");
            int fontstyle = fontJSON.getInt("S");
            String fontbold = fontJSON.getString("B");
            String fontitalic = fontJSON.getString("I");
            String textAlign = fontJSON.has("A") ? fontJSON.getString("A") : "left";

            JSONObject paragraphJSON = optionsJSON.getJSONObject("TA");
            String textAutoSize = paragraphJSON.getString("T");
            String wrapping = paragraphJSON.getString("W");

            // Bold and italic come from string length, so any non-empty string, even "0" or
            // "false", turns the style on.
            TextLayout.TextStyle font = new TextLayout.TextStyle(fontfamily, fontstyle, fontbold.length() > 0, fontitalic.length() > 0, false);
            // rect_w is passed twice, and null goes where getCursorPosition passes a
            // TextLayoutResult; only the returned size is used.
            TextLayout.TextSize size = TextLayout.layout(text, font, rect_h, lineHeight, rect_w, rect_w, textAutoSize, wrapping, "ltr", attach, null);
            json.put("width", size.width);
            json.put("height", size.height);
        } catch (Exception e) {
            android.util.Log.e("TextPaintUtilsJsonApi", "getTextInfo:error" + e.getMessage());
            try {
                // A failed parse still returns {"width":0,"height":0}, the same shape as a real
                // result.
                json.put("width", 0);
                json.put("height", 0);
            }
            catch (JSONException jsex)
            {
                android.util.Log.e("TextPaintUtilsJsonApi", "getTextInfo error!", e);
            }
        }
        return json.toString();
    }

    public static int getTextWidth(String ops, TextAttach attach) {
        try {
            JSONObject userInfoJSON = new JSONObject(ops);
            String text = userInfoJSON.getString("ST") ;
            JSONObject fontJSON = userInfoJSON.getJSONObject("FT");
            int fontStyle = 0;
            String fontFamily = null;
            boolean fontBold = false;
            boolean fontItalic = false;
            fontStyle = fontJSON.getInt("S");

            if(!fontJSON.isNull("F")) {
                fontFamily = fontJSON.getString("F");
                String bold_ = fontJSON.getString("B") ;
                String italic_ = fontJSON.getString("I");
                fontBold = bold_.length() > 0;
                fontItalic = italic_.length() > 0;
            }

            TextLayout.TextStyle style = new TextLayout.TextStyle(fontFamily, fontStyle, fontBold, fontItalic, false);
            // Exceptions other than JSONException from measureWidth are not caught here and reach
            // the caller.
            return TextLayout.measureWidth(text, style, attach);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only through the catch, so -1 marks input that could not be parsed.
        return -1;
    }

    // 获取文字光标的位置
    public static String getCursorPosition(String ops, TextAttach attach) {

        JSONObject json = new JSONObject();
        try {

            JSONObject optionsJSON = new JSONObject(ops);
            String text = optionsJSON.getString("ST");
            int lineHeight = optionsJSON.getInt("LH");

            JSONObject resultJSON = optionsJSON.getJSONObject("RT");
            int rect_w = resultJSON.getInt("W");
            int rect_h = resultJSON.getInt("H");

            JSONObject fontJSON = optionsJSON.getJSONObject("FT");
            String fontfamily = fontJSON.getString("F");
            int fontstyle = fontJSON.getInt("S");
            String fontbold = fontJSON.getString("B");
            String fontitalic = fontJSON.getString("I");
            // Defaults to "left" when A is absent; only cursorAt uses it.
            String textAlign = fontJSON.has("A") ? fontJSON.getString("A") : "left";

            JSONObject paragraphJSON = optionsJSON.getJSONObject("TA");
            String textAutoSize = paragraphJSON.getString("T");
            String wrapping = paragraphJSON.getString("W");

            // CUR is required, so without it the answer falls back to (0,0) even when layout would
            // succeed.
            int cursor_start = optionsJSON.getInt("CUR");

            TextLayout.TextStyle font = new TextLayout.TextStyle(fontfamily, fontstyle, fontbold.length() > 0, fontitalic.length() > 0, false);
            // Passed into layout and then read by cursorAt, so layout must run first.
            TextLayout.TextLayoutResult layout = new TextLayout.TextLayoutResult();

            TextLayout.layout(text, font, rect_h, lineHeight, rect_w, rect_w, textAutoSize, wrapping, "ltr", attach, layout);
            TextLayout.CursorPosition cursor = TextLayout.cursorAt(layout, cursor_start, textAlign);
            json.put("x", cursor.x);
            json.put("y", cursor.y);
        } catch (Exception e) {
            android.util.Log.e("TextPaintUtilsJsonApi", "getCursorPosition:error", e);
            try {
                // The same zero fallback as getTextInfo, here as {"x":0,"y":0}.
                json.put("x", 0);
                json.put("y", 0);
            }
            catch (JSONException jsex)
            {
                android.util.Log.e("TextPaintUtilsJsonApi", "getCursorPosition:ret error", jsex);
            }
        }
        return json.toString();
    }
}
