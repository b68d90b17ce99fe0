/*
 * Combines the WebSocket library's HandshakeBuilder with LabeledItem and adds setters for the HTTP
 * status code and message.
 */
package app.media;

import org.java_websocket.handshake.HandshakeBuilder;

public interface Indicator extends
        HandshakeBuilder, LabeledItem {

    void setHttpStatus(short status);

    void setHttpStatusMessage(String message);
}
