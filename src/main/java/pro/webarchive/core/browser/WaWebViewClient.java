/*
 * Drives page loading for one WaPageEngine, serving both its main WebView and its popup WebView
 * (wvPopup). While a page loads it injects helper scripts through WaScriptExecutor, and after the
 * final page of a redirect chain finishes it runs the main script batch, syncs cookies and updates
 * history, title and favorites. Loading and redirect progress lives in the engine's shared
 * waPageState, which shouldOverrideUrlLoading, onPageStarted and onPageFinished all read and
 * write. Failed loads go to a localized local error page or to a search URL, HTTP auth requests
 * open a credentials dialog, and link clicks are sent to the popup, to another app, or to the
 * engine's own loadUrl.
 */
package pro.webarchive.core.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;

import pro.webarchive.connectivity.ConnectivityService;
import pro.webarchive.core.WaCore;
import pro.webarchive.core.scriptEngile.Script;
import pro.webarchive.core.scriptEngile.ScriptBatch;
import pro.webarchive.core.scriptEngile.ScriptFile;
import pro.webarchive.core.scriptEngile.WaScriptExecutor;
import pro.webarchive.misc.OtherUtils;

/*
 * An extension of WebViewClient that injects the app's scripts into pages,
 * tracks page loading state and routes URL loading.
 */
public class WaWebViewClient extends WebViewClient {

    /**
     * These are static, so every instance shares them, and each new instance's initScripts
     * replaces them with scripts built from its own activity. waOldFunctionsImpl is assigned only
     * on platform versions before Honeycomb.
     */
    private static Script waBaseFunctionsScript, waPopupScript, waStylesScript, waOldFunctionsImpl;
    private static ScriptBatch waMainScriptBatch;
    private Activity activity;
    private WaPageEngine waPageEngine;
    /**
     * True once onLoadResource has fired for the current page, which tells onPageFinished that the
     * helper scripts have already had a chance to be injected.
     */
    private boolean resourceLoaded;
    private WaScriptExecutor waScriptExecutor = new WaScriptExecutor();
    private WaBrowser waBrowser;

    /**
     * The activity comes from the engine's view holder, so WaViewHolder.initViews must have run
     * before this, or the scripts are built with a null activity.
     */
    public WaWebViewClient(WaPageEngine callback) {
        waPageEngine = callback;
        activity = waPageEngine.waViewHolder.activity;
        initScripts();
        waBrowser = waPageEngine.waPage.getWaBrowser();
    }

