package app.media;

/**
 * An enum which represents the different frame opcodes.
 */
public enum Opcode {

	/**
	 * Indicates a continuous frame of a fragmented message.
	 */
	CONTINUOUS,
	/**
	 * Indicates a text data frame.
	 */
	TEXT,
	/**
	 * Indicates a binary data frame.
	 */
	BINARY,
	/**
	 * Indicates a ping data frame
	 */
	PING,
	/**
	 * Indicates a pong data frame
	 */
	PONG,
	/**
	 * Indicates a closing data frame
	 */
	CLOSING;

}
