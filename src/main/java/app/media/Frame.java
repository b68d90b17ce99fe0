package app.media;

/**
 * A WebSocket frame, as far as its reserved bits.
 */
public interface Frame {
    boolean isRsv1();

    boolean isRsv2();

    boolean isRsv3();
}
