/*
 * Handles the browser screen's toolbar actions for views held in a WaViewHolder. These include a
 * social panel that hides itself after a delay, favorite toggling, a home tab, sharing,
 * soft-keyboard control and searches. setWaViewHolder must run before any instance method, because
 * they all read the holder and it installs the scroll callback. socialPanelOpen and
 * workerPopupResult are shared by both panel toggles and the timer. A single background thread
 * only waits out the delay, then posts the hide back to the UI thread.
 */
package pro.webarchive.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import pro.webarchive.R;
import pro.webarchive.adapters.AutocompleteArrayAdapter;
import pro.webarchive.core.browser.WaBrowser;
import pro.webarchive.core.browser.WaPage;
import pro.webarchive.core.browser.WaViewHolder;
import pro.webarchive.dbHelpers.AutocompleteDbHelper;
import pro.webarchive.dbHelpers.MyFavoritesDbHelper;
import pro.webarchive.misc.GA;
import pro.webarchive.misc.OtherUtils;
import pro.webarchive.social.WaSharer;
import pro.webarchive.ui.custom.ObservableFrameLayout;

public class WaMeta {
    private WaViewHolder waViewHolder;
    private boolean socialPanelOpen;
    /**
     * This thread is used only for timing, and the visibility change itself is posted to the
     * activity's UI thread.
     */
    private final ScheduledExecutorService socialPopupWorker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds the pending auto-hide task, or null when none is pending. It is kept so a new toggle
     * can cancel the previous timer.
     */
    private ScheduledFuture workerPopupResult;

    public WaMeta() { }

    /**
     * Calling this again with another holder attaches a new scroll callback to that holder's
     * container.
     */
    public void setWaViewHolder(WaViewHolder waViewHolder) {
        this.waViewHolder = waViewHolder;
        initViews();
    }

    /**
     * Flips the stored flag and delegates. For example, a closed panel becomes visible and a
     * five-second hide timer starts.
     */
    public void toggleSocialPanel() {
        socialPanelOpen = !socialPanelOpen;
        toggleSocialPanel(socialPanelOpen);
    }

