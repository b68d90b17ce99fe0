/*
 * Wraps one named SQLite database file with a single writable connection that is opened on demand
 * and capped in size. execute and query both fetch the connection through getDb, so callers never
 * open it themselves, and query converts result rows into a JSON string. A schema version change
 * drops every user table through the open connection and then calls onCreate, which creates
 * nothing, so the database comes back empty. Every public method except the two SQLiteOpenHelper
 * callbacks is synchronized on the helper, so calls on one instance never overlap.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class CachedSqliteHelper extends SQLiteOpenHelper{
    private SQLiteDatabase database;
    private String dbName;
    /**
     * Default cap of 2048 * 1024 * 1024 = 2147483648 bytes.
     */
    private long maxSizeBytes = 2048L * 1024 * 1024;
    private Context context;

    public CachedSqliteHelper(Context context, String name, int version, long maxSizeBytes){
        super(context, name, null, version);
        this.dbName = name;
        // Only -1 keeps the default cap; any other value, 0 and other negatives included, is later
        // passed to setMaximumSize as given.
        this.maxSizeBytes = (maxSizeBytes == -1L) ? this.maxSizeBytes : maxSizeBytes;
        this.context = context;
    }

    /**
     * Creates no tables, so the schema comes only from SQL run through execute; onUpgrade calls
     * this after dropping every table.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
    }

    /**
     * The transaction is marked successful only if execSQL returns, so a failing statement is
     * rolled back and its exception reaches the caller after endTransaction.
     */
    public synchronized void execute(String sql) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Closes the connection before removing the file so no open handle points at it; the next
     * getDb creates a new, empty database under the same name.
     */
    public synchronized boolean deleteDb(){
        closeDb();

        return context.deleteDatabase(dbName);
    }

    /**
     * Returns at once when a connection is open. Otherwise it calls getWritableDatabase up to
     * twice: a success breaks out immediately, while a SQLiteException is kept and followed by a
     * 30 ms pause, and the second attempt first deletes the database file. If database is still
     * null after both attempts, the last exception is rethrown instead of returning false.
     */
    public synchronized boolean openDb(){
        if(database != null && database.isOpen())
            return true;

        SQLiteException error = null;
        for(int i = 0; i < 2; i++) {
            try {
                if(i>0){
                    // Retry after deleting the database file.
                    deleteDb();
                }

                database = getWritableDatabase();
                break;
            } catch (SQLiteException e) {
                error = e;
            }

            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // Restore the interrupt flag.
                Thread.currentThread().interrupt();
            }
        }
        // Ensure for an error to occur if the database was never opened.
        if(database == null)
            throw error;

        // The cap is applied after each successful open here, so a reopened connection gets it
        // again.
        database.setMaximumSize(maxSizeBytes);
        return true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        if(oldVersion != newVersion) {
            // The tables are dropped through the open connection; deleting the file under it
            // would leave this connection on an unlinked file.
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
                    + " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
            while (c.moveToNext()) {
                // Doubles embedded double quotes before quoting, so a table named x"y is dropped
                // as "x""y".
                db.execSQL("DROP TABLE \"" + c.getString(0).replace("\"", "\"\"") + "\"");
            }
            c.close();

            onCreate(db);
        }
    }

    /**
     * Returns JSON shaped as {"rows":{"length":n,"item":[...]}}, with one object per row keyed by
     * column name plus "ctn", the zero-based row index. Text, integer and float columns become
     * string, long and double; NULL, blob and any other type are only logged, so that key is
     * missing from the row. Any exception is swallowed: if it happens before the rows are
     * attached, the result is "{}", and the transaction is rolled back because it was never marked
     * successful.
     */
    public synchronized String query(String sql, String[] args) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        Cursor c = null;

        JSONObject rows = new JSONObject();
        JSONArray items = new JSONArray();
        JSONObject ret = new JSONObject();
        try {
            c = db.rawQuery(sql, args);
            if(c.getCount() != 0) {
                if(c.moveToFirst()) {
                    int index = 0;
                    do {
                        String[] values = c.getColumnNames();
                        JSONObject item = new JSONObject();
                        for(int i = 0; i < values.length; i++){
                            int type = c.getType(i);
                            switch(type) {
                                case Cursor.FIELD_TYPE_STRING:
                                    item.put(values[i], c.getString(i));
                                    break;
                                case Cursor.FIELD_TYPE_INTEGER:
                                    item.put(values[i], c.getLong(i));
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    item.put(values[i], c.getDouble(i));
                                    break;
                                default:
                                    Log.d("SqlDatabaseSupplier", "cursor.getType is not support:" + type);
                                    break;
                            }
                        }

                        // Append the record index.
                        item.put("ctn", index++);
                        items.put(item);
                    }
                    while (c.moveToNext());
                }
            }

            rows.put("length", items.length());
            rows.put("item", items);
            ret.put("rows", rows);

            db.setTransactionSuccessful();
            return ret.toString();
        } catch (Exception e) {
            return ret.toString();
        } finally {
            if (c != null) {
                c.close();
            }
            db.endTransaction();
        }
    }

    /**
     * database is reset to null only when it was open, which makes the next openDb perform a fresh
     * open.
     */
    public synchronized void closeDb(){
        if(database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }

    /**
     * openDb reports failure by throwing rather than by returning false, so its result needs no
     * check here.
     */
    public synchronized SQLiteDatabase getDb(){
        openDb();

        return database;
    }
}
