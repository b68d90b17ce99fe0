package app.media;

/**
 * An item of a DataSource.
 */
public interface DataItem {
}
