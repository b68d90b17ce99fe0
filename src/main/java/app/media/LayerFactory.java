/*
 * Returns a new WebSocketLog on each call; the class argument is ignored.
 */
package app.media;

public class LayerFactory {
    public static  WebSocketLog create(Class<?> clazz) {
        return new WebSocketLog();
    }
}
