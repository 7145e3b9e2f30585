/*
 * Defines the SQLite schema for the app's four tables (saved pages, autocomplete items, favorites
 * and tab state) and hands out one shared helper for them. onCreate builds the tables on a fresh
 * database. onUpgrade drops each table using the drop statements held by the per-table helper
 * classes and then recreates it, so every stored row is lost on upgrade. getLastInsertId reads
 * SQLite's own autoincrement counter for a table.
 */
package pro.webarchive.dbHelpers.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pro.webarchive.dbHelpers.AutocompleteDbHelper;
import pro.webarchive.dbHelpers.MyFavoritesDbHelper;
import pro.webarchive.dbHelpers.MyPagesDbHelper;
import pro.webarchive.dbHelpers.TabStateDbHelper;

public class DbProvider extends SQLiteOpenHelper {

	private final static String dbName = "db_WABrowser";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
	 * empties all four tables.
	 */
	private final static int dbVersion = 2;

    /**
     * Filled lazily by getInstance and kept for the life of the process.
     */
    private static DbProvider instance;


	public DbProvider(Context context) {
		// The null cursor factory makes queries return SQLite's default cursors.
		super(context, dbName, null, dbVersion);
	}

	/**
	 * Runs only when the database file does not yet exist. Three tables use an AUTOINCREMENT _id,
	 * which makes SQLite keep a row for them in sqlite_sequence. MY_TAB_STATE has no key column at
	 * all.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

        //my pages
		db.execSQL("create table MY_PAGES (" +
		        "_id integer primary key autoincrement, " // ID (not guid)
		        + "created text, "
		        + "hash text, "
		        + "domain text, "
				+ "reserved text, "
				+ "title text "
                + "  );");

		//autocomplete items
        db.execSQL("create table MY_ITEMS (" +
                "_id integer primary key autoincrement, "
                + "item text, "
                + "created text, "
                + "reserved text "
                + " );");

        //favorites
        db.execSQL("create table MY_FAVORITES (" +
                "_id integer primary key autoincrement, "  //ID (not guid)
                + "url text, "
                + "reserved text, "
                + "title text "
                + "  );");

        //tab states
        db.execSQL("create table MY_TAB_STATE (" +
                "tabIndex text, "
                + "history text, "
                + "reserved text, "
                + "url text "
                + "  );");

	}

	/**
	 * Each drop is followed at once by its create. These column lists must stay identical to
	 * onCreate so that fresh and upgraded installs end up with the same schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        //old tables are dropped and recreated
        db.execSQL(MyPagesDbHelper.DB_DROP_TABLE_MY_PAGES);
        db.execSQL("create table MY_PAGES (" +
                "_id integer primary key autoincrement, " // ID (not guid)
                + "created text, "
                + "hash text, "
                + "domain text, "
                + "reserved text, "
                + "title text "
                + "  );");

        db.execSQL(AutocompleteDbHelper.DB_DROP_TABLE_MY_ITEMS);

        db.execSQL("create table MY_ITEMS (" +
                "_id integer primary key autoincrement, "  // ID (not guid)
                + "item text, "
                + "created text, "
                + "reserved text "
                + " );");

        db.execSQL(MyFavoritesDbHelper.DB_DROP_TABLE_MY_FAVORITES);

        db.execSQL("create table MY_FAVORITES (" +
                "_id integer primary key autoincrement, " // ID (not guid)
                + "url text, "
                + "reserved text, "
                + "title text "
                + "  );");

        db.execSQL(TabStateDbHelper.DB_DROP_TABLE_MY_TABS);
        //tab states
        db.execSQL("create table MY_TAB_STATE (" +
                "tabIndex text, "
                + "history text, "
                + "reserved text, "
                + "url text "
                + "  );");

	}

    /**
     * Returns the largest id AUTOINCREMENT has handed out for the table, as text. AUTOINCREMENT
     * never reuses ids, so after three inserts into MY_FAVORITES it returns "3" even if those rows
     * were later deleted.
     */
    public String getLastInsertId(Context ctx, String tableName)
    {
        String id = "";
        SQLiteDatabase sdb = this.getReadableDatabase();
        Cursor cursor = sdb.query("sqlite_sequence", new String[] {"seq"}, "name = ?", new String[] {tableName},null,null,null,null);
        // No row exists for a table that was never inserted into, or for MY_TAB_STATE, which lacks
        // AUTOINCREMENT. In those cases the empty string is returned.
        if(cursor.moveToFirst())
            id = cursor.getString(cursor.getColumnIndex("seq"));
        cursor.close();
        return id;
    }


    public static DbProvider getInstance(Context ctx)
    {
        // Only the context from the first call is kept; contexts passed on later calls are
        // ignored.
        if(instance == null) instance = new DbProvider(ctx);
        return instance;
    }

}
