package app.media;

public interface Indicator extends
        Widget, Describable {

    void setLevel(short level);

    void setLabel(String label);
}
