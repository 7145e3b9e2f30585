/*
 * Base for the browser screen tests: launch builds WaBrowserActivity through the full Robolectric
 * lifecycle and keeps the controller, the activity and its WaBrowser in fields, so launch must run
 * before any other helper. The helpers then act as a user or a page would: click a view, type into
 * the address bar, report a page as loaded or call the JS bridge, and each ends with idle before
 * the caller asserts. The HostWebView shadow named in the class annotation replaces Robolectric's
 * WebView shadow for every subclass test. pageLoaded writes the shadow's title, and tests read its
 * stop count.
 */
package pro.webarchive.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

import pro.webarchive.AppTestCase;
import pro.webarchive.R;
import pro.webarchive.core.browser.WaBrowser;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the browser screen and plays the WebView host's part for it.
 */
@Config(shadows = BrowserTestCase.HostWebView.class)
public abstract class BrowserTestCase extends AppTestCase {

    protected ActivityController<WaBrowserActivity> controller;
    protected WaBrowserActivity activity;
    protected WaBrowser browser;

    protected void launch(String url) {
        // A null url gives a plain main intent, as a start from the launcher; any other url is
        // parsed into a view intent, as when a link is opened in the app.
        Intent intent = url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setup runs create, start, postCreate, resume and visible in order, so the browser's
        // views and its WaBrowser exist when it returns.
        controller = Robolectric.buildActivity(WaBrowserActivity.class, intent).setup();
        idle();
        activity = controller.get();
        browser = activity.waBrowser;
    }

    protected View view(int id) {
        // Searches the whole activity window and returns null when the id is not in the current
        // layout.
        return activity.findViewById(id);
    }

    protected void click(int id) {
        // performClick runs the view's click listener at once; an id that is not on screen gives a
        // null view and a NullPointerException here.
        view(id).performClick();
        idle();
    }

    /** Draws the screen a few times, as the device would, so that sliding views settle. */
    protected void settle() {
        // The decor view is drawn rather than a single view, so every sliding view in the window
        // gets the frame.
        View screen = activity.getWindow().getDecorView();
        for (int i = 0; i < 10; i++) {
            idle();
            // Each pass draws into a new bitmap the size of the window, and ten passes with idle
            // between let animations advance. A window that has not been laid out has zero size,
            // and createBitmap throws on that.
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    protected boolean drawerOpen() {
        // Only the drawer on the left side is checked.
        return browser.getWaViewHolder().drawer.isDrawerOpen(Gravity.LEFT);
    }

    protected WebView webView() {
        return browser.getActiveWebView();
    }

    /** Types into the address bar and presses Enter. */
    protected void type(String text) {
        AutoCompleteTextView address = (AutoCompleteTextView) view(R.id.editTextSearch);
        address.setText(text);
        // Only the key-down event is sent, with no key-up, so this depends on the address bar
        // acting on the key-down.
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** The callbacks a WebView makes when it has loaded the page with this title. */
    protected void pageLoaded(WebView webView, String url, String title) {
        ((HostWebView) Shadow.extract(webView)).title = title;
        // The title is set on the shadow before the callbacks run, so a getTitle call made while
        // handling them returns it and not null. The start and the finish are then reported in the
        // order a WebView reports them, with no favicon.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        idle();
    }

    /** Calls the page's JS bridge as a script in the page would. */
    protected Object js(String method, Object... args) throws Exception {
        // The bridge is looked up under the name that page scripts use. If none is registered,
        // bridge is null and the next line throws.
        Object bridge = shadowOf(webView()).getJavascriptInterface("WaBrowserJsBridge");
        for (Method m : bridge.getClass().getMethods()) {
            // Matches only by name and argument count, and the first match in getMethods order
            // wins. A lone null argument must be passed as new Object[]{null} for it to count as
            // one argument.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                // Needed when the bridge class itself is not public, even though the method is.
                m.setAccessible(true);
                // Any exception thrown by the bridge method reaches the test wrapped in an
                // InvocationTargetException.
                Object result = m.invoke(bridge, args);
                idle();
                return result;
            }
        }
        // Reached when no public method has this name and argument count.
        throw new NoSuchMethodException(method);
    }

    /** Robolectric's WebView, counting stopLoading calls and answering getTitle with the page's title. */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        /**
         * Counts stopLoading calls. The shadow's method replaces the real one, so no loading is
         * actually stopped.
         */
        public int stops;
        /**
         * Null until pageLoaded sets it, so getTitle returns null before the first reported load.
         */
        public String title;

        @Implementation
        protected void stopLoading() {
            stops++;
        }

        @Implementation
        protected String getTitle() {
            return title;
        }
    }
}
