/*
 * Exposes a SQLite-backed object store to script in IndexedDB style. onPlatformCreate opens an
 * AsyncSQLiteDB with the name, version and script callback it receives, and later methods forward
 * to that database. Each asynchronous operation wraps its script function in a DatabaseCallback,
 * which turns each result into one call led by a "success" or "error" string. Methods that use
 * database without a null check throw NullPointerException if called before onPlatformCreate or
 * after onPlatformDestroy.
 */
package com.solvetra.jsi.JSIExtra;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra;
import com.solvetra.jsi.AbstractLayer.CalledByReflect;

import java.util.ArrayList;

import app.media.AsyncSQLiteDB;
import app.media.AsyncSQLiteDB.ResultCallback;
import app.media.CallerInfo;

public class JSIExtraIDBDatabase extends JSIExtraAdvance {
	/**
	 * Set in onPlatformCreate and cleared in onPlatformDestroy, so it is null outside that span.
	 */
	private AsyncSQLiteDB database = null;

	public JSIExtraIDBDatabase() {
		Log.d("JSI", CallerInfo.describe());
	}

	/**
	 * Turns each AsyncSQLiteDB result into one call of the stored script function.
	 */
	class DatabaseCallback implements AsyncSQLiteDB.ResultCallback {
		private Extra.Function callback;

		public DatabaseCallback(Extra.Function callback) {
			this.callback = callback;
		}

		@Override
		public void onSuccess(ArrayList<Object> rows) {
			// Changes the row list in place: rows [r1, r2] become ["success", r1, r2] and are sent
			// with AsyncNowaitCallAndRelease, which is Call only.
			rows.add(0, ResultType.success.name());
			JSIExtraIDBDatabase.this.callFunctionWithMode(this.callback, rows.toArray(), Extra.Action.AsyncNowaitCallAndRelease);
		}

		@Override
		public void onError(AsyncSQLiteDB.ErrorCode error, String message) {
			// Sends ("error", error enum name, message) with Action.Call via
			// callFunctionWithFlag(true, ...).
			JSIExtraIDBDatabase.this.callFunctionWithFlag(true, this.callback, ResultType.error.name(), error.name(), message);
		}
	}

	@JavascriptInterface
	public void beginTransaction() {
		Log.d("JSI", CallerInfo.describe());
		database.beginTransaction();
	}

	@JavascriptInterface
	public void clearObject(final Extra.Function callback, String name) {
		Log.d("JSI", CallerInfo.describe());
		ResultCallback resultCallback = new DatabaseCallback(callback);
		database.clearTable(resultCallback, name);
	}

	@JavascriptInterface
	public void closeCursor(int cursorId) {
		Log.d("JSI", CallerInfo.describe());
		database.closeCursor(cursorId);
	}

	@JavascriptInterface
	public int createObjectStore(String name, String key, boolean autoIncrement) {
		// -1001 means no database is open, and -1002 means createTable returned a negative value;
		// 0 is success.
		if(database == null) {
			Log.w("JSI", CallerInfo.describe() + " Failed to create stroe. name=" + name + " errcode=" + -1001);
			return -1001;
		}

		if(database.createTable(name, key, autoIncrement) < 0) {
			Log.w("JSI", CallerInfo.describe() + " Failed to create stroe. name=" + name + " errcode=" + -1002);
			return -1002;
		}
		
		return 0;
	}

	@JavascriptInterface
	public void delObject(final Extra.Function callback, String name, String key, String value) {
		Log.d("JSI", CallerInfo.describe());
        ResultCallback resultCallback = new DatabaseCallback(callback);
		database.deleteRow(resultCallback, name, key, value);
	}

	@JavascriptInterface
	public int deleteObjectStore(String name) {
		if(database == null) {
			Log.w("JSI", CallerInfo.describe() + " Failed to delete stroe. name=" + name + " errcode=" + -1001);
			return -1001;
		}

		// Uses the same codes as createObjectStore, with dropTable's negative result mapped to
		// -1002.
		if(database.dropTable(name) < 0) {
			Log.w("JSI", CallerInfo.describe() + " Failed to delete stroe. name=" + name + " errcode=" + -1002);
			return -1002;
		}
		
		return 0;
	}

	@JavascriptInterface
	public void endTransaction() {
		Log.d("JSI", CallerInfo.describe());
		database.endTransaction();
	}

