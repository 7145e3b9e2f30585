/*
 * Process-wide holder filled when the application starts. It stores the application context for
 * code that has none and creates the analytics tracker once.
 */
package pro.webarchive.core;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MyApplication extends Application {

    private static final String TRACKING_ID = "UA-WEBARCHIVE-1";

    /**
     * Null until onCreate runs.
     */
    public static Tracker tracker;
    /**
     * Language resolved by the widget; OtherUtils.resolveLocale prefers it when asked to.
     */
    public static String systemLang;
    private static Context context;

    public static Context getContext() {
        return context;
    }

    /**
     * Replaces the context set in onCreate; later getContext calls return the new one.
     */
    public static void setContext(Context context) {
        MyApplication.context = context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
    }
}
