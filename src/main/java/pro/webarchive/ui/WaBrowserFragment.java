/*
 * Drives the browser screen's controls. Once its view exists, initViews builds one WaViewHolder,
 * shares it with the activity's WaBrowser and a new WaMeta, marks the browser ready, then reopens
 * saved tabs and any URL the activity parked. onClick dispatches the toolbar, tab, favorite,
 * share, save and cancel buttons, mostly to WaBrowser or WaMeta, and Enter in the search field
 * starts a search. Saving runs WaCore.saveMyPage in an AsyncTask that shows a progress panel and
 * can be cancelled; after a successful save it may play a one-time drawer tutorial.
 */
package pro.webarchive.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pro.webarchive.R;
import pro.webarchive.adapters.AnimationListenerAdapter;
import pro.webarchive.core.WaCore;
import pro.webarchive.core.WaMeta;
import pro.webarchive.core.browser.WaBrowser;
import pro.webarchive.core.browser.WaViewHolder;
import pro.webarchive.dbHelpers.TabStateDbHelper;
import pro.webarchive.model.ActionResult;
import pro.webarchive.model.TabState;
import pro.webarchive.social.WaSharer;

public class WaBrowserFragment extends Fragment implements View.OnClickListener, View.OnKeyListener {

    /**
     * The activity's browser, copied in initViews; the same object as activity.waBrowser.
     */
    private WaBrowser waBrowser;
    private WaBrowserActivity activity;
    private WaMeta waMeta;
    private WaViewHolder waViewHolder;

    /**
     * Set only while a save is running. The cancel button reads it, and both onPostExecute and the
     * cancel branch reset it to null.
     */
    private AsyncTask<Void, Void, ActionResult> downloadAsyncTask = null;

    /**
     * Reads the view holder built in initViews, so it is only usable after the fragment's view
     * exists.
     */
    public DrawerLayout getDrawer() {
        return waViewHolder.drawer;
    }

