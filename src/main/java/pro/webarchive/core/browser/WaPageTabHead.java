/*
 * Holds the view of one tab's head; getView returns null until setView is called.
 */
package pro.webarchive.core.browser;

import android.view.View;

/**
 * The head of a tab in the tab strip.
 */
public class WaPageTabHead {

    private View view;

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
