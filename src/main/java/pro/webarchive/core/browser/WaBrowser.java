/*
 * Keeps the browser's tabs as a list of WaPage objects and sends most actions to whichever page is
 * flagged active. Each page is built in addPage from a tab head view, a WaPageContent and a
 * WaPageEngine, and the active page is found again on each call by scanning the list. The class
 * also moves the header, page container and footer views held by WaViewHolder for scrolling and
 * full-screen mode. Most view methods dereference waViewHolder without a null check, so
 * setWaViewHolder must be called before them. The static popup flag is shared by every instance,
 * and while it is set, tab clicks are ignored.
 */
package pro.webarchive.core.browser;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pro.webarchive.R;
import pro.webarchive.adapters.AnimationListenerAdapter;
import pro.webarchive.core.WaCore;
import pro.webarchive.misc.OtherUtils;
import pro.webarchive.ui.WaBrowserActivity;

/**
 * Registered as the click listener for every tab head and every close icon that addPage creates;
 * onClick tells them apart by view id.
 */
public class WaBrowser implements View.OnClickListener  {

    public boolean isReady() {

        return
                isReady;
    }

    public void setReady(boolean ready) {
        isReady = ready;
    }

    private boolean isReady;
    public static final String FILE_ASSET_PREFIX = "file:///android_asset/";
    /**
     * Matched as a suffix in getNumOfEmptyTabs, so any URL ending in this name counts as an empty
     * tab.
     */
    public static final String ABOUT_BLANK_HTML = "about_blank.html";
    /**
     * In milliseconds; only the header animations set it, and the footer animations leave their
     * duration unset.
     */
    private static final int ANIM_DUR = 100;
    WaViewHolder waViewHolder;
    /**
     * Kept in creation order; a page's place in this list is unrelated to the number it got from
     * currentTabIndex.
     */
    private List<WaPage> pages = new ArrayList<WaPage>();
    /**
     * Pre-incremented in addPage, so the first page gets 1; nothing in this class lowers it, so it
     * counts pages created rather than giving a position.
     */
    private int currentTabIndex = 0;
    /**
     * Flipped only by toggleFullScreen, and only when there is an active WebView.
     */
    private boolean fullScreen = false;
    WaBrowserActivity activity;
    /**
     * Limit on tabs that have no URL yet or only the blank page; see getNumOfEmptyTabs.
     */
    private static final int MAX_NUM_OF_EMPTY_TABS = 30;
    /**
     * Static, so one value is shared by all browsers; while true, onClick skips tab activation and
     * closing.
     */
    private static boolean popupOpened = false;

    public WaBrowser(Activity activity) {
        // Throws ClassCastException if the activity is not a WaBrowserActivity.
        this.activity = (WaBrowserActivity)activity;
    }
    public List<WaPage> getPages() {
        return pages;
    }

    public void setPages(List<WaPage> pages) {
        this.pages = pages;
    }
    public void toggleDrawer() {

        if (waViewHolder != null && waViewHolder.drawer != null) {
            if (!waViewHolder.drawer.isDrawerOpen(Gravity.LEFT))
                waViewHolder.drawer.openDrawer(Gravity.LEFT);
            else
                waViewHolder.drawer.closeDrawers();
        }
    }

    /**
     * Clears HTTP auth credentials, saved username/password pairs and form data for the whole app
     * WebView database, not just for one tab.
     */
    public static void clearFormData(Context context) {

        WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword();
        WebViewDatabase.getInstance(context).clearUsernamePassword();
        WebViewDatabase.getInstance(context).clearFormData();
    }

    public WaViewHolder getWaViewHolder() {
        return waViewHolder;
    }

    public void setWaViewHolder(WaViewHolder waViewHolder) {
        this.waViewHolder = waViewHolder;
    }

    public boolean hasPages() {

        return pages.size() > 0;
    }

    private int getNumOfEmptyTabs() {

        int res = 0;
        if (pages != null) {
            for (WaPage page : pages)
                if (page != null && (page.getUrl() == null || page.getUrl().endsWith(ABOUT_BLANK_HTML)))
                    res++;
        }
        return res;
    }

