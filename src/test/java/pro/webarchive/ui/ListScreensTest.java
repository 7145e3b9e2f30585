/*
 * Covers the screens opened from the drawer, the favorites list and the settings, and the file
 * logger. favorite() stores a favorite through the database helper and writes a PNG under the
 * returned id in the cache directory, so a delete can be checked by that file disappearing. The
 * favorites screen is built from the intent the browser started. Its result is handed back to the
 * browser with receiveResult, and only then does the browser act on the pick.
 */
package pro.webarchive.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewDatabase;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import pro.webarchive.R;
import pro.webarchive.dbHelpers.AutocompleteDbHelper;
import pro.webarchive.dbHelpers.MyFavoritesDbHelper;
import pro.webarchive.misc.FileLogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListScreensTest extends BrowserTestCase {

    private File favorite(String url, String title) throws Exception {
        String id = MyFavoritesDbHelper.getInstance().addToFavorite(activity, url, title);
        // The id returned by the database names the screenshot file, which ties each file to its
        // row.
        File screenshot = new File(activity.getCacheDir(), id + ".png");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            // An 8 by 8 PNG, enough for the row's thumbnail to decode.
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return screenshot;
    }

    private Intent openFromDrawer(int item) {
        ((ListView) view(R.id.left_drawer_list)).performItemClick(null, item, item);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void favoritesListOpensAPickInANewTabAndDeletesCheckedRows() throws Exception {
        launch(null);
        File first = favorite("http://example.org/one", "One");
        File second = favorite("http://example.org/two", "Two");
        Intent started = openFromDrawer(1);
        WaMyFavoritesActivity favorites = Robolectric.buildActivity(WaMyFavoritesActivity.class, started).setup().get();
        ListView list = (ListView) favorites.findViewById(R.id.lvMyPages);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 holds the second favorite added, so the list keeps the order of insertion.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Two", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("http://example.org/two", ((TextView) row.findViewById(R.id.tvUrl)).getText().toString());
        // The thumbnail is decoded from the screenshot file written by favorite().
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgThumb)).getDrawable()).getBitmap());

        // Picking a row sets the screen's result, which is handed to the browser; the browser
        // opens the picked address in a new tab.
        list.performItemClick(row, 1, 1);
        shadowOf(activity).receiveResult(started, shadowOf(favorites).getResultCode(), shadowOf(favorites).getResultIntent());
        idle();
        assertEquals(2, browser.getPages().size());
        assertEquals("http://example.org/two", browser.getUrl());

        // A fresh favorites screen is built from the same intent for the delete checks.
        favorites = Robolectric.buildActivity(WaMyFavoritesActivity.class, started).setup().get();
        list = (ListView) favorites.findViewById(R.id.lvMyPages);
        // with nothing checked, delete removes nothing
        favorites.findViewById(R.id.imgDeleteItems).performClick();
        idle();
        assertEquals(2, list.getAdapter().getCount());
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.cbChecked)).setChecked(true);
        favorites.findViewById(R.id.imgDeleteItems).performClick();
        final ListView shown = list;
        // waitUntil polls until the list shows a single row.
        waitUntil(() -> shown.getAdapter().getCount() == 1);
        // Deleting removes the checked row's database entry and its screenshot, and leaves the
        // other favorite's file.
        assertFalse(first.exists());
        assertTrue(second.exists());
        assertFalse(MyFavoritesDbHelper.getInstance().isUrlInFavorites(activity, "http://example.org/one"));
    }

    @Test
    public void settingsClearFormDataCookiesAndSearchHistory() {
        WaPreferenceActivity settings = Robolectric.buildActivity(WaPreferenceActivity.class).setup().get();
        ListView items = settings.getListView();

        // Settings rows 0, 1 and 2 clear form data, cookies and search history, in that order.
        items.performItemClick(null, 0, 0);
        assertTrue(shadowOf(WebViewDatabase.getInstance(settings)).wasClearFormDataCalled());

        CookieManager.getInstance().setCookie("example.org", "sid=abc");
        items.performItemClick(null, 1, 1);
        assertEquals(null, CookieManager.getInstance().getCookie("example.org"));

        AutocompleteDbHelper.getInstance().addItem("kittens", settings);
        items.performItemClick(null, 2, 2);
        assertTrue(AutocompleteDbHelper.getInstance().getByFilter("kit", settings).isEmpty());
    }

    @Test
    public void fileLoggerAppendsTheLine() throws Exception {
        File dir = new File("/sdcard");
        // made is true only when this test created the directory, so the log and the directory are
        // deleted only in that case, and a directory that already existed is left as it was.
        boolean made = dir.mkdirs();
        File log = new File(dir, "log.txt");
        try {
            // The time in nanoseconds makes the line unique, so the last line of the log can only
            // come from this call.
            String line = "line " + System.nanoTime();
            FileLogger.writeLog(line);
            List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
            assertEquals(line, lines.get(lines.size() - 1));
        } finally {
            if (made) {
                log.delete();
                dir.delete();
            }
        }
    }
}
