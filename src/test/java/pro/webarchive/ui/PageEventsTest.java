/*
 * Tests events raised by the page's WebView: downloads, the long-press context menu, scrolling
 * that moves the header, and cookie handling. menuAction sets a fake hit test result, builds the
 * context menu on the page view and runs one item by id, which acts like a long press on a link or
 * an image. The scroll test drives the header with real touch events and onScrollChanged calls
 * with sleeps in between, so its outcome depends on the time between calls. The Cookies class is
 * installed as Robolectric's cookie store for the last test.
 */
package pro.webarchive.ui;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import pro.webarchive.R;
import pro.webarchive.core.browser.WaCookieManager;
import pro.webarchive.ui.custom.ObservableWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PageEventsTest extends BrowserTestCase {

    @Test
    public void videoOpensInAViewerAndOtherFilesGoToTheDownloadManager() {
        // External storage is reported as mounted before any download is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch("http://example.org/a");
        DownloadListener downloads = shadowOf(webView()).getDownloadListener();
        // A video type opens a view intent carrying that type rather than a download.
        downloads.onDownloadStart("http://example.org/v.mp4", "agent", null, "video/mp4", 100);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("video/mp4", viewer.getType());
        // without an app for the video, nothing opens
        shadowOf(activity.getApplication()).checkActivities(true);
        downloads.onDownloadStart("http://example.org/v.mp4", "agent", null, "video/mp4", 100);

        downloads.onDownloadStart("http://example.org/files/report.pdf", "agent", null, "application/pdf", 100);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The file becomes one download request, and the two video events added none.
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    private void menuAction(int type, String url, int item) {
        ObservableWebView page = (ObservableWebView) webView();
        // The hit test result sets the link or image that the menu is built for.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(type, url));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        page.createContextMenu(menu);
        menu.performIdentifierAction(item, 0);
        idle();
    }

    @Test
    public void contextMenuOpensLinksHereOrInANewTabAndImagesInANewTab() {
        launch("http://example.org/a");
        menuAction(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://example.org/b", ObservableWebView.MENU_OPEN_LINK);
        // Opening a link keeps the count at one; opening it in a new tab and opening the image add
        // one tab each, for counts of two and three.
        assertEquals(1, browser.getPages().size());
        assertEquals("http://example.org/b", browser.getUrl());
        menuAction(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://example.org/c", ObservableWebView.MENU_OPEN_LINK_IN_NEW_TAB);
        assertEquals(2, browser.getPages().size());
        assertEquals("http://example.org/c", browser.getUrl());
        menuAction(WebView.HitTestResult.IMAGE_TYPE, "http://example.org/i.png", ObservableWebView.MENU_OPEN_IMAGE);
        assertEquals(3, browser.getPages().size());
        assertEquals("http://example.org/i.png", browser.getUrl());
    }

    @Test
    public void headerFollowsScrollingAndLongScrollsHideOrShowIt() throws Exception {
        launch(null);
        // settle gives the header a real height before it is read.
        settle();
        type("http://example.org/a");
        View header = view(R.id.vHeaderVrapper);
        View page = view(R.id.vBrowserContainer);
        int headerHeight = header.getHeight();
        // At rest the page sits directly below the header.
        assertEquals(headerHeight, page.getY(), 0);
        View holder = view(R.id.vBrowserContainerHolder);
        long t = SystemClock.uptimeMillis();
        holder.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        // A drag of 40 pixels up moves the page up by 40, and the header moves faster. For
        // example, with a header height of 56 the page ends at 16 and the header at min(0, 16 /
        // 0.8 - 56) = -36.
        holder.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 360, 0));
        idle();
        float headerY = Math.min(0, (headerHeight - 40) / 0.8f - headerHeight);
        assertEquals(headerHeight - 40, page.getY(), 0);
        assertEquals(headerY, header.getY(), 0.5);

        // a slow drag with the finger down leaves the header where it is
        ObservableWebView webView = (ObservableWebView) webView();
        // With the finger down, the header keeps its position through eight scroll steps of 100
        // pixels, each 100 ms apart.
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int i = 1; i <= 16; i++) {
            if (i == 9) {
                assertEquals(headerY, header.getY(), 0.5);
                // The finger lifts on the ninth step, and the steps after it hide the header fully
                // and bring the page to the top.
                webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 360, 0));
            }
            webView.onScrollChanged(0, i * 100, 0, (i - 1) * 100);
            Thread.sleep(100);
        }
        assertEquals(-headerHeight, header.getY(), 0);
        assertEquals(0, page.getY(), 0);
        // Eight steps back up, at the same pace, bring the header and the page fully back.
        for (int i = 16; i >= 9; i--) {
            webView.onScrollChanged(0, (i - 1) * 100, 0, i * 100);
            Thread.sleep(100);
        }
        assertEquals(0, header.getY(), 0);
        assertEquals(headerHeight, page.getY(), 0);
    }

    /** Robolectric's cookie store, reading the attribute "expires" in any case as browsers do. */
    public static class Cookies extends RoboCookieManager {
        @Override
        public void setCookie(String url, String value) {
            // Rewrites the expires attribute, in any case, into one spelling that Robolectric's
            // store reads.
            super.setCookie(url, value.replaceAll("(?i);\\s*expires=", "; Expires="));
        }
    }

    @Test
    public void sessionCookiesAreMadePersistentAndAllCanBeDeleted() throws Exception {
        // Puts Cookies in place of the cookie manager held in the shadow's static field.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new Cookies());
        launch("http://example.org/a");
        WaCookieManager cookies = WaCookieManager.getInstance();
        // One cookie each on two hosts, both without an expiry.
        cookies.setCookie(activity, "example.org", "sid=YWI=");
        cookies.setCookie(activity, "other.example", "o=1");
        // the page keeps its own host's session cookies, and no other site's
        js("fixSessionCookies", "example.org");
        js("fixSessionCookies", "other.example");
        js("clearSessionCookies");
        // After the bridge calls, the other host's cookie is still there.
        assertEquals(Collections.singletonList("o=1"), cookies.getCookie("other.example"));
        // The manager's own clear removes the other host's session cookie, while the page host's
        // cookie, fixed through the bridge, now has an expiry and survives.
        cookies.clearSessionCookies();
        assertTrue(cookies.getCookie("other.example").isEmpty());
        List<String> kept = cookies.getCookie("example.org");
        assertEquals(1, kept.size());
        assertEquals("sid=YWI=", kept.get(0).trim());
        // deleteAll removes that cookie as well.
        WaCookieManager.deleteAll(activity);
        assertTrue(cookies.getCookie("example.org").isEmpty());
    }
}
