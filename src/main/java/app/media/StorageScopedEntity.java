package app.media;

// A named entity tagged with a scope: DEVICE, USER or UNDEFINED.
public abstract class StorageScopedEntity implements DataSource<DataItem> {
    private String name;
    private StorageScope scope;

    /**
     * Neither name nor scope is checked, so either may be null. This class never reassigns them.
     */
    public StorageScopedEntity(String name, StorageScope scope) {
        this.name = name;
        this.scope = scope;
    }

    public String getName() {
        return this.name;
    }

    public StorageScope getScope() {
        return this.scope;
    }

    public enum StorageScope {
        UNDEFINED,
        USER,
        DEVICE,
    }
}
