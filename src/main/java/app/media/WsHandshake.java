package app.media;

import org.java_websocket.handshake.ServerHandshake;

/**
 * The server's answer to the opening handshake.
 */
public class WsHandshake {
    final ServerHandshake handshake;

    WsHandshake(ServerHandshake handshake) {
        this.handshake = handshake;
    }
}
