/*
 * Holds a tab's URL and its history list, converting the history to and from one ';'-separated
 * string for storage.
 */
package pro.webarchive.model;

import java.util.ArrayList;
import java.util.List;

import pro.webarchive.misc.OtherUtils;

public class TabState {

    private String url;
    private List<String> history = new ArrayList<String>();

    /**
     * Empty pieces are skipped, so "a;;b;" gives [a, b] and null gives an empty list.
     */
    public TabState(String url, String historyStr) {

        if (historyStr == null) {
            historyStr = "";
        }

        this.url = url;
        String[] arr = historyStr.split(";");
        for (String item : arr) {
            if (item != null && item.length() > 0) {
                history.add(item);
            }
        }
    }

    /**
     * Keeps the given list object itself, so later changes the caller makes to it show here.
     */
    public TabState(String url, List<String> history) {
        this.url = url;
        this.history = history;
    }

    public String getUrl() {
        return url;
    }

    public List<String> getHistory() {
        return history;
    }

    /**
     * Inverse of the string constructor; an item that contains ';' comes back as several items.
     */
    public String getHistoryStr() {
        return OtherUtils.getInstance().join(history, ";");
    }

    @Override
    public String toString() {
        return "TabState{" +
                "url='" + url + '\'' +
                ", history=" + history +
                '}';
    }
}
