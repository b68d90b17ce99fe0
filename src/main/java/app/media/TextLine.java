package app.media;

import java.util.List;

public class TextLine {

    TextBox info;
    List<TextFragment> items;

	public TextLine(List<TextFragment> items, TextBox info, int reserved) {
        this.items = items;
        this.info = info;
    }

    public TextBox getBox() {
        return info;
    }

    public List<TextFragment> getSegments() {
        return items;
    }
    
}