    /**
     * Returns null when there is no active page or it has no content; the engine stored on the
     * content may itself be null.
     */
    @Nullable
    private WaPageEngine getCurrentWaPageEngine() {

        WaPageEngine engine = null;
        WaPage waPage = getActivePage();
        if (waPage != null) {
            WaPageContent waPageContent = waPage.getWaPageContent();
            if (waPageContent != null)
                engine = waPageContent.getWaPageEngine();
        }
        return engine;
    }

    /**
     * Does nothing when there is no active engine.
     */
    public void setExtra(String key, Object obj) {

        WaPageEngine waPageEngine = getCurrentWaPageEngine();
        if (waPageEngine != null)
            waPageEngine.setExtra(key, obj);
    }

    public Object getExtra(String key) {

        WaPageEngine waPageEngine = getCurrentWaPageEngine();
        return waPageEngine == null ? null : waPageEngine.getExtra(key);
    }

    /**
     * Only clears the flags; the caller must choose and flag the new active page.
     */
    void setAllPagesAsInactive() {

        for (WaPage page : pages)
            page.setActive(false);
    }

    /**
     * Linear scan: the first flagged page wins, and null is returned when none is flagged.
     */
    public WaPage getActivePage() {

        for (WaPage page : pages) {
            if (page.isActive())
                return page;
        }
        return null;
    }

    /**
     * Unlike getCurrentWaPageEngine, this chain checks only the page for null, not its content or
     * engine.
     */
    public void openPopup(String url) {

        WaPage waPage = getActivePage();
        if (waPage != null)
            waPage.getWaPageContent().getWaPageEngine().openPopup(url);
    }

    public void closePopup() {

        WaPage waPage = getActivePage();
        if (waPage != null)
            waPage.getWaPageContent().getWaPageEngine().closePopup();
    }

    /**
     * Exact string match; returns the first page in creation order. A null url never matches.
     */
    public WaPage findPageByUrl(String url) {

        for (WaPage page : pages) {
            if (page.getUrl() != null && page.getUrl().equals(url))
                return page;
        }
        return null;
    }

    public WebView getActiveWebView() {

        WebView webView = null;
        WaPage waPage = getActivePage();
        if (waPage != null) {
            WaPageContent waPageContent = waPage.getWaPageContent();
            if (waPageContent != null)
                webView = waPageContent.getWebView();
        }
        return webView;
    }

    /**
     * Moving focus to the browser container takes it from any text field, such as the address bar,
     * before a tab action runs.
     */
    public void clearTxtFocus() {

        waViewHolder.vBrowserContainer.requestFocus();
    }

    @Override
    public void onClick(View view) {

        // Focus is cleared even when a popup blocks the click itself.
        clearTxtFocus();

        if (!popupOpened) {
            switch (view.getId()) {

                case R.id.vTab:
                    // Relies on the clicked tab view's tag holding its WaPage.
                    WaPage currentWaPage = (WaPage)view.getTag();
                    currentWaPage.activate();

                    break;
                case R.id.imgCloseTab:
                    // The close icon's tag is set to its page in addPage.
                    WaPage waPageToClose = (WaPage)view.getTag();
                    waPageToClose.close();
                    break;
            }
        }
    }

    public boolean isFullScreenVideo() {

        WaPage activePage = getActivePage();
        return activePage != null && activePage.getWaPageContent().getWaPageEngine().isFullScreenVideo();
    }

    /**
     * Null when there is no active page or it has no content; the engine is not checked.
     */
    public ValueCallback<Uri> getUploadMessage() {
        WaPage waPage = getActivePage();
        WaPageContent waPageContent = waPage == null ? null : waPage.getWaPageContent();
        return waPageContent == null ? null : waPageContent.getWaPageEngine().getUploadMessage();
    }

