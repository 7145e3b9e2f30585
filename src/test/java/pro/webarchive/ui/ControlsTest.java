/*
 * Drives the browser's own buttons and keys and checks what each does to the tabs, the views and
 * the stored favorites. Every test launches first, and clicks go through the BrowserTestCase
 * helpers. The assertions read view visibility, the WebView shadow's last loaded address and
 * counters, the latest toast, or the favorites database. The back-press test depends on order:
 * each press undoes only the topmost state, in the order drawer, video, full screen, popup, page
 * history, and only then warns and exits on a second press.
 */
package pro.webarchive.ui;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import pro.webarchive.R;
import pro.webarchive.core.browser.WaPage;
import pro.webarchive.dbHelpers.MyFavoritesDbHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ControlsTest extends BrowserTestCase {

    private int starResource() {
        // The drawable is read back as the resource it was created from, which tells the filled
        // star from the empty one.
        return shadowOf(((ImageView) view(R.id.imgFavorite)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void reloadLoadsThePageAgainAndStopStopsIt() {
        launch("http://example.org/a");
        pageLoaded(webView(), "http://example.org/a", "Page");
        // After a finished load the reload icon shows in place of stop.
        assertEquals(View.VISIBLE, view(R.id.imgReload).getVisibility());
        click(R.id.imgReload);
        // Reload loads the current address again, as the shadow's last loaded address shows.
        assertEquals("http://example.org/a", shadowOf(webView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, view(R.id.imgStop).getVisibility());
        click(R.id.imgStop);
        // Stop reaches stopLoading exactly once, as counted by HostWebView.
        assertEquals(1, ((HostWebView) Shadow.extract(webView())).stops);
    }

    @Test
    public void backClosesDrawerVideoFullScreenPopupThenWalksHistoryThenAsksBeforeExit() throws Exception {
        launch("http://example.org/a");
        click(R.id.imgMenu);
        // settle lets the drawer's slide finish so that its state is final before back is pressed
        // and again before it is read.
        settle();
        activity.onBackPressed();
        settle();
        assertFalse(drawerOpen());
        assertFalse(activity.isFinishing());

        final boolean[] videoHidden = {false};
        // A shown custom view puts the browser in video mode, so the next back press hides the
        // video and goes no further.
        shadowOf(webView()).getWebChromeClient().onShowCustomView(new View(activity), new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                videoHidden[0] = true;
            }
        });
        activity.onBackPressed();
        assertTrue(videoHidden[0]);

        click(R.id.imgFullScreen);
        activity.onBackPressed();
        assertFalse(browser.isFullScreen());

        browser.openPopup("http://example.org/popup");
        idle();
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, view(R.id.layoutPopup).getVisibility());

        // With history, back goes back in the WebView and does not start the exit steps.
        shadowOf(webView()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());

        shadowOf(webView()).setCanGoBack(false);
        activity.onBackPressed();
        // With no history, the first back press only shows this toast and the activity keeps
        // running; the second one finishes it.
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenHidesHeaderAndFooterAndComesBack() {
        launch("http://example.org/a");
        click(R.id.imgFullScreen);
        assertTrue(browser.isFullScreen());
        assertEquals(View.GONE, view(R.id.vHeader).getVisibility());
        assertEquals(View.GONE, view(R.id.vFooter).getVisibility());
        click(R.id.imgFullScreen);
        assertFalse(browser.isFullScreen());
        assertEquals(View.VISIBLE, view(R.id.vHeader).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.vFooter).getVisibility());
    }

    /**
     * Native graphics draws real pixels and the qualifiers fix the screen size, so the favorite's
     * screenshot has content and a known size.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public void starAddsAndRemovesTheFavoriteAndIgnoresLocalPages() {
        launch("http://example.org/a");
        pageLoaded(webView(), "http://example.org/a", "Page");
        // Robolectric's WebView keeps no frame: give it the size a device would
        ReflectionHelpers.setField(View.class, webView(), "mRight", 360);
        ReflectionHelpers.setField(View.class, webView(), "mBottom", 480);
        click(R.id.imgFavorite);
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertTrue(MyFavoritesDbHelper.getInstance().isUrlInFavorites(activity, "http://example.org/a"));
        // The screenshot goes into the cache directory, named by the new favorite's id, which is 1
        // on an empty database.
        assertTrue(new File(activity.getCacheDir(), "1.png").isFile());
        assertEquals(R.drawable.favorite, starResource());

        click(R.id.imgFavorite);
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        assertFalse(MyFavoritesDbHelper.getInstance().isUrlInFavorites(activity, "http://example.org/a"));
        assertEquals(R.drawable.favorite_empty, starResource());

        // With a local blank page loaded, the star adds nothing and stays empty.
        browser.loadUrl("about:blank", true, activity);
        click(R.id.imgFavorite);
        assertFalse(MyFavoritesDbHelper.getInstance().isUrlInFavorites(activity, "about:blank"));
        assertEquals(R.drawable.favorite_empty, starResource());
    }

    @Test
    public void sharePanelOpensSharesAndHidesItself() throws Exception {
        launch("http://example.org/a");
        click(R.id.imgShareToggler);
        assertEquals(View.VISIBLE, view(R.id.vSocialPanel).getVisibility());
        // The share button opens the share page in a new tab, with the current page's address
        // escaped into the query, and the panel hides.
        click(R.id.imgVkShare);
        assertEquals(2, browser.getPages().size());
        assertEquals("http://m.vk.com/share.php?url=http%3A%2F%2Fexample.org%2Fa", browser.getUrl());
        assertEquals(View.INVISIBLE, view(R.id.vSocialPanel).getVisibility());
        // VK's own pages are not shared
        click(R.id.imgShareToggler);
        click(R.id.imgFbShare);
        // The page is not shared, and no tab is added.
        assertEquals("This page cannot be shared", ShadowToast.getTextOfLatestToast());
        assertEquals(2, browser.getPages().size());

        // The first tab is made active again so that the other share button has an ordinary page
        // to share.
        browser.getPages().get(0).activate();
        click(R.id.imgFbShare);
        assertEquals("https://m.facebook.com/sharer.php?u=http%3A%2F%2Fexample.org%2Fa", browser.getUrl());
        // The panel is shown again, and waitUntil polls until it hides with no further click.
        click(R.id.imgShareToggler);
        // the panel hides itself after 5 s
        waitUntil(() -> view(R.id.vSocialPanel).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void homeOpensTheStartPageOnceAndReusesItsTab() {
        launch(null);
        click(R.id.imgHome);
        WaPage home = browser.getActivePage();
        // From a fresh start, Home opens the start page and makes it active.
        assertEquals("http://archiveshare.example/en", home.getUrl());
        click(R.id.vTabWithPlus);
        click(R.id.imgHome);
        // The blank tab, the start page and the tab added by the plus button give three; Home
        // opened no fourth and switched back to the existing start page tab.
        assertEquals(3, browser.getPages().size());
        assertSame(home, browser.getActivePage());
    }

    @Test
    public void menuButtonAndKeyToggleTheDrawerWhoseItemsOpenTheScreens() {
        launch(null);
        click(R.id.imgMenu);
        settle();
        assertTrue(drawerOpen());
        // The hardware menu key toggles the drawer just as the menu button does.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle();
        assertFalse(drawerOpen());

        ListView items = (ListView) view(R.id.left_drawer_list);
        Class<?>[] screens = {WaMyPagesActivity.class, WaMyFavoritesActivity.class, WaPreferenceActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Rows 0, 1 and 2 start these three screens in that order, one activity for each
            // click, and none is left over afterwards.
            items.performItemClick(null, i, i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
