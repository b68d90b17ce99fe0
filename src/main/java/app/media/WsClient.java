/*
 * Wraps a Java-WebSocket client and forwards each of its callbacks to this class's abstract
 * handlers. Calls from outside go the other way: connect, isOpen, the socket factory and send are
 * handed to the inner client. Every close path ends in onWebsocketClose, which keeps a closed flag
 * under this object's lock.
 */
package app.media;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;

/**
 * A WebSocket client over Java-WebSocket's, which it wraps rather than extends: the library's
 * close callback is final, and here a local close (onWebsocketClose with no connection) closes
 * the socket too. onClose is called once per client.
 */
public abstract class WsClient {
    private final WebSocketClient client;
    private boolean closed = false;

    public WsClient(URI uri, Draft draft, Map<String, String> headers, int connectTimeout) {
        // An anonymous subclass, because the library's client is abstract; it keeps no state and
        // only forwards to the enclosing object.
        client = new WebSocketClient(uri, draft, headers, connectTimeout) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                WsClient.this.onOpen(handshake);
            }

            @Override
            public void onMessage(String message) {
                WsClient.this.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer message) {
                WsClient.this.onMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Passes itself as the connection, which is never null, so a close reported by the
                // library does not start another close.
                WsClient.this.onWebsocketClose(this, code, reason, remote);
            }

            @Override
            public void onError(Exception ex) {
                WsClient.this.onError(ex);
            }

            @Override
            protected void onSetSSLParameters(SSLParameters sslParameters) {
                WsClient.this.onSetSSLParameters(sslParameters);
            }
        };
    }

    public abstract void onOpen(ServerHandshake handshake);

    public abstract void onClose(int code, String reason, boolean remote);

    public abstract void onError(Exception ex);

    public abstract void onMessage(String message);

    public abstract void onMessage(ByteBuffer message);

    /** Verifies the server's host name, as the library does by default. */
    protected void onSetSSLParameters(SSLParameters sslParameters) {
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
    }

    public void onWebsocketClose(WebSocket connection, int code, String reason, boolean remote) {
        // A null connection marks a close this side asks for. Code 1006 (abnormal closure) drops
        // the socket at once with closeConnection. Any other code starts the closing handshake
        // with close.
        if (connection == null) {
            if (code == 1006) {
                client.closeConnection(code, reason);
            } else {
                client.close(code, reason);
            }
        }
        // Checking and setting the flag under the lock lets only the first of two concurrent calls
        // through; later calls return here.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // Runs outside the lock, so a slow handler does not block other threads calling
        // onWebsocketClose.
        onClose(code, reason, remote);
    }

    public void connect() {
        client.connect();
    }

    public boolean isOpen() {
        return client.isOpen();
    }

    public void setSocketFactory(SocketFactory factory) {
        client.setSocketFactory(factory);
    }

    public void send(String text) {
        client.send(text);
    }

    public void send(byte[] data) {
        client.send(data);
    }
}
