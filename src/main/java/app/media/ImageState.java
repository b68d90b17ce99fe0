/*
 * Mutable holder of a view width and height, a scale, a mode, a start point and a SoundData value,
 * all set together by update and read back through getters.
 */
package app.media;

public class ImageState {
    int viewWidth;
    int viewHeight;

    float scale;
    int mode;
    float startX;
    float startY;
    SoundData type;

    public void update(SoundData text, int mode, float startX, float startY,
            int viewWidth, int viewHeight, float scaleFactor) {
        this.type = text;
        this.mode = mode;
        this.startX = startX;
        this.startY = startY;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.scale = scaleFactor;
    }

    public int getViewWidth() {
        return this.viewWidth;
    }

    public float getScale() {
        return this.scale;
    }

    public int getMode() {
        return this.mode;
    }

    public float getStartX() {
        return this.startX;
    }

    public float getStartY() {
        return this.startY;
    }

    public SoundData getType() {
        return this.type;
    }

    public int getViewHeight() {
        return this.viewHeight;
    }

    /**
     * Clears only mode and type; size, scale and start point keep their last values.
     */
    public void reset() {
        mode = 0;
        type = null;
    }
}
