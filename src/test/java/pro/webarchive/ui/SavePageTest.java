/*
 * Robolectric tests of saving pages from WaBrowserActivity. Each test opens a URL, presses the
 * Save image, and then checks the toast, the zip and thumbnail under waSearch on external storage,
 * the rows of MyPagesDbHelper and how many requests reached the archive's paths. save() blocks
 * until the Save image is enabled again, so every check after it sees a finished save. setUp
 * builds the page address from startServer() and mounts external storage. The tests also reopen,
 * delete and cancel saves, and fetch a shared copy through the WebView's download listener.
 */
package pro.webarchive.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import pro.webarchive.AppTestCase;
import pro.webarchive.R;
import pro.webarchive.dbHelpers.MyFavoritesDbHelper;
import pro.webarchive.dbHelpers.MyPagesDbHelper;
import pro.webarchive.misc.OtherUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SavePageTest extends AppTestCase {

    /**
     * Address of page.html on the server started for each test; other pages are derived from it by
     * replacing the file name.
     */
    private String pageUrl;

    @Before
    public void setUp() throws Exception {
        pageUrl = startServer() + "/page.html";
        // Saving needs mounted storage; without it a save ends with a storage message instead of
        // writing the zip.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * A VIEW intent for the URL opens the activity as an outside link would; pending work runs
     * once before it is returned.
     */
    private WaBrowserActivity open(String url) {
        WaBrowserActivity activity = Robolectric.buildActivity(WaBrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        idle();
        return activity;
    }

    private void save(final WaBrowserActivity activity) throws InterruptedException {
        activity.findViewById(R.id.imgWaSave).performClick();
        // The Save image being enabled again marks the end of a save, successful or not, so
        // callers can read the latest toast right after.
        waitUntil(() -> activity.findViewById(R.id.imgWaSave).isEnabled());
    }

    @Test
    public void pageIsSavedOpenedFromSavedPagesAndDeleted() throws Exception {
        WaBrowserActivity activity = open(pageUrl);
        // The page becomes a favourite first, so the star can be checked later on the reopened
        // copy.
        MyFavoritesDbHelper.getInstance().addToFavorite(activity, pageUrl, "Test page");
        save(activity);
        assertEquals("Page saved", ShadowToast.getTextOfLatestToast());
        // Both files are named by the MD5 of the page URL: the zip in waSearch and the PNG in
        // waSearch/thumb.
        String hash = OtherUtils.getInstance().getMD5(pageUrl);
        File zip = new File(Environment.getExternalStorageDirectory(), "waSearch/" + hash + ".zip");
        File thumb = new File(Environment.getExternalStorageDirectory(), "waSearch/thumb/" + hash + ".png");
        assertTrue(zip.isFile() && thumb.isFile());
        // the first successful save has shown the tutorial, which is then marked as shown
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("tutor_showed", false));

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
        // The drawer's first item starts the saved-pages screen for a result. Robolectric only
        // records that intent, so the test builds WaMyPagesActivity from it by hand.
        drawer.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        WaMyPagesActivity myPages = Robolectric.buildActivity(WaMyPagesActivity.class, started).setup().get();
        ListView list = (ListView) myPages.findViewById(R.id.lvMyPages);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Tapping the row sets that screen's result, which is then handed back to the browser as
        // if the screen had closed.
        list.performItemClick(row, 0, 0);
        shadowOf(activity).receiveResult(started, shadowOf(myPages).getResultCode(), shadowOf(myPages).getResultIntent());
        idle();
        // Two pages means the copy opened beside the live page instead of replacing it.
        assertEquals(2, activity.waBrowser.getPages().size());
        assertTrue(activity.waBrowser.getUrl().startsWith("file://"));
        // The copy loads from a file URL, and the live address stays with it as origUrl; that
        // address is what makes the star filled.
        assertEquals(pageUrl, activity.waBrowser.getExtra("origUrl"));
        ImageView star = (ImageView) activity.findViewById(R.id.imgFavorite);
        assertEquals(R.drawable.favorite, shadowOf(star.getDrawable()).getCreatedFromResId());

        // A fresh screen is built from the same intent, since the first one has already returned
        // its result.
        myPages = Robolectric.buildActivity(WaMyPagesActivity.class, started).setup().get();
        list = (ListView) myPages.findViewById(R.id.lvMyPages);
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.cbChecked)).setChecked(true);
        myPages.findViewById(R.id.imgDeleteItems).performClick();
        final ListView shown = list;
        // Deletion finishes on its own time, so the test waits for the list to empty before
        // checking the files.
        waitUntil(() -> shown.getAdapter().getCount() == 0);
        assertFalse(zip.exists() || thumb.exists());
    }

    /**
     * Counts rows in the saved-pages table, to prove whether a save recorded a page.
     */
    private int savedPages(WaBrowserActivity activity) {
        return MyPagesDbHelper.getInstance().getAllData(activity).getCount();
    }

    @Test
    public void aPageArchivedTodayAlreadyIsNotPolledAgain() throws Exception {
        // A page whose query string holds an ampersand, unlike the plain page.html address.
        String otherUrl = pageUrl.replace("page.html", "other.html?from=a&to=b");
        WaBrowserActivity activity = open(otherUrl);
        save(activity);
        // The first save waits on the archive's task, so it must have polled its status at least
        // once.
        int polls = server.requestsTo("pagevault.example/ext/checkTaskStatus");
        assertTrue(polls > 0);
        save(activity);
        assertEquals("Page saved", ShadowToast.getTextOfLatestToast());
        // The repeat save on the same day adds no status polls, yet fetches the zip again, hence
        // two downloads.
        assertEquals(polls, server.requestsTo("pagevault.example/ext/checkTaskStatus"));
        assertEquals(2, server.requestsTo("pagevault.example/site/downloadzip"));
        // the page has no images: the app's icon is its thumbnail; no unpacked copy stays behind
        String hash = OtherUtils.getInstance().getMD5(otherUrl);
        File folder = new File(Environment.getExternalStorageDirectory(), "waSearch");
        assertTrue(new File(folder, "thumb/" + hash + ".png").isFile());
        String[] left = folder.list();
        // File.list has no fixed order, so the names are sorted before comparing; only the zip and
        // the thumb folder may remain.
        Arrays.sort(left);
        assertArrayEquals(new String[]{hash + ".zip", "thumb"}, left);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureThatDoesNotDecodeGivesTheIconAsThumbnail() throws Exception {
        String brokenUrl = pageUrl.replace("page.html", "broken.html");
        save(open(brokenUrl));
        String hash = OtherUtils.getInstance().getMD5(brokenUrl);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "waSearch/thumb/" + hash + ".png").isFile());
    }

    @Test
    public void unsavableSitesFailedSavesAndMissingStorageEndWithTheirMessages() throws Exception {
        WaBrowserActivity activity = open("http://vk.com/wall");
        // No waiting here: the refusal toast is read straight after the click.
        activity.findViewById(R.id.imgWaSave).performClick();
        assertEquals("This page cannot be saved", ShadowToast.getTextOfLatestToast());

        // missing.html is not on the server, so the page cannot be fetched and the save fails.
        activity = open(pageUrl.replace("page.html", "missing.html"));
        save(activity);
        assertEquals("The page could not be saved", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        save(activity);
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        save(activity);
        assertEquals("External storage is not writable", ShadowToast.getTextOfLatestToast());
        // None of the refused or failed saves may leave a row.
        assertEquals(0, savedPages(activity));

        // the network goes while the archive fetches the page, then is gone when Save is pressed
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A separate local server whose only handler turns the default network inactive while
        // answering the fetch with an empty 200.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            shadowOf(network).setDefaultNetworkActive(false);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        site.start();
        activity = open("http://127.0.0.1:" + site.getAddress().getPort() + "/lost.html");
        save(activity);
        assertEquals("The page could not be saved", ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes the next assertion prove that the second save showed its own
        // message, not the first one's.
        ShadowToast.reset();
        save(activity);
        assertEquals("The page could not be saved", ShadowToast.getTextOfLatestToast());
        site.stop(0);
    }

    @Test
    public void cancelStopsTheSaveAndRestoresTheControls() throws Exception {
        WaBrowserActivity activity = open(pageUrl);
        // A plain click with no waiting, so the save is still running when cancel is pressed.
        activity.findViewById(R.id.imgWaSave).performClick();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The running task comes from the fragment's private field, so its end can be awaited
        // after cancelling.
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(fragment, "downloadAsyncTask");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgCancelProgress).getVisibility());
        activity.findViewById(R.id.imgCancelProgress).performClick();
        // Cancel restores the controls at once: Save is enabled and the progress panel hidden.
        assertTrue(activity.findViewById(R.id.imgWaSave).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pgPanelProgress).getVisibility());
        // once the save's work has ended, nothing was saved
        waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(0, savedPages(activity));
        // The cancelled save must not have asked for any zip.
        assertEquals(0, server.requestsTo("pagevault.example/site/downloadzip"));
    }

    @Test
    public void archiveShareDownloadLinksAreSavedThroughTheArchive() throws Exception {
        WaBrowserActivity activity = open(pageUrl);
        save(activity);
        // Today's date as yyyyMMdd in local time, the form the link's date parameter carries.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Shared+copy is form encoding for "Shared copy", the title the new row must get.
        String link = "http://archiveshare.net/site/downloadzip?title=Shared+copy&date=" + day + "&url=" + pageUrl + "&r=1";
        File zip = new File(Environment.getExternalStorageDirectory(), "waSearch/" + OtherUtils.getInstance().getMD5(pageUrl) + ".zip");
        // The first zip is removed, and must have existed, so a non-empty zip at the end can only
        // come from the shared link.
        assertTrue(zip.delete());
        WebView webView = activity.waBrowser.getActiveWebView();
        // Calls the app's download listener as the WebView would when a link answers with a zip.
        shadowOf(webView).getDownloadListener().onDownloadStart(link, "agent", null, "application/zip", 100);
        // The first save made one row, so two means the shared copy was recorded.
        waitUntil(() -> savedPages(activity) == 2);
        Cursor rows = MyPagesDbHelper.getInstance().getAllData(activity);
        // The last row is taken as the one the shared link added.
        rows.moveToLast();
        assertEquals("Shared copy", rows.getString(rows.getColumnIndex(MyPagesDbHelper.COLUMN_TITLE)));
        assertEquals(1, server.requestsTo("archiveshare.net/site/downloadzip"));
        assertTrue(zip.length() > 0);
    }
}
