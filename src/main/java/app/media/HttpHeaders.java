/*
 * Read access to HTTP header fields and body content.
 */
package app.media;

import java.util.Iterator;

public interface HttpHeaders {
    boolean hasFieldValue(String key);

    String getFieldValue(String key);

    Iterator<String> iterateHttpFields();

    byte[] getContent();
}
