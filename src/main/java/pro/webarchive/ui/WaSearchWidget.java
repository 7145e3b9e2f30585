/*
 * Home-screen widget provider that shows a search placeholder and a three-day weather forecast,
 * and opens WaBrowserActivity when tapped. When the first widget is added, onEnabled hands the
 * context to MyApplication, resolves the locale, starts BgService and places a home-screen
 * shortcut. Each onUpdate builds fresh RemoteViews per widget id, wires the tap PendingIntent,
 * sets the localized placeholder and passes the views to renderWeather. That method's background
 * thread fills in forecast text from shared preferences once the data is there. onReceive also
 * launches the browser when it gets an intent carrying the ACTION string.
 */
package pro.webarchive.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import pro.webarchive.R;
import pro.webarchive.async.ImageLoadTaskWgt;
import pro.webarchive.core.MyApplication;
import pro.webarchive.misc.OtherUtils;
import pro.webarchive.misc.ShotCutUtils;
import pro.webarchive.model.Weather;
import pro.webarchive.services.BgService;

public class WaSearchWidget extends AppWidgetProvider{

    /**
     * Action set on the tap intent built in onUpdate and compared in onReceive, so both sides must
     * use this same value.
     */
    public final static String ACTION = "OPEN_WA_ACTIVITY";
    public final static String IS_ACTIVATED = "isActivated";

    private void startService(Context context) {
        BgService.start(context);
        ShotCutUtils.getInstance().placeShortCutToHomeScreen(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        MyApplication.setContext(context);
        OtherUtils.getInstance().resolveLocale(context, false);
        Log.i("log", "enabled!");
        startService(context);
    }

    @Override
    public void onDisabled(Context context) {
        Log.i("log", "disabled!");
        super.onDisabled(context);
    }

    private void renderWeather(final Context context, final RemoteViews remoteViews, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // A one-element array lets the anonymous Runnable change a flag captured from this final
        // local.
        final boolean[] isResolved = {false};

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls until today, tomorrow and the day after are all stored and today has a
                // description; after one render the flag is set and the loop exits, so each call
                // renders at most once.
                while(!isResolved[0]) {
                    Weather today = Weather.fromSharedPreferences(context, 0);
                    Weather tomorrow = Weather.fromSharedPreferences(context, 1);
                    Weather afterTomorrow = Weather.fromSharedPreferences(context, 2);
                    if (today == null || tomorrow == null || afterTomorrow == null || today.getWeatherDesc() == null) {
                        try {
                            // Waits 1000 * 60 * 5 = 300000 ms, five minutes, before reading the
                            // preferences again; an interrupt is only logged and polling goes on.
                            Thread.sleep(1000 * 60 * 5);
                            continue;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            continue;
                        }
                    }
                    //render today weather
                    remoteViews.setTextViewText(R.id.tvWeatherDescription0, today.getWeatherDesc());
                    remoteViews.setTextViewText(R.id.tvWeatherTemperature0, today.getTempC() + " °C");
                    remoteViews.setTextViewText(R.id.tvWeatherDate0, OtherUtils.getInstance().getDate(0));
                    // Icon loading goes to an asynchronous task that gets the same views, manager
                    // and widget ids.
                    new ImageLoadTaskWgt(today.getWeatherIconUrl(), today.getWeatherIconName(), remoteViews, context, appWidgetManager, appWidgetIds).execute();
                    //render tomorrow weather
                    remoteViews.setTextViewText(R.id.tvWeatherDescription1, tomorrow.getWeatherDesc());
                    remoteViews.setTextViewText(R.id.tvWeatherTemperature1, tomorrow.getTempC() + " °C");
                    remoteViews.setTextViewText(R.id.tvWeatherDate1, OtherUtils.getInstance().getDate(1));
                    new ImageLoadTaskWgt(tomorrow.getWeatherIconUrl(), tomorrow.getWeatherIconName(), remoteViews, context, appWidgetManager, appWidgetIds).execute();
                    //render after tomorrow weather
                    remoteViews.setTextViewText(R.id.tvWeatherDescription2, afterTomorrow.getWeatherDesc());
                    remoteViews.setTextViewText(R.id.tvWeatherTemperature2, afterTomorrow.getTempC() + " °C");
                    remoteViews.setTextViewText(R.id.tvWeatherDate2, OtherUtils.getInstance().getDate(2));
                    new ImageLoadTaskWgt(afterTomorrow.getWeatherIconUrl(), afterTomorrow.getWeatherIconName(), remoteViews, context, appWidgetManager, appWidgetIds).execute();
                    isResolved[0] = true;
                    break;
                }
            }
        }).start();

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        String lang = OtherUtils.getInstance().resolveLocale(context, false);
        MyApplication.systemLang = lang;
        String placeHolder = context.getResources().getString(R.string.txtPlaceHolder);

        Log.i("log", placeHolder + " " + lang);

         for (int widgetId : appWidgetIds) {
             Intent openActivity = new Intent(context, WaBrowserActivity.class);
             openActivity.setAction(ACTION);
             PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openActivity, 0);
             RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.wa_widget);
             remoteViews.setOnClickPendingIntent(R.id.layoutWidgetRoot, pendingIntent);
             remoteViews.setTextViewText(R.id.tvWidgetSearch, placeHolder);
             // Starts one polling thread per widget id, each given the full appWidgetIds array;
             // updateAppWidget on the next line does not wait for it, so the pushed views carry
             // the placeholder and click handler but may not have forecast text yet.
             renderWeather(context, remoteViews, appWidgetManager, appWidgetIds);
             appWidgetManager.updateAppWidget(widgetId, remoteViews);
         }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Log.i("log", "onReceive");
        if (intent.getAction().equals(ACTION)) {
            Intent openAppIntent = new Intent(context, WaBrowserActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
            // context rather than from an activity.
            openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(openAppIntent);
        }
    }

}
