package com.seldanix.forge.Base;

import android.graphics.Color;
import android.util.Log;

public class ColorParser {
    /**
     * A colour as the page writes it: #RRGGBB, #AARRGGBB, a colour name, rgb(r, g, b) or
     * rgba(r, g, b, a) with a from 0 to 1. Anything else is transparent.
     */
    public static int parseColor(String color) {
        try {
            String value = color.trim();
            if (value.startsWith("rgb")) {
                // Takes the text between the first '(' and the first ')'. A missing bracket, fewer
                // than three channels or a non-integer channel throws and ends as transparent.
                String[] parts = value.substring(value.indexOf('(') + 1, value.indexOf(')')).split(",");
                // For example, an alpha of 0.5 gives round(127.5) = 128.
                int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
                return Color.argb(alpha, Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim()));
            }
            return Color.parseColor(value);
        } catch (RuntimeException e) {
            Log.e("ColorParser", "Bad colour " + color);
            return Color.TRANSPARENT;
        }
    }
}
