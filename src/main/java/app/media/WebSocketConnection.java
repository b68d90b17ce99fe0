/*
 * Declares a WebSocket connection: connecting, sending frames or strings as text or binary,
 * reading URL and protocol, attaching handlers, and closing.
 */
package app.media;

import org.java_websocket.framing.Framedata;

public interface WebSocketConnection {
    
    WebSocketConnection connect();
    void send(Framedata packet) throws ArgumentException;
    
    String getUrl();
    String getProtocol();

    void setMessageHandler(Framedata message);
    void setListener(Framedata listener);
    
    boolean sendText(String text);
    boolean sendBinary(String base64);
    void close();

    @Override
    String toString();
}
