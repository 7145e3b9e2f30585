/*
 * Stores favorite pages as url and title rows in MY_FAVORITES, through the database shared by
 * DbProvider. Rows are added, checked and deleted by exact url, or deleted by the id that
 * addToFavorite returns.
 */
package pro.webarchive.dbHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pro.webarchive.dbHelpers.core.DbProvider;

public class MyFavoritesDbHelper {
    private static final String DB_TABLE = "MY_FAVORITES";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_RESERVED = "reserved";

    /**
     * Schema for MY_FAVORITES; this class never writes reserved.
     */
    public static final String DB_CREATE_TABLE_MY_FAVORITES =
            "create table MY_FAVORITES (" + COLUMN_ID
                    + " integer primary key autoincrement, " + COLUMN_URL
                    + " text, " + COLUMN_RESERVED
                    + " text, " + COLUMN_TITLE
                    + " text  " + " );";

    public static String DB_DROP_TABLE_MY_FAVORITES = "drop table " + DB_TABLE;

    /**
     * Inserts a row even when the url is already saved, then returns the id that DbProvider
     * reports as last inserted in this table.
     */
    public String addToFavorite(Context context, String url, String title) {
        SQLiteDatabase database = DbProvider.getInstance(context).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_TITLE, title);
        contentValues.put(COLUMN_URL, url);
        database.insert(DB_TABLE, null, contentValues);
        return DbProvider.getInstance(context).getLastInsertId(context,DB_TABLE);
    }


    /**
     * Returns an open cursor over every column and row, in no stated order; the caller has to
     * close it.
     */
    public Cursor getAllData(Context context) {
        SQLiteDatabase database = DbProvider.getInstance(context).getWritableDatabase();
        return database.query(DB_TABLE, null, null, null, null, null, null);
    }

    /**
     * The id is passed as text, and SQLite converts it for the comparison against the integer _id.
     */
    public void deleteById(Context context, String id) {
        SQLiteDatabase database = DbProvider.getInstance(context).getWritableDatabase();
        database.delete(DB_TABLE, "_id=?", new String[]{id});
    }

    /**
     * Removes every row whose url matches exactly, including duplicates.
     */
    public void deleteByUrl(Context context, String url) {
        SQLiteDatabase database = DbProvider.getInstance(context).getWritableDatabase();
        database.delete(DB_TABLE, "url=?", new String[]{url});
    }

    /**
     * Exact-match lookup that only counts rows; the cursor is closed before the result is
     * returned.
     */
    public boolean isUrlInFavorites(Context context, String url) {
        SQLiteDatabase database = DbProvider.getInstance(context).getWritableDatabase();
        Cursor cur = database.query(DB_TABLE, new String[]{"url"}, "url=?",
                new String[]{url},
                null, null, null);

        boolean isExists= cur!=null && cur.getCount() > 0;
        if(cur!=null) cur.close();
        return isExists;
    }

    private static MyFavoritesDbHelper instance;

    /**
     * Lazily created shared instance, with no synchronization around its creation.
     */
    public static MyFavoritesDbHelper getInstance() {
        if (instance == null) {
            instance = new MyFavoritesDbHelper();
        }
        return instance;
    }
}
