/*
 * Records saved pages in MY_PAGES with their creation time, title, hash and url, through the
 * database shared by DbProvider. Pages are added one row per call, read back as a raw cursor, and
 * removed by hash.
 */
package pro.webarchive.dbHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import pro.webarchive.dbHelpers.core.DbProvider;

public class MyPagesDbHelper {
    private static final String DB_TABLE = "MY_PAGES";
    private static final String COLUMN_ID = "_id";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_HASH = "hash";
    public static final String COLUMN_TITLE = "title";
    /**
     * The url is kept in a column named domain.
     */
    public static final String COLUMN_URL = "domain";
    public static final String COLUMN_RESERVED = "reserved";

    /**
     * Schema for MY_PAGES; created holds milliseconds as text, and this class never writes
     * reserved.
     */
    public static final String DB_CREATE_TABLE_MY_PAGES =
            "create table MY_PAGES (" + COLUMN_ID
                    + " integer primary key autoincrement, " + COLUMN_CREATED
                    + " text, " + COLUMN_HASH
                    + " text, " + COLUMN_URL
                    + " text, " + COLUMN_RESERVED
                    + " text, " + COLUMN_TITLE
                    + " text  " + " );";

    public static String DB_DROP_TABLE_MY_PAGES = "drop table " + DB_TABLE;


    /**
     * Always inserts a new row, so saving the same page twice leaves two rows.
     */
    public void addPage(String url, String title, String hash, Context context) {
        SQLiteDatabase database = DbProvider.getInstance(context).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_CREATED, new Date().getTime());
        contentValues.put(COLUMN_TITLE, title);
        contentValues.put(COLUMN_HASH, hash);
        contentValues.put(COLUMN_URL, url);
        database.insert(DB_TABLE, null, contentValues);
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
     * Removes every row with this hash.
     */
    public void deleteByHash(String hash, Context context) {
        SQLiteDatabase database = DbProvider.getInstance(context).getWritableDatabase();
        database.delete(DB_TABLE, "hash=?", new String[]{hash});
    }

    private static MyPagesDbHelper instance;

    /**
     * Lazily created shared instance, with no synchronization around its creation.
     */
    public static MyPagesDbHelper getInstance() {
        if (instance == null) {
            instance = new MyPagesDbHelper();
        }
        return instance;
    }
}
