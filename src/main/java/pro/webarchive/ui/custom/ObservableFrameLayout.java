/*
 * Frame layout that watches touch events passing through it and reports mostly vertical finger
 * drags to a callback as a change in Y, without consuming any event.
 */
package pro.webarchive.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class ObservableFrameLayout extends FrameLayout {
    private OnScrollChangedCallback onScrollChangedCallback;
    /**
     * Last touch position; -1 means no gesture baseline, and any negative value is treated the
     * same way.
     */
    private float oldY = -1;
    private float oldX = -1;

    public ObservableFrameLayout(Context context) {
        super(context);
    }

    public ObservableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            oldY = ev.getY();
            oldX = ev.getX();
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            oldY = -1;
            oldX = -1;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            float currY = ev.getY();
            float currX = ev.getX();

            // A move with no recorded down, or after a reset, only sets the baseline.
            if (oldY < 0 || oldX < 0) {
                oldY = currY;
                oldX = currX;
                return super.dispatchTouchEvent(ev);
            }

            float diffX = currX - oldX;
            // A move counts as vertical when X changed by less than 5 pixels; from (100, 200) to
            // (102, 230) diffX is 2, so 30 is reported, positive when the finger moves down. The
            // callback must be set before such a move arrives.
            if (Math.abs(diffX) < 5) {
                //this is vertical scrolling
                float diffY = currY - oldY;
                onScrollChangedCallback.onScroll(diffY);
            }
            // The baseline advances on every move, horizontal ones too, so each report is the step
            // since the previous event.
            oldY = currY;
            oldX = currX;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
        this.onScrollChangedCallback = onScrollChangedCallback;
    }

    public static interface OnScrollChangedCallback {
        void onScroll(float deltaY);
    }
}
