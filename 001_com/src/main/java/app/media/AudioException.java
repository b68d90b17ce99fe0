package app.media;

public class AudioException extends Exception {
	public AudioException( String message ) {
		super( message );
	}
	/**
	 * The message is built with String.format from format and args.
	 */
	public AudioException(String format, Object... args) {
		super( String.format( format, args ) );
	}
	public AudioException( String message, Throwable cause ) {
		super( message, cause );
	}
}
