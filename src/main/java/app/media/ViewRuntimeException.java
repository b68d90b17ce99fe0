/*
 * Unchecked exception whose only content is the message passed to it.
 */
package app.media;

public class ViewRuntimeException
        extends RuntimeException {
    public ViewRuntimeException(String message) {
        super(message);
    }
}
