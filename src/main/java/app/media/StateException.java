/*
 * Signals an invalid state as a CodedException with code 1002, with an optional message.
 */
package app.media;

public class StateException extends CodedException {
    public StateException() {
        super(1002);
    }

    public StateException(String message) {
        super(1002, message);
    }
}
