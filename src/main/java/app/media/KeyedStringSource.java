/*
 * Looks up string values by key among ConfigEntry items held for a parent entity. A missing key
 * either throws KeyNotFoundException or yields a caller default, and the name shown comes from
 * that parent.
 */
package app.media;

public abstract class KeyedStringSource<T extends StorageScopedEntity>
        extends KeyedCollection<ConfigEntry, T>
{
    protected KeyedStringSource(T parent_ref, int initialCapacity)
    {
        super(parent_ref, initialCapacity);
    }

    /**
     * Falls back to else_val only when the key is missing; a found entry's getStringValue result
     * is returned as is.
     */
    public String getValueOr(String key_string, String else_val)
    {
        try {
            return getValue(key_string);
        }
        catch(KeyNotFoundException e) {
            return else_val;
        }

    }

    public String getValue(String key_string) throws KeyNotFoundException
    {
        ConfigEntry cve = findEntry(key_string);
        if(cve == null) {
            throw new KeyNotFoundException("Value for Key <%s> not found", key_string);
        }
        else
            return cve.getStringValue();
    }

    public String getName()
    {
        return getParentEntity().getName();
    }

    @Override
    public String toString()
    {
        return this.getClass().getSimpleName() + "(@" + Integer.toHexString(hashCode()) + "){" + "name=" + getName() + "}";
    }
}
