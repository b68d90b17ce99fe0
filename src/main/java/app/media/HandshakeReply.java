package app.media;

import org.java_websocket.handshake.HandshakedataImpl1;

/**
 * Handshake data implementing the HandshakeResponse interface.
 */
public class HandshakeReply extends HandshakedataImpl1 implements Indicator {

	/**
	 * statusText holds whatever setHttpStatusMessage last set; it is null until then.
	 */
	private String statusText;

	@Override
	public String getHttpStatusMessage() {
		return statusText;
	}

	/**
	 * The status is discarded, so no status code is kept.
	 */
	@Override
	public void setHttpStatus(short i) {

	}

	@Override
	public void setHttpStatusMessage(String s) {
		statusText = s;
	}
}
