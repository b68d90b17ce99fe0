package app.media;

/**
 * Adds the HTTP status message to everything HttpHeaders declares.
 */
public interface LabeledItem extends HttpHeaders {
    String getHttpStatusMessage();
}
