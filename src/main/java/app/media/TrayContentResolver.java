/*
 * A ContentResolver subclass that serves record queries, inserts and deletes from a TrayStore,
 * instead of going through content providers. The store is opened from the host when the resolver
 * is built. Queries pass straight to the store. Inserts and deletes time the store call with the
 * uptime clock and log its duration with the URI. The provider acquire and release hooks throw
 * AbstractMethodError, so any base-class path that needs a real provider fails there.
 */
package app.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.SystemClock;

public class TrayContentResolver extends ContentResolver {

    //constructor
    public TrayContentResolver(TrayHost host) {
        super(host.getContext());
        this.host = host;
        int appTargetSDK = host.getAppInfo().targetSdkVersion;
        // The store is opened once here and reused by every call; insert and delete throw
        // IllegalArgumentException naming the URL if it is null.
        store = TrayStore.open(host);
    }

    public Cursor queryRecords(Uri uri, String[] projection, String sel, String[] selArgs,String sortOrder, boolean prefetch) {
        // Delegates with a null CancellationSignal.
        return queryRecordsWithSignal(uri, projection, sel, selArgs, sortOrder, null, prefetch);
    }
    public Cursor queryRecordsWithSignal(Uri uri, String[] projection, String sel, String[] selArgs,String sortOrder, CancellationSignal signal, boolean prefetch) {
        // The signal and prefetch flag are not passed on; the store receives only the URI,
        // projection, selection and sort order.
        return store.query(uri, projection, sel, selArgs, sortOrder);
    }
    public Uri insertRecord(Uri uri, ContentValues values, boolean stableResolver) {
        if (store != null) {
                // uptimeMillis is monotonic, so the logged duration is not affected by wall-clock
                // changes.
                long time1 = SystemClock.uptimeMillis();
                Uri r = store.insert(uri, values);
                long time2 = SystemClock.uptimeMillis();
                android.util.Log.d("TrayContentResolver", "insert, durationMillis:" + (time2 - time1) + ",url:" + uri);
                return r;
        }
        throw new java.lang.IllegalArgumentException("Unknown URL " + uri);
    }
    public int deleteRecords(Uri uri, String sel, String[] selArgs, boolean prefetch) {
        if (store != null) {
                long time1 = SystemClock.uptimeMillis();
                int r = store.delete(uri, sel, selArgs);
                long time2 = SystemClock.uptimeMillis();
                android.util.Log.d("TrayContentResolver", "delete, durationMillis:" + (time2 - time1) + ",url:" + uri);
                return r;
        }
        throw new java.lang.IllegalArgumentException("Unknown URL " + uri);
    }
    protected android.content.IContentProvider acquireProvider(android.content.Context context, String name) {
        throw new AbstractMethodError();
    }
    protected android.content.IContentProvider acquireUnstableProvider(android.content.Context context, String name) {
        throw new AbstractMethodError();
    }
    public boolean releaseProvider(android.content.IContentProvider provider) {
        throw new AbstractMethodError();
    }
    public boolean releaseUnstableProvider(android.content.IContentProvider provider) {
        throw new AbstractMethodError();
    }
    public void unstableProviderDied(android.content.IContentProvider provider) {
        throw new AbstractMethodError();
    }

    private final TrayHost host;
    private TrayStore store = null;
}
