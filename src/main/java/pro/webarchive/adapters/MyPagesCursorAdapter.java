/*
 * Binds each saved-page row. It reads hash, url, title and creation time, shows the time as a
 * date, and passes the rest to bindRow with the hash as the check key and both hash and url in the
 * tag.
 */
package pro.webarchive.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import pro.webarchive.R;
import pro.webarchive.dbHelpers.MyPagesDbHelper;
import pro.webarchive.misc.OtherUtils;

/**
 * Saved pages: title, address, date saved and the thumbnail kept under waSearch/thumb. A row's
 * tag holds its "hash" and "url"; checked rows are keyed by hash.
 */
public class MyPagesCursorAdapter extends CheckableCursorAdapter {

    public MyPagesCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, R.layout.wa_my_pages_item);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String hash = getString(cursor, MyPagesDbHelper.COLUMN_HASH);
        String url = getString(cursor, MyPagesDbHelper.COLUMN_URL);
        // The created column holds milliseconds as text; a non-numeric value throws
        // NumberFormatException and stops the bind.
        long created = Long.parseLong(getString(cursor, MyPagesDbHelper.COLUMN_CREATED));
        ((TextView) view.findViewById(R.id.tvDate)).setText(OtherUtils.getInstance().getDateFromLong(created));
        Map<String, String> tag = new HashMap<>();
        tag.put("hash", hash);
        tag.put("url", url);
        // The thumbnail path comes from the hash; for example, hash ab12 gives
        // waSearch/thumb/ab12.png under external storage. The file is only read here, never
        // created.
        File thumb = new File(Environment.getExternalStorageDirectory() + "/waSearch/thumb/" + hash + ".png");
        bindRow(view, getString(cursor, MyPagesDbHelper.COLUMN_TITLE), url, thumb, hash, tag);
    }
}