	@JavascriptInterface
	public void getObject(final Extra.Function callback, String name, String key, String value) {
       Log.d("JSI", CallerInfo.describe());
       ResultCallback resultCallback = new DatabaseCallback(callback);
       database.query(resultCallback, name, key, value);
	}

	@JavascriptInterface
	public void moveCursor(int cursorId, final Extra.Function callback, int seek) {
		Log.d("JSI", CallerInfo.describe());
		ResultCallback resultCallback = new DatabaseCallback(callback);
		database.moveCursor(cursorId, resultCallback, seek);
	}

	@Override
	public void onPlatformCreate(Object... arguments) {
		super.onPlatformCreate(arguments);

		// Expects arguments [name String, version Integer, callback Function]. A wrong type throws
		// ClassCastException, and a null version becomes -1 when open is called below.
		final String name = (String) arguments[0];
		Integer dbVersion = (Integer) arguments[1];
		final Extra.Function callback = (Extra.Function) arguments[2];
		Log.v("JSI", CallerInfo.describe() + " name=" + name);

		final DatabaseCallback databaseCallback = new DatabaseCallback(callback);
		// One object serves the whole open step: store-name results go straight to script, and row
		// and error results go through databaseCallback with the same script function.
		AsyncSQLiteDB.StringArrayCallback strArrayCallback = new AsyncSQLiteDB.StringArrayCallback() {
			@Override
			public void onSuccessStrings(String[] stores) {
				// Builds ["upgradeneeded", store1, store2, ...], so two stores give a
				// three-element array. It is sent with AsyncWaitCallAndRetain (8|2|1 = 11), the
				// only call in this class that sets Retain.
				String[] arguments = new String[1 + stores.length];
				arguments[0] = VersionEvent.upgradeneeded.name();
				System.arraycopy(stores, 0, arguments, 1, stores.length);
				JSIExtraIDBDatabase.this.callFunctionWithMode(callback, arguments, Extra.Action.AsyncWaitCallAndRetain);
			}

			@Override
			public void onSuccess(ArrayList<Object> rows) {
				databaseCallback.onSuccess(rows);
			}

			@Override
			public void onError(AsyncSQLiteDB.ErrorCode error, String message) {
				databaseCallback.onError(error, message);
			}
		};

		database = new AsyncSQLiteDB(name);
		database.open(name, (dbVersion != null) ? (int) dbVersion : -1, strArrayCallback);
	}

	@JavascriptInterface
	public int onPlatformDeleteDatabase(String name) {
		if(database == null) {
			Log.w("JSI", CallerInfo.describe() + " Failed to delete database. name=" + name + " errcode=" + -1001);
			return -1001;
		}

		// A negative deleteDatabase result maps to -1003, while -1001 still means no database.
		if(database.deleteDatabase(name) < 0) {
			Log.w("JSI", CallerInfo.describe() + " Failed to create stroe. name=" + name + " errcode=" + -1003);
			return -1003;
		}
		
		return 0;
	}

	@Override
	public void onPlatformDestroy() {
		Log.v("JSI", CallerInfo.describe());
		// Closes only when a database exists, then clears the field so later calls see null. The
		// parent's onPlatformDestroy runs last.
		if(database != null)
			database.close();
		database = null;
		super.onPlatformDestroy();
	}

	@JavascriptInterface
	public int openCursor(final Extra.Function callback, String name, String key, String value) {
       Log.d("JSI", CallerInfo.describe());
       ResultCallback resultCallback = new DatabaseCallback(callback);
       // Returns AsyncSQLiteDB.openCursor's int unchanged.
       return database.openCursor(resultCallback, name, key, value);
	}

	@JavascriptInterface
	public void setObject(final Extra.Function callback, boolean append, String name, String key, String value,
			Object... arguments) {
      Log.d("JSI", CallerInfo.describe());
	   ResultCallback resultCallback = new DatabaseCallback(callback);
	   // The trailing varargs reach insert as one array.
	   database.insert(resultCallback, append, name, key, value, arguments);
	}

	@CalledByReflect
	public static boolean DeclareInMain() {
		return true;
	}

	/**
	 * name() of these constants is the string script receives as the first argument, so renaming a
	 * constant changes what script sees.
	 */
	private enum ResultType {
		success,
		error
	}

	private enum VersionEvent {
		blocked,
		upgradeneeded
	}
}
