package app.media;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlUtils {
    /**
     * If either side is empty the other is returned unchanged. Both sides are parenthesized so an
     * OR inside one does not bind across the AND, e.g. "a=1 OR b=2" and "c=3" give "(a=1 OR b=2)
     * AND (c=3)".
     */
    public static String andSelection(String sel1, String sel2) {
        if (TextUtils.isEmpty(sel1)) {
            return sel2;
        } else if (TextUtils.isEmpty(sel2)) {
            return sel1;
        }

        return '(' + sel1 + ") AND (" + sel2 + ')';
    }

    /**
     * Concatenates two arguments arrays.
     *
     * @param args1 a String array.
     * @param args2 a String array.
     * @return concatenation of {@code args1} to {@code args2} if {@code args2} is not null;
     * {@code args1} otherwise.
     */
    public static String[] concatArgs(String[] args1, String[] args2) {
        if (args2 == null) {
            return args1;
        }
        return appendArgs(args1, Arrays.asList(args2));
    }

    /**
     * Appends one array of arguments to another array.
     *
     * @param args1     an array of Strings to append to, can be null if appendant is not.
     * @param appendant list of elements to append after the {@code args1} list.
     * @return an array where elements of {@code args1} array are located before all elements of
     * {@code appendant} list. Can be null only if both list and array are null.
     */
    public static String[] appendArgs(String[] args1, List<String> appendant) {
        if (appendant == null) {
            return args1;
        }
        if (args1 != null) {
            // Arrays.asList is fixed-size, so it is copied into an ArrayList before addAll.
            List<String> list = new ArrayList<>(Arrays.asList(args1));
            list.addAll(appendant);

            return list.toArray(new String[list.size()]);
        }

        return appendant.toArray(new String[appendant.size()]);
    }

    /**
     * Inserts the values if no row matches the selection, otherwise updates the matching rows.
     *
     * @param db for storage
     * @param table table to write to
     * @param selection selection of the existing rows
     * @param selArgs arguments of the selection
     * @param values values to insert or update
     * @param skipColumns these columns will skip update, these columns may be unique key in database
     * @return 1 if got a new item added to database, 0 if existed item is updated, 
     *         -1 if error happened when add/update from database.
     */
    public static int upsert(SQLiteDatabase db, String table, String selection, 
            String[] selArgs, ContentValues values, String[] skipColumns) {
        if(db == null) {
            return -1;
        }
        // The matching rows are counted first. A count of zero means insert; any other count means
        // update every matching row.
        long cnt = DatabaseUtils.queryNumEntries(db, table, selection, selArgs);
        if(cnt == 0) {
            // no matching row, insert it to database 
            if(db.insert(table, (String)null, values) == -1)
                return -1;
            return 1;
        } else {
            // The skipped columns are removed from the caller's ContentValues itself, so the
            // caller sees those columns gone afterwards.
            if(skipColumns != null) {
                for(String column: skipColumns) {
                    values.remove(column);
                }
            }
            // The update result is not checked, so this branch returns 0 whatever the row count.
            db.update(table, values, selection, selArgs);
            return 0;
        }
    }
}
