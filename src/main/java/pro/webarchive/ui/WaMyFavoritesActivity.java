/*
 * Favorites list screen on top of WaAbstractListActivity. Rows come from MyFavoritesDbHelper
 * through a MyFavoritesCursorAdapter. Tapping a row returns its url to the caller, and the delete
 * button removes the checked rows in the background, then reloads the list.
 */
package pro.webarchive.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import java.util.Map;
import java.util.Set;

import pro.webarchive.R;
import pro.webarchive.adapters.MyFavoritesCursorAdapter;
import pro.webarchive.core.WaCore;
import pro.webarchive.dbHelpers.MyFavoritesDbHelper;

public class WaMyFavoritesActivity extends WaAbstractListActivity {

    /**
     * Request code, also returned as the result code that tells WaBrowserActivity a url was
     * picked.
     */
    public static final int MY_FAVORITES_REQUEST_RESULT_CODE = 1243;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Re-queries the favorites; changeCursor closes the previous cursor, so no stale cursor stays
     * open after deletions.
     */
    @Override
    public void refresh() {
        ((CursorAdapter) getListView().getAdapter()).
                changeCursor(MyFavoritesDbHelper.getInstance().getAllData(this));
    }

    @Override
    public ListAdapter getAdapter() {
        return new MyFavoritesCursorAdapter(this, MyFavoritesDbHelper.getInstance().getAllData(this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row view's tag must be a map with a url entry; that url is handed back through the
        // result intent.
        Map<String, String> tagMap = (Map<String, String>) view.getTag();
        String url = tagMap.get("url");
        Intent intent = new Intent();
        intent.putExtra("url", url);
        setResult(MY_FAVORITES_REQUEST_RESULT_CODE, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.imgDeleteItems: {
                // Deletion runs off the UI thread, and refresh runs in onPostExecute back on the
                // UI thread once the rows are gone. A null set does nothing.
                final Set<String> set =
                        ((MyFavoritesCursorAdapter) getListView().getAdapter()).getCheckedSet();
                if (set != null) {
                    AsyncTask<Void, Void, Void> deleteTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            WaCore.getInstance(
                                    WaMyFavoritesActivity.this).
                                    deleteMyFavorites(set, WaMyFavoritesActivity.this);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            refresh();
                        }
                    };
                    deleteTask.execute();
                }
                break;
            }
        }
    }
}
