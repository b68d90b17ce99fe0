/*
 * Exception that always passes the fixed code 1009 to CodedException and keeps the caller's code
 * apart, readable through getCode2.
 */
package app.media;

public class ApiException extends CodedException {

    private final int code2;

    public ApiException(int code) {
        super(1009);
        code2 = code;
    }

    public int getCode2() {
        return code2;
    }

    public ApiException(String message, int code) {
        super(1009, message);
        code2 = code;
    }

    public ApiException(String message) {
        // The message-only form stores Integer.MAX_VALUE as code2.
        this(message, Integer.MAX_VALUE);
    }
    
}
