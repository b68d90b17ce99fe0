/*
 * A mutable rectangle of position and size in pixels; scale returns a scaled copy and leaves the
 * original unchanged.
 */
package app.media;

/**
 * A rectangle of laid-out text, in pixels.
 */
public class TextBox {
    public float x;
    public float y;
    public float width;
    public float height;

    public TextBox(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public TextBox scale(float factor) {
        // Scales all four values, e.g. (10, 20, 30, 40) scaled by 2 gives (20, 40, 60, 80).
        return new TextBox(x * factor, y * factor, width * factor, height * factor);
    }
}
