/*
 * Decides what to do with each download a WebView starts. onDownloadStart derives the domain and a
 * file name from the URL, content disposition and MIME type, and then resolveDownloadAction picks
 * one of three paths. Video types open in an external viewer, and links on archiveshare.net are
 * saved through WaCore on a background thread with the outcome shown as a toast. Everything else
 * goes to the system DownloadManager.
 */
package pro.webarchive.core.browser;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import pro.webarchive.R;
import pro.webarchive.core.WaCore;
import pro.webarchive.misc.OtherUtils;
import pro.webarchive.model.ActionResult;

public class WaDownloadListener implements DownloadListener {

    private Activity activity;
    private WaPageEngine waPageEngine;

    public WaDownloadListener(WaPageEngine waPageEngine) {
        this.waPageEngine = waPageEngine;
        activity = waPageEngine.waViewHolder.activity;
    }

    /**
     * saveMyPage runs on a new thread, and its result is shown on the UI thread because toasts
     * need it. A null result or a status not listed shows nothing.
     */
    private void doWaDownload(final String url, final String userFileName) {
        Thread saveThread = new Thread(new Runnable() {
            @Override
            public void run() {

                final ActionResult actionResult = WaCore
                        .getInstance(activity)
                        .saveMyPage(url, true, userFileName, activity, null);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (actionResult != null) {
                            switch (actionResult.getStatus()) {
                                case OK:
                                    Toast.makeText(activity, R.string.page_saved, Toast.LENGTH_LONG).show();
                                    break;
                                case ERROR:
                                    Toast.makeText(activity, R.string.page_saving_error, Toast.LENGTH_LONG).show();
                                    break;
                                case NO_MEMORY_CARD:
                                    Toast.makeText(activity, R.string.external_storage_not_available, Toast.LENGTH_LONG).show();
                                    break;
                                case NOT_WRITABLE_MEMORY_CARD:
                                    Toast.makeText(activity, R.string.external_storage_not_writable, Toast.LENGTH_LONG).show();
                                    break;
                            }
                        }
                    }
                });
            }
        });
        saveThread.start();
    }

    /**
     * Queues a system download titled with the guessed file name and saved under that name in the
     * public Downloads directory. From API 11 the file is offered to the media scanner, and the
     * notification stays after completion.
     */
    private void doCommonDownload(final String url, String mimetype, final String userFileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.setMimeType(mimetype);

        request.setTitle(userFileName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, userFileName);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);
    }

    /**
     * Opens the URL in whatever app handles its MIME type; if that fails, the exception is logged
     * and nothing else happens.
     */
    private void doVideoShow(final String url, final String mimetype) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.i("log", "doVideoShow error " + e.getMessage());
        }
    }

    private void resolveDownloadAction(String url, String mimetype, String userFileName, String domainName) {
        // The MIME check ignores case, so "Video/MP4" also counts as video; a null MIME type falls
        // through to the download paths.
        if (mimetype != null && mimetype.toLowerCase().startsWith("video")) {
            doVideoShow(url, mimetype);
        } else {
            // This is a substring match, so any domain containing that text takes the WaCore path.
            if (domainName.contains("archiveshare.net")) {
                doWaDownload(url, userFileName);
            } else {
                doCommonDownload(url, mimetype, userFileName);
            }
        }
    }

    @Override
    public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength) {
        Log.i("log", "onDownloadStart " + url + ", mime " + mimetype);
        String domainName = OtherUtils.getInstance().getDomainName(url);
        // The same name becomes the DownloadManager title and file name, or is passed to
        // saveMyPage.
        final String userFileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        resolveDownloadAction(url, mimetype, userFileName, domainName);
    }

}
