package app.media;

/**
 * Adds a label getter to everything HttpHeaders declares.
 */
public interface LabeledItem extends HttpHeaders {
    String getLabel();
}
