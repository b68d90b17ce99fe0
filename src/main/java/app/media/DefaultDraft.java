/*
 * Implements WebSocketConnection without holding any state: send only rejects a frame that has any
 * of its three reserved bits set, and the other methods do nothing, return empty strings or report
 * success, while connect returns a fresh instance.
 */
package app.media;

import org.java_websocket.framing.Framedata;

public class DefaultDraft implements WebSocketConnection {

	@Override
	public WebSocketConnection connect() {

		return new DefaultDraft();

	}

	@Override
	public void send(Framedata frame) throws ArgumentException {

		if (frame.isRSV1() || frame.isRSV2() || frame.isRSV3()) {

			throw new ArgumentException("bad rsv RSV1: " + frame.isRSV1() + " RSV2: " + frame.isRSV2() + " RSV3: " + frame.isRSV3());

		}

	}

	@Override
	public String getUrl() {

		return "";

	}

	@Override
	public String getProtocol() {

		return "";

	}

	@Override
	public void close() {

	}

	@Override
	public void setMessageHandler(Framedata listener) {

	}

	@Override
	public void setListener(Framedata listener) {

	}

	@Override
	public boolean sendText(String text) {

		return true;

	}

	@Override
	public boolean sendBinary(String binary) {

		return true;

	}

	/**
	 * Equality goes by exact runtime class, so every DefaultDraft equals every other but a
	 * subclass instance never does; hashCode returns the class hash to stay consistent with that.
	 */
	@Override
	public boolean equals(Object o) {

		if (this == o) {

			return true;

		} else {

			if (o != null) {

				Class oClass = o.getClass();

				if (DefaultDraft.class == oClass) {

					return true;

				}

			}

			return false;

		}

	}

	@Override
	public int hashCode() {

		return DefaultDraft.class.hashCode();

	}

	@Override
	public String toString() {

		return DefaultDraft.class.getSimpleName();

	}

}
