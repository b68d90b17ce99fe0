/*
 * Reads and writes one domain's rows as content uris built from the package name plus ".tray", the
 * domain and an optional key. Storage sends each query, insert or delete either straight to the
 * TrayContentResolver that setSingleProcessMode installs, or through the app's ContentResolver. A
 * null key leaves the key segment off the uri, and getAll and clear use that form.
 */
package app.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The localStorage of one domain, kept in the app's TrayStore. In single process mode the store is
 * used directly, through TrayContentResolver; otherwise through the app's preference provider.
 */
public class DomainPreferences extends KeyedStringSource<DomainPreferences.Storage> {

    public DomainPreferences(Context context, String domain) {
        // A null domain falls back to the package name.
        super(new Storage(context, domain != null ? domain : context.getPackageName()), 1);
    }

    public void setSingleProcessMode(boolean singleProcess) {
        // Each call swaps the target of later calls; false returns them to the ContentResolver.
        getParentEntity().direct = singleProcess ? new TrayContentResolver(new TrayHost(getParentEntity().context)) : null;
    }

    @Override
    protected ConfigEntry findEntry(String key) {
        List<ConfigEntry> found = getParentEntity().read(key);
        // No rows gives null. When several rows come back, the first wins.
        return found.isEmpty() ? null : found.get(0);
    }

    public Collection<ConfigEntry> getAll() {
        return getParentEntity().read(null);
    }

    public void put(String key, String value) {
        ContentValues values = new ContentValues();
        // Only the value column is set, because the key travels in the uri.
        values.put(TrayStore.VALUE, value);
        getParentEntity().insert(key, values);
    }

    public void remove(String key) {
        getParentEntity().delete(key);
    }

    public void clear() {
        getParentEntity().delete(null);
    }

    /** A domain's rows of the store. */
    static class Storage extends StorageScopedEntity {
        final Context context;
        TrayContentResolver direct;

        Storage(Context context, String domain) {
            super(domain, StorageScope.USER);
            this.context = context;
        }

        /** The domain's uri, or its key's when key is not null. */
        private Uri uri(String key) {
            Uri.Builder builder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(context.getPackageName() + ".tray").appendPath(getName());
            return key == null ? builder.build() : builder.appendPath(key).build();
        }

        List<ConfigEntry> read(String key) {
            List<ConfigEntry> entries = new ArrayList<>();
            // ContentResolver.query can return null, which the loop below checks.
            // Try-with-resources closes the cursor, and skips closing when it is null.
            try (Cursor cursor = direct != null ? direct.queryRecords(uri(key), null, null, null, null, false)
                    : context.getContentResolver().query(uri(key), null, null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    // getColumnIndexOrThrow throws if a row set lacks either column.
                    entries.add(new ConfigEntry(cursor.getString(cursor.getColumnIndexOrThrow(TrayStore.KEY)),
                            cursor.getString(cursor.getColumnIndexOrThrow(TrayStore.VALUE))));
                }
            }
            return entries;
        }

        void insert(String key, ContentValues values) {
            if (direct != null) {
                direct.insertRecord(uri(key), values, true);
            } else {
                context.getContentResolver().insert(uri(key), values);
            }
        }

        void delete(String key) {
            if (direct != null) {
                direct.deleteRecords(uri(key), null, null, false);
            } else {
                context.getContentResolver().delete(uri(key), null, null);
            }
        }
    }
}
