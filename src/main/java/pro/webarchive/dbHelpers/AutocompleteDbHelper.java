/*
 * Keeps a list of entered items for autocomplete in the MY_ITEMS table, through the database
 * shared by DbProvider. Items are stored lowercased along with their insert time in milliseconds.
 * getByFilter does substring lookups against those lowercased items, and deleteExpired removes any
 * row older than three days.
 */
package pro.webarchive.dbHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pro.webarchive.dbHelpers.core.DbProvider;

public class AutocompleteDbHelper {
    private static final String DB_TABLE = "MY_ITEMS";
    public static final String COLUMN_ITEM = "item";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_RESERVED = "reserved";

    /**
     * 1000*60*60*24*3 = 259,200,000 ms, which still fits in an int before it is widened to long.
     */
    private static final long EXPIRED_TIME = 1000 * 60 * 60 * 24 * 3;

    /**
     * Schema for MY_ITEMS; created holds milliseconds as text, and this class never writes
     * reserved.
     */
    public static final String DB_CREATE_TABLE_MY_ITEMS =
            "create table MY_ITEMS (" + COLUMN_ID
                    + " integer primary key autoincrement, " + COLUMN_ITEM
                    + " text, " + COLUMN_CREATED
                    + " text, " + COLUMN_RESERVED
                    + " text " + " );";

    public static String DB_DROP_TABLE_MY_ITEMS = "drop table " + DB_TABLE;

    public void deleteAll(Context context) {
        SQLiteDatabase database = DbProvider.getInstance(context).getWritableDatabase();
        database.delete(DB_TABLE, null, null);
    }


    /**
     * Lowercases the url to match how addItem stores it, and removes every matching row; a null
     * url does nothing.
     */
    public void deleteItem(String url, Context context) {
        if (url != null) {
            SQLiteDatabase database = DbProvider.getInstance(context).getWritableDatabase();
            database.delete(DB_TABLE, "item=?", new String[]{url.toLowerCase()});
        }
    }


    /**
     * Stores the item lowercased with the current time; repeating an item adds another row, and
     * null is ignored.
     */
    public void addItem(String item, Context context) {
        if (item != null) {
            SQLiteDatabase database = DbProvider.getInstance(context).getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_ITEM, item.toLowerCase());
            cv.put(COLUMN_CREATED, new Date().getTime());
            database.insert(DB_TABLE, null, cv);
        }

    }


    /**
     * Returns items that contain the lowercased filter anywhere, so "goo" matches "google.com";
     * repeated items come back once per row. A null filter gives an empty list, and % or _ inside
     * the filter act as LIKE wildcards.
     */
    public List<String> getByFilter(String filter, Context context) {
        List<String> res = new ArrayList<>();
        if (filter != null) {
            SQLiteDatabase database = DbProvider.getInstance(context).getWritableDatabase();

            Cursor c = database.query(DB_TABLE, new String[]{"item", "created"},
                    "item LIKE ? ",
                    new String[]{"%"+filter.toLowerCase()+"%"}, null, null, null
            );

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        res.add(c.getString(c.getColumnIndex(COLUMN_ITEM)));
                    } while (c.moveToNext());
                }
                c.close();
            }
        }
        return res;
    }

    /**
     * Deletes rows created more than EXPIRED_TIME ago and swallows any error. Both sides compare
     * as text, which follows numeric order only while the millisecond values have the same number
     * of digits.
     */
    public void deleteExpired(Context context) {
        try {
            SQLiteDatabase database = DbProvider.getInstance(context).getWritableDatabase();
            database.delete(DB_TABLE, "created<?", new String[]{String.valueOf(new Date().getTime() - EXPIRED_TIME)});
        } catch (Exception ignoring) {
        }
    }

    /**
     * Lazily created shared instance, with no synchronization around its creation.
     */
    private static AutocompleteDbHelper instance;

    public static AutocompleteDbHelper getInstance() {
        if (instance == null) {
            instance = new AutocompleteDbHelper();
        }
        return instance;
    }
}
