/*
 * Checks how the browser's WebChromeClient, taken from the active WebView's shadow, turns page
 * requests into screen changes. A JS alert or confirm shows in the app's popup, load progress
 * drives the bar and the stop or reload icon, a full-screen video covers the window, and a file
 * pick goes out as an activity result. Each test launches a page first, because chrome() reads the
 * client of the WebView that launch made active. Answers come back through anonymous callbacks
 * that write into one-element arrays, which the test then reads.
 */
package pro.webarchive.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import org.junit.Test;

import pro.webarchive.R;
import pro.webarchive.core.browser.WaChromeClient;
import pro.webarchive.ui.custom.WaProgressBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChromeClientTest extends BrowserTestCase {

    private WebChromeClient chrome() {
        // Returns null until launch has given the WebView a client.
        return shadowOf(webView()).getWebChromeClient();
    }

    private JsResult jsResult(final Boolean[] answer) {
        return new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                // getResult is true after confirm and false after cancel, so answer[0] records
                // which popup button settled the result.
                answer[0] = result.getResult();
            }
        });
    }

    @Test
    public void alertsAndConfirmsShowInTheAppsPopup() {
        launch("http://example.org/a");
        Boolean[] answer = new Boolean[1];
        // true tells the WebView that the app shows the dialog itself.
        assertTrue(chrome().onJsAlert(webView(), "http://example.org/a", "Hello", jsResult(answer)));
        assertEquals(View.VISIBLE, view(R.id.layoutPopup).getVisibility());
        // The title is the host of the page's address followed by a colon, not the full address.
        assertEquals("example.org:", ((TextView) view(R.id.txtAlertTitle)).getText().toString());
        assertEquals("Hello", ((TextView) view(R.id.txtAlertText)).getText().toString());
        click(R.id.btnAlertOk);
        assertTrue(answer[0]);
        assertEquals(View.GONE, view(R.id.layoutPopup).getVisibility());

        JsResult confirm = jsResult(answer);
        chrome().onJsConfirm(webView(), "http://example.org/a", "Sure?", confirm);
        click(R.id.btnAlertCancel);
        // Cancel on a confirm cancels the JsResult and does not confirm it with false.
        assertTrue(shadowOf(confirm).wasCancelled());
        assertEquals(View.GONE, view(R.id.layoutPopup).getVisibility());
    }

    @Test
    public void progressShowsOnTheActiveTab() {
        launch("http://example.org/a");
        // At 40 the page counts as loading, so the bar shows with the stop icon. At 100 the bar
        // hides and reload replaces stop.
        chrome().onProgressChanged(webView(), 40);
        assertEquals(View.VISIBLE, view(R.id.pgLoadPage).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.imgStop).getVisibility());
        chrome().onProgressChanged(webView(), 100);
        assertEquals(View.INVISIBLE, view(R.id.pgLoadPage).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.imgReload).getVisibility());
        // A separate bar is built and set to half; this line only shows that the call does not
        // throw.
        new WaProgressBar(activity).setProgress(50);
    }

    @Test
    public void fullScreenVideoCoversThePageAndGoesAway() throws Exception {
        launch("http://example.org/a");
        // A popup is opened and closed first, so the video is then shown after a popup has been
        // torn down.
        js("openPopup", "http://example.org/login");
        js("closePopup");
        View video = new View(activity);
        final boolean[] hidden = {false};
        chrome().onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        // The video view goes straight into the window's decor view, above the page frame, which
        // is hidden, and the screen is turned to landscape.
        assertTrue(video.getParent() == activity.getWindow().getDecorView());
        assertEquals(View.INVISIBLE, view(R.id.vRootFrame).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(browser.isFullScreenVideo());
        // Hiding removes the view from the window, shows the page frame again and calls the page's
        // onCustomViewHidden.
        chrome().onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, view(R.id.vRootFrame).getVisibility());
        assertTrue(hidden[0]);
    }

    @Test
    public void chosenFileGoesBackToThePageAndCancelGivesNull() {
        launch("http://example.org/a");
        // Starting at Uri.EMPTY rather than null tells a null delivered by a cancel apart from no
        // call at all.
        final Uri[] chosen = {Uri.EMPTY};
        ValueCallback<Uri> callback = new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                chosen[0] = value;
            }
        };
        ((WaChromeClient) chrome()).openFileChooser(callback);
        // The chooser must be started for a result; the data of the result intent is passed to the
        // callback unchanged.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals(Uri.parse("content://files/1"), chosen[0]);

        ((WaChromeClient) chrome()).openFileChooser(callback, "*/*");
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }
}
