package app.media;

import android.graphics.Matrix;

/**
 * Scales are relative to a plain stretch over the view: FIT_XY's (1, 1) leaves it as is. A zero
 * width or height in either the view or the content yields Infinity or NaN, since nothing checks
 * for it.
 */
public class ScalableMatrixFactory {
    private Dimensions viewSize;
    private Dimensions contentSize;

    public ScalableMatrixFactory(Dimensions viewSize, Dimensions contentSize) {
        this.viewSize = viewSize;
        this.contentSize = contentSize;
    }

    private Matrix fitCenterMatrix() {
        return fitMatrix(LayoutCallback.CENTER);
    }


    /**
     * Scales up so the content covers the view in both directions. For a view of 100x100 and
     * content of 200x100: fillX 0.5, fillY 1, scale (2, 1), and the pivot picks which part
     * overflows.
     */
    private Matrix cropMatrix(LayoutCallback callback) {
        float fillX = ((float) this.viewSize.getWidth()) / this.contentSize.getWidth();
        float fillY = ((float) this.viewSize.getHeight()) / this.contentSize.getHeight();
        float fillBig = Math.max(fillX, fillY);
        return placedMatrix(fillBig / fillX, fillBig / fillY, callback);
    }

    private Matrix fitRightBottom() {
        return fitMatrix(LayoutCallback.RIGHT_BOTTOM);
    }

    private Matrix fitLeftTop() {
        return fitMatrix(LayoutCallback.LEFT_TOP);
    }

    /**
     * This gives the same matrix as originalMatrix(LEFT_TOP).
     */
    private Matrix noneMatrix() {
        float normalX = ((float) this.contentSize.getWidth()) / this.viewSize.getWidth();
        float normalY = ((float) this.contentSize.getHeight()) / this.viewSize.getHeight();
        return placedMatrix(normalX, normalY, LayoutCallback.LEFT_TOP);
    }

    private Matrix fillMatrix() {
        return placedMatrix(1.0f, 1.0f, LayoutCallback.LEFT_TOP);
    }

    private Matrix originalMatrix(LayoutCallback callback) {
        // Brings content back to its own size. For a view of 100x50 and content of 50x50, the
        // scale is (0.5, 1).
        float normalX = ((float) this.contentSize.getWidth()) / this.viewSize.getWidth();
        float normalY = ((float) this.contentSize.getHeight()) / this.viewSize.getHeight();
        return placedMatrix(normalX, normalY, callback);
    }

    private Matrix fitMatrix(LayoutCallback callback) {
        // Shrinks one axis so all of the content shows inside the view. For a view of 100x100 and
        // content of 200x100: fitX 0.5, fitY 1, scale (1, 0.5).
        float fitX = ((float) this.viewSize.getWidth()) / this.contentSize.getWidth();
        float fitY = ((float) this.viewSize.getHeight()) / this.contentSize.getHeight();
        float fitSmall = Math.min(fitX, fitY);
        return placedMatrix(fitSmall / fitX, fitSmall / fitY, callback);
    }

    /**
     * Keeps the original size when the content fits inside the view in both directions; otherwise
     * it fits.
     */
    private Matrix centerInsideMatrix() {
        return (this.contentSize.getWidth() <= this.viewSize.getWidth() && this.contentSize.getHeight() <= this.viewSize.getHeight()) ? originalMatrix(
                LayoutCallback.CENTER) : fitCenterMatrix();
    }

    private Matrix scaleMatrix(float sx, float sy, float fx, float fy) {
        Matrix m = new Matrix();
        m.setScale(sx, sy, fx, fy);
        return m;
    }

