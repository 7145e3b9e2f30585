/*
 * Base for the saved-pages and favorites list screens. onCreate picks a theme by platform level,
 * inflates one shared layout and wires its ListView to the subclass's adapter, item clicks and the
 * delete button. It then calls _refresh, which notifies the adapter and asks the subclass to
 * reload. Subclasses supply getAdapter, refresh, onItemClick and onClick.
 */
package pro.webarchive.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import pro.webarchive.R;

public abstract class WaAbstractListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public WaAbstractListActivity() {
    }

    /**
     * Static fields keep the most recently created list screen and its ListView. Every onCreate
     * overwrites them, so they follow whichever subclass started last; its onDestroy clears them.
     */
    private static WaAbstractListActivity instance;
    private static ListView lv;

    public static ListView getListView() {
        return lv;
    }

    public static WaAbstractListActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Holo on API 11 and above, the older black theme below, both without a title bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setTheme(android.R.style.Theme_Holo_NoActionBar);
        else
            setTheme(android.R.style.Theme_Black_NoTitleBar);
        setContentView(R.layout.wa_my_pages_activity);
        lv = (ListView) findViewById(R.id.lvMyPages);
        lv.setEmptyView(findViewById(R.id.tvEmptyListView));
        lv.setOnItemClickListener(this);
        // The adapter must be a CursorAdapter, because _refresh and the subclass refresh methods
        // cast the list's adapter to one.
        lv.setAdapter(getAdapter());
        _refresh();
        ImageView imgDeleteItems = (ImageView) findViewById(R.id.imgDeleteItems);
        imgDeleteItems.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the screen that last set the statics clears them, so an older screen that is
        // destroyed late leaves a newer screen's list in place.
        if (instance == this) {
            instance = null;
            lv = null;
        }
    }

    private void _refresh() {
        if (lv != null) {
            lv.invalidate();
            ((CursorAdapter) lv.getAdapter()).notifyDataSetChanged();
            ((CursorAdapter) lv.getAdapter()).notifyDataSetInvalidated();
            refresh();
        }
    }

    public abstract void refresh();

    public abstract ListAdapter getAdapter();
}
