/*
 * Unchecked wrapper that carries another throwable as its cause.
 */
package app.media;

public class JsiRuntimeException extends RuntimeException {
    
	public JsiRuntimeException(Throwable cause) {
		super(cause);
	}
	
}
