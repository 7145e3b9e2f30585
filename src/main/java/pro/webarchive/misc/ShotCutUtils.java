/*
 * A lazily created single instance that asks the home screen launcher to add a shortcut icon that
 * opens the browser.
 */
package pro.webarchive.misc;

import android.content.Context;
import android.content.Intent;

import pro.webarchive.R;
import pro.webarchive.ui.WaBrowserActivity;

public class ShotCutUtils {

    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    private static ShotCutUtils instance;

    private ShotCutUtils() {
    }

    public static ShotCutUtils getInstance() {
        if (instance == null) instance = new ShotCutUtils();
        return instance;
    }

    /**
     * Asks the launcher to place a shortcut that opens the browser.
     */
    public void placeShortCutToHomeScreen(Context context) {
        Intent shortcutIntent = new Intent(context, WaBrowserActivity.class);
        // ACTION_MAIN makes the shortcut start the activity the way a launcher entry does.
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        Intent addIntent = new Intent(ACTION_INSTALL_SHORTCUT);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, R.drawable.icon));
        // The broadcast only asks; whether a shortcut appears is up to the launcher that receives
        // it, and no result comes back.
        context.sendBroadcast(addIntent);
    }
}
