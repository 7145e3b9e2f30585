package pro.webarchive.ui;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pro.webarchive.AppTestCase;
import pro.webarchive.R;
import pro.webarchive.core.browser.WaBrowser;
import pro.webarchive.core.browser.WaPage;
import pro.webarchive.dbHelpers.TabStateDbHelper;
import pro.webarchive.model.TabState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTestCase {

    @Test
    public void freshStartShowsOneBlankTabAndTheDrawer() {
        WaBrowserActivity activity = Robolectric.buildActivity(WaBrowserActivity.class).setup().get();
        idle();
        WaBrowser browser = activity.waBrowser;
        assertEquals(1, browser.getPages().size());
        assertNull(browser.getUrl());
        assertTrue(browser.getActivePage() != null);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
        assertEquals(3, drawer.getAdapter().getCount());
        assertEquals("Saved pages", drawer.getAdapter().getItem(0));
        assertEquals("Favorites", drawer.getAdapter().getItem(1));
        assertEquals("Settings", drawer.getAdapter().getItem(2));
    }

    @Test
    public void savedTabsComeBackWithTheirHistory() {
        TabStateDbHelper.getInstance().add(RuntimeEnvironment.getApplication(), 1,
                new TabState("http://example.org/b", "http://example.org/a"));
        WaBrowserActivity activity = Robolectric.buildActivity(WaBrowserActivity.class).setup().get();
        idle();
        WaBrowser browser = activity.waBrowser;
        assertEquals(1, browser.getPages().size());
        assertEquals("http://example.org/b", browser.getUrl());
        // Back first walks the restored history.
        activity.onBackPressed();
        assertEquals("http://example.org/a", browser.getUrl());
    }

    @Test
    public void viewLinkOpensInATabAlsoThroughOnNewIntent() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("webarchive://example.org/page"));
        ActivityController<WaBrowserActivity> controller =
                Robolectric.buildActivity(WaBrowserActivity.class, view).setup();
        idle();
        WaBrowser browser = controller.get().waBrowser;
        assertEquals(1, browser.getPages().size());
        assertEquals("http://example.org/page", browser.getUrl());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/other")));
        idle();
        assertEquals(2, browser.getPages().size());
        WaPage active = browser.getActivePage();
        assertEquals("http://example.org/other", active.getUrl());
    }
}
