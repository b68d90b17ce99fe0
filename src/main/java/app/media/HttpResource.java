package app.media;

/**
 * A HttpMessage which carries a resource descriptor.
 */
public class HttpResource extends HttpMessage implements ResourceDescriptor {

	private String resource;

	/**
	 * "*" is the descriptor until setDescriptor replaces it.
	 */
	public HttpResource() {
		resource = "*";
	}

	@Override
	public String getDescriptor() {
		return resource;
	}

	@Override
	public void setDescriptor(String s) {
		// Null is rejected so getDescriptor never returns null.
		if (s == null) {
			throw new IllegalArgumentException(
					"http resource descriptor must not be null");
		}
		resource = s;
	}

}
