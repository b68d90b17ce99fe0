/*
 * Measures text with the text attach found under an id: arguments[0] is the text and arguments[1]
 * a style string, values[0] a number, and values[1] and values[2] two flags. invoke returns the
 * total width, and invokeArray returns per-character widths.
 */
package com.seldanix.forge.Resource;

import com.seldanix.forge.Compontents.SharedAttachManager;

import app.media.TextAttach;
import app.media.TextLayout;

public class NativeBridgeCaller{
    TextAttach textAttach;

    private NativeBridgeCaller(int attachId) {
        textAttach = SharedAttachManager.getAttach(attachId).getTextAttach();
    }
    public static NativeBridgeCaller create(int attachId) {
        return new NativeBridgeCaller(attachId);
    }

    public int invoke(Object[] arguments, int[] values) {
        String content = (String) arguments[0];
        // Only a value of exactly 1 sets a flag.
        TextLayout.TextStyle spec = new TextLayout.TextStyle((String) arguments[1], values[0], values[1] == 1, values[2] == 1, false);
        return TextLayout.measureWidth(content, spec, textAttach);
    }

    public int[] invokeArray(Object[] arguments, int[] values) {
        String content = (String) arguments[0];
        TextLayout.TextStyle spec = new TextLayout.TextStyle((String) arguments[1], values[0], values[1] == 1, values[2] == 1, false);
        return TextLayout.getCharWidths(content, spec, textAttach);
    }

}
