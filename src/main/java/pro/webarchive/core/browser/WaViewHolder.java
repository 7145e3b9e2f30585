/*
 * Collects the browser screen's widgets into public fields that other browser classes read and
 * change directly. initViews must run first: it stores the activity, reads the screen density,
 * finds each widget and attaches the caller's listeners. It also sets up the search box's
 * autocomplete and hint, and hides the popup layout. getHeaderHeight depends on initViews having
 * set vHeaderVrapper, and it remembers the header's height once layout has given it one.
 */
package pro.webarchive.core.browser;

import android.app.Activity;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import pro.webarchive.R;
import pro.webarchive.adapters.AutocompleteArrayAdapter;
import pro.webarchive.misc.OtherUtils;
import pro.webarchive.social.WaSharer;
import pro.webarchive.ui.custom.ObservableFrameLayout;
import pro.webarchive.ui.custom.WaProgressBar;

/**
 * Container for main UI elements
 */
public class WaViewHolder {

    public ImageView imgWaSave, imgFavorite, imgFullScreen;
    public AutoCompleteTextView editTextSearch;
    public ImageView imgHome;
    public FrameLayout imgHomeWrapper;
    public ImageView imgVkShare;
    public ImageView imgFbShare;
    public HorizontalScrollView scrViewTabs;
    public View btnSearch, imgShareToggler;
    public ImageView imgReload, imgStop, imgFavicon, imgMenu, imgClosePopup, imgClearSearch;
    public ViewGroup vTabHolder, layoutPopup, vBrowserContainer, wvPopupContainer, vTabWithPlus;
    public WaProgressBar pgLoadPage, pgLoadPageFullScreen;
    public ObservableFrameLayout vBrowserContainerHolder;
    public DrawerLayout drawer;
    public ImageView imgCancelProgress;
    public ProgressBar pgPanelProgress;
    public View vRootFrame, vFooter, vHeader, vSocialPanel;
    public View vHeaderVrapper;
    public View viewRoot;
    public Activity activity;
    public WaBrowser waBrowser;
    /**
     * Set from the display metrics in initViews, and replaced by 1 when the system reports 0, so
     * the field never holds zero.
     */
    private float density = 1.0f;
    /**
     * Zero means the header height has not been measured yet, so getHeaderHeight keeps asking the
     * view until it reports a nonzero height.
     */
    private int headerHeightCached = 0;


    /**
     * Every clickable widget gets the same onClickListener, so that listener must tell views apart
     * itself, for example by id or by the tag set on the share buttons. The onKeyListener goes
     * only to the search field. Every field except drawer is looked up in viewRoot, and a missing
     * id gives a null that fails at its first setter here.
     */
    public void initViews(Activity activity, View viewRoot, View.OnClickListener onClickListener, View.OnKeyListener onKeyListener) {
        this.activity = activity;
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        if (density == 0) density = 1;
        this.viewRoot = viewRoot;
        vRootFrame = viewRoot.findViewById(R.id.vRootFrame);
        vBrowserContainer = (ViewGroup) viewRoot.findViewById(R.id.vBrowserContainer);
        vBrowserContainerHolder = (ObservableFrameLayout) viewRoot.findViewById(R.id.vBrowserContainerHolder);
        vTabHolder = (ViewGroup) viewRoot.findViewById(R.id.vTabHolder);
        scrViewTabs = (HorizontalScrollView) viewRoot.findViewById(R.id.scrViewTabs);
        pgLoadPage = (WaProgressBar) viewRoot.findViewById(R.id.pgLoadPage);
        pgLoadPageFullScreen = (WaProgressBar) viewRoot.findViewById(R.id.pgLoadPageFullScreen);
        imgFavicon = (ImageView) viewRoot.findViewById(R.id.imgFavicon);
        imgMenu = (ImageView) viewRoot.findViewById(R.id.imgMenu);
        imgMenu.setOnClickListener(onClickListener);
        imgClosePopup = (ImageView) viewRoot.findViewById(R.id.imgClosePopup);
        imgClosePopup.setOnClickListener(onClickListener);
        layoutPopup = (ViewGroup) viewRoot.findViewById(R.id.layoutPopup);
        // The popup starts hidden whatever the layout file declares, and other code has to show
        // it.
        layoutPopup.setVisibility(View.GONE);
        wvPopupContainer = (ViewGroup) viewRoot.findViewById(R.id.wvPopupContainer);
        // On platform versions before Honeycomb the popup container loses all four margins so it
        // fills its parent. The cast expects the container's parent to be a FrameLayout and throws
        // ClassCastException otherwise.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) wvPopupContainer.getLayoutParams();
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.topMargin = 0;
            params.bottomMargin = 0;
        }
        editTextSearch = (AutoCompleteTextView) viewRoot.findViewById(R.id.editTextSearch);
        // The adapter starts with an empty list, so no suggestions appear until other code adds
        // items to it.
        ArrayAdapter<String> autoCompleteAdapter = new AutocompleteArrayAdapter(activity, R.layout.wa_list_view_simple_item, new ArrayList<String>());
        editTextSearch.setAdapter(autoCompleteAdapter);
        editTextSearch.setOnKeyListener(onKeyListener);
        // Focus is cleared so the search field is not active when the screen opens, and it stays
        // focusable for touch. Select-all-on-focus makes a tap select the whole current URL. A
        // threshold of 1 shows suggestions after a single typed character.
        editTextSearch.clearFocus();
        editTextSearch.setFocusable(true);
        editTextSearch.setFocusableInTouchMode(true);
        editTextSearch.setSelectAllOnFocus(true);
        editTextSearch.setThreshold(1);
        btnSearch = viewRoot.findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(onClickListener);
        imgClearSearch = (ImageView) viewRoot.findViewById(R.id.imgClearSearch);
        imgClearSearch.setOnClickListener(onClickListener);
        imgReload = (ImageView) viewRoot.findViewById(R.id.imgReload);
        imgReload.setOnClickListener(onClickListener);
        imgStop = (ImageView) viewRoot.findViewById(R.id.imgStop);
        imgStop.setOnClickListener(onClickListener);
        // Runs before the placeholder string is read, so the hint is fetched after the locale has
        // been resolved. The returned value is not used here.
        OtherUtils.getInstance().resolveLocale(activity, true);
        String placeHolderText = activity.getResources().getString(R.string.txtPlaceHolder);
        editTextSearch.setHint(placeHolderText);

