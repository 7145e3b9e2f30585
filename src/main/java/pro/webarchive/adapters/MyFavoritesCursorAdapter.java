/*
 * Binds each favorite row by reading its _id, title and url columns and passing them to bindRow.
 * The url goes into the row's tag, and the _id is the key recorded when the row is checked.
 */
package pro.webarchive.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import pro.webarchive.R;
import pro.webarchive.dbHelpers.MyFavoritesDbHelper;

/**
 * Favorites: title, address and the screenshot cached as ID.png. A row's tag holds its "url";
 * checked rows are keyed by _id.
 */
public class MyFavoritesCursorAdapter extends CheckableCursorAdapter {

    public MyFavoritesCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, R.layout.wa_my_favorites_item);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String id = getString(cursor, MyFavoritesDbHelper.COLUMN_ID);
        String url = getString(cursor, MyFavoritesDbHelper.COLUMN_URL);
        Map<String, String> tag = new HashMap<>();
        tag.put("url", url);
        // The screenshot path comes from the id; for example, _id 7 gives 7.png in the app's cache
        // directory.
        File screenshot = new File(context.getCacheDir(), id + ".png");
        bindRow(view, getString(cursor, MyFavoritesDbHelper.COLUMN_TITLE), url, screenshot, id, tag);
    }
}