    private void initViews() {
        waViewHolder.vBrowserContainerHolder.setOnScrollChangedCallback(new ObservableFrameLayout.OnScrollChangedCallback() {
            @Override
            public void onScroll(float diff) {
                // Scroll diffs are only forwarded on HONEYCOMB or newer and are ignored on older
                // devices.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    WaBrowser waBrowser = waViewHolder.waBrowser;
                    // Forwards the diff only outside full screen, with an active page whose URL is
                    // non-null and not the bundled blank page. Each check guards the next call, so
                    // getUrl is reached only after getActivePage returned non-null.
                    if (!waBrowser.isFullScreen() && waBrowser.hasPages() && waBrowser.getActivePage() != null
                            && waBrowser.getActivePage().getUrl() != null && !(waBrowser.getActivePage().getUrl().equals("file:///android_asset/about_blank.html"))) {
                        waBrowser.scroll(diff);
                    }
                }
            }
        });
    }

    public void toggleSocialPanel(boolean val) {
        socialPanelOpen = val;
        // Cancelling the earlier timer first makes each show restart the countdown. For example,
        // opening at 0 s, closing at 2 s and reopening at 3 s hides the panel at 8 s, not at 5 s.
        if(workerPopupResult != null) workerPopupResult.cancel(true);
        workerPopupResult = null;
        if(val) {
            waViewHolder.vSocialPanel.setVisibility(View.VISIBLE);
            // Hide the panel again automatically after five seconds
            workerPopupResult = socialPopupWorker.schedule(new Runnable() {
                @Override
                public void run() {
                    // The scheduler thread only waits, and the view change is made on the UI
                    // thread.
                    waViewHolder.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toggleSocialPanel(false);
                        }
                    });
                }
            }, 5, TimeUnit.SECONDS);

        } else {
            // INVISIBLE keeps the panel's layout space reserved, unlike GONE.
            waViewHolder.vSocialPanel.setVisibility(View.INVISIBLE);
        }
    }

    private void addToFavorites(Activity context, String url) {
        // The returned id links the screenshot to the new favorite, and a screenshot is taken only
        // when an active WebView exists.
        final String id = WaCore.getInstance(context).addToFavorites(context, url, waViewHolder.waBrowser.getTitle());
        final WebView vWebView = waViewHolder.waBrowser.getActiveWebView();
        if(vWebView != null) {
            WaCore.getInstance(context).createScreenShot(context, id, vWebView);
        }
        Toast.makeText(context, R.string.page_added_to_favorites, Toast.LENGTH_LONG).show();
        waViewHolder.imgFavorite.setImageResource(R.drawable.favorite);
        // Keeps the active page's state in step with the icon, and expects an active page to
        // exist.
        waViewHolder.waBrowser.getActivePage().getWaPageContent().getWaPageEngine().getWaPageState().setAddedToFavorite(true);
    }

    private void removeFromFavorites(Activity context, String url) {
        MyFavoritesDbHelper.getInstance().deleteByUrl(context, url);
        Toast.makeText(context, R.string.page_removed_from_favorites, Toast.LENGTH_LONG).show();
        waViewHolder.imgFavorite.setImageResource(R.drawable.favorite_empty);
        waViewHolder.waBrowser.getActivePage().getWaPageContent().getWaPageEngine().getWaPageState().setAddedToFavorite(false);
    }

    public void toggleToFavorite(Activity context, String url) {
        // Pages rejected here are ignored silently with no toast. Otherwise the database decides:
        // a stored URL is removed, and any other URL is added.
        if (WaCore.getInstance(context).canFavoriteThisPage(url)) {
            boolean alreadyInFavorites = MyFavoritesDbHelper.getInstance().isUrlInFavorites(context, url);
            if (alreadyInFavorites) {
                removeFromFavorites(context, url);
            } else {
                addToFavorites(context, url);
            }
        }
    }

    public void toHome(Activity context) {
        // The home address is a fixed prefix plus the resolved locale. An open tab with that exact
        // URL is reactivated instead of opening a duplicate.
        String startUrl = "http://archiveshare.example/" + OtherUtils.getInstance().resolveLocale(context, true);
        WaPage waPage = waViewHolder.waBrowser.findPageByUrl(startUrl);
        Log.i("log", "homePage "+waPage);
        if(waPage != null) {
            waPage.activate();
        } else {
            waViewHolder.waBrowser.addPage(startUrl);
        }
    }

    private boolean shareViaFbApp(String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        boolean found = false;
        // Targets the first plain-text send handler whose lowercased package name starts with the
        // fixed prefix. The activity is started only on a match, and the return value tells the
        // caller whether it was.
        List<ResolveInfo> matches = waViewHolder.activity.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : matches)
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                intent.setPackage(info.activityInfo.packageName);
                found = true;
                break;
            }
        if(found) waViewHolder.activity.startActivity(intent);
        return found;
    }

    private boolean shareViaVkApp(String url) {
        return false;
    }

    public void sharePage(Activity context, String url, WaSharer.SOCIAL_NETWORK soc) {
        // A disallowed page gets a toast. An allowed page with a null network does nothing.
        // Otherwise the network's sharer URL opens as a new page and the panel closes, which also
        // cancels its timer.
        if (!WaCore.getInstance(context).canShareThisPage(url)) {
            Toast.makeText(context, R.string.can_not_share_this_page, Toast.LENGTH_LONG).show();
        } else if(soc != null) {
            waViewHolder.waBrowser.addPage(soc.getSharerUrl(url));
            toggleSocialPanel(false);
        }
    }

    public static void hideSoftKeyboard(Activity context) {
        // Moving focus to the browser container takes it off the search field. The keyboard is
        // then hidden using the focused view's window token, and this step is skipped when nothing
        // has focus.
        View vContainer = context.findViewById(R.id.vBrowserContainer);
        if(vContainer != null) vContainer.requestFocus();
        InputMethodManager inputManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputManager != null) {
            View currentFocus = context.getCurrentFocus();
            if (currentFocus != null) {
                inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    public static void forceShowSoftKeyboard(Activity context) {
        // Only sets the window's soft input mode to request a visible keyboard, without calling
        // the input method manager.
        context.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void refreshAutocomplete(String item) {
        final Activity context = waViewHolder.activity;
        final AutocompleteArrayAdapter adapter = (AutocompleteArrayAdapter)waViewHolder.editTextSearch.getAdapter();
        // Deleting before re-adding turns a repeated query into one fresh entry rather than a
        // duplicate, and expired entries are purged in the same pass. Both adapter notifications
        // make the dropdown re-read its data.
        AutocompleteDbHelper.getInstance().deleteItem(item, context);
        AutocompleteDbHelper.getInstance().deleteExpired(context);
        AutocompleteDbHelper.getInstance().addItem(item, context);
        waViewHolder.editTextSearch.invalidate();
        adapter.notifyDataSetInvalidated();
        adapter.notifyDataSetChanged();
    }

    public void doSearch() {
        Log.i("log", "doSearch");
        waViewHolder.editTextSearch.clearFocus();
        // Input that is empty or whitespace only just clears focus. A query starting with
        // "javascript:" loads directly and skips autocomplete history and tracking. Any other
        // query is saved, run through loadQuery and tracked on a new thread, off the UI thread.
        String query = waViewHolder.editTextSearch.getText().toString().trim();
        if(query.length() != 0) {
            hideSoftKeyboard(waViewHolder.activity);
            if(query.startsWith("javascript:")) {
                waViewHolder.waBrowser.loadUrl(query, false, waViewHolder.activity);
            } else {
                refreshAutocomplete(query);
                waViewHolder.waBrowser.loadQuery(query);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        GA.trackSearchBtnClick();
                    }
                }).start();
            }
        }
    }
}
