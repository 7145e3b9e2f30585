/*
 * Saves and restores browser tabs in MY_TAB_STATE, one row per tab holding its index, url and
 * serialized history. The table has no key, so add never replaces a row; to replace a tab, delete
 * it by index or url before adding it again. getAll turns each row back into a TabState.
 */
package pro.webarchive.dbHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import pro.webarchive.dbHelpers.core.DbProvider;
import pro.webarchive.model.TabState;

public class TabStateDbHelper {
    private static final String DB_TABLE = "MY_TAB_STATE";
    public static final String COLUMN_TAB_INDEX = "tabIndex";
    public static final String COLUMN_HISTORY = "history";
    public static final String COLUMN_RESERVED = "reserved";
    public static final String COLUMN_URL = "url";

    /**
     * No primary key or _id column here, and tabIndex is declared as text.
     */
    public static final String DB_CREATE_TABLE_MY_TABS =
            "create table MY_TAB_STATE (" + COLUMN_TAB_INDEX
                    + " text, " + COLUMN_HISTORY
                    + " text, " + COLUMN_RESERVED
                    + " text, " + COLUMN_URL
                    + " text  " + " );";

    public static String DB_DROP_TABLE_MY_TABS = "drop table " + DB_TABLE;

    /**
     * The index is turned into a string to match the text tabIndex column, and every row with that
     * index is removed.
     */
    public void deleteByTabIndex(Context context, int tabIndex) {
        SQLiteDatabase database = DbProvider.getInstance(context).getWritableDatabase();
        database.delete(DB_TABLE, "tabIndex=?", new String[]{String.valueOf(tabIndex)});
    }

    /**
     * Removes every tab row whose url matches exactly.
     */
    public void deleteByUrl(Context context, String url) {
        SQLiteDatabase database = DbProvider.getInstance(context).getWritableDatabase();
        database.delete(DB_TABLE, "url=?", new String[]{url});
    }

    /**
     * Inserts without removing older rows for this index; reserved is left null.
     */
    public void add(Context context, int tabIndex, TabState state) {
        SQLiteDatabase database = DbProvider.getInstance(context).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_TAB_INDEX, tabIndex);
        contentValues.put(COLUMN_URL, state.getUrl());
        contentValues.put(COLUMN_HISTORY, state.getHistoryStr());
        database.insert(DB_TABLE, null, contentValues);
    }

    /**
     * Rebuilds TabStates from url and history only. tabIndex is not read back, and with no ORDER
     * BY the list order is whatever the query returns.
     */
    public List<TabState> getAll(Context context) {
        SQLiteDatabase database = DbProvider.getInstance(context).getWritableDatabase();
        List<TabState> res = new LinkedList<>();

        Cursor c = database.query(DB_TABLE, null, null, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String url = c.getString(c.getColumnIndex(COLUMN_URL));
                    String strHistory = c.getString(c.getColumnIndex(COLUMN_HISTORY));
                    res.add(new TabState(url, strHistory));
                } while (c.moveToNext());
            }
            c.close();
            // Logs the restored list through each TabState's toString.
            Log.i("log", "urls " + res);
        }


        return res;
    }

    private static TabStateDbHelper instance;

    /**
     * Lazily created shared instance, with no synchronization around its creation.
     */
    public static TabStateDbHelper getInstance() {
        if (instance == null) {
            instance = new TabStateDbHelper();
        }
        return instance;
    }
}
