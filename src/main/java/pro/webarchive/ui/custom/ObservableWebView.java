/*
 * WebView that adds a link and image context menu and reports scrolling to listeners.
 * onCreateContextMenu keeps the hit-test URL in extra and adds items that call back into
 * onMenuItemClick, which forwards the item id and URL to OnContextMenuCallback and then clears
 * extra. onScrollChanged reports every scroll step. When scrolling in one direction keeps going,
 * it also raises a long-scrolling event, unless onTouch has recorded that the finger is still
 * down.
 */
package pro.webarchive.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import pro.webarchive.R;

public class ObservableWebView extends WebView implements MenuItem.OnMenuItemClickListener, View.OnTouchListener {
    private OnContextMenuCallback onContextMenuCallback;
    private OnScrollChangedCallback onScrollChangedCallback;

    public static final int MENU_SAVE_IMAGE = 0;
    public static final int MENU_OPEN_IMAGE = 1;
    public static final int MENU_OPEN_LINK = 2;
    public static final int MENU_OPEN_LINK_IN_NEW_TAB = 3;

    /**
     * Times of the previous upward and downward scroll events; 0 means none yet.
     */
    private long lastTimeOfScrollToBottom, lastTimeOfScrollToHead;
    /**
     * Elapsed time summed over closely spaced scroll events, shared by both directions.
     */
    private long timeOfScrolling;
    private boolean isMouseDown = false;
    /**
     * URL of the image or link under the last context menu, set in onCreateContextMenu and used up
     * by onMenuItemClick.
     */
    private String extra;


    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // With no stored URL the click is left unhandled by returning false.
        if (extra == null) {
            return false;
        }
        onContextMenuCallback.onMenuItemClick(item.getItemId(), extra);
        extra = null;

        return true;
    }

    /**
     * Only takes effect once this view is registered as a touch listener; returning false leaves
     * the event to normal WebView handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_SCROLL:
                isMouseDown = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_HOVER_EXIT:
            default:
                isMouseDown = false;
        }
        return false;
    }

    @Override
    protected void onCreateContextMenu(ContextMenu cm) {
        super.onCreateContextMenu(cm);
        HitTestResult result = getHitTestResult();

        // Image hits offer opening the image, and link hits offer opening in place or in a new
        // tab; any other hit clears extra so an earlier URL is not reused.
        switch (result.getType()) {
            case HitTestResult.IMAGE_TYPE:
            case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                extra = result.getExtra();
                cm.setHeaderTitle(extra);

                cm.add(0, MENU_OPEN_IMAGE, 0, getResources().getString(R.string.open_image_in_new_tab)).setOnMenuItemClickListener(this);
                break;
            case HitTestResult.ANCHOR_TYPE:
            case HitTestResult.SRC_ANCHOR_TYPE:
                extra = result.getExtra();
                cm.setHeaderTitle(extra);
                cm.add(0, MENU_OPEN_LINK, 0, getResources().getString(R.string.open_link)).setOnMenuItemClickListener(this);
                cm.add(0, MENU_OPEN_LINK_IN_NEW_TAB, 0, getResources().getString(R.string.open_link_in_new_tab)).setOnMenuItemClickListener(this);
                break;
            default:
                extra = null;
        }

    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedCallback != null) {
            // oldt - t is positive when the content moves toward the top, e.g. t going from 400 to
            // 380 reports 20; a change of zero takes the downward branch.
            onScrollChangedCallback.onScroll(oldt - t);
            if (t < oldt) {
                if (lastTimeOfScrollToHead == 0) {
                    lastTimeOfScrollToHead = System.currentTimeMillis();
                }
                long now = System.currentTimeMillis();
                // Events under 1000 ms apart add their gap to timeOfScrolling and a longer gap
                // resets it; upward events at 0, 200, 400 and 600 ms add 0, 200, 200 and 200, and
                // at 600 the total passes 500 and the event fires.
                long delta =  now - lastTimeOfScrollToHead;
                if (delta < 1000) {
                    timeOfScrolling += delta;
                } else {
                    timeOfScrolling = 0;
                }
                lastTimeOfScrollToHead = now;
                // The total is reset whether or not the event is sent, and nothing fires while a
                // finger is down.
                if (timeOfScrolling > 500) {
                    timeOfScrolling = 0;
                    if (!isMouseDown) {
                        onScrollChangedCallback.onLongScrollingToHead();
                    }

                }
            } else {
                if (lastTimeOfScrollToBottom == 0) {
                    lastTimeOfScrollToBottom = System.currentTimeMillis();
                }
                long now = System.currentTimeMillis();
                long delta = now - lastTimeOfScrollToBottom;
                if (delta < 1000) {
                    timeOfScrolling += delta;
                } else {
                    timeOfScrolling = 0;
                }
                lastTimeOfScrollToBottom = now;
                if (timeOfScrolling > 500) {
                    timeOfScrolling = 0;
                    if (!isMouseDown) {
                        onScrollChangedCallback.onLongScrollingToBottom();
                    }

                }
            }

        }
    }

    public void setOnContextMenuCallback(final OnContextMenuCallback onContextMenuCallback) {
        this.onContextMenuCallback = onContextMenuCallback;
    }

    public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
        this.onScrollChangedCallback = onScrollChangedCallback;
    }

    public static interface OnContextMenuCallback {
        void onMenuItemClick(int menuId, String url);
    }

    public static interface OnScrollChangedCallback {
        void onScroll(float dy);
        void onLongScrollingToHead();
        void onLongScrollingToBottom();
    }
}