    /**
     * Runs only while the tutor_showed preference is false. It writes the preference true as soon
     * as the animation starts, so an interrupted tutorial is not shown again.
     */
    private void showTutorialIfNeed() {
        SharedPreferences sp = PreferenceManager.
                getDefaultSharedPreferences(activity);
        boolean showed = sp.getBoolean("tutor_showed", false);
        if (!showed) {
            final View container = activity.findViewById(R.id.layoutTutorial);
            container.setVisibility(View.VISIBLE);
            final ImageView imgTap = (ImageView) activity.findViewById(R.id.imgTap);
            final ListView leftDrawerList = (ListView) activity.findViewById(R.id.left_drawer_list);
            // The tap image slides 200 px to the right over one second; when the slide ends, the
            // left drawer opens.
            TranslateAnimation tA = new TranslateAnimation(0, 200f, 0, 0);
            tA.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    waViewHolder.drawer.openDrawer(Gravity.LEFT);
                    //// alpha animation - start
                    Animation hAnim = new AlphaAnimation(0, 1);

                    hAnim.setDuration(600);
                    hAnim.setRepeatMode(Animation.REVERSE);
                    // Repeat count 4 in REVERSE mode plays the fade five times, 5 × 600 ms = 3 s,
                    // before the drawer closes and both overlays hide.
                    hAnim.setRepeatCount(4);
                    hAnim.setAnimationListener(new AnimationListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            waViewHolder.drawer.closeDrawers();
                            container.setVisibility(View.INVISIBLE);
                            imgTap.setVisibility(View.INVISIBLE);
                        }
                    });
                    // The fade targets the first visible drawer row, which is the saved pages
                    // entry while the list is unscrolled.
                    View v = leftDrawerList.getChildAt(0);
                    v.setAnimation(hAnim);
                    //// alpha animation - end
                }
            });
            tA.setDuration(1000);
            imgTap.startAnimation(tA);
            PreferenceManager.
                    getDefaultSharedPreferences(activity).
                    edit().putBoolean("tutor_showed", true).commit();
            waViewHolder.viewRoot.invalidate();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wa_browser_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    /**
     * The cast ties this fragment to WaBrowserActivity; initViews reads that activity's waBrowser
     * and urlFromIntent fields.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (WaBrowserActivity) activity;
    }

    private void initViews() {
        View viewRoot = getView();
        if (viewRoot != null) {
            // One holder of controls is shared by the browser and WaMeta.
            waViewHolder = new WaViewHolder();
            waBrowser = activity.waBrowser;
            waViewHolder.waBrowser = waBrowser;
            waViewHolder.initViews(activity, viewRoot, this, this);
            waMeta = new WaMeta();
            waMeta.setWaViewHolder(waViewHolder);
            if (waBrowser != null) {
                waBrowser.setWaViewHolder(waViewHolder);
                // Marked ready before pages are added. From here on,
                // WaBrowserActivity.resolveIntent opens URLs directly instead of parking them.
                waBrowser.setReady(true);
                // Saved tabs from TabStateDbHelper are reopened in order, each with its stored
                // history string in the page meta.
                List<TabState> lastTabs =
                        TabStateDbHelper.getInstance().getAll(activity);
                if (lastTabs != null && !lastTabs.isEmpty()) {
                    for (TabState lastTab : lastTabs) {
                        Map<String, Object> meta = new HashMap<>();
                        meta.put("history", lastTab.getHistoryStr());
                        waBrowser.addPage(lastTab.getUrl(), meta);
                    }
                }
                // A parked URL opens after the restored tabs and is then cleared, so it opens only
                // once. With nothing parked and no pages open, addPage() opens a default page.
                String urlFromIntent = activity.urlFromIntent;
                if (urlFromIntent == null) {
                    if (!waBrowser.hasPages())
                        waBrowser.addPage();
                } else {
                    waBrowser.addPage(urlFromIntent);
                    activity.urlFromIntent = null;
                }
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean ret = false;
        // Enter runs the search once, on key down, and consumes its key up too. Other keys pass
        // through.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) waMeta.doSearch();
            ret = true;
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        String curUrl = waBrowser.getUrl();

        if (curUrl != null && curUrl.startsWith("file://"))
            curUrl = (String) waBrowser.getExtra("origUrl");
        final String url = curUrl;
        switch (v.getId()) {
            case R.id.imgClosePopup: {
                waBrowser.closePopup();
                break;
            }

            case R.id.imgHome: {
                waMeta.toHome(activity);
                break;
            }

            case R.id.imgMenu: {
                waBrowser.toggleDrawer();
                break;
            }

            case R.id.imgReload: {
                waBrowser.reload(activity);
                break;
            }

            case R.id.imgStop: {
                waBrowser.stop();
                break;
            }

            case R.id.editTextSearch: {
                waViewHolder.editTextSearch.selectAll();
                break;
            }

            case R.id.imgClearSearch: {
                waViewHolder.editTextSearch.setText("");
                break;
            }

            case R.id.imgFullScreen: {
                // Full screen toggles freely when no popup is open; while a popup is open, full
                // screen can only be left, not entered.
                if (!WaBrowser.isPopupOpened() || waBrowser.isFullScreen()) {
                    waBrowser.toggleFullScreen();
                    waMeta.toggleSocialPanel(false);
                }
                break;
            }

            case R.id.vTabWithPlus: {
                waBrowser.addPage();
                // Page state is applied to whatever getActivePage returns right after the new tab
                // is added.
                waBrowser.getActivePage().getWaPageContent().getWaPageEngine().applyPageState();
                break;
            }

            case R.id.imgFavorite: {
                waMeta.toggleToFavorite(activity, url);
                break;
            }

            case R.id.btnSearch: {
                waMeta.doSearch();
                break;
            }

            // Save and cancel share one case, so both work on the same progress controls and
            // downloadAsyncTask.
            case R.id.imgWaSave:
            case R.id.imgCancelProgress: {
                if (v.getId() == R.id.imgWaSave) {
                    // Nothing is saved without an address, or when WaCore.canSaveThisPage refuses
                    // it, in which case a toast is shown.
                    if (url == null || url.length() == 0) break;
                    WaCore core = WaCore.getInstance(activity);
                    boolean canSave = core.canSaveThisPage(url);
                    if (!canSave) {
                        Toast.makeText(activity, R.string.can_not_save_this_page, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // Keeping save disabled until the task ends or is cancelled stops a second
                    // download from replacing downloadAsyncTask.
                    waViewHolder.pgPanelProgress.setVisibility(View.VISIBLE);
                    waViewHolder.imgCancelProgress.setVisibility(View.VISIBLE);
                    waViewHolder.imgWaSave.setEnabled(false);
                    // The title is read on the UI thread; the background work uses only the final
                    // url and title copies.
                    final String title = waBrowser.getTitle();
                    downloadAsyncTask = new AsyncTask<Void, Void, ActionResult>() {
                        @Override
                        protected ActionResult doInBackground(Void... params) {
                            WaCore core = WaCore.getInstance(activity);
                            return core.saveMyPage(url, false, title, activity, this);
                        }

                        @Override
                        protected void onPostExecute(ActionResult ar) {
                            waViewHolder.pgPanelProgress.setVisibility(View.INVISIBLE);
                            waViewHolder.imgCancelProgress.setVisibility(View.INVISIBLE);
                            waViewHolder.imgWaSave.setEnabled(true);
                            // getInstance is the static inherited from WaAbstractListActivity, so
                            // this refreshes the most recently created list screen if it is still
                            // alive.
                            if (WaMyPagesActivity.getInstance() != null)
                                WaMyPagesActivity.getInstance().refresh();
                            downloadAsyncTask = null;
                            // A null result shows no message; only a successful save can start the
                            // tutorial.
                            if (ar != null)
                                switch (ar.getStatus()) {
                                    case OK: {
                                        Toast.makeText(activity, R.string.page_saved, Toast.LENGTH_LONG).show();
                                        showTutorialIfNeed();
                                        break;
                                    }
                                    case ERROR: {
                                        Toast.makeText(activity, R.string.page_saving_error, Toast.LENGTH_LONG).show();
                                        break;
                                    }
                                    case NO_MEMORY_CARD: {
                                        Toast.makeText(activity, R.string.external_storage_not_available, Toast.LENGTH_LONG).show();
                                        break;
                                    }
                                    case NOT_WRITABLE_MEMORY_CARD: {
                                        Toast.makeText(activity, R.string.external_storage_not_writable, Toast.LENGTH_LONG).show();
                                        break;
                                    }
                                }
                        }
                    };
                    downloadAsyncTask.execute();
                } else {
                    // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so this
                    // branch must reset the controls and the field itself. cancel(true) also
                    // interrupts the worker thread.
                    if (downloadAsyncTask != null) {
                        downloadAsyncTask.cancel(true);
                        waViewHolder.pgPanelProgress.setVisibility(View.INVISIBLE);
                        waViewHolder.imgCancelProgress.setVisibility(View.INVISIBLE);
                        waViewHolder.imgWaSave.setEnabled(true);
                        downloadAsyncTask = null;
                    }
                }
                break;
            }

            case R.id.imgShareToggler: {
                waMeta.toggleSocialPanel();
                break;
            }

            // The view tag must hold a WaSharer.SOCIAL_NETWORK constant, which picks the network
            // for WaMeta.sharePage.
            case R.id.imgVkShare:
            case R.id.imgFbShare: {
                waMeta.sharePage(activity, url, (WaSharer.SOCIAL_NETWORK) v.getTag());
                break;
            }
        }
    }

}
