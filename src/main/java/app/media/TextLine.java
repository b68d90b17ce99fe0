/*
 * One laid-out row of text: its bounding box and the fragments that fall on it, which getSegments
 * returns.
 */
package app.media;

import java.util.List;

public class TextLine {

    TextBox box;
    List<TextFragment> items;

	public TextLine(List<TextFragment> items, TextBox box, int reserved) {
        this.items = items;
        this.box = box;
    }

    public TextBox getBox() {
        return box;
    }

    public List<TextFragment> getSegments() {
        return items;
    }
    
}
