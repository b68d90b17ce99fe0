package app.media;

/**
 * Represents the state of a connection.
 */
public enum ReadyState {

	/**
	 * Indicates that the connection is not yet established
	 */
	NOT_YET_CONNECTED,
	/**
	 * Indicates that the connection is open
	 */
	OPEN,
	/**
	 * Indicates that the connection is closing
	 */
	CLOSING,
	/**
	 * Indicates that the connection is closed
	 */
	CLOSED;

}
