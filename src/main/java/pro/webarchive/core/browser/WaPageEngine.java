/*
 * Drives one browser tab's WebView. initViews builds and attaches the main ObservableWebView,
 * setup wires the chrome and web clients, the JavaScript bridge and the settings into it or into a
 * popup WebView, and loadUrl is the path every navigation in the tab takes. Each navigation resets
 * flags in WaPageState, switches the toolbar icons, can record the tab's history through
 * WaPageHistory, and refreshes the favorite marker. The popup flag lives in WaBrowser and is read
 * by reload, back handling and the bridge, so a popup opened by openPopup must be closed by
 * closePopup to clear it. initViews must run before loadUrl, because loadUrl stops early while
 * webViewBrowser is null.
 */
package pro.webarchive.core.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pro.webarchive.R;
import pro.webarchive.core.WaCore;
import pro.webarchive.core.WaMeta;
import pro.webarchive.dbHelpers.AutocompleteDbHelper;
import pro.webarchive.dbHelpers.MyFavoritesDbHelper;
import pro.webarchive.misc.OtherUtils;
import pro.webarchive.ui.custom.ObservableWebView;

public class WaPageEngine implements ObservableWebView.OnContextMenuCallback, ObservableWebView.OnScrollChangedCallback {

    /**
     * applySettings sets this as the user agent, and loadUrl sets it again on each load except for
     * YouTube domains, where null puts back the WebView's default agent.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 4.4; IQ452 Quad Build/JDQ39) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.84 Mobile WASearch ";
    /**
     * Page scripts reach the bridge under this name as a global object, for example
     * WaBrowserJsBridge.getLocale().
     */
    private static final String WA_BROWSER_JS_BRIDGE = "WaBrowserJsBridge";
    WaViewHolder waViewHolder;

    /**
     * Created in initViews and null until then; while it is null, loadUrl stops after its header
     * and cookie steps and resolveOnBackPressed goes straight to the exit check.
     */
    ObservableWebView webViewBrowser;
    /**
     * Created by openPopup on the UI thread and destroyed by closePopup; openPopup loads pages
     * here directly, so popup navigation never passes through loadUrl.
     */
    WebView wvPopup;
    /**
     * Set only by loadUrl to the requested URL. It is read by reload, the favorites check, the
     * bridge's page-origin checks and WaPageHistory, which drops it from the end of the saved
     * history.
     */
    String currentUrl;
    WaPageState waPageState;
    /**
     * Per-tab values by key. The keys read in this document are "title" (prepareTab), "origUrl"
     * (defIfAddedToFavorites) and "url" (WaPageHistory.addToHistory).
     */
    Map<String, Object> extraMap = new HashMap<>();
    WaPage waPage;
    WaPageHistory waPageHistory;

    public void setExtra(String key, Object val) {
        extraMap.put(key, val);
    }

    public Object getExtra(String key) {
        // A missing key and a key mapped to null both give null.
        if (extraMap.containsKey(key)) return extraMap.get(key);
        return null;
    }

    public void removeExtra(String key) {
        extraMap.remove(key);
    }

    public WaPageState getWaPageState() {
        return waPageState;
    }

    private WaChromeClient waChromeClient;
    private Activity activity;

    public WaPageEngine(WaPage waPage, WaViewHolder waViewHolder) {
        this.activity = waViewHolder.activity;
        this.waPage = waPage;
        // WaPageState gets the holder as an argument because the waViewHolder field is still unset
        // at this point; it reads the browser from waPage, which is already assigned.
        waPageState = new WaPageState(this, waViewHolder);
        this.waViewHolder = waViewHolder;
        this.waPageHistory = new WaPageHistory(this);
    }

    /**
     * Runs at the start of every loadUrl: it takes focus off the text field, applies a "title"
     * extra if one is present, resets the favicon and places the page below the header.
     */
    private void prepareTab() {
        waPage.getWaBrowser().clearTxtFocus();
        if (extraMap != null) {
            String title = (String) extraMap.get("title");
            if (title != null) waPage.setTitle(title);
        } else {
            waPage.setTitle("    ");
        }
        waPage.resetFavicon();
        waPage.getWaBrowser().translatePageToHeadHeight();
    }

    /**
     * Scroll callbacks from ObservableWebView. A long scroll toward the top brings the header back
     * and shifts the page down by its height, and a long scroll toward the bottom does the
     * reverse; both do nothing in full screen.
     */
    @Override
    public void onLongScrollingToHead() {
        if (!waPage.getWaBrowser().isFullScreen()) {
            waPage.getWaBrowser().translatePageToHeadHeight();
            waPage.getWaBrowser().translateHeadDown();
        }
    }

