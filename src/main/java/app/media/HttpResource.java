package app.media;

import org.java_websocket.handshake.ClientHandshakeBuilder;
import org.java_websocket.handshake.HandshakedataImpl1;

/**
 * Handshake data which carries a resource descriptor.
 */
public class HttpResource extends HandshakedataImpl1 implements ClientHandshakeBuilder {

	private String resource;

	/**
	 * "*" is the descriptor until setResourceDescriptor replaces it.
	 */
	public HttpResource() {
		resource = "*";
	}

	@Override
	public String getResourceDescriptor() {
		return resource;
	}

	@Override
	public void setResourceDescriptor(String s) {
		// Null is rejected so getResourceDescriptor never returns null.
		if (s == null) {
			throw new IllegalArgumentException(
					"http resource descriptor must not be null");
		}
		resource = s;
	}

}
