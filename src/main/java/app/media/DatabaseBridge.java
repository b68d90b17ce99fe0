/*
 * Each JavaScript-callable method turns a holder id and a physical name into a database file name,
 * then posts its work to one background HandlerThread. Because of this, every read and write of
 * dbHandles runs on that thread, in posting order. Results go back through JsPromise.resolve: 0 or
 * -1 for open, close, delete and execute, and a small JSON status carrying a TempStringStorage
 * token for queries. openDatabase only binds the holder to a DbHandle, and the file itself is
 * opened by CachedSqliteHelper on the first execute or query.
 */
package app.media;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.enhance.JavaInterfaces.JsPromise;
import com.solvetra.enhance.TempStringStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

// Exposes SQL databases to JavaScript. Owns the worker thread and the
// name->DBHandle map, and enforces the holder set's reference counting: when
// a target's bindings are released, its holder is removed from every DBHandle;
// any DBHandle left with no holders is closed.
public final class DatabaseBridge {

    private static final Set<String> ACCOUNT_SCOPED_DBS = new HashSet<String>() {{
        add("QLocalStorage");
    }};

    /**
     * Created once under the class lock in getInstance.
     */
    private static DatabaseBridge INSTANCE = null;

    // Resolves the id appended to database names at runtime.
    public interface DbIdResolver {
        /**
         * The returned id is appended after an underscore to form the file name.
         */
        String resolveId(int holder);
    }

    private Handler workHandler;
    private HandlerThread workHandleThread;
    private Context context;
    private DbIdResolver idResolver = null;
    /**
     * Touched only inside runnables posted to workHandler, so it is never accessed from two
     * threads at once.
     */
    private Map<String, DbHandle> dbHandles = new HashMap<String, DbHandle>();

    private DatabaseBridge(Context context) {
        this.context = context;
        workHandleThread = new HandlerThread("SqlDBThread");
        workHandleThread.start();
        Looper backworkLooper = workHandleThread.getLooper();
        workHandler = new Handler(backworkLooper);
    }

