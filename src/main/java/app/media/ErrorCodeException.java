/*
 * Unchecked exception carrying an integer error code; the no-argument constructor sets the code to
 * 0.
 */
package app.media;

public class ErrorCodeException
        extends RuntimeException {
    private final int errorCode;

    public ErrorCodeException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public ErrorCodeException() {
        errorCode = 0;
    }
}
