package app.media;

public interface WebSocketConnection {
    
    WebSocketConnection connect();
    void send(Frame packet) throws ArgumentException;
    
    String getUrl();
    String getProtocol();

    void setMessageHandler(Frame message);
    void setListener(Frame listener);
    
    boolean sendText(String text);
    boolean sendBinary(String base64);
    void close();

    @Override
    String toString();
}