        // Unlike the other widgets, the drawer is found through the activity's whole view tree, so
        // it can sit outside viewRoot.
        drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        imgCancelProgress = (ImageView) viewRoot.findViewById(R.id.imgCancelProgress);
        imgCancelProgress.setOnClickListener(onClickListener);
        pgPanelProgress = (ProgressBar) viewRoot.findViewById(R.id.pgPanelProgress);
        imgFbShare = (ImageView) viewRoot.findViewById(R.id.imgFbShare);
        imgFbShare.setOnClickListener(onClickListener);
        // Each share button carries its network from WaSharer.SOCIAL_NETWORK as a tag, so code
        // that handles the shared click can read the network from the tapped view.
        imgFbShare.setTag(WaSharer.SOCIAL_NETWORK.FB);
        imgVkShare = (ImageView) viewRoot.findViewById(R.id.imgVkShare);
        imgVkShare.setOnClickListener(onClickListener);
        imgVkShare.setTag(WaSharer.SOCIAL_NETWORK.VK);
        imgWaSave = (ImageView) viewRoot.findViewById(R.id.imgWaSave);
        imgWaSave.setOnClickListener(onClickListener);
        imgHome = (ImageView) viewRoot.findViewById(R.id.imgHome);
        imgHome.setOnClickListener(onClickListener);
        imgHomeWrapper = (FrameLayout) viewRoot.findViewById(R.id.imgHomeWrapper);
        imgFavorite = (ImageView) viewRoot.findViewById(R.id.imgFavorite);
        imgFavorite.setOnClickListener(onClickListener);
        imgFullScreen = (ImageView) viewRoot.findViewById(R.id.imgFullScreen);
        imgFullScreen.setOnClickListener(onClickListener);
        vHeader = viewRoot.findViewById(R.id.vHeader);
        vFooter = viewRoot.findViewById(R.id.vFooter);
        imgShareToggler = viewRoot.findViewById(R.id.imgShareToggler);
        imgShareToggler.setOnClickListener(onClickListener);
        vSocialPanel = viewRoot.findViewById(R.id.vSocialPanel);
        vHeaderVrapper = viewRoot.findViewById(R.id.vHeaderVrapper);
        vTabWithPlus = (ViewGroup) viewRoot.findViewById(R.id.vTabWithPlus);
        vTabWithPlus.setOnClickListener(onClickListener);
    }

    /**
     * @return calculated (cached) height of header
     */
    public int getHeaderHeight() {
        // Before the header has been laid out, getHeight returns 0, nothing is cached and the next
        // call tries again. For example, a call during setup returns 0, and a later call that
        // reads 96 stores 96 and returns it from then on, even if the header's size changes
        // afterwards.
        if (headerHeightCached == 0) {
            headerHeightCached = vHeaderVrapper.getHeight();
        }
        return headerHeightCached;
    }
}
