/*
 * Sends an analytics click event through the tracker held by the application class, and does
 * nothing while that tracker is null.
 */
package pro.webarchive.misc;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pro.webarchive.core.MyApplication;

public class GA
{


    public static void trackSearchBtnClick()
    {
        Tracker tracker = MyApplication.tracker;
        if(tracker != null) {

            // report a click event
            tracker.send(new HitBuilders.EventBuilder()
                    .setAction("click")
                    .build());

        }
    }
}