    public void scrollHead() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            float containerY = waViewHolder.vBrowserContainer.getY() / 0.8f;
            float pageTransl = containerY - waViewHolder.getHeaderHeight();
            if (pageTransl <= -waViewHolder.getHeaderHeight()) {
                pageTransl = -waViewHolder.getHeaderHeight();
            }
            else if (pageTransl > 0)
                pageTransl = 0;
            final float _pageTransl = pageTransl;
            // Posted so the header moves on the view's message queue, after the current scroll
            // step.
            waViewHolder.vHeaderVrapper.post(new Runnable() {
                @Override
                public void run() {

                    waViewHolder.vHeaderVrapper.setY(_pageTransl);
                }
            });
        }
    }

    public void translateHeadDown() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            waViewHolder.vHeaderVrapper.setY(0);
    }

    public void translateHeadUp() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            waViewHolder.vHeaderVrapper.setY(-waViewHolder.getHeaderHeight());
    }

    /**
     * Clamps the container's Y to [0, headerHeight]. Example with header 100: Y 90 plus delta 30
     * gives 120, which is clamped to 100; Y 10 minus 30 is clamped to 0.
     */
    private void scrollPage(float delta) {

        float transY = waViewHolder.vBrowserContainer.getY();
        transY += delta;

        if (transY > waViewHolder.getHeaderHeight())
            transY = waViewHolder.getHeaderHeight();
        else if (transY < 0)
            transY = 0;

        waViewHolder.vBrowserContainer.setY(transY);
        waViewHolder.vBrowserContainerHolder.invalidate();
    }

    public void scroll(float delta) {
        // The page moves first because scrollHead reads the container's new Y.
        scrollPage(delta);
        scrollHead();
    }

    /**
     * True after hideHeader(false) has left the header INVISIBLE; the next hideHeader call then
     * makes it GONE at once, without animating.
     */
    private boolean headerInvisibleButNotGone = false;

    public void showHeader() {

        headerInvisibleButNotGone = false;
        waViewHolder.vHeader.setVisibility(View.VISIBLE);
        // Slides in from 300 px above its place.
        final Animation animationHeader = new TranslateAnimation(0, 0, -300, 0);
        animationHeader.setDuration(ANIM_DUR);
        animationHeader.setDuration(ANIM_DUR);
        waViewHolder.vHeader.setAnimation(animationHeader);
        animationHeader.startNow();

        animationHeader.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                // When the slide ends, the page is pushed down by the header height so content
                // starts below the header.
                translatePageToHeadHeight();
            }
        });
    }

    /**
     * With disappear true the header ends GONE and frees its space; with false it ends INVISIBLE
     * and keeps its layout space.
     */
    public void hideHeader(final boolean disappear) {

        if (headerInvisibleButNotGone) {
            headerInvisibleButNotGone = false;
            waViewHolder.vHeader.setVisibility(View.GONE);
        }
        else {

            Animation animationHeader = new TranslateAnimation(0, 0, 0, -300);
            animationHeader.setDuration(ANIM_DUR);
            animationHeader.setDuration(ANIM_DUR);
            animationHeader.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (disappear) {
                        waViewHolder.vHeader.setVisibility(View.GONE);
                        headerInvisibleButNotGone = false;
                    } else {
                        waViewHolder.vHeader.setVisibility(View.INVISIBLE);
                        headerInvisibleButNotGone = true;
                    }
                }
            });
            waViewHolder.vHeader.setAnimation(animationHeader);
            animationHeader.start();
        }
    }

    /**
     * Slides the footer up from 300 px below; hideFooter reverses this and sets GONE only when its
     * animation ends.
     */
    private void showFooter() {

        waViewHolder.vFooter.setVisibility(View.VISIBLE);
        Animation animationFooter = new TranslateAnimation(0, 0, 300, 0);
        waViewHolder.vFooter.setAnimation(animationFooter);
        animationFooter.startNow();
    }

    private void hideFooter() {

        Animation animationFooter = new TranslateAnimation(0, 0, 0, 300);
        waViewHolder.vFooter.setAnimation(animationFooter);
        animationFooter.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                waViewHolder.vFooter.setVisibility(View.GONE);
            }
        });
        animationFooter.start();
    }

    public void invalidate() {

        // Layout is requested again so the views can settle after visibility changes from
        // full-screen toggling.
        waViewHolder.viewRoot.invalidate();
        waViewHolder.viewRoot.requestLayout();
        waViewHolder.vHeaderVrapper.invalidate();
    }

    public void translatePageToZero() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            waViewHolder.vBrowserContainer.setY(0);
    }

    /**
     * Before Honeycomb setY is missing, so a top padding equal to the header height offsets the
     * content; later versions move the container and reset the header to Y 0.
     */
    public void translatePageToHeadHeight() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            waViewHolder.vBrowserContainer.setPadding(0, waViewHolder.getHeaderHeight(), 0, 0);
        }
        else {
            waViewHolder.vBrowserContainer.setY(waViewHolder.getHeaderHeight());
            waViewHolder.vHeaderVrapper.setY(0);
        }
    }

    public void toggleFullScreen() {

        WebView activeWebView = getActiveWebView();

        // Without an active WebView the flag is left alone, so full-screen state only changes when
        // there is a page to show.
        if (activeWebView != null) {
            fullScreen = !fullScreen;
            if (fullScreen) {

                // The header is made GONE rather than INVISIBLE, and the page moves to Y 0 to fill
                // the space.
                hideHeader(true);
                hideFooter();
                translatePageToZero();
                waViewHolder.pgLoadPage.setVisibility(View.INVISIBLE);
                waViewHolder.pgLoadPageFullScreen.setVisibility(View.VISIBLE);
            } else {

                // showHeader restores the page offset when its animation ends, so nothing here
                // moves the container.
                showHeader();
                showFooter();

                // The normal progress bar comes back only while a load is still running.
                if (!waViewHolder.pgLoadPage.completed())
                    waViewHolder.pgLoadPage.setVisibility(View.VISIBLE);

                waViewHolder.pgLoadPageFullScreen.setVisibility(View.GONE);
            }
            invalidate();
        }
    }

    public boolean isFullScreen() {

        return fullScreen;
    }

    public void addPage() {

        // Only tabs whose URL is still null or the blank page count toward the limit. Tabs that
        // have loaded something else are not limited.
        if (getNumOfEmptyTabs() >= MAX_NUM_OF_EMPTY_TABS)
            Toast.makeText(activity, R.string.too_manu_empty_tabs, Toast.LENGTH_LONG).show();
        else {

            clearTxtFocus();

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            final WaPage waPage;

            View pageTabHeadView = inflater.inflate(R.layout.wa_tab, waViewHolder.vTabHolder, false);
            pageTabHeadView.setOnClickListener(this);
            // The child count puts the new tab head after the existing ones.
            int pos = waViewHolder.vTabHolder.getChildCount();
            if (pos < 0)
                pos = 0;
            waViewHolder.vTabHolder.addView(pageTabHeadView, pos);
            // Newer devices slide the new tab in from 100 px left while fading it in over 300 ms.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {

                pageTabHeadView.setTranslationX(-100f);
                pageTabHeadView.setAlpha(0.0f);
                pageTabHeadView.animate().translationX(0f).alpha(1f).setDuration(300);
            }

            // Every margin is set again on each add: the first tab gets 0 and the rest -20, so
            // neighbouring tab heads overlap by 20 px.
            View firstChild = waViewHolder.vTabHolder.getChildAt(0);
            if (firstChild != null)
                ((LinearLayout.LayoutParams)firstChild.getLayoutParams()).leftMargin = 0;
            for (int i = 1; i < waViewHolder.vTabHolder.getChildCount(); i++) {
                View v = waViewHolder.vTabHolder.getChildAt(i);
                ((LinearLayout.LayoutParams)v.getLayoutParams()).leftMargin = -20;
            }

            waPage = new WaPage(this, ++currentTabIndex);
            pages.add(waPage);
            waPage.setWaPageTabHead(new WaPageTabHead());
            waPage.getWaPageTabHead().setView(pageTabHeadView);
            // The content must exist before the engine is stored on it; the engine is set up with
            // initViews before being attached.
            waPage.setWaPageContent(new WaPageContent(waPage));
            WaPageEngine waPageEngine = new WaPageEngine(waPage, waViewHolder);
            waPageEngine.initViews(waPage);
            waPage.getWaPageContent().setWaPageEngine(waPageEngine);
            ImageView closeTab = (ImageView)pageTabHeadView.findViewById(R.id.imgCloseTab);
            closeTab.setTag(waPage);
            closeTab.setOnClickListener(this);
            // addPage(url, extraData) reads the active engine right after this method returns and
            // expects it to belong to the page made here.
            waPage.activate();
            waPage.resetTitle();
            waPage.resetFavicon();

            // Posted so the scroll runs after layout has given the new tab head its left position.
            waViewHolder.scrViewTabs.post(new Runnable() {
                @Override
                public void run() {
                    waViewHolder.scrViewTabs.smoothScrollTo(waPage.getWaPageTabHead().getView().getLeft(), 0);
                }
            });
        }
    }

    public boolean hasPage(String url) {

        for (WaPage page : pages) {
            if (page.getUrl() != null && page.getUrl().equals(url))
                return true;
        }
        return false;
    }

    /**
     * Extras are applied before the load. The "history" key is cast to String and given to the
     * page history, and other keys become engine extras. If the empty-tab limit stops addPage(),
     * the extras and URL go to the page that was active before.
     */
    public void addPage(String url, Map<String, Object> extraData) {

        addPage();

        WaPageEngine waPageEngine = getCurrentWaPageEngine();

        if (waPageEngine != null) {

            if (extraData != null) {
                for (String key : extraData.keySet()) {
                    if (key.equals("history"))
                        waPageEngine.waPageHistory.setHistory((String)extraData.get("history"));
                    else
                        waPageEngine.setExtra(key, extraData.get(key));
                }
            }
            loadUrl(url, true, activity);
        }
    }

    public void addPage(String url) {

        addPage(url, (Map<String, Object>)null);
    }

    public void loadUrl(String url, boolean addToHistory, Context context) {

        WaPage waPage = getActivePage();
        if (waPage == null)
            addPage(url);
        else {

            WaPageContent waPageContent = waPage.getWaPageContent();
            if (waPageContent != null) {

                WaPageEngine waPageEngine = waPageContent.getWaPageEngine();
                if (waPageEngine != null)
                    waPageEngine.loadUrl(waPageEngine.webViewBrowser, url, addToHistory);
            }
        }
    }

    /**
     * Text that passes the URL check is turned into a URL by resolveUrlByQuery; anything else is
     * turned into a search URL.
     */
    public void loadQuery(String query) {

        if (OtherUtils.getInstance().isUrlValid(query))
            loadUrl(WaCore.getInstance(activity).resolveUrlByQuery(activity, query), true, activity);
        else
            loadUrl(WaCore.getInstance(activity).getWaSearchUrl(query, activity), true, activity);
    }

    public String getUrl() {

        WaPageEngine waPageEngine = getCurrentWaPageEngine();
        return waPageEngine == null ? null : waPageEngine.getUrl();
    }

    public String getTitle() {

        WaPageEngine waPageEngine = getCurrentWaPageEngine();
        return waPageEngine == null ? null : waPageEngine.getTitle();

    }

    public void reload(Context context) {

        clearTxtFocus();

        WaPage waPage = getActivePage();
        if (waPage != null)
            waPage.reload(context);
    }

    public void stop() {

        clearTxtFocus();

        WaPage waPage = getActivePage();
        if (waPage != null)
            waPage.stop();
    }

    /**
     * Returns false after leaving full-screen video or full-screen mode. Otherwise it returns true
     * when there is no active page and leaves the decision to that page when there is one.
     */
    public boolean resolveOnBackPressed() {

        clearTxtFocus();

        if (isFullScreenVideo()) {
            WaPage activePage = getActivePage();
            if (activePage != null)
                activePage.getWaPageContent().getWaPageEngine().hideFullScreenVideo();

        }
        else if (isFullScreen()) {

            toggleFullScreen();
        }
        else {
            WaPage waPage = getActivePage();
            return waPage == null ? true : waPage.resolveOnBackPressed();
        }
        return false;
    }

    public static boolean isPopupOpened() {
        return popupOpened;
    }

    /**
     * Package-private, so only classes in this package can change the shared popup flag.
     */
    static void setPopupOpened(boolean _popupOpened) {

        popupOpened = _popupOpened;
    }
}
