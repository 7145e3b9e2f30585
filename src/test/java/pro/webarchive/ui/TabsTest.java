/*
 * Robolectric tests of the browser's tabs, driven through BrowserTestCase helpers. The plus head
 * adds and activates a tab, tapping a head activates its page, and its close image removes it. A
 * received title and a favicon show on the head, and thirty empty tabs is the limit.
 */
package pro.webarchive.ui;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pro.webarchive.R;
import pro.webarchive.core.browser.WaPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TabsTest extends BrowserTestCase {

    @Test
    public void plusAddsATabATapActivatesItAndCloseActivatesAnother() {
        launch(null);
        WaPage first = browser.getActivePage();
        click(R.id.vTabWithPlus);
        WaPage second = browser.getActivePage();
        assertEquals(2, browser.getPages().size());
        assertNotSame(first, second);

        // Tapping the first tab's head makes it active again and the second inactive.
        first.getWaPageTabHead().getView().performClick();
        assertTrue(first.isActive());
        assertFalse(second.isActive());

        first.getWaPageTabHead().getView().findViewById(R.id.imgCloseTab).performClick();
        idle();
        assertEquals(1, browser.getPages().size());
        // Closing the active tab leaves one page, and that remaining page becomes active.
        assertTrue(second.isActive());
    }

    @Test
    public void titleAndFaviconShowOnTheTabHead() {
        launch("http://example.org/");
        // The padded title arrives straight through the chrome client, as the WebView would report
        // it.
        shadowOf(webView()).getWebChromeClient().onReceivedTitle(webView(), "  A rather long page title  ");
        idle();
        TextView title = (TextView) browser.getActivePage().getWaPageTabHead().getView().findViewById(R.id.tvTabTitle);
        // The title is trimmed and cut to twelve characters plus "...": "A rather long page title"
        // keeps "A rather lon".
        assertEquals("A rather lon...", title.getText().toString());
        ImageView favicon = (ImageView) browser.getActivePage().getWaPageTabHead().getView().findViewById(R.id.imgTabFavicon);
        // Only a title was delivered, yet the head shows a 32-pixel-wide bitmap.
        assertEquals(32, ((BitmapDrawable) favicon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void atMostThirtyEmptyTabs() {
        launch(null);
        // each tab's blank page finishes loading, as on a device
        pageLoaded(webView(), "file:///android_asset/about_blank.html", null);
        // With the first tab, 29 more make thirty, each with its blank page loaded.
        for (int i = 0; i < 29; i++) {
            click(R.id.vTabWithPlus);
            pageLoaded(webView(), "file:///android_asset/about_blank.html", null);
        }
        assertEquals(30, browser.getPages().size());
        // A thirty-first press is refused with a toast and adds no tab.
        click(R.id.vTabWithPlus);
        assertEquals(30, browser.getPages().size());
        assertEquals("Too many empty tabs", ShadowToast.getTextOfLatestToast());
    }
}
