/*
 * Plain ArrayAdapter of strings for the drawer; each item is shown through the given row layout.
 */
package pro.webarchive.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The drawer's items, one text row each.
 */
public class DrawerLayoutAdapter extends ArrayAdapter<String> {

    public DrawerLayoutAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
    }
}
