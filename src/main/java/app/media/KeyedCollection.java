package app.media;

/**
 * Entries of type E found by key in their parent T.
 */
public abstract class KeyedCollection<E, T> {
    /**
     * Fixed for the lifetime of the collection.
     */
    private final T parent;

    /** The initial capacity is a hint that this collection does not need. */
    protected KeyedCollection(T parent, int initialCapacity) {
        this.parent = parent;
    }

    public T getParentEntity() {
        return parent;
    }

    /** Null when there is no entry for the key. */
    protected abstract E findEntry(String key);
}
