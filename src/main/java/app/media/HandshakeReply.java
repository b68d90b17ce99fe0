package app.media;

/**
 * A HttpMessage implementing the HandshakeResponse interface.
 */
public class HandshakeReply extends HttpMessage implements Indicator {

	/**
	 * statusText holds whatever setLabel last set; it is null until then.
	 */
	private String statusText;

	@Override
	public String getLabel() {
		return statusText;
	}

	/**
	 * The level is discarded, so no status code is kept.
	 */
	@Override
	public void setLevel(short i) {

	}

	@Override
	public void setLabel(String s) {
		statusText = s;
	}
}
