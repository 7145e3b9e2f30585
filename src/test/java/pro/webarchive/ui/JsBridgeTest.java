/*
 * Calls the page's JavaScript bridge as a page script would and checks the effects on the screen,
 * on stored search history, on started activities and on WebView settings. The popup test opens a
 * popup WebView inside the popup container and closes it both through the bridge and with the
 * close button. The second test shows that some bridge calls depend on the active page's address:
 * from an ordinary site they return null or do nothing, while from the service's own search page
 * they work. The last test covers tab opening and reloading by an address filter.
 */
package pro.webarchive.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Collections;

import pro.webarchive.R;
import pro.webarchive.core.browser.WaPage;
import pro.webarchive.dbHelpers.AutocompleteDbHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class JsBridgeTest extends BrowserTestCase {

    @Test
    public void popupOpensAndClosesThroughTheBridgeAndTheCloseButton() throws Exception {
        launch("http://example.org/a");
        js("openPopup", "http://example.org/login");
        assertEquals(View.VISIBLE, view(R.id.layoutPopup).getVisibility());
        // The popup's WebView is the container's first child. Closing removes it, which leaves the
        // container with zero children.
        WebView popup = (WebView) ((ViewGroup) view(R.id.wvPopupContainer)).getChildAt(0);
        assertEquals("http://example.org/login", shadowOf(popup).getLastLoadedUrl());
        js("closePopup");
        assertEquals(View.GONE, view(R.id.layoutPopup).getVisibility());
        assertEquals(0, ((ViewGroup) view(R.id.wvPopupContainer)).getChildCount());

        js("openPopup", "http://example.org/login");
        click(R.id.imgClosePopup);
        assertEquals(View.GONE, view(R.id.layoutPopup).getVisibility());
    }

    @Test
    public void pageScriptsReachTheAppThroughTheBridge() throws Exception {
        // The local server serves the icon that the page hands to the bridge.
        String site = startServer();
        launch("http://example.org/a");
        WaPage page = browser.getActivePage();
        js("resolveFavicon", site + "/pic.png");
        final ImageView favicon = (ImageView) page.getWaPageTabHead().getView().findViewById(R.id.imgTabFavicon);
        // the page's icon, green, replaces the grey default
        waitUntil(() -> ((BitmapDrawable) favicon.getDrawable()).getBitmap().getPixel(8, 8) == 0xFF2E7D32);
        js("setTitle", "Script title");
        TextView title = (TextView) browser.getActivePage().getWaPageTabHead().getView().findViewById(R.id.tvTabTitle);
        assertEquals("Script title", title.getText().toString());

        // another site's page gets no UID, adds no search item and starts no app
        assertNull(js("getUID"));
        js("addSearchItem", "Kittens");
        assertTrue(AutocompleteDbHelper.getInstance().getByFilter("kit", activity).isEmpty());
        js("playVideo", "http://example.org/v.mp4");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Universal access from file addresses stays off for the page.
        assertFalse(webView().getSettings().getAllowUniversalAccessFromFileURLs());

        // Loading the service's search page in the same tab changes which bridge calls take
        // effect.
        browser.loadUrl("http://pagevault.example/en/site/search?url=kittens", false, activity);
        js("addSearchItem", "Kittens");
        // The item is added twice. The address bar shows it as typed, while history holds it once,
        // in lower case.
        js("addSearchItem", "Kittens");
        assertEquals("Kittens", ((AutoCompleteTextView) view(R.id.editTextSearch)).getText().toString());
        assertEquals(Collections.singletonList("kittens"), AutocompleteDbHelper.getInstance().getByFilter("kit", activity));

        String uid = (String) js("getUID");
        // The UID is made only of digits and stays the same across calls.
        assertTrue(uid.matches("\\d+"));
        assertEquals(uid, js("getUID"));
        assertEquals("en", js("getLocale"));
        assertEquals("service-api.example", js("getApiDomain"));
        assertEquals(Build.VERSION.SDK_INT, js("getSdkVersion"));

        // From the service's page, playVideo starts a viewer for the address with a video type.
        js("playVideo", "http://example.org/v.mp4");
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", video.getType());
        assertEquals("http://example.org/v.mp4", video.getDataString());

        js("hideHeader");
        // hideHeader makes the header invisible but keeps its space, rather than GONE.
        assertEquals(View.INVISIBLE, view(R.id.vHeader).getVisibility());
        js("showHeader");
        assertEquals(View.VISIBLE, view(R.id.vHeader).getVisibility());
    }

    @Test
    public void openTabAndReloadByFilter() throws Exception {
        launch("http://example.org/a");
        WaPage first = browser.getActivePage();
        js("openTab", "http://other.example/b");
        // openTab adds a tab and makes it the active one.
        assertEquals(2, browser.getPages().size());
        WebView second = webView();
        assertEquals("http://other.example/b", browser.getUrl());

        // Both views last load a javascript address, so their last loaded address shows afterwards
        // whether reload touched them.
        second.loadUrl("javascript:done()");
        WebView firstView = first.getWaPageContent().getWebView();
        firstView.loadUrl("javascript:done()");
        // Only the tab whose address matches the filter is reloaded, and the other tab's WebView
        // keeps its javascript address.
        js("reload", "example.org");
        assertEquals("http://example.org/a", shadowOf(firstView).getLastLoadedUrl());
        assertEquals("javascript:done()", shadowOf(second).getLastLoadedUrl());
        // Wrapped in an array so that null is passed as one argument; a null filter also reloads
        // the other tab.
        js("reload", new Object[]{null});
        assertEquals("http://other.example/b", shadowOf(second).getLastLoadedUrl());
    }
}