    /**
     * The pivot is the anchor point on the view that stays fixed while scaling. Only the nine
     * position values are accepted, and any other value throws.
     */
    private Matrix placedMatrix(float scaleX, float scaleY, LayoutCallback callback) {
        switch (callback) {
            case LEFT_TOP:
                return scaleMatrix(scaleX, scaleY, 0.0f, 0.0f);
            case LEFT_CENTER:
                return scaleMatrix(scaleX, scaleY, 0.0f, ((float) this.viewSize.getHeight()) / 2.0f);
            case LEFT_BOTTOM:
                return scaleMatrix(scaleX, scaleY, 0.0f, (float) this.viewSize.getHeight());
            case CENTER_TOP:
                return scaleMatrix(scaleX, scaleY, ((float) this.viewSize.getWidth()) / 2.0f, 0.0f);
            case CENTER:
                return scaleMatrix(scaleX, scaleY, ((float) this.viewSize.getWidth()) / 2.0f,
                        ((float) this.viewSize.getHeight()) / 2.0f);
            case CENTER_BOTTOM:
                return scaleMatrix(scaleX, scaleY, ((float) this.viewSize.getWidth()) / 2.0f,
                        (float) this.viewSize.getHeight());
            case RIGHT_TOP:
                return scaleMatrix(scaleX, scaleY, (float) this.viewSize.getWidth(), 0.0f);
            case RIGHT_CENTER:
                return scaleMatrix(scaleX, scaleY, (float) this.viewSize.getWidth(),
                        ((float) this.viewSize.getHeight()) / 2.0f);
            case RIGHT_BOTTOM:
                return scaleMatrix(scaleX, scaleY, (float) this.viewSize.getWidth(), (float) this.viewSize.getHeight());
            default:
                throw new IllegalArgumentException("Illegal ScalableType");
        }
    }

    /**
     * Values not listed here return null instead of throwing.
     */
    public Matrix getMatrix(LayoutCallback type) {
        switch (type) {
            case NONE:
                return noneMatrix();
            case FIT_XY:
                return fillMatrix();
            case FIT_START:
                return fitLeftTop();
            case FIT_END:
                return fitRightBottom();
            case FIT_CENTER:
                return fitCenterMatrix();
            case LEFT_TOP:
                return originalMatrix(LayoutCallback.LEFT_TOP);
            case LEFT_CENTER:
                return originalMatrix(LayoutCallback.LEFT_CENTER);
            case LEFT_BOTTOM:
                return originalMatrix(LayoutCallback.LEFT_BOTTOM);
            case CENTER_TOP:
                return originalMatrix(LayoutCallback.CENTER_TOP);
            case CENTER:
                return originalMatrix(LayoutCallback.CENTER);
            case CENTER_BOTTOM:
                return originalMatrix(LayoutCallback.CENTER_BOTTOM);
            case RIGHT_TOP:
                return originalMatrix(LayoutCallback.RIGHT_TOP);
            case RIGHT_CENTER:
                return originalMatrix(LayoutCallback.RIGHT_CENTER);
            case RIGHT_BOTTOM:
                return originalMatrix(LayoutCallback.RIGHT_BOTTOM);
            case LEFT_TOP_CROP:
                return cropMatrix(LayoutCallback.LEFT_TOP);
            case LEFT_CENTER_CROP:
                return cropMatrix(LayoutCallback.LEFT_CENTER);
            case LEFT_BOTTOM_CROP:
                return cropMatrix(LayoutCallback.LEFT_BOTTOM);
            case CENTER_TOP_CROP:
                return cropMatrix(LayoutCallback.CENTER_TOP);
            case CENTER_CROP:
                return cropMatrix(LayoutCallback.CENTER);
            case CENTER_BOTTOM_CROP:
                return cropMatrix(LayoutCallback.CENTER_BOTTOM);
            case RIGHT_TOP_CROP:
                return cropMatrix(LayoutCallback.RIGHT_TOP);
            case RIGHT_CENTER_CROP:
                return cropMatrix(LayoutCallback.RIGHT_CENTER);
            case RIGHT_BOTTOM_CROP:
                return cropMatrix(LayoutCallback.RIGHT_BOTTOM);
            case START_INSIDE:
                return startInsideMatrix();
            case CENTER_INSIDE:
                return centerInsideMatrix();
            case END_INSIDE:
                return endInsideMatrix();
            default:
                return null;
        }
    }

    private Matrix startInsideMatrix() {
        return (this.contentSize.getWidth() <= this.viewSize.getWidth() && this.contentSize.getHeight() <= this.viewSize.getHeight()) ? originalMatrix(
                LayoutCallback.LEFT_TOP) : fitLeftTop();
    }

    private Matrix endInsideMatrix() {
        return (this.contentSize.getWidth() <= this.viewSize.getWidth() && this.contentSize.getHeight() <= this.viewSize.getHeight()) ? originalMatrix(
                LayoutCallback.RIGHT_BOTTOM) : fitRightBottom();
    }
}
