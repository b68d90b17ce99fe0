package app.media;

import org.java_websocket.drafts.Draft_6455;

/**
 * The WebSocket protocol version spoken (RFC 6455).
 */
public class WsDraft extends Draft_6455 {
}