    /**
     * waPopup.js is loaded twice: once on its own, injected only into the popup while it loads,
     * and once inside the main batch that runs on every finished page.
     */
    private void initScripts() {
        waBaseFunctionsScript = new ScriptFile(activity, "waBaseFunctions.js");
        waPopupScript = new ScriptFile(activity, "waPopup.js");
        waStylesScript = new ScriptFile(activity, "waStyles.js");
        waMainScriptBatch = new ScriptBatch();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            waOldFunctionsImpl = new ScriptFile(activity, "waOldFunctionsImpl.js");
        }
        waMainScriptBatch.addScript(new ScriptFile(activity, "waCore.js"));
        waMainScriptBatch.addScript(new ScriptFile(activity, "waPopup.js"));
        waMainScriptBatch.addScript(new ScriptFile(activity, "uLogin.js"));
        waMainScriptBatch.addScript(new ScriptFile(activity, "waSharer.js"));
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Clears all three per-page flags so onLoadResource and onPageFinished treat the new page
        // from scratch.
        resourceLoaded = false;
        waPageEngine.waPageState.setLoadingFinished(false);
        waPageEngine.waPageState.pageDone = false;
        super.onPageStarted(view, url, favicon);
    }


    /**
     * Load scripts
     *
     * @param view the WebView to process
     */
    private void loadCustomResources(WebView view) {
        // Runs on every resource load until loading is marked finished, so a page with many
        // resources gets the helper scripts injected many times.
        if (!waPageEngine.waPageState.isLoadingFinished()) {
            waScriptExecutor.execute(view, waBaseFunctionsScript);
            // The styles script is skipped until the header has a measured height. With a header
            // 96 pixels tall, it runs with headerHeight set to "96".
            if (waPageEngine.waViewHolder.getHeaderHeight() != 0) {
                waScriptExecutor.execute(view, waStylesScript.setParameter("headerHeight", "" + waPageEngine.waViewHolder.getHeaderHeight()));
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                waScriptExecutor.execute(view, waOldFunctionsImpl);
            }
            if (view == waPageEngine.wvPopup) {
                waScriptExecutor.execute(view, waPopupScript);
            }
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        resourceLoaded = true;
        loadCustomResources(view);
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // A page that loaded no subresources never reached onLoadResource, so its helper scripts
        // are injected here. This happens before loading is marked finished, so the guard in
        // loadCustomResources still lets them run.
        if (!resourceLoaded) {
            loadCustomResources(view);
        }
        resourceLoaded = false;
        waPageEngine.forceWebViewRedraw(view);

        // When shouldOverrideUrlLoading saw a new URL before this page finished, the redirect flag
        // stays set and loading stays unfinished. For A redirecting to B in that order, A's finish
        // only clears the flag in the else branch, and B's finish takes the full path.
        if (!waPageEngine.waPageState.redirect) waPageEngine.waPageState.setLoadingFinished(true);

        if (waPageEngine.waPageState.isLoadingFinished() && !waPageEngine.waPageState.redirect) {
            WaCookieManager.getInstance().sync(activity);
            waScriptExecutor.execute(view, waMainScriptBatch);
            Log.i("log", "page finished");
            // History, current URL, title and favorites are updated only for the main view, and
            // the loaded state is applied to the UI only when this page's tab is active.
            if (waPageEngine.wvPopup != view) {
                waPageEngine.waPageHistory.addToHistory(activity, url, waPageEngine.waPage.tabIndex, waPageEngine.waPageHistory.getHistoryAsString(), waPageEngine.extraMap);
                waPageEngine.currentUrl = url;
                waPageEngine.waPageState.pageDone = true;
                if (waPageEngine.waPage.isActive()) waPageEngine.waPageState.applyPageLoaded(waPageEngine.currentUrl);
                waPageEngine.waPageState.gestured = false;
                waPageEngine.waPage.setTitle(view.getTitle());
                waPageEngine.defIfAddedToFavorites();
                waPageEngine.removeExtra("history");
            }
        } else {
            waPageEngine.waPageState.redirect = false;
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.i("log", "error received " + errorCode + ",failingUrl " + failingUrl);
        // The error page is an asset whose name is the resolved locale followed by "_404.html".
        String pathToFailPage = "file:///android_asset/" + OtherUtils.getInstance().resolveLocale(activity, true) + "_404.html";
        // With the network off, every error code leads to the local error page.
        if (!ConnectivityService.isNetworkTurnedOn(activity)) {
            view.loadUrl(pathToFailPage);
        } else {
            switch (errorCode) {
                // DOMAIN NOT FOUND
                case ERROR_HOST_LOOKUP: {
                    // A failed host lookup for the one domain named here shows the error page. Any
                    // other host, or a URL with no domain, is turned into a search through WaCore.
                    String domain = OtherUtils.getInstance().getDomainName(failingUrl);
                    if (domain != null && domain.equalsIgnoreCase("sitevault.example")) {
                        view.loadUrl(pathToFailPage);
                    } else {
                        view.loadUrl(WaCore.getInstance(activity).getWaSearchUrl(failingUrl, activity));
                    }
                    break;
                }
                default: {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    break;
                }
            }
            // Reached only while the network is on. The UI gets an empty URL as the loaded page,
            // but only when this tab is active.
            if (waPageEngine.waPage.isActive()) waPageEngine.waPageState.applyPageLoaded("");
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, @NonNull HttpAuthHandler handler, String host, String realm) {
        // The dialog cannot be dismissed by back or outside taps, so one of its two buttons must
        // end it. OK passes whatever text was typed, which may be empty, to proceed, and Cancel
        // cancels the request and stops the page.
        final EditText usernameInput = new EditText(activity);
        usernameInput.setHint("Username");
        final EditText passwordInput = new EditText(activity);
        passwordInput.setHint("Password");
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(usernameInput);
        layout.addView(passwordInput);

        AlertDialog.Builder authDialog = new AlertDialog.Builder(activity).
                setTitle("Authentication").
                setView(layout).
                setCancelable(false).
                setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        handler.proceed(usernameInput.getText().toString(), passwordInput.getText().toString());
                        dialog.dismiss();
                    }
                }).
                setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        handler.cancel();
                        view.stopLoading();
                    }
                });
        // The dialog is shown only when a WebView is present; else the request is cancelled.
        if (view != null) authDialog.show();
        else handler.cancel();
    }

    /**
     * @param view the WebView
     * @param url  URL to be loaded
     * @return true - the URL was handled here and the WebView must not load it
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A false return lets the WebView load the URL itself, and true means this method has
        // handled it. A null URL always gets false.
        Log.i("log", "shouldOverrideUrlLoading " + url);
        if (url != null) {
            // For the popup, the URL is loaded into the popup only while the popup is open, and
            // the method then returns false.
            if (view == waPageEngine.wvPopup) {
                if (WaBrowser.isPopupOpened()) {
                    waPageEngine.wvPopup.loadUrl(url);
                    Log.i("log", "loaded to popup ");
                }
            } else {
                // A navigation that starts before the current page finished is marked as a
                // redirect, and loading is reset either way so the pending finish does not count
                // as done.
                if (!waPageEngine.waPageState.isLoadingFinished()) waPageEngine.waPageState.redirect = true;
                waPageEngine.waPageState.setLoadingFinished(false);

                if (url.startsWith("file://")) {
                    File file = new File(Uri.parse(url).getPath());
                    // A file URL that points to a missing file is left to the WebView instead of
                    // going through the engine.
                    if (!file.exists()) return false;
                }
                // While the popup is open, links in the main view fall through to false without
                // being sent to the engine.
                if (!WaBrowser.isPopupOpened()) {
                    // Any URL not starting with "http" or "file", such as a mail or market link,
                    // is handed to another app through a browsable intent. The method returns true
                    // even if starting the activity throws, for example ActivityNotFoundException,
                    // so the WebView never tries to load it.
                    if (!url.startsWith("http") && !url.startsWith("file")) {
                        try {
                            Intent intent = new Intent();
                            intent.setData(Uri.parse(url));
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    } else if (waPageEngine.waPageState.backPressed) {
                        waPageEngine.waPageState.backPressed = false;
                        return true;
                    }
                    // The engine loads the URL itself, and true stops the WebView from loading it
                    // a second time.
                    waPageEngine.loadUrl(view, url, false);

                    Log.i("log", "loaded to main ");
                    return true;
                }
                Log.i("log", "loaded to none ");
            }
        }
        return false;
    }
}
