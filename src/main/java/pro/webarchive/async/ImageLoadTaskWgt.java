/*
 * Gets a weather icon bitmap on a worker thread, reading the cached PNG named after the icon when
 * it exists and otherwise downloading and caching it. Back on the main thread it puts the bitmap
 * into every widget icon slot whose stored day uses the same icon name. It then pushes the updated
 * views to all given widget ids.
 */
package pro.webarchive.async;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import java.io.File;

import pro.webarchive.R;
import pro.webarchive.misc.HttpUtil;
import pro.webarchive.misc.ImgUtil;
import pro.webarchive.model.Weather;

/**
 * Loads a weather icon, from the cache when it is there and else from the network, and shows it
 * on the widget for every stored day that has this icon.
 */
public class ImageLoadTaskWgt extends AsyncTask<Void, Void, Bitmap> {

    /**
     * One slot per day index: days 0 to 2 map to these three views in order, so the loop below
     * covers exactly three stored days.
     */
    private static final int[] ICON_VIEWS = {R.id.imgWeatherIcon0, R.id.imgWeatherIcon1, R.id.imgWeatherIcon2};

    private final String iconUrl;
    private final String iconName;
    private final RemoteViews remoteViews;
    private final Context context;
    private final AppWidgetManager appWidgetManager;
    private final int[] appWidgetIds;

    public ImageLoadTaskWgt(String iconUrl, String iconName, RemoteViews remoteViews, Context context,
                            AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        this.iconUrl = iconUrl;
        this.iconName = iconName;
        this.remoteViews = remoteViews;
        this.context = context;
        this.appWidgetManager = appWidgetManager;
        this.appWidgetIds = appWidgetIds;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        String fileName = iconName + ".png";
        if (new File(context.getCacheDir(), fileName).exists())
            return ImgUtil.getInstance().loadBitmapFromCache(fileName, context);
        Bitmap bitmap = new HttpUtil().downloadBitmap(iconUrl, context);
        // Only a successful download is cached; a null result leaves no file, so the next run
        // tries the network again.
        if (bitmap != null) ImgUtil.getInstance().saveBitmapToCache(bitmap, context, fileName);
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // On failure the widget keeps its current views and nothing is pushed.
        if (bitmap == null) return;
        for (int day = 0; day < ICON_VIEWS.length; day++) {
            // Several days may share one icon, so one load can fill more than one slot; a day with
            // a null icon name never matches.
            if (iconName.equals(Weather.fromSharedPreferences(context, day).getWeatherIconName()))
                remoteViews.setImageViewBitmap(ICON_VIEWS[day], bitmap);
        }
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }
}