    @Override
    public void onLongScrollingToBottom() {
        if (!waPage.getWaBrowser().isFullScreen()) {
            waPage.getWaBrowser().translatePageToZero();
            waPage.getWaBrowser().translateHeadUp();
        }
    }

    @Override
    public void onScroll(float diff) {

    }


    /**
     * Context menu actions on a link or image. Images and new-tab links open a new tab through
     * addPage. A plain link loads in this tab with saveUrlToHistory false, so no tab state is
     * written. Any other id is ignored.
     */
    @Override
    public void onMenuItemClick(int itemId, String url) {
        switch (itemId) {
            case ObservableWebView.MENU_OPEN_IMAGE:  //open a new tab
                waPage.getWaBrowser().addPage(url);
                break;
            case ObservableWebView.MENU_OPEN_LINK:  //open this url by current tab
                loadUrl(webViewBrowser, url, false);
                break;
            case ObservableWebView.MENU_OPEN_LINK_IN_NEW_TAB:
                waPage.getWaBrowser().addPage(url);
                break;
        }
    }

    public void defIfAddedToFavorites() {
        if (currentUrl != null && currentUrl.equals("file:///android_asset/about_blank.html")) return;
        String url = currentUrl != null && currentUrl.startsWith("file://") && getExtra("origUrl") != null ? (String) getExtra("origUrl") : currentUrl;
        boolean addedToFavorite = MyFavoritesDbHelper.getInstance().isUrlInFavorites(activity, url);
        waPageState.setAddedToFavorite(addedToFavorite);
        waPageState.applyAddedToFavorite();
    }


    /**
     * The webView argument may be the popup. The user agent, tab header and cookie sync are
     * applied even when webViewBrowser is still null, and everything after that check needs the
     * main view.
     */
    public void loadUrl(WebView webView, String url, boolean saveUrlToHistory) {
        if (OtherUtils.getInstance().getDomainName(url).contains("youtube.com")) {
            webView.getSettings().setUserAgentString(null);
        } else {
            webView.getSettings().setUserAgentString(USER_AGENT);
        }
        Log.i("log", "waPageEngine loading url " + url);
        prepareTab();
        WaCookieManager.getInstance().sync(activity);

        if (webViewBrowser == null) return;
        // These flags are reset for every new load. resolveOnBackPressed sets backPressed to true
        // before it may call here, and this line clears it again.
        waPageState.backPressed = false;
        waPageState.gestured = true;
        waPageState.pageDone = false;
        if (url != null) {
            currentUrl = url;
            Log.i("log", "webView accepted url " + url);
            webView.loadUrl(url);

            // History is only written when the caller asks for it and the target is not the popup,
            // so popup pages never reach saved tab state. The URL bar is rewritten only for the
            // active tab.
            if (saveUrlToHistory && (wvPopup != webView)) {
                String strHistory = waPageHistory.getHistoryAsString();
                waPageHistory.addToHistory(activity, url, waPage.tabIndex, strHistory, extraMap);
                if (waPage.isActive()) {
                    waPageState.applyPageUrl(url);
                }
            }
            // Shows stop and hides reload until WaPageState flips them back at 100% progress or on
            // applyPageLoaded.
            waViewHolder.imgStop.setVisibility(View.VISIBLE);
            waViewHolder.imgReload.setVisibility(View.GONE);
            defIfAddedToFavorites();
        }
    }

    /**
     * While any popup is open, only the popup reloads, or nothing happens if this engine has none.
     * Otherwise the current URL goes back through loadUrl, so the header, cookies and favorite
     * star refresh too, and no history entry is written.
     */
    public void reload(Context context) {
        String url = currentUrl;
        if (url != null) {
            if (WaBrowser.isPopupOpened()) {
                if (wvPopup != null) wvPopup.reload();
            } else {
                loadUrl(webViewBrowser, url, false);
            }
        }
    }

