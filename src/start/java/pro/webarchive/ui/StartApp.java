package pro.webarchive.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pro.webarchive.R;
import pro.webarchive.core.browser.WaBrowser;
import pro.webarchive.core.browser.WaPage;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: Robolectric hosts the real WaBrowserActivity. An address given as
 * -Durl=... arrives as the VIEW intent's data; as the host, this class then fetches that page and
 * reports it to the tab's WebViewClient and WebChromeClient the way a WebView would. It prints
 * each tab and the address bar, and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("url");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (url != null && url.length() > 0) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        WaBrowserActivity activity = Robolectric.buildActivity(WaBrowserActivity.class, intent).setup().get();
        idle();
        WaBrowser browser = activity.waBrowser;
        WaPage active = browser.getActivePage();
        if (browser.getUrl() != null) host(active.getWaPageContent().getWebView(), browser.getUrl());

        for (WaPage page : browser.getPages()) {
            TextView title = (TextView) page.getWaPageTabHead().getView().findViewById(R.id.tvTabTitle);
            System.out.println("tab" + (page.isActive() ? "*" : " ") + " " + page.getUrl() + " | " + title.getText());
        }
        System.out.println("address bar: " + browser.getWaViewHolder().editTextSearch.getText());

        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    /**
     * Loads the page as the WebView would and makes the callbacks that it would make.
     */
    private static void host(WebView webView, String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            String html = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(html);
            if (title.find()) shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title.group(1));
            client.onPageFinished(webView, url);
        } catch (Exception e) {
            System.out.println("host: " + e);
            client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, e.toString(), url);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
