package app.media;

/**
 * Marks the text side of the renderer as set up; it holds nothing.
 */
public class NativeInit {
}
