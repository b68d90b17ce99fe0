package app.media;

/**
 * A source of items of type I.
 */
public interface DataSource<I> {
}