    /**
     * Posted to the UI thread because callers include openPopup, which the bridge invokes from a
     * JavaScript thread.
     */
    public void stop() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webViewBrowser.stopLoading();
            }
        });
    }

    public void applyPageState() {
        waPageState.applyPageState(currentUrl);
    }

    /**
     * Builds the tab's main WebView, registers it for context menu and scroll callbacks, makes it
     * fill the container, configures it through setup and hands it to the page content. This must
     * happen before any loadUrl. The blank asset page is loaded directly, so it writes no history
     * and leaves the tab state untouched.
     */
    public void initViews(final WaPage waPage) {
        webViewBrowser = new ObservableWebView(activity);
        webViewBrowser.setOnContextMenuCallback(this);
        webViewBrowser.setOnScrollChangedCallback(this);
        // The view acts as its own touch listener, which ObservableWebView handles.
        webViewBrowser.setOnTouchListener(webViewBrowser);
        waViewHolder.activity.registerForContextMenu(webViewBrowser);
        ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webViewBrowser.setLayoutParams(mp);
        waViewHolder.vBrowserContainer.addView(webViewBrowser);
        setup(webViewBrowser);
        waPage.getWaPageContent().setWebView(webViewBrowser);
        webViewBrowser.loadUrl("file:///android_asset/about_blank.html");
        waPage.getWaPageTabHead().getView().setTag(waPage);
    }


    /**
     * The main page is stopped first. The global popup flag is set before the view is built, so a
     * second call made before the posted task runs still returns early, and only one popup exists
     * at a time.
     */
    public void openPopup(final String url) {
        stop();
        if (WaBrowser.isPopupOpened()) return;
        WaBrowser.setPopupOpened(true);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wvPopup = new WebView(activity);
                ViewGroup.LayoutParams mp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                wvPopup.setLayoutParams(mp);
                waViewHolder.imgClosePopup.setVisibility(View.VISIBLE);
                waViewHolder.wvPopupContainer.removeAllViews();
                waViewHolder.wvPopupContainer.addView(wvPopup);
                setup(wvPopup);
                // The main view stops acting as a scroll container while the popup layer covers
                // it; closePopup turns this back on.
                webViewBrowser.setScrollContainer(false);
                waViewHolder.layoutPopup.setVisibility(View.VISIBLE);
                wvPopup.loadUrl(url);

                forceWebViewRedraw(wvPopup);
            }
        });
    }

    void forceWebViewRedraw(WebView webView) {
    }

    /**
     * Posting invalidate to the view's own queue lets callers on any thread request a redraw.
     */
    public void forceWebViewRedraw() {
        webViewBrowser.post(new Runnable() {
            @Override
            public void run() {
                webViewBrowser.invalidate();
            }
        });
    }

    /**
     * Undoes openPopup on the UI thread: it restores scrolling, hides the layer, clears the global
     * flag, resets the icons to reload and hides the progress bar. Then it stops the popup
     * WebView, detaches it from the container (found by id) and destroys it.
     */
    void closePopup() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webViewBrowser.setScrollContainer(true);
                waViewHolder.layoutPopup.setVisibility(View.GONE);
                WaBrowser.setPopupOpened(false);
                waViewHolder.imgStop.setVisibility(View.GONE);
                waViewHolder.imgReload.setVisibility(View.VISIBLE);
                waViewHolder.pgLoadPage.setVisibility(View.INVISIBLE);
                if (wvPopup != null) {
                    wvPopup.stopLoading();
                    ViewGroup container = (ViewGroup) activity.findViewById(R.id.wvPopupContainer);
                    container.removeView(wvPopup);
                    wvPopup.destroy();
                    waViewHolder.viewRoot.invalidate();
                    Log.i("log", "close popup");
                }
            }
        });
    }

    /**
     * Expose a method to allow Javascript to call native code.
     */
    private class WaBrowserJsBridge {
        /**
         * Engine whose tab this bridge serves. setup makes one bridge per WebView, so the popup's
         * bridge also points to this engine, and its checks read the tab's currentUrl, not the
         * popup's URL.
         */
        private WaPageEngine waPageEngine;

        public WaBrowserJsBridge(WaPageEngine waPageEngine) {
            this.waPageEngine = waPageEngine;
        }

        /**
         * The app's own pages: its assets and the archive's site. Any other page gets no UID, adds
         * no search item, clears no cookies, starts no app and fixes only its own host's cookies.
         */
        private boolean isOwnPage() {
            // An asset page counts as the app's own through its prefix. Because popup loads skip
            // loadUrl, a popup is judged by the URL of the tab that opened it.
            return isPageOf(WaCore.API_DOMAIN_URL)
                    || (currentUrl != null && currentUrl.startsWith(WaBrowser.FILE_ASSET_PREFIX));
        }

        private boolean isPageOf(String host) {
            return currentUrl != null && host != null && host.equalsIgnoreCase(Uri.parse(currentUrl).getHost());
        }

        @JavascriptInterface
        public void resolveFavicon(String faviconUrl) {
            // The favicon is set from a new thread. Calls are ignored while a popup is open, so a
            // popup page cannot replace the tab's icon. Any exception from starting the thread is
            // swallowed.
            try {
                Thread faviconThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (WaBrowser.isPopupOpened()) return;
                        waPage.setFavicon(faviconUrl);
                    }
                });
                faviconThread.start();
            } catch (Exception e) {
            }
        }

        @JavascriptInterface
        public String getUID() {
            // Only the app's own pages receive the UID; every other page gets null.
            if (!isOwnPage()) return null;
            return WaCore.getInstance(activity).getUID(activity);
        }

        @JavascriptInterface
        public String getApiDomain() {
            // Returns the same fixed host string whatever page asks for it.
            return "service-api.example";
        }

        @JavascriptInterface
        public String getLocale() {
            return OtherUtils.getInstance().resolveLocale(activity, true);
        }

        @JavascriptInterface
        public int getSdkVersion() {
            return Build.VERSION.SDK_INT;
        }

        @JavascriptInterface
        public void addSearchItem(final String search) {
            // Deleting the term before adding it keeps one stored copy per search term. The field
            // update is posted to the UI thread because bridge calls arrive on a JavaScript
            // thread.
            if (!isOwnPage()) return;
            AutocompleteDbHelper.getInstance().deleteItem(search, activity);
            AutocompleteDbHelper.getInstance().addItem(search, activity);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    waViewHolder.editTextSearch.setText(search);
                }
            });
        }


        @JavascriptInterface
        public void openTab(String url) {
            waPageEngine.openTab(url);
        }

        @JavascriptInterface
        public void reload(final String filter) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (filter == null) {
                        waPageEngine.reload(activity);
                    } else {
                        List<WaPage> pages = waPageEngine.waPage.getWaBrowser().getPages();
                        for (WaPage item : pages) {
                            if (item.getUrl() == null || !item.getUrl().contains(filter)) continue;
                            item.reload(activity);
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void setTitle(String title) {
            waPage.setTitle(title);
        }

        @JavascriptInterface
        public void openPopup(String url) {
            waPageEngine.openPopup(url);
        }

        @JavascriptInterface
        public void closePopup() {
            // The global flag is checked first, so a call with no popup open does nothing.
            if (WaBrowser.isPopupOpened()) waPageEngine.closePopup();
        }

        @JavascriptInterface
        public void syncCookie() {
            WaCookieManager.getInstance().sync(activity);
        }

        @JavascriptInterface
        public void fixSessionCookies(String url) {
            if (isOwnPage() || isPageOf(url))
                WaCookieManager.getInstance().fixSessionCookies(activity, url);
        }

        @JavascriptInterface
        public void clearSessionCookies() {
            if (isOwnPage()) WaCookieManager.getInstance().clearSessionCookies();
        }

        @JavascriptInterface
        public void forceShowSoftKeyboard() {
            WaMeta.forceShowSoftKeyboard(activity);
        }

        @JavascriptInterface
        public Map<String, Object> repaint() {
            // The redraw is only posted. The map {"result": "ok"} is returned at once, without
            // waiting for the redraw to run.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    forceWebViewRedraw(wvPopup);
                }
            });
            Map<String, Object> result = new HashMap<>();
            result.put("result", "ok");
            return result;
        }

        @JavascriptInterface
        public void playVideo(String videoUrl) {
            Log.i("log", "play video invoked");
            if (!isOwnPage()) return;
            try {
                Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                videoIntent.setDataAndType(Uri.parse(videoUrl), "video/*");
                activity.startActivity(videoIntent);
            } catch (Exception e) {
                Log.i("log", "playVideo error " + e.getMessage());
            }
        }

        @JavascriptInterface
        public void showHeader() {
            // Header changes are posted to the UI thread because the call arrives on a JavaScript
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    waPage.getWaBrowser().showHeader();
                    waPage.getWaBrowser().invalidate();
                }
            });
        }

        @JavascriptInterface
        public void hideHeader() {
            Log.i("log", "hideHeader invoked");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    waPage.getWaBrowser().hideHeader(false);
                    waPage.getWaBrowser().invalidate();
                }
            });
        }

        @JavascriptInterface
        public boolean isFullScreen() {
            return waPage.getWaBrowser().isFullScreen();
        }

        @JavascriptInterface
        public void log(String line) {
            Log.i("log", line);
        }
    }

    @SuppressLint("addJavascriptInterface")
    void setup(WebView webView) {
        // One client for the page and its popup, so that video and file chooser calls reach it
        // after the popup has closed.
        if (waChromeClient == null) waChromeClient = new WaChromeClient(this);
        webView.setWebChromeClient(waChromeClient);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        // Each WebView gets its own bridge instance, and all of them are bound to this engine.
        webView.addJavascriptInterface(new WaBrowserJsBridge(this), WA_BROWSER_JS_BRIDGE);

        // applySettings, called below, sets the initial scale to 50, and that value is the one
        // left in place.
        webView.setInitialScale(100);
        WebViewClient waWebViewClient = new WaWebViewClient(this);
        webView.setWebViewClient(waWebViewClient);
        webView.setDownloadListener(new WaDownloadListener(this));
        applySettings(webView);
        // Cookie setup runs last, once clients and settings are in place.
        WaCookieManager.getInstance().setupCookies(activity, webView);
    }

    @SuppressLint("setJavaScriptEnabled")
    private void applySettings(WebView webView) {
        webView.setInitialScale(50);
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are on. Multiple windows are off and scripts cannot open
        // windows on their own, so window.open cannot create new WebView windows. File access is
        // allowed, but from Jelly Bean on, file: URLs are denied universal access.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString(USER_AGENT);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        // These setters exist from Honeycomb on. Built-in pinch zoom is enabled and the on-screen
        // zoom buttons are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setAllowContentAccess(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
        }
        webSettings.setAllowFileAccess(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportMultipleWindows(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            webSettings.setAllowUniversalAccessFromFileURLs(false);
    }

    public String getUrl() {
        return currentUrl;
    }


    public String getTitle() {
        // The title is read live from the main WebView, never from the popup.
        return webViewBrowser.getTitle();
    }

    private void openTab(final String url) {
        // addPage runs on the UI thread because the bridge's openTab calls this from a JavaScript
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                waPage.getWaBrowser().addPage(url);
            }
        });
    }

    public ValueCallback<Uri> getUploadMessage() {
        // Null until setup has run once and created the shared chrome client.
        if (waChromeClient != null) return waChromeClient.getUploadMessage();
        return null;
    }


    public void requestFocus() {
        webViewBrowser.requestFocus();
    }

    /**
     * Confirms exit with a second press. When OtherUtils reports the "wa_lask_click_back" time as
     * expired for 5000 ms, the current time is stored, a toast is shown and false is returned.
     * Otherwise the activity is finished and true is returned.
     */
    private boolean resolveAppExit() {
        boolean terminate = false;
        if (OtherUtils.getInstance().isTimeExpired(activity, "wa_lask_click_back", 5000)) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("wa_lask_click_back", (new Date()).getTime()).commit();
            Toast.makeText(activity, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
        } else {
            activity.finish();
            terminate = true;
        }
        return terminate;
    }

    /**
     * Returns true only when the activity was finished. Back actions are tried in this order: no
     * view leads to the exit check; an open popup is closed; a header pushed above the screen (Y
     * below 0) is snapped back; then a WaPageHistory entry; then the WebView's own back stack; and
     * finally the search field is cleared and the exit check runs.
     */
    public boolean resolveOnBackPressed() {
        waPageState.backPressed = true;
        boolean result = false;
        if (webViewBrowser == null) result = resolveAppExit();
        else if (WaBrowser.isPopupOpened()) closePopup();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && waViewHolder.vHeaderVrapper.getY() < 0) {
            waViewHolder.vHeaderVrapper.setY(0);
        } else {
            // Entries held by WaPageHistory are used up before the WebView's own back list, and
            // each is loaded without being saved again.
            String urlFromHistory = waPageHistory.goBack();
            if (urlFromHistory != null) {
                loadUrl(webViewBrowser, urlFromHistory, false);
            } else if (webViewBrowser.canGoBack()) {
                webViewBrowser.goBack();
            } else {
                waViewHolder.editTextSearch.setText("");
                result = resolveAppExit();
            }
        }
        return result;
    }


    public boolean isFullScreenVideo() {
        return waChromeClient.isFullScreenVideo();
    }

    public void hideFullScreenVideo() {
        waChromeClient.onHideCustomView();
    }

}
