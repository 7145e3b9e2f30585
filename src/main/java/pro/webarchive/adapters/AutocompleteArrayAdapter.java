/*
 * Fills the address bar's suggestion list by asking AutocompleteDbHelper for rows matching the
 * typed text and then replacing the adapter's items with them.
 */
package pro.webarchive.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.List;

import pro.webarchive.dbHelpers.AutocompleteDbHelper;

/**
 * Suggestions for the address bar, taken from the stored search history for the typed text.
 */
public class AutocompleteArrayAdapter extends ArrayAdapter<String> {

    /**
     * Kept for the database lookup in performFiltering.
     */
    private final Context context;

    public AutocompleteArrayAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
        this.context = context;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint leaves values null, so publishResults clears the list and adds
                // nothing.
                if (constraint != null) {
                    // Runs off the main thread, because Filter calls performFiltering in the
                    // background.
                    List<String> items = AutocompleteDbHelper.getInstance().getByFilter(constraint.toString(), context);
                    results.values = items;
                    results.count = items.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Turns off per-change notification so clear and addAll don't each redraw the
                // list; the single notifyDataSetChanged below redraws once and turns notification
                // back on.
                setNotifyOnChange(false);
                clear();
                if (results.values != null) addAll((List<String>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}
