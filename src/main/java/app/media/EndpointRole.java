package app.media;

/**
 * Helper enum that describes if a endpoint should behave as a client or as a
 * server.
 */
public enum EndpointRole {

	/**
	 * The endpoint`s role is to behave like a client.
	 */
	CLIENT,
	/**
	 * The endpoint`s role is to behave like a server.
	 */
	SERVER;
}
