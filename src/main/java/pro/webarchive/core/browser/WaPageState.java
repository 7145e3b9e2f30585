/*
 * Holds one tab's loading, URL and favorite state and draws it onto the toolbar views in
 * WaViewHolder. WaPageEngine writes the package-level flags and calls applyPageUrl and
 * applyAddedToFavorite during a load. applyPageState later replays whichever stored state applies,
 * either the loaded look or the last progress value, and then the favorite star.
 */
package pro.webarchive.core.browser;

import android.view.View;

import pro.webarchive.R;

public class WaPageState {
    public WaPageState(WaPageEngine waPageEngine, WaViewHolder waViewHolder) {
        this.waViewHolder = waViewHolder;
        this.waBrowser = waPageEngine.waPage.getWaBrowser();
    }

    /**
     * Package-level flags written by WaPageEngine; pageDone, redirect and gestured are not read in
     * this class.
     */
    boolean pageDone = false;
    boolean redirect = false;

    boolean gestured = false;
    boolean backPressed = false;

    private WaViewHolder waViewHolder;
    private boolean loadingFinished = false;
    private int currentProgress = 0;
    private String currentUrl;
    private WaBrowser waBrowser;

    boolean addedToFavorite = false;

    public void setAddedToFavorite(boolean val){
        addedToFavorite = val;
    }

    public boolean isLoadingFinished() {
        return loadingFinished;
    }

    public void setLoadingFinished(boolean loadingFinished) {
        this.loadingFinished = loadingFinished;
    }

    private boolean canUrlBeDisplayed(String url) {
        return url == null || (url.toLowerCase().startsWith("http") && !url.toLowerCase().contains("//file///"));
    }

    /**
     * A hidden URL empties the field but is still stored, and later progress updates check it
     * again.
     */
    void applyPageUrl(String url) {
        if (canUrlBeDisplayed(url)) waViewHolder.editTextSearch.setText(url);
        else waViewHolder.editTextSearch.setText("");
        currentUrl = url;
    }

    private void showProgress() {
        waViewHolder.pgLoadPage.setVisibility(View.VISIBLE);
        // The full-screen bar is only shown while the browser is in full screen; hideProgress
        // hides both bars.
        if (waBrowser.isFullScreen()) {
            waViewHolder.pgLoadPageFullScreen.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        waViewHolder.pgLoadPage.setVisibility(View.INVISIBLE);
        waViewHolder.pgLoadPageFullScreen.setVisibility(View.GONE);
    }

    private void setProgress(int progressInPercents) {
        waViewHolder.pgLoadPage.setProgress(progressInPercents);
        waViewHolder.pgLoadPageFullScreen.setProgress(progressInPercents);
    }

    void applyPageLoaded(String url) {
        waViewHolder.imgStop.setVisibility(View.GONE);
        waViewHolder.imgReload.setVisibility(View.VISIBLE);
        hideProgress();
        applyPageUrl(url);
    }

    /**
     * The value is stored for applyPageState to replay. Each update also rewrites the URL field.
     * Below 100 the bars and stop icon show; at 100 they give way to reload.
     */
    void applyPageProgress(int progress) {
        currentProgress = progress;
        setProgress(progress);
        if (canUrlBeDisplayed(currentUrl)) {
            waViewHolder.editTextSearch.setText(currentUrl);
        }
        if (progress < 100) {
            showProgress();
            waViewHolder.imgStop.setVisibility(View.VISIBLE);
            waViewHolder.imgReload.setVisibility(View.GONE);
        } else {
            hideProgress();
            waViewHolder.imgStop.setVisibility(View.GONE);
            waViewHolder.imgReload.setVisibility(View.VISIBLE);
        }
    }

    void applyAddedToFavorite() {
        if (addedToFavorite) {
            waViewHolder.imgFavorite.setImageResource(R.drawable.favorite);
        } else {
            waViewHolder.imgFavorite.setImageResource(R.drawable.favorite_empty);
        }
    }

    void applyPageState(String currentUrl) {
        // loadingFinished picks between the loaded look and replaying the stored progress value,
        // for example 40 shows the bars and the stop icon.
        if (loadingFinished) applyPageLoaded(currentUrl);
        else applyPageProgress(currentProgress);
        applyAddedToFavorite();
    }
}
