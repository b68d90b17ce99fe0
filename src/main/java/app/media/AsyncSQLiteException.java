package app.media;

/**
 * AsyncSQLite exception
 */
public class AsyncSQLiteException extends RuntimeException {
}
