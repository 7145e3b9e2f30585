/*
 * Base for cursor lists whose rows can be ticked. Subclasses read a row's columns in bindView and
 * pass them to bindRow, which fills the shared row views and ties the check box to a set of keys
 * held by the adapter. Each bound check box is set from that set rather than from its own state,
 * so ticks survive scrolling and row reuse.
 */
package pro.webarchive.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pro.webarchive.R;

/**
 * Rows of a stored list with a title, an address, a picture and a check box; the keys of the
 * checked rows are collected for deletion.
 */
abstract class CheckableCursorAdapter extends CursorAdapter {

    /**
     * Keys of checked rows; it outlives the views, which the list reuses for other rows.
     */
    private final Set<String> checkedSet = new HashSet<>();
    private final int rowLayout;

    CheckableCursorAdapter(Context context, Cursor cursor, int rowLayout) {
        // Flags 0 means no automatic requery and no content observer, so changed data shows only
        // when the owner swaps in a new cursor.
        super(context, cursor, 0);
        this.rowLayout = rowLayout;
    }

    /**
     * The live set of checked keys; the delete action empties it as it goes.
     */
    public Set<String> getCheckedSet() {
        return checkedSet;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Not attached here; the list adds the row itself.
        return LayoutInflater.from(context).inflate(rowLayout, parent, false);
    }

    void bindRow(View view, String title, String url, File picture, final String key, Map<String, String> tag) {
        ((TextView) view.findViewById(R.id.tvTitle)).setText(title);
        ((TextView) view.findViewById(R.id.tvUrl)).setText(url);
        ((ImageView) view.findViewById(R.id.imgThumb)).setImageBitmap(BitmapFactory.decodeFile(picture.getPath()));
        view.setTag(tag);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbChecked);
        // The listener must come off first: a reused row still carries the previous row's
        // listener, and setChecked would fire it with that row's key.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checkedSet.contains(key));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) checkedSet.add(key);
                else checkedSet.remove(key);
            }
        });
    }

    /**
     * The column must be in the cursor's projection; otherwise getColumnIndex returns -1 and the
     * read fails.
     */
    static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }
}