    @JavascriptInterface
    public void closeDatabase(final int holder, String phyName, final JsPromise promise) {
        final String dbName = buildDbName(holder, phyName);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dbHandles.containsKey(dbName)) {
                    closeHandle(holder, dbName);
                }
                promise.resolve(0);
            }
        });
    }

    @JavascriptInterface
    public void deleteDatabase(final int holder, String phyName, final JsPromise promise) {
        final String dbName = buildDbName(holder, phyName);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dbHandles.containsKey(dbName)) {
                    CachedSqliteHelper dbHelper = dbHandles.get(dbName).helper;
                    dbHelper.deleteDb();
                } else if (dbName != null) {
                    // A database that is not open is deleted by its file.
                    context.deleteDatabase(dbName);
                }
                promise.resolve(0);
            }
        });
    }

    @JavascriptInterface
    public void executeSql(final int holder, String phyName, final String sql, final JsPromise promise) {
        final String dbName = buildDbName(holder, phyName);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dbHandles.containsKey(dbName)) {
                        CachedSqliteHelper dbHelper = dbHandles.get(dbName).helper;
                        dbHelper.execute(sql);
                        promise.resolve(0);
                    } else {
                        Log.e("QSqlDBModule","executeSql error: db is not existed.");
                        promise.resolve(-1);
                    }
                } catch (Exception e) {
                    Log.e("QSqlDBModule","executeSql error:", e);
                    promise.resolve(-1);
                }
            }
        });
    }

    @JavascriptInterface
    public void openDatabase(final int holder, String phyName, final int dbVersion, final int szMax, final JsPromise promise) {
        final String dbName = buildDbName(holder, phyName);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dbName == null) {
                    Log.e("QSqlDBModule","openDatabase error: invalid db name.");
                    promise.resolve(-1);
                    return;
                }
                DbHandle dbHandle;
                if (dbHandles.containsKey(dbName)) {
                    dbHandle = dbHandles.get(dbName);
                } else {
                    dbHandle = new DbHandle(context, dbName, dbVersion, szMax);
                    dbHandles.put(dbName, dbHandle);
                }
                // Bind the holder to the DBHandle.
                dbHandle.holders.add(holder);
                promise.resolve(0);
            }
        });
    }

    @JavascriptInterface
    public void rawQuery(final int holder, String phyName, final String sql, final String argsJson, final JsPromise promise) {
        final String dbName = buildDbName(holder, phyName);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray collection = new JSONArray(argsJson);
                    int count = collection.length();
                    String[] args = null;
                    if(count > 0) {
                        args = new String[count];
                        for(int i = 0; i < count; ++i) {
                            args[i] = collection.getString(i);
                        }
                    }
                    if (dbHandles.containsKey(dbName)) {
                        DbHandle dbHandle = dbHandles.get(dbName);
                        CachedSqliteHelper dbHelper = dbHandle.helper;
                        String result = dbHelper.query(sql, args);

                        // Store the result and hand back its token.
                        int resultToken = TempStringStorage.store(result);
                        promise.resolve("{\"status\":0,\"pick_token\":" + resultToken + "}");
                    }
                    else {
                        promise.resolve("{\"status\":-1,\"pick_token\":" + -1 + "}");
                    }
                } catch (Exception e) {
                    Log.e("QSqlDBModule","rawQuery error:", e);
                    promise.resolve("{\"status\":-1,\"pick_token\":" + -1 + "}");
                }
            }
        });
    }

    /**
     * Example: phyName "notes" with a resolver giving "42" yields "notes_42"; without a resolver
     * it yields "notes_". A name containing a path separator or a NUL character becomes null,
     * which each caller treats as a name that is not open.
     */
    private String buildDbName(int holder, String phyName) {
        String dbName = phyName;
        dbName = dbName + "_" + (idResolver != null ? idResolver.resolveId(holder) : "");

        // Database names are plain file names inside the app's databases directory.
        if (dbName.indexOf(File.separatorChar) >= 0 || dbName.indexOf('/') >= 0
                || dbName.indexOf('\0') >= 0) {
            return null;
        }

        return dbName;
    }

    /**
     * Only the context from the first call is kept; contexts passed later are ignored.
     */
    public static DatabaseBridge getInstance(Context context) {
        synchronized(DatabaseBridge.class) {
            if (INSTANCE == null) INSTANCE = new DatabaseBridge(context);

            return INSTANCE;
        }
    }

    /**
     * Changes the names computed for later calls, so a lookup made after a change may miss handles
     * opened under the earlier resolver.
     */
    public void setIdResolver(DbIdResolver resolver) {
        idResolver = resolver;
    }

    // Releases every DBHandle bound to the target, closing any that are
    // left with no holders. Posted onto the worker thread.
    public void closeDatabasesForOwner(final int holder) {
        workHandler.post(new Runnable() {
            public void run() {
                // Iterates over a copy of the keys because closeHandle may remove entries from
                // dbHandles during the loop.
                for (String name : new ArrayList<String>(dbHandles.keySet())) {
                    if (dbHandles.get(name).holders.contains(holder)) {
                        closeHandle(holder, name);
                    }
                }
            }
        });
    }

    /**
     * Drops one holder, then closes and unmaps the handle once no holder remains; an unknown name
     * or a holder that was never bound leaves everything unchanged.
     */
    private void closeHandle(int holder, String dbName) {
        DbHandle dbHandle = dbHandles.get(dbName);
        if(dbHandle == null) {
            return;
        }
        dbHandle.holders.remove(holder);
        if(dbHandle.holders.isEmpty()) {
            // reference counting equals 0, close this database.
            dbHandle.helper.closeDb();
            dbHandles.remove(dbName);
            Log.d("QSqlDBModule", "Close db for name=" + dbName);
        }
    }

    /**
     * One helper per database name, shared by every holder bound to it.
     */
    private class DbHandle {
        CachedSqliteHelper helper = null;
        Set<Integer> holders = new HashSet<>();

        public DbHandle(Context context, String name, int version, long maxSize) {
            helper = new CachedSqliteHelper(context, name, version, maxSize);
        }
    }
}
