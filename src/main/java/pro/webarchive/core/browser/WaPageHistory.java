/*
 * Keeps a back stack of URLs for one tab and stores the tab's state. setHistory fills the
 * in-memory list from a ";"-joined string, and goBack takes entries from its end;
 * WaPageEngine.resolveOnBackPressed asks for them before using the WebView's own back list.
 * getHistoryAsString builds the string to store, which is the list followed by the WebView's
 * back-forward entries, capped at ten. addToHistory saves that string with the URL as the tab's
 * TabState row.
 */
package pro.webarchive.core.browser;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pro.webarchive.dbHelpers.TabStateDbHelper;
import pro.webarchive.misc.OtherUtils;
import pro.webarchive.model.TabState;

public class WaPageHistory {
    /**
     * Cap for getHistoryAsString; when there are more entries, the oldest are dropped.
     */
    private static final int MAX_ITEMS_IN_HISTORY = 10;
    private WaPageEngine waPageEngine;

    public WaPageHistory(WaPageEngine waPageEngine) {
        this.waPageEngine = waPageEngine;
    }

    private List<String> history = new ArrayList<>();

    public boolean isEmpty() {
        return history.isEmpty();
    }

    private boolean canGoBack() {
        return !history.isEmpty();

    }

    public void setHistory(List<String> history) {
        this.history = history;
    }

    /**
     * Example: list [a], WebView entries [b, c] and currentUrl c give [a, b, c], then the trailing
     * c is dropped, giving "a;b". With twelve entries, the first two are dropped. When there is no
     * back-forward list, the list is joined as it is, with no trim or cap.
     */
    public String getHistoryAsString() {
        List<String> res = new ArrayList<>();
        for(String item : this.history) res.add(item);
        WebBackForwardList wbfl = waPageEngine.webViewBrowser.copyBackForwardList();
        if (wbfl == null) return OtherUtils.getInstance().join(res, ";");
        for (int i = 0; i < wbfl.getSize(); i++) {
            WebHistoryItem item = wbfl.getItemAtIndex(i);
            if(item == null) continue;
            res.add(item.getUrl());
        }
        // The page being shown is removed from the end, so going back does not reload it.
        if (res.size() > 0 && waPageEngine.currentUrl != null && waPageEngine.currentUrl.equals(res.get(res.size() - 1))) res.remove(res.size() - 1);

        if (res.size() > MAX_ITEMS_IN_HISTORY) {
            res = res.subList(res.size() - MAX_ITEMS_IN_HISTORY, res.size());
        }

        return OtherUtils.getInstance().join(res, ";");
    }

    /**
     * Appends to the existing list instead of replacing it. Empty pieces are skipped, so "a;;b"
     * gives [a, b].
     */
    public void setHistory(String strHistory) {
        if (strHistory != null) {
            String[] arr = strHistory.split(";");
            for (String item : arr) {
                if (item == null || item.length() == 0) continue;
                history.add(item);
            }
        }
    }

    @Nullable
    public String goBack() {
        // Takes the most recent entry off the end; returns null when the list is empty.
        if (!canGoBack()) return null;
        int lastUrlIndex = history.size() - 1;
        String result = history.get(lastUrlIndex);
        history.remove(lastUrlIndex);
        return result;
    }


    public void addToHistory(Context context, String url, int tabIndex, String currentHistory, Map<String, Object> extraMap) {
        // Nothing is saved while a popup is open or for a null URL.
        if (WaBrowser.isPopupOpened() || url == null) return;
        Log.i("log", "added to history " + url);
        String check;
        if (url.startsWith("file://")) {
            check = (String) extraMap.get("url");
        } else {
            check = url;
        }

        if (check == null || check.endsWith("_404.html") || check.startsWith("data:")) return;

        // Rows for this tab index and for this URL are deleted first, so each tab and each URL has
        // at most one saved row.
        TabStateDbHelper.getInstance().deleteByTabIndex(context, tabIndex);
        TabStateDbHelper.getInstance().deleteByUrl(context, url);
        TabState tabState = new TabState(url, currentHistory);
        TabStateDbHelper.getInstance().add(context, tabIndex, tabState);
    }

    public String get(int i) {
        return history.get(i);
    }
}
