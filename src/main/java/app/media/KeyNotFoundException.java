/*
 * A checked exception for a missing key, built from a plain message, a String.format pattern with
 * arguments, or a message with a cause.
 */
package app.media;

public class KeyNotFoundException extends Exception {
	public KeyNotFoundException( String message ) {
		super( message );
	}
	public KeyNotFoundException(String format, Object... args) {
		super( String.format( format, args ) );
	}
	public KeyNotFoundException( String message, Throwable cause ) {
		super( message, cause );
	}
}
