package app.media;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP message's headers, matched without regard to case, and body.
 */
public class HttpMessage implements HttpHeaders, Widget {
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private byte[] body;

    @Override
    public boolean hasHeader(String key) {
        return headers.containsKey(key);
    }

    @Override
    public String getHeader(String key) {
        String value = headers.get(key);
        return value == null ? "" : value;
    }

    @Override
    public Iterator<String> headerNames() {
        return headers.keySet().iterator();
    }

    @Override
    public byte[] getBody() {
        return body;
    }
}
