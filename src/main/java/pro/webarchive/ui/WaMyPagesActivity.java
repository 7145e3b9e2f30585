/*
 * Saved-pages list screen on top of WaAbstractListActivity, with rows from MyPagesDbHelper through
 * a MyPagesCursorAdapter. Tapping a row unpacks the stored page by its hash through WaCore and
 * returns the resulting url together with the original address, which WaBrowserActivity opens as a
 * new page. The delete button removes the checked pages in the background and reloads the list.
 */
package pro.webarchive.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.util.Map;
import java.util.Set;

import pro.webarchive.R;
import pro.webarchive.adapters.MyPagesCursorAdapter;
import pro.webarchive.core.WaCore;
import pro.webarchive.dbHelpers.MyPagesDbHelper;

public class WaMyPagesActivity extends WaAbstractListActivity {
    /**
     * Request code, doubling as the result code that marks a successful pick.
     */
    public static final int MY_PAGES_REQUEST_RESULT_CODE = 8574;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Re-queries MyPagesDbHelper; changeCursor closes the previous cursor.
     */
    @Override
    public void refresh() {
        ((CursorAdapter) getListView().getAdapter()).
                changeCursor(MyPagesDbHelper.getInstance().getAllData(this));
    }

    @Override
    public ListAdapter getAdapter() {
        return new MyPagesCursorAdapter(this, MyPagesDbHelper.getInstance().getAllData(this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without a tag map or a hash are ignored. Unpacking runs on the UI thread. A null
        // url means the page could not be unpacked, so a toast is shown and the screen stays open.
        Map<String, String> tagMap = (Map<String, String>) view.getTag();
        if (tagMap != null) {
            String hash = tagMap.get("hash");
            String origUrl = tagMap.get("url");
            if (hash != null) {
                String url = WaCore.getInstance(this).unpackMyPageAndGetUrl(hash);
                if (url == null) {
                    Toast.makeText(
                            WaMyPagesActivity.this,
                            getResources().getString(R.string.can_not_open_page),
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("url", url);
                    // origUrl lets the browser use the web address instead of the unpacked local
                    // one when saving, adding favorites and sharing.
                    intent.putExtra("origUrl", origUrl);
                    setResult(MY_PAGES_REQUEST_RESULT_CODE, intent);
                    finish();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.imgDeleteItems: {
                final Set<String> set =
                        ((MyPagesCursorAdapter) getListView().getAdapter()).getCheckedSet();
                if (set != null) {
                    // Deletion runs in the background; onPostExecute logs the set size and reloads
                    // the list on the UI thread.
                    AsyncTask<Void, Void, Void> deleteTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            WaCore.getInstance(WaMyPagesActivity.this).
                                    deleteMyPages(set, WaMyPagesActivity.this);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            Log.i("log", "" + set.size());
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
