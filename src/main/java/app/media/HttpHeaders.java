package app.media;

import java.util.Iterator;

/**
 * Read-only view of an HTTP message's headers and body.
 */
public interface HttpHeaders {
    boolean hasHeader(String key);

    String getHeader(String key);

    Iterator<String> headerNames();

    byte[] getBody();
}
