/*
 * Drives the browser's address bar through the helpers of BrowserTestCase: launch, type, click and
 * view. It checks how typed input is turned into an address. It also checks what is kept in the
 * suggestion history, that only recent history is suggested, that the clear button empties the
 * field and that a search is logged for analytics.
 */
package pro.webarchive.ui;

import android.content.ContentValues;
import android.widget.AutoCompleteTextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

import pro.webarchive.R;
import pro.webarchive.adapters.AutocompleteArrayAdapter;
import pro.webarchive.dbHelpers.AutocompleteDbHelper;
import pro.webarchive.dbHelpers.core.DbProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddressBarTest extends BrowserTestCase {

    @Test
    public void addressesLoadWordsSearchScriptsRunAndEmptyInputDoesNothing() {
        launch(null);
        type("example.org/page");
        assertEquals("http://example.org/page", browser.getUrl());
        // Text with a space is treated as a search; the words go into the search address with + in
        // place of the space.
        type("cheap flights");
        assertEquals("http://pagevault.example/en/site/search?url=cheap+flights&app=waSearch", browser.getUrl());
        // A javascript: address is passed straight to the WebView.
        type("javascript:void(0)");
        assertEquals("javascript:void(0)", shadowOf(webView()).getLastLoadedUrl());
        // Empty input loads nothing, so the address is still the one from the script.
        type("");
        assertEquals("javascript:void(0)", browser.getUrl());
        // queries go to the history, scripts do not
        assertEquals(Collections.singletonList("example.org/page"), AutocompleteDbHelper.getInstance().getByFilter("example", activity));
        assertTrue(AutocompleteDbHelper.getInstance().getByFilter("javascript", activity).isEmpty());
    }

    @Test
    public void suggestionsComeFromHistoryOfTheLastThreeDays() throws Exception {
        launch(null);
        ContentValues old = new ContentValues();
        old.put("item", "old.example.org");
        // created is set 4 days back: 4 * 24 * 3600 * 1000 = 345600000 ms ago, which is outside
        // the three-day window.
        old.put("created", System.currentTimeMillis() - 4L * 24 * 3600 * 1000);
        DbProvider.getInstance(activity).getWritableDatabase().insert("MY_ITEMS", null, old);
        type("news.example.org");
        final AutocompleteArrayAdapter adapter =
                (AutocompleteArrayAdapter) ((AutoCompleteTextView) view(R.id.editTextSearch)).getAdapter();
        // Filtering runs on a background thread, so the test waits for the adapter to fill.
        adapter.getFilter().filter("example");
        waitUntil(() -> adapter.getCount() > 0);
        // Only the entry typed just now is suggested; the 4-day-old row is left out even though it
        // matches example.
        assertEquals(1, adapter.getCount());
        assertEquals("news.example.org", adapter.getItem(0));
    }

    @Test
    public void clearButtonEmptiesTheField() {
        launch("http://example.org/");
        click(R.id.imgClearSearch);
        assertEquals("", ((AutoCompleteTextView) view(R.id.editTextSearch)).getText().toString());
    }

    @Test
    public void aSearchIsTracked() throws Exception {
        launch(null);
        type("news");
        // Waits for the analytics event, which is logged under the Analytics tag, and checks that
        // it is a click action.
        waitUntil(() -> !ShadowLog.getLogsForTag("Analytics").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("action=click"));
    }
}
