package app.media;

public interface Indicator extends
        Widget, LabeledItem {

    void setLevel(short level);

    void setLabel(String label);
}
