package app.media;

/**
 * One WebSocket connection, as WsClient hands it to onWebsocketClose.
 */
public interface WsConnection {
}
