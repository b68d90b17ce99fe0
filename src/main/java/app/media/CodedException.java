/*
 * Checked exception that pairs an int code, fixed at construction and read through getCode, with
 * an optional message or cause.
 */
package app.media;

public class CodedException extends Exception {
    private final int code;

    public CodedException(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public CodedException(int code, String message) {
        super(message);
        this.code = code;
    }

    public CodedException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }
}
