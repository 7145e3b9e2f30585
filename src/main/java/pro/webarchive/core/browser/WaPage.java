/*
 * Models one browser tab as a tab head view in the tab strip plus a WaPageContent holding the
 * tab's WebView and WaPageEngine, inside a WaBrowser that owns the page list. Both parts are
 * attached through setters after construction, and most methods assume they are set. activate
 * marks every page inactive through the browser before showing this one. Title and favicon updates
 * are posted to the activity's UI thread. close removes the page from the list and the views,
 * passes activity to a neighbouring tab when this one was active, destroys its WebView and deletes
 * its saved tab state.
 */
package pro.webarchive.core.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.webarchive.R;
import pro.webarchive.dbHelpers.TabStateDbHelper;
import pro.webarchive.misc.HttpUtil;
import pro.webarchive.misc.ImgUtil;
import pro.webarchive.misc.OtherUtils;

public class WaPage {
    private TextView tvTabTitle;
    private WaPageTabHead waPageTabHead;
    private WaPageContent waPageContent;
    private boolean active;
    private WaBrowser waBrowser;

    int tabIndex;

    public WaPage(WaBrowser waBrowser, int tabIndex) {
        this.waBrowser = waBrowser;
        this.tabIndex = tabIndex;
    }

    public WaBrowser getWaBrowser() {
        return waBrowser;
    }

    public WaPageTabHead getWaPageTabHead() {
        return waPageTabHead;
    }

    public void setWaPageTabHead(WaPageTabHead waPageTabHead) {
        this.waPageTabHead = waPageTabHead;
    }

    public WaPageContent getWaPageContent() {
        return waPageContent;
    }

