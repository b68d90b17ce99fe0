/*
 * Wraps one SQLite database file in an asynchronous store: most operations are posted as runnables
 * to a private HandlerThread, so they run one at a time in call order and report to ResultCallback
 * on that worker thread. dropTable, createTable and deleteDatabase are the exceptions and run on
 * the caller's thread. Rows carry their properties in TEXT columns that are added as needed, plus
 * a jsi_key_type column listing each property's name and type tag, which readCursor uses to
 * rebuild typed values. init must run first to set the shared directory, and open must be posted
 * before other work, since it creates the handle and the cursor map. Queries, inserts and deletes
 * also require a transaction opened with beginTransaction.
 */
package app.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatatypeMismatchException;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncSQLiteDB {

    /**
     * Failure kinds passed to ResultCallback.onError; the failing checks below each report one of
     * these.
     */
    public enum ErrorCode {
        OpenDatabaseError,
        DeleteDatabaseError,
        DatabaseClosedError,
        VersionDowngradeError,
        OutOfTransactionError,
        DatatypeMismatchError,
        InvalidArgsError,
        DatabaseOperateError,
        CursorMoveError
    }
    /**
     * Receives results of posted operations on the worker thread; onSuccess gets a flat list whose
     * shape depends on the operation, such as alternating property names and values for a row.
     */
    public interface ResultCallback {
        void onSuccess(ArrayList<Object> data);
        void onError(ErrorCode status, String msg);
    }

    /**
     * Used by open, which calls onSuccessStrings with the existing table names only when the
     * stored version is raised, before its regular onSuccess.
     */
    public interface StringArrayCallback extends ResultCallback {
        void onSuccessStrings(String[] data);
    }
    /**
     * Null until openDatabase succeeds, and again after close or a failed open; posted operations
     * check it before touching SQLite.
     */
    private SQLiteDatabase database;
    /**
     * Source of cursor ids; openDatabase replaces it, so ids restart from 1 after each open.
     */
    private AtomicInteger operationIds;
    /**
     * Cursors kept by openCursor, keyed by their id, until closeCursor closes and removes them;
     * created by openDatabase.
     */
    private ConcurrentHashMap<Integer, Cursor> cursors;
    /**
     * Nesting count of beginTransaction calls; only the outermost begin and its matching end reach
     * SQLite. It is changed only on the worker thread.
     */
    private int transactionDepth;
    /**
     * Posts to workerThread's looper, where every queued runnable runs serially.
     */
    private Handler handler;
    private HandlerThread workerThread;

    /**
     * Shared by all instances and set by init; null before init runs.
     */
    private static String databaseDir;


    /**
     * Starts a dedicated worker thread named after the database; the name only labels the thread,
     * and the file is chosen later by open.
     */
    public AsyncSQLiteDB(String name) {
        operationIds = new AtomicInteger(0);
        transactionDepth = 0;
        workerThread = new HandlerThread("JSIAsyncSQLite:" + name);
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
    }

    /**
     * Must be called before open or deleteDatabase; creates the JSIDatabase folder under the app's
     * data directory if it is absent.
     */
    public static void init(Context context) {
        databaseDir = context.getApplicationInfo().dataDir + "/JSIDatabase/";
        new File(databaseDir).mkdirs();
    }

    /**
     * Wraps a name in double quotes and doubles any inner quote, so a"b becomes "a""b"; used for
     * table and column names built into SQL text.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }


    /**
     * Opening runs on the worker thread, so open returns at once and the callback reports the
     * outcome later.
     */
    public void open(final String name, final int version,
                             final StringArrayCallback callback) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Holding the instance lock keeps deleteDatabase from deleting the file while it
                // is being opened.
                synchronized (AsyncSQLiteDB.this) {
                    openDatabase(name, version, callback);
                    Log.d("JSI", "AsyncSQLiteDB open()");
                }
            }
        });
    }

    /**
     * Closes the database on the worker thread after all earlier posted work, then stops that
     * thread and clears handler, so the instance is not reused afterwards.
     */
    public void close() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (database != null) {
                    Log.d("JSI", "AsyncSQLiteDB close()");
                    database.close();
                }
                database = null;
            }
        });
        // quitSafely lets messages already queued, including the close just posted, run before the
        // looper stops; on older releases the thread is left running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            workerThread.quitSafely();
        }
        handler = null;
    }

    /**
     * Drops queued operations that have not started yet, then deletes the file on the caller's
     * thread while holding the lock that open also takes.
     */
    public int deleteDatabase(String name) {
        // Removes every pending runnable of this instance, so queued inserts or queries that have
        // not started will never call their callbacks.
        handler.removeCallbacksAndMessages(null);
        synchronized (AsyncSQLiteDB.this) {
            Log.i("JSI", "AsyncSQLiteDB.deleteDatabase() name:" + name);
            File file = new File(databaseDir, name);
            // Returns 0 when SQLite removed the file and -1 otherwise.
            return SQLiteDatabase.deleteDatabase(file) ? 0 : -1;
        }
    }

    /**
     * Only the first of nested calls opens a SQLite transaction; later ones just raise the count.
     * Does nothing while the database is closed.
     */
    public void beginTransaction() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (database != null) {
                    if (transactionDepth == 0) {
                        database.beginTransaction();
                        Log.i("JSI", "AsyncSQLiteDB beginTransaction");
                    }
                    transactionDepth += 1;
                }
            }
        });
    }

    public void endTransaction() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (database != null) {
                    // When the count returns to 0 the SQLite transaction is marked successful and
                    // ended, committing all work done since the outermost begin.
                    transactionDepth -= 1;
                    if (database.inTransaction() && transactionDepth == 0) {
                        Log.i("JSI", "AsyncSQLiteDB endTransaction");
                        database.setTransactionSuccessful();
                        database.endTransaction();
                    }
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread, unlike the posted operations; returns 0 on
     * success and -1 when the database is closed or SQLite fails.
     */
    public int dropTable(String tableName) {
        Log.d("JSI", CallerInfo.describe());
        if (database == null) {
            return -1;
        }

        String sql = String.format(
                "DROP TABLE IF EXISTS %s;",
                quoteIdentifier(tableName));

        Log.i("JSI", "AsyncSQLiteDB exec SQL: " + sql);
        try {
            database.execSQL(sql);
            return 0;
        } catch (Exception e) {
            Log.w("JSI", CallerInfo.describe() + " Failed to exec SQL: " + sql, e);
            return -1;
        }
    }
    /**
     * Runs on the caller's thread. Every table gets a jsi_key_type column for the per-row type
     * list plus one primary key column, keyPath or jsi_auto_keypath when keyPath is null. Returns
     * 0 or -1 like dropTable.
     */
    public int createTable(String tableName,
                                  String keyPath,
                                  boolean autoIncrement) {
        Log.d("JSI", CallerInfo.describe());
        if (database == null) {
            return -1;
        }

        String sql;

        String keyName = keyPath;
        if (keyName == null) {
            keyName = "jsi_auto_keypath";
        }
        // INTEGER PRIMARY KEY makes the key an alias of SQLite's rowid, which SQLite fills in when
        // no key is given; getTableSchemas reads the INTEGER type back as autoIncrement.
        String keyType = autoIncrement ? "INTEGER" : "TEXT";

        sql = String.format(
                "CREATE TABLE IF NOT EXISTS %s ('jsi_key_type' TEXT NOT NULL, %s %s PRIMARY KEY);",
                quoteIdentifier(tableName),
                quoteIdentifier(keyName), keyType);

        Log.i("JSI", "AsyncSQLiteDB exec SQL: " + sql);
        try {
            database.execSQL(sql);
            return 0;
        } catch (Exception e) {
            Log.w("JSI", CallerInfo.describe() + " Failed to exec SQL: " + sql, e);
            return -1;
        }
    }

    public int openCursor(final ResultCallback callback,
                                 final String table, final String key, final String val) {
        // The id is taken on the caller's thread so it can be returned before the query runs; it
        // starts at 1, and queryInternal keeps the cursor only for a positive id.
        int id = operationIds.incrementAndGet();
        handler.post(new Runnable() {
            @Override
            public void run() {
                queryInternal(id, callback, table, key, val, true);
            }
        });
        return id;
    }

    /**
     * Moves an open cursor by offset rows relative to its current position and reports the row
     * there as name/value pairs; moving past the last row yields an empty list.
     */
    public void moveCursor(final int id, final ResultCallback callback,
                                  final int offset) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = cursors.get(id);
                if (cursor == null || cursor.isClosed()) {
                    callback.onError(ErrorCode.CursorMoveError, "The cursor is closed.");
                    return;
                }

                cursor.move(offset);

                Log.i("JSI", "AsyncSQLiteDB move cursor id: " + id);
                ArrayList<Object> result = readCursor(cursor);
                callback.onSuccess(result);
            }
        });
    }

    /**
     * Unknown or already closed ids are ignored without a report.
     */
    public void closeCursor(final int id) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = cursors.get(id);
                if (cursor == null || cursor.isClosed()) {
                    return;
                }

                Log.i("JSI", "AsyncSQLiteDB close cursor id: " + id);

                cursor.close();
                cursors.remove(id);
            }
        });
    }

    /**
     * props is a flat list of property names and values, such as "id", 5, "name", "a"; the work
     * runs on the worker thread and reports through callback.
     */
    public void insert(final ResultCallback callback,
                              final boolean updateIfExists, final String table, final String key, final String val, final Object... props) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                insertOrUpdate(callback, updateIfExists, table, key, val, props);
            }
        });
    }
    /**
     * Posts deleteByKey; the outcome arrives through callback.
     */
    public void deleteRow(final ResultCallback callback,
                                 final String table, final String key, final String val) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                deleteByKey(callback, table, key, val);
            }
        });
    }
    /**
     * Posts deleteAllRows; the outcome arrives through callback.
     */
    public void clearTable(final ResultCallback callback,
                                 final String table) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                deleteAllRows(callback, table);
            }
        });
    }

    /**
     * Reports only the first matching row; with val null the whole table is read and still just
     * its first row returned. Id 0 makes queryInternal close the cursor.
     */
    public void query(final ResultCallback callback,
                             final String tableName,
                             final String key, final String val) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                queryInternal(0, callback, tableName, key, val, false);
            }
        });
    }

    /**
     * Requires an open transaction and reports an empty list on completion.
     */
    private void deleteAllRows(ResultCallback callback,
                               String tableNname) {
        Log.i("JSI", CallerInfo.describe());
        if (database == null) {
            Log.w("JSI", CallerInfo.describe() +"Database is closed.");
            callback.onError(ErrorCode.DatabaseClosedError, "Database is closed.");
            return;
        }
        if (!database.inTransaction()) {
            Log.w("JSI", CallerInfo.describe() +"Failed to clear data, not in transaction.");
            callback.onError(ErrorCode.OutOfTransactionError, "Failed to clear data, not in transaction.");
            return;
        }
        String sql = "delete from " + quoteIdentifier(tableNname);

        Log.i("JSI", "AsyncSQLiteDB exec SQL: " + sql);
        try {
            database.execSQL(sql);
        } catch (Exception e) {
            Log.w("JSI", CallerInfo.describe() + " Failed to exec SQL: " + sql, e);
        }
        callback.onSuccess(new ArrayList<Object>());
    }

    /**
     * Deletes rows whose key column equals val, bound as a string argument; deleting no rows still
     * counts as success. key must be non-empty here, unlike queryInternal, which falls back to
     * jsi_auto_keypath.
     */
    private void deleteByKey(ResultCallback callback,
                             String tableName, String key, String val) {
        Log.i("JSI", CallerInfo.describe());
        if (database == null) {
            Log.w("JSI", CallerInfo.describe() +"Database is closed.");
            callback.onError(ErrorCode.DatabaseClosedError, "Database is closed.");
            return;
        }
        if (!database.inTransaction()) {
            Log.w("JSI", CallerInfo.describe() +"Failed to append data, not in transaction.");
            callback.onError(ErrorCode.OutOfTransactionError, "Failed to append data, not in transaction.");
            return;
        }
        if (key == null || key.isEmpty()) {
            Log.w("JSI", CallerInfo.describe() +"Failed to append data, not in transaction.");
            callback.onError(ErrorCode.InvalidArgsError, "Failed to append data, not in transaction.");
            return;
        }
        String whereClause = quoteIdentifier(key) + "=?";
        String[] whereArgs = { val };
        try {
            database.delete(quoteIdentifier(tableName),
                    whereClause,
                    whereArgs);
        } catch (SQLiteException e) {
            Log.w("JSI", CallerInfo.describe(), e);
            callback.onError(ErrorCode.DatabaseOperateError, e.getMessage());
            return;
        }

        callback.onSuccess(new ArrayList<Object>());
    }

    private void insertOrUpdate(ResultCallback callback,
                                boolean updateIfExists, String tableName,
                                String key, String val, Object... values) {
        Log.i("JSI", CallerInfo.describe());
        // An object with no properties comes with no props at all.
        if (values == null) {
            values = new Object[0];
        }
        // Props must pair up, two entries per property.
        if (values.length % 2 != 0) {
            Log.w("JSI", CallerInfo.describe() +"Invalid props: object[key,value] % 2 != 0");
            callback.onError(ErrorCode.InvalidArgsError, "Invalid props: object[key,value] % 2 != 0");
            return;
        }

        if (database == null) {
            Log.w("JSI", CallerInfo.describe() +"Database is closed.");
            callback.onError(ErrorCode.DatabaseClosedError, "Database is closed.");
            return;
        }
        if (!database.inTransaction()) {
            Log.w("JSI", CallerInfo.describe() +"Failed to append data, not in transaction.");
            callback.onError(ErrorCode.OutOfTransactionError, "Failed to append data, not in transaction.");
            return;
        }

        // keyPath only matters for the update branch, where it names the column matched against
        // val.
        String keyPath =  "jsi_auto_keypath";
        if (key != null && !key.isEmpty()) {
            keyPath = key;
        }

        String allkeys;
        try {
            // Reads the current columns so new ones can be added; allKeys becomes JSON text like
            // ["jsi_key_type","id"]. Matching the name with its surrounding quotes keeps id from
            // matching inside a column such as uid.
            JSONObject tables = getTableSchemas(database, new String[]{tableName});
            allkeys = tables.getJSONObject(tableName).getJSONArray("allKeys").toString();
        } catch (Exception e) {
            Log.w("JSI", CallerInfo.describe(), e);
            callback.onError(ErrorCode.DatabaseOperateError, e.getMessage());
            return;
        }

        ArrayList<String> alterSqls = new ArrayList<String>();
        ContentValues contentValues = new ContentValues();
        String valueTypes = "";
        // Builds the type list as it goes: props "id", 5, "name", "a" leave valueTypes as
        // id:I;name:S; and ContentValues holding both values. Float is widened to double and
        // tagged D, Boolean is stored by SQLite as 1 or 0 and tagged B, and anything unmatched is
        // cast to String and tagged S.
        for (int i = 0; i < values.length; i += 2) {
            String columnName = (String)values[i];
            Object value = values[i+1];

            // add a TEXT column for every property the table does not have yet
            if (!allkeys.contains("\"" + columnName + "\"")) {
                // The statements are only collected here and run inside the try below, so a schema
                // failure is reported through callback.
                String alterSql = "ALTER TABLE " + quoteIdentifier(tableName) + " ADD COLUMN " + quoteIdentifier(columnName) + " " + "TEXT" + ";";
                alterSqls.add(alterSql);
            }
            String columnTypeKey = columnName;
            String quotedColumn = quoteIdentifier(columnName);
            if (value == null) {
                valueTypes += columnTypeKey + ":N;";
                contentValues.putNull(quotedColumn);
            } else if (value instanceof Integer) {
                valueTypes += columnTypeKey + ":I;";
                contentValues.put(quotedColumn, (Integer)value);
            } else if (value instanceof Double || value instanceof Float) {
                valueTypes += columnTypeKey + ":D;";
                contentValues.put(quotedColumn, ((Number)value).doubleValue());
            } else if (value instanceof Boolean) {
                valueTypes += columnTypeKey + ":B;";
                contentValues.put(quotedColumn, (Boolean)value);
            } else if (value instanceof Long) {
                valueTypes += columnTypeKey + ":L;";
                contentValues.put(quotedColumn, (Long)value);
            } else {
                valueTypes += columnTypeKey + ":S;";
                contentValues.put(quotedColumn, (String)value);
            }
        }
        // Stored with the row so readCursor can restore each value's original type from the TEXT
        // columns.
        contentValues.put("jsi_key_type", valueTypes);

        long insertRowId = -1L;
        try {
            // Runs before the insert because the new columns must exist for it.
            for (String sql : alterSqls) {
                Log.i("JSI", "AsyncSQLiteDB exec SQL: " + sql);
                database.execSQL(sql);
            }

            // CONFLICT_IGNORE returns -1 instead of throwing when the primary key already exists,
            // which is the cue to update.
            insertRowId = database.insertWithOnConflict(quoteIdentifier(tableName), null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
            if (insertRowId < 0 && updateIfExists) {
                // update returns a row count, not a row id, so from here insertRowId holds either
                // a new row id or that count.
                insertRowId = database.update(
                        quoteIdentifier(tableName),
                        contentValues,
                         quoteIdentifier(keyPath) + "=?",
                        new String[] {val}
                );
            }
            if (insertRowId < 0) {
                callback.onError(ErrorCode.DatabaseOperateError, "Failed to insert or update");
                return;
            }
            ArrayList<Object> result = new ArrayList<Object>();
            // The caller's key value, not the SQLite row id, is what onSuccess receives.
            result.add(val);
            callback.onSuccess(result);
        } catch (SQLiteDatatypeMismatchException e) {
            Log.w("JSI", CallerInfo.describe() + " Failed to alter table: " + tableName, e);
            callback.onError(ErrorCode.DatatypeMismatchError, "Failed to alter table: " + tableName + ". " + e.getMessage());
            return;
        } catch (Exception e) {
            Log.w("JSI", CallerInfo.describe() + " Failed to alter table: " + tableName, e);
            callback.onError(ErrorCode.DatabaseOperateError, "Failed to alter table: " + tableName + ". " + e.getMessage());
            return;
        }
    }


    /**
     * Opens or creates the file under databaseDir and resets the cursor map and id counter. With
     * version 0 or less no version check runs. A stored version above the requested one fails with
     * VersionDowngradeError; a lower one is raised to the requested value and the table names go
     * to onSuccessStrings first. Example: stored 1 and requested 2 calls onSuccessStrings then
     * onSuccess; both 2 calls only onSuccess, whose list holds one string, the JSON schema of all
     * tables.
     */
    private void openDatabase(String name, int version, StringArrayCallback callback) {
        Log.i("JSI", CallerInfo.describe());
        try {
            database = SQLiteDatabase.openOrCreateDatabase(new File(databaseDir, name), null);
            cursors = new ConcurrentHashMap<Integer, Cursor>();

            operationIds = new AtomicInteger(0);
            int v = database.getVersion();
            if (version > 0) {
                if (v > version) {
                    String errorStr = "The requested version ("
                            + version + ") is less than the existing version ("
                            + v + ").";
                    callback.onError(ErrorCode.VersionDowngradeError, errorStr);
                    return;
                }

                if (v < version) {
                    database.setVersion(version);
                    callback.onSuccessStrings(getTableNames(database));
                }
            }

            String []tables = getTableNames(database);
            JSONObject tableDefine = getTableSchemas(database, tables);


            ArrayList<Object> result = new ArrayList<Object>();
            result.add(tableDefine.toString());
            callback.onSuccess(result);
        } catch (Exception e) {
            Log.e("JSI", "AsyncSQLiteDB.openSQLiteDB() Failed to open SqliteDB " + name, e);
            if (database != null) {
                database.close();
                database = null;
            }
            callback.onError(ErrorCode.OpenDatabaseError, e.getMessage());
        }
    }


    /**
     * Shared by query and openCursor. val is bound as a string, and the first row, if any, is read
     * into name/value pairs. Only openCursor's positive id keeps the cursor for moveCursor;
     * otherwise it is closed before the callback.
     */
    private void queryInternal(int id, ResultCallback callback, String tableName,
                               String key, String val, boolean isCursor) {
        Log.i("JSI", "AsyncSQLiteDB.querySQLiteDB() table=" + tableName + " key=" + key);

        if (database == null) {
            Log.w("JSI", CallerInfo.describe() +"Database is closed.");
            callback.onError(ErrorCode.DatabaseClosedError, "Database is closed.");
            return;
        }
        if (!database.inTransaction()) {
            Log.w("JSI", CallerInfo.describe() +"Failed to append data, not in transaction.");
            callback.onError(ErrorCode.OutOfTransactionError, "Failed to append data, not in transaction.");
            return;
        }
        // An empty key means the table uses the generated key column from createTable.
        if (key == null || key.isEmpty()) {
            key = "jsi_auto_keypath";
        }

        ArrayList<Object> result = new ArrayList<Object>();
        Cursor cursor;
        String whereClause = val == null ? null : quoteIdentifier(key) + "=?";
        String[] selectionArgs = val == null ? null : new String[]{val};
        try {
            cursor = database.query(
                    quoteIdentifier(tableName),
                    null, // All columns
                    whereClause,
                     selectionArgs, // Values for the selection
                    null, // don't group the rows
                    null, // don't filter by row groups
                    null // The sort order
            );
        } catch (SQLiteException e) {
            Log.w("JSI", CallerInfo.describe(), e);
            callback.onError(ErrorCode.DatabaseOperateError, e.getMessage());
            return;
        }
        Log.i("JSI", "cursor count=" + cursor.getCount());

        // moveToFirst leaves a kept cursor on the first row, the position that moveCursor offsets
        // count from.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = readCursor(cursor);
        }
        if (isCursor && id > 0) {
            cursors.put(id, cursor);
            Log.i("JSI", "AsyncSQLiteDB open cursor id: " + id);
        } else {
            cursor.close();
        }
        callback.onSuccess(result);
    }

    /**
     * Rebuilds one row from its jsi_key_type list: id:I;name:S; yields ["id", intValue, "name",
     * stringValue]. Only columns named in that list come back, in list order, so the key column
     * appears only if it was among the stored props. Returns an empty list when the cursor is past
     * the last row.
     */
    private ArrayList<Object> readCursor(Cursor cursor) {
        ArrayList<Object> result = new ArrayList<Object>();
        if (!cursor.isAfterLast()) {
            String valueTypes = cursor.getString(cursor.getColumnIndex("jsi_key_type"));

            for (String type : valueTypes.split(";")) {
                // a row stored without properties has an empty type list
                if (type.isEmpty()) {
                    continue;
                }
                String sk = type.split(":")[0];
                String stype = type.split(":")[1];

                // skip properties whose column is missing from the table
                int columnIndex = cursor.getColumnIndex(sk);
                if (columnIndex < 0) {
                    continue;
                }

                Object value = null;
                switch (stype) {
                    case "N":
                        value = null;
                        break;
                    case "I":
                        value = cursor.getInt(columnIndex);
                        break;
                    case "D":
                        value = cursor.getDouble(columnIndex);
                        break;
                    case "B":
                        // Booleans come back from SQLite as 1 or 0.
                        value = cursor.getInt(columnIndex) != 0;
                        break;
                    case "L":
                        value = cursor.getLong(columnIndex);
                        break;
                    // Unknown tags fall through to the string reader.
                    default:
                    case "S":
                        value = cursor.getString(columnIndex);
                        break;

                }
                result.add(sk);
                result.add(value);
            }
        }
        return result;
    }



    /**
     * Lists tables from sqlite_master, leaving out the platform's android_metadata and SQLite's
     * sqlite_sequence.
     */
    private String[] getTableNames(SQLiteDatabase database) {
        ArrayList<String> tables = new ArrayList<String>();

        String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN " +
                "('android_metadata', 'sqlite_sequence')";
        Log.i("JSI", "AsyncSQLiteDB exec SQL: " + sql);

        Cursor cursor = database.rawQuery(sql, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String tablename = cursor.getString(cursor.getColumnIndex("name"));
            tables.add(tablename);
            cursor.moveToNext();
        }
        cursor.close();
        String[] tableNames = tables.toArray(new String[0]);
        Log.d("JSI", CallerInfo.describe() + " tablenames=" + Arrays.toString(tableNames));

        return tableNames;
    }

    private JSONObject getTableSchemas(SQLiteDatabase database,
                                       String[] tableNames) throws JSONException {

        // query Schema
        JSONObject tableDefine = new JSONObject();
        for (String tableName : tableNames) {
            JSONObject fields = new JSONObject();
            JSONArray allKeys = new JSONArray();
            fields.put("storeName", tableName);
            String sql = String.format("PRAGMA table_info(%s);", quoteIdentifier(tableName));
            Cursor cursor = database.rawQuery(sql, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String fieldName = cursor.getString(cursor.getColumnIndex("name"));
                if (fieldName.equals("jsi_auto_keypath")) {
                    fieldName = "";
                } else {
                    allKeys.put(fieldName);
                }
                int pk = cursor.getInt(cursor.getColumnIndex("pk"));
                // pk is 1 for the primary key column; an INTEGER key reports autoIncrement true.
                if (pk == 1) {
                    String fieldType = cursor.getString(cursor.getColumnIndex("type"));
                    boolean autoIncrement = fieldType.equals("INTEGER");
                    fields.put("keyPath", fieldName);
                    fields.put("autoIncrement", autoIncrement);
                }
                cursor.moveToNext();
            }
            cursor.close();
            fields.put("allKeys", allKeys);
            tableDefine.put(tableName,fields);
        }
        return tableDefine;
    }

}
