/*
 * Horizontal bar that shows progress by resizing a single child with a background to a percentage
 * of its own width.
 */
package pro.webarchive.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import pro.webarchive.R;

public class WaProgressBar extends LinearLayout {
    private int progress;
    private FrameLayout child;
    private Context context;
    public WaProgressBar(Context context) {
        super(context);
        this.context = context;
        initialize();
    }

    public WaProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    private void initialize() {
        child = new FrameLayout(context);
        // Starts at zero width, so nothing shows until setProgress is called.
        LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        child.setLayoutParams(params);
        child.setBackgroundResource(R.drawable.wa_bg_progress_np);
        addView(child);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        LayoutParams childParams = (LayoutParams) child.getLayoutParams();
        // Multiplying before dividing keeps integer precision: width 720 at progress 45 gives 324.
        // getWidth() is 0 before layout, which gives a zero-width child.
        childParams.width = getWidth() * progress / 100;
        child.setLayoutParams(childParams);
    }

    public boolean completed() {
        return progress >= 100;
    }
}