    public void setWaPageContent(WaPageContent waPageContent) {
        this.waPageContent = waPageContent;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Swaps the tab background drawable and shows or hides this page's WebView; other pages are
     * left unchanged.
     */
    public void setActive(boolean active) {
        this.active = active;
        int res;
        if (active) {
            res = R.drawable.wa_tab_bg_np;
        } else {
            res = R.drawable.wa_tab_bg_inactive_np;
        }
        getWaPageTabHead().getView().setBackgroundResource(res);
        if (active) {
            waPageContent.getWebView().setVisibility(View.VISIBLE);
        } else {
            waPageContent.getWebView().setVisibility(View.GONE);
        }
    }

    public String getUrl() {
        return waPageContent.getWaPageEngine().getUrl();
    }

    public String getTitle() {
        return waPageContent.getWaPageEngine().getTitle();
    }

    public void reload(Context context) {
        Log.i("log", "waPageReload");
        waPageContent.getWaPageEngine().reload(context);
    }

    public void stop() {
        waPageContent.getWaPageEngine().stop();
    }

    public boolean resolveOnBackPressed() {
        return waPageContent.getWaPageEngine().resolveOnBackPressed();
    }

    /**
     * Ignores null and the about_blank.html asset name, then shows the title shortened by
     * reduceString with a limit of 15. The title view is looked up once and cached.
     */
    public void setTitle(final String title) {
        if (title == null || title.equals("about_blank.html")) {
            return;
        }
        if (tvTabTitle == null) {
            tvTabTitle = (TextView) waPageTabHead.getView().findViewById(R.id.tvTabTitle);
        }
        waBrowser.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvTabTitle.setText(OtherUtils.getInstance().reduceString(title, 15));
            }
        });
    }

    public void resetFavicon() {
        Bitmap defaultBitmap = ImgUtil.getInstance().getBitmapFromResource(waBrowser.activity, R.drawable.default_favicon);
        setFavicon(defaultBitmap);
    }

    public void resetTitle() {
        setTitle(waBrowser.activity.getResources().getString(R.string.new_tab));
    }

    public void setFavicon(Bitmap bitmap) {
        // The bitmap is scaled to 32 by 32 before it is posted to the favicon view on the UI
        // thread.
        final Bitmap resized = ImgUtil.getInstance().resizeBitmap(bitmap, 32, 32);
        final ImageView imgFavicon = (ImageView) getWaPageTabHead().getView().findViewById(R.id.imgTabFavicon);
        waBrowser.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imgFavicon.setImageBitmap(resized);
            }
        });
    }

    /**
     * Downloads the favicon on the calling thread. A null bitmap restores the default icon, and
     * any exception is swallowed, leaving the current icon in place.
     */
    public void setFavicon(String faviconUrl) {
        try {
            HttpUtil httpUtil = new HttpUtil();
            Bitmap bitmap = httpUtil.downloadBitmap(faviconUrl, waBrowser.activity);
            Log.i("log", "faviconUrl " + faviconUrl);
            Log.i("log", "bitmap downloaded " + bitmap);
            if (bitmap != null) {
                setFavicon(bitmap);
            } else {
                resetFavicon();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Order matters here: other pages are marked inactive before this one is shown, and the
     * engine's stored state is applied to the shared controls. Then the WebView is brought to the
     * front and redrawn.
     */
    public void activate() {
        waBrowser.setAllPagesAsInactive();

        waPageContent.getWaPageEngine().applyPageState();
        setActive(true);
        waBrowser.waViewHolder.vTabHolder.bringChildToFront(waPageContent.getWebView());
        waBrowser.waViewHolder.vTabHolder.requestLayout();
        waPageContent.getWaPageEngine().forceWebViewRedraw();
    }

    public void close() {
        // The WebView leaves the container first. An inactive page is simply dropped from the
        // list, while an active one must pass activity on.
        waBrowser.waViewHolder.vBrowserContainer.removeView(waPageContent.getWebView());

        if (!isActive()) waBrowser.getPages().remove(this);

        if (isActive()) {
            Log.i("log", "isActive");
            // The next active tab is the one that takes this page's index after removal, or the
            // first tab when this was the last. With pages A, B and C, closing B picks index 1,
            // which is C after removal, and closing C picks 0, so A. Closing the only page leaves
            // an empty list and clears the search field.
            int candidateIndex = 0;
            for (int pageIndex = 0; pageIndex < waBrowser.getPages().size(); pageIndex++) {
                WaPage curr = waBrowser.getPages().get(pageIndex);
                if (curr == this) {
                    candidateIndex = pageIndex;
                    break;
                }
            }

            if (candidateIndex >= waBrowser.getPages().size() - 1) {
                candidateIndex = 0;
            }
            // Removed only now, so that the tab after it takes its index.
            waBrowser.getPages().remove(this);

            WaPage nextCandidateToBeActive = null;
            if (!waBrowser.getPages().isEmpty()) {
                nextCandidateToBeActive = waBrowser.getPages().get(candidateIndex);
            }

            waBrowser.setAllPagesAsInactive();
            if (nextCandidateToBeActive != null) {
                nextCandidateToBeActive.activate();
            } else {
                waBrowser.waViewHolder.editTextSearch.setText("");
            }
        }

        // The first remaining child of the tab holder has its left margin set to 0.
        View firstChild = waBrowser.waViewHolder.vTabHolder.getChildAt(0);
        if (firstChild != null) {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) firstChild.getLayoutParams();
            llp.leftMargin = 0;
        }
        waPageContent.getWebView().destroy();

        // When no page is left, the load progress bar is hidden.
        if (waBrowser.getPages().size() == 0) {
            waBrowser.waViewHolder.pgLoadPage.setVisibility(View.INVISIBLE);
        }
        // Saved tab state is deleted by this page's URL.
        TabStateDbHelper.getInstance().deleteByUrl(waBrowser.activity, waPageContent.getWaPage().getUrl());

        // From API 13 the tab head slides left by its own width and fades over 300 ms, and it is
        // removed from the strip only when that animation ends. Older versions remove it at once.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            waPageTabHead.getView().animate().translationX(-waPageTabHead.getView().getWidth()).alpha(0.0F).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    waBrowser.waViewHolder.vTabHolder.removeView(waPageTabHead.getView());
                }
            });
        } else {
            waBrowser.waViewHolder.vTabHolder.removeView(waPageTabHead.getView());
        }

        waBrowser.translatePageToHeadHeight();

        // With no pages left, the favorite icon goes back to empty.
        if (waBrowser.getPages().size() == 0) {
            waBrowser.waViewHolder.imgFavorite.setImageResource(R.drawable.favorite_empty);
        }
    }

    @Override
    public String toString() {
        return "WaPage{" +
                "  waPageTabHead=" + waPageTabHead +
                ", waPageContent=" + waPageContent +
                ", active=" + active +
                '}';
    }
}
