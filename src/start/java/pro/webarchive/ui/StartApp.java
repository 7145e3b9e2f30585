/*
 * Runs the whole app once under Robolectric and prints what it shows. It starts StubServer,
 * launches the browser activity with or without an address, and plays the page load through
 * host(). It can optionally press Save and list the stored pages. It then prints each tab and the
 * address bar and draws the window to a PNG. The main looper is paused, so each step calls idle()
 * before the app's posted work can be seen.
 */
package pro.webarchive.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pro.webarchive.R;
import pro.webarchive.core.browser.WaBrowser;
import pro.webarchive.core.browser.WaPage;
import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: Robolectric hosts the real WaBrowserActivity, and the stand-in server of
 * stubs/ runs on 127.0.0.1:8089 (-Dport), serving the outside hosts and the files of
 * src/test/resources/site (-Dsite). An address given as -Durl=... arrives as the VIEW intent's
 * data; as the host, this class then fetches that page and reports it to the tab's WebViewClient
 * and WebChromeClient the way a WebView would. -Dsave=true then presses Save and lists the Saved
 * pages screen. It prints each tab and the address bar, and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Both settings fall back to defaults; start() returns the port actually bound, which is
        // printed.
        StubServer server = new StubServer(new File(System.getProperty("site", "src/test/resources/site")),
                Integer.parseInt(System.getProperty("port", "8089")));
        System.out.println("stand-in server on port " + server.start());
        // Marks external storage as mounted, so code that checks the storage state can write its
        // files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = System.getProperty("url");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // An empty or missing url keeps the plain MAIN intent.
        if (url != null && url.length() > 0) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        WaBrowserActivity activity = Robolectric.buildActivity(WaBrowserActivity.class, intent).setup().get();
        idle();
        WaBrowser browser = activity.waBrowser;
        WaPage active = browser.getActivePage();
        // Skipped when the browser holds no address, for example on a MAIN launch.
        if (browser.getUrl() != null) host(active.getWaPageContent().getWebView(), browser.getUrl());
        if (Boolean.getBoolean("save")) {
            View save = activity.findViewById(R.id.imgWaSave);
            save.performClick();
            // Treats the Save button being enabled again as the end of the save and gives up after
            // 60 s. Each 50 ms sleep lets background work run, and idle() delivers what it posted.
            for (long end = System.currentTimeMillis() + 60000; !save.isEnabled() && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                idle();
            }
            // Prints null if no toast was shown.
            System.out.println("save: " + ShadowToast.getTextOfLatestToast());
            // A fresh Saved pages activity reads the stored rows, so this shows what the save
            // wrote.
            ListView list = (ListView) Robolectric.buildActivity(WaMyPagesActivity.class).setup().get().findViewById(R.id.lvMyPages);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // With no view to reuse, each row is built through newView and bindView without
                // being attached to the list.
                View row = list.getAdapter().getView(i, null, list);
                System.out.println("saved page: " + ((TextView) row.findViewById(R.id.tvTitle)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.tvUrl)).getText());
            }
        }

        for (WaPage page : browser.getPages()) {
            TextView title = (TextView) page.getWaPageTabHead().getView().findViewById(R.id.tvTabTitle);
            // An asterisk marks the active tab.
            System.out.println("tab" + (page.isActive() ? "*" : " ") + " " + page.getUrl() + " | " + title.getText());
        }
        System.out.println("address bar: " + browser.getWaViewHolder().editTextSearch.getText());

        View root = activity.getWindow().getDecorView();
        // The window has a size only after setup's layout; a zero width or height makes
        // createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The target directory must already exist; try-with-resources closes the file even if
        // compress fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
        server.stop();
    }

    /**
     * Loads the page as the WebView would and makes the callbacks that it would make.
     */
    private static void host(WebView webView, String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Started is reported before the fetch, as a WebView reports it.
        client.onPageStarted(webView, url, null);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Only the connect wait is limited to 5 s; reading the body has no timeout.
            connection.setConnectTimeout(5000);
            // The \A delimiter makes next() return the whole body; an empty body throws
            // NoSuchElementException and ends up in the error branch.
            String html = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            // Reached only after the body is read, so a failed fetch never reports finished.
            client.onPageFinished(webView, url);
            // DOTALL lets a title span lines, and the lazy group stops at the first closing tag.
            Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(html);
            if (title.find()) {
                // Robolectric's WebView answers getTitle() with the last address it was given.
                ReflectionHelpers.setField(shadowOf(webView), "originalUrl", title.group(1));
                // The same title text goes to the chrome client, which is where the tab head
                // learns its title.
                shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title.group(1));
            }
        } catch (Exception e) {
            System.out.println("host: " + e);
            client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, e.toString(), url);
        }
        // Lets the app react to the callbacks before the caller reads its state.
        idle();
    }

    private static void idle() {
        // Runs every task already due without moving the clock forward, unlike the timed idle in
        // the test base.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
