/*
 * A single shared SQLite helper over one table of (module, key, value) rows, with at most one row
 * per module and key. A URI's path picks the rows: one segment selects a whole module and two
 * segments select one key in it. The segments become the selection arguments, and SqlUtils
 * combines them with any selection the caller passes. insert needs both segments and inserts or
 * updates the row.
 */
package app.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

/**
 * The app's preference store: one SQLite table of (module, key, value) rows. Its URIs are
 * content://<authority>/<module>[/<key>].
 */
public class TrayStore extends SQLiteOpenHelper {
    static final String TABLE = "TrayPreferences";
    static final String MODULE = "MODULE";
    static final String KEY = "KEY";
    static final String VALUE = "VALUE";
    /**
     * Created lazily inside the synchronized open, so every caller shares one helper.
     */
    private static TrayStore instance;

    private TrayStore(Context context) {
        super(context, "tray.db", null, 1);
    }

    public static synchronized TrayStore open(TrayHost host) {
        if (instance == null) {
            // Built from the application context, so the shared instance is not tied to whichever
            // context opened it first.
            instance = new TrayStore(host.getContext().getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint keeps at most one row per module and key pair.
        db.execSQL("CREATE TABLE " + TABLE + " (" + MODULE + " TEXT NOT NULL, " + KEY + " TEXT NOT NULL, "
                + VALUE + " TEXT, UNIQUE (" + MODULE + ", " + KEY + "))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The rows of the uri's module, or of its key, within sel. */
    private static String selection(Uri uri, String sel) {
        return SqlUtils.andSelection(uri.getPathSegments().size() > 1 ? MODULE + "=? AND " + KEY + "=?" : MODULE + "=?", sel);
    }

    private static String[] selectionArgs(Uri uri, String[] selArgs) {
        List<String> segments = uri.getPathSegments();
        return SqlUtils.concatArgs(segments.toArray(new String[0]), selArgs);
    }

    public Cursor query(Uri uri, String[] projection, String sel, String[] selArgs, String sortOrder) {
        return getReadableDatabase().query(TABLE, projection, selection(uri, sel), selectionArgs(uri, selArgs),
                null, null, sortOrder);
    }

    /** Inserts or updates the value of the uri's module and key. */
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(MODULE, uri.getPathSegments().get(0));
        // Reading segment 1 throws IndexOutOfBoundsException for a URI with only a module segment.
        row.put(KEY, uri.getPathSegments().get(1));
        int result = SqlUtils.upsert(getWritableDatabase(), TABLE, selection(uri, null), selectionArgs(uri, null),
                row, new String[] {MODULE, KEY});
        // A negative upsert result is reported as null; otherwise the request URI is returned.
        return result < 0 ? null : uri;
    }

    public int delete(Uri uri, String sel, String[] selArgs) {
        return getWritableDatabase().delete(TABLE, selection(uri, sel), selectionArgs(uri, selArgs));
    }
}
