/*
 * Signals a bad argument as a CodedException that always carries the code 1002.
 */
package app.media;

public class ArgumentException extends CodedException {
    public ArgumentException(String message) {
        super(1002, message);
    }
}
