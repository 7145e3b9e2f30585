/*
 * Checks what the browser screen shows on start: a fresh start, tabs restored from a previous run,
 * a recreated activity, and links passed by intent at launch or later. Two tests build the
 * activity directly rather than through launch, so their local activity, browser and controller
 * hide the base class fields. savedTabsComeBackWithTheirHistory depends on tab state outliving the
 * first activity within the same test.
 */
package pro.webarchive.ui;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pro.webarchive.R;
import pro.webarchive.core.browser.WaBrowser;
import pro.webarchive.core.browser.WaPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends BrowserTestCase {

    @Test
    public void freshStartShowsOneBlankTabAndTheDrawer() {
        // Built with Robolectric's default intent, so nothing is opened.
        WaBrowserActivity activity = Robolectric.buildActivity(WaBrowserActivity.class).setup().get();
        idle();
        WaBrowser browser = activity.waBrowser;
        assertEquals(1, browser.getPages().size());
        assertNull(browser.getUrl());
        assertTrue(browser.getActivePage() != null);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
        // The drawer offers three entries, in this order.
        assertEquals(3, drawer.getAdapter().getCount());
        assertEquals("Saved pages", drawer.getAdapter().getItem(0));
        assertEquals("Favorites", drawer.getAdapter().getItem(1));
        assertEquals("Settings", drawer.getAdapter().getItem(2));
    }

    @Test
    public void savedTabsComeBackWithTheirHistory() {
        launch(null);
        for (String page : new String[]{"d", "a", "c"}) {
            String url = "http://example.org/" + page + ".html";
            // Each address is typed, pushed onto the shadow's history and reported as loaded, so
            // the tab's history holds d, a and c in that order.
            type(url);
            shadowOf(webView()).pushEntryToHistory(url);
            pageLoaded(webView(), url, page);
        }
        // A second launch builds a new activity, and its single tab comes back showing the last
        // page.
        launch(null);
        assertEquals(1, browser.getPages().size());
        assertEquals("http://example.org/c.html", browser.getUrl());
        // Back first walks the restored history, newest first.
        activity.onBackPressed();
        assertEquals("http://example.org/a.html", browser.getUrl());
        activity.onBackPressed();
        assertEquals("http://example.org/d.html", browser.getUrl());
    }

    @Test
    public void aRecreatedScreenKeepsOneBrowserAndItsTabs() {
        launch("http://example.org/a");
        controller.recreate();
        idle();
        // After recreate only one fragment exists, so the browser fragment is not added a second
        // time.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        assertEquals(1, controller.get().waBrowser.getPages().size());
    }

    @Test
    public void viewLinkOpensInATabAlsoThroughOnNewIntent() {
        // A link in the app's own scheme opens as the same host and path over http.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("webarchive://example.org/page"));
        ActivityController<WaBrowserActivity> controller =
                Robolectric.buildActivity(WaBrowserActivity.class, view).setup();
        idle();
        WaBrowser browser = controller.get().waBrowser;
        assertEquals(1, browser.getPages().size());
        assertEquals("http://example.org/page", browser.getUrl());
        // once its tab has moved on, the link is not opened again when the app comes back
        browser.loadUrl("http://example.org/next", true, controller.get());
        // Pausing and resuming after the tab has moved on leaves the tab count at one.
        controller.pause().resume();
        idle();
        assertEquals(1, browser.getPages().size());

        // A later view intent opens its address in a second tab and makes that tab active.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/other")));
        idle();
        assertEquals(2, browser.getPages().size());
        WaPage active = browser.getActivePage();
        assertEquals("http://example.org/other", active.getUrl());
    }
}
