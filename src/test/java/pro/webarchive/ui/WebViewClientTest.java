/*
 * Robolectric tests of the WebViewClient the browser sets on its WebView, calling its callbacks
 * directly. They cover a finished load, load errors online and offline, link handling and HTTP
 * authentication. Each test launches a page through BrowserTestCase, then reads the results from
 * the WebView's shadow, the tab head, the tab state table and the activity's controls.
 */
package pro.webarchive.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import pro.webarchive.R;
import pro.webarchive.dbHelpers.MyFavoritesDbHelper;
import pro.webarchive.dbHelpers.TabStateDbHelper;
import pro.webarchive.model.TabState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewClientTest extends BrowserTestCase {

    /**
     * The client the app installed on the active WebView, as recorded by Robolectric's shadow.
     */
    private WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    @Test
    public void finishedPageGetsTheScriptsItsHistoryTheAddressAndTheStar() {
        launch("http://example.org/a");
        // Marked as a favourite before the load finishes, so the star must be filled afterwards.
        MyFavoritesDbHelper.getInstance().addToFavorite(activity, "http://example.org/a", "A");
        pageLoaded(webView(), "http://example.org/a", "Page A");
        TextView title = (TextView) browser.getActivePage().getWaPageTabHead().getView().findViewById(R.id.tvTabTitle);
        assertEquals("Page A", title.getText().toString());
        // After the load, the client runs a javascript: URL on the page, and that script calls
        // WaBrowserJsBridge.resolveFavicon.
        String script = shadowOf(webView()).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:(function(){"));
        assertTrue(script.contains("WaBrowserJsBridge.resolveFavicon"));
        boolean saved = false;
        // The finished page's URL must be among the stored tab states.
        for (TabState tab : TabStateDbHelper.getInstance().getAll(activity))
            saved |= tab.getUrl().equals("http://example.org/a");
        assertTrue(saved);
        assertEquals(View.VISIBLE, view(R.id.imgReload).getVisibility());
        assertEquals(R.drawable.favorite,
                shadowOf(((android.widget.ImageView) view(R.id.imgFavorite)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void errorsShowTheArchiveSearchForUnknownHostsAndTheLocalPageOffline() {
        launch("http://example.org/a");
        client().onReceivedError(webView(), WebViewClient.ERROR_HOST_LOOKUP, "lookup", "http://nosuch.example/");
        assertEquals("http://pagevault.example/en/site/search?url=http%3A%2F%2Fnosuch.example%2F&app=waSearch",
                shadowOf(webView()).getLastLoadedUrl());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are marked disconnected, so the next error is handled as offline.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        client().onReceivedError(webView(), WebViewClient.ERROR_CONNECT, "connect", "http://example.org/b");
        // Offline, a connection error loads the bundled en_404.html page instead of the search.
        assertEquals("file:///android_asset/en_404.html", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void linksLoadInTheTabAndOtherSchemesGoToAnOutsideApp() {
        launch("http://example.org/a");
        // True means the client took the link and loaded it in the same tab.
        assertTrue(client().shouldOverrideUrlLoading(webView(), "http://example.org/b"));
        assertEquals("http://example.org/b", browser.getUrl());
        // A mailto link is also taken, but it goes to an outside activity and the tab keeps its
        // address.
        assertTrue(client().shouldOverrideUrlLoading(webView(), "mailto:someone@example.org"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:someone@example.org", outside.getDataString());
        assertEquals("http://example.org/b", browser.getUrl());
    }

    @Test
    public void authDialogPassesTheCredentialsOrStopsTheLoadOnCancel() {
        launch("http://example.org/a");
        final String[] given = new String[2];
        // Records the credentials that reach proceed, so the test can compare them with what was
        // typed.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                given[0] = username;
                given[1] = password;
            }
        };
        client().onReceivedHttpAuthRequest(webView(), handler, "example.org", "realm");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's view holds the user name field first and the password field second.
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText("user");
        ((EditText) form.getChildAt(1)).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("user", given[0]);
        assertEquals("secret", given[1]);
        // OK passes both fields to the handler and closes the dialog.
        assertFalse(dialog.isShowing());

        // A second request, this time answered with Cancel.
        client().onReceivedHttpAuthRequest(webView(), handler, "example.org", "realm");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The cancel is checked through the stops count of the WebView's HostWebView shadow, which
        // must be one.
        assertEquals(1, ((HostWebView) Shadow.extract(webView())).stops);
    }
}
