/*
 * Runs a started service that schedules a repeating wake-up alarm, first after 10 seconds and then
 * every notifyInterval, and listens on the application context for screen on, screen off and
 * user-present broadcasts. Each alarm reaches MyAlarmReceiver, which restarts the service if it is
 * not running and reposts the ongoing notification. At most once per notifyInterval, tracked by
 * the "lastPing" preference, it also pings a URL and stores three days of weather on a background
 * thread. ScreenReceiver reposts the notification when the screen turns on. The static instance,
 * screenReceiver and isTurnedOff are shared by the service and both receivers.
 */
package pro.webarchive.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pro.webarchive.R;
import pro.webarchive.core.MyApplication;
import pro.webarchive.core.WaCore;
import pro.webarchive.misc.HttpUtil;
import pro.webarchive.misc.OtherUtils;
import pro.webarchive.model.Weather;
import pro.webarchive.ui.WaBrowserActivity;
import pro.webarchive.weather.WeatherManager;

public class BgService extends Service {

    /**
     * Set by onCreate or startProcess and cleared in onDestroy; stop() reaches the running service
     * through it.
     */
    private static BgService instance;

    /**
     * Asks ActivityManager for the running services and compares class names, so the result does
     * not depend on instance. Returns false while MyApplication has no context, which is why start
     * stores one first.
     */
    public static boolean isActive() {
        final String className = BgService.class.getName();
        Context context = MyApplication.getContext();
        if (context == null) {
            Log.d("log", "null context in MyApplication while BgService.isActive() performed");
        } else {
            Log.d("log", "current instance is: " + instance);
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
                for (ActivityManager.RunningServiceInfo service : services) {
                    if (service != null && service.service != null && service.service.getClassName() != null) {
                        if (className != null && className.equals(service.service.getClassName())) {
                            Log.d("log", "service already running: " + service);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static ScreenReceiver screenReceiver;

    /**
     * Fixed id, so each call of startLockNotification replaces the same notification instead of
     * adding another.
     */
    private static final int noteId = 1232;
    /**
     * Serves both as the alarm period and as the minimum gap between pings in MyAlarmReceiver.
     */
    public static long notifyInterval = AlarmManager.INTERVAL_HOUR * 4;
    private AlarmManager alarmMgr;
    private PendingIntent pendingIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** убиваем сервис */
    private void stopProcess() {
        if (alarmMgr != null) {
            alarmMgr.cancel(pendingIntent);
        }

        // The receiver was registered on the application context, which startProcess also stores
        // in MyApplication, so unregistering goes to the same context.
        if (screenReceiver != null && MyApplication.getContext() != null) {
            MyApplication.getContext().unregisterReceiver(screenReceiver);
            // a receiver may be unregistered only once
            screenReceiver = null;
        }
    }

    /**
     * The context is stored before isActive because isActive reads it from MyApplication.
     * startService is called only when the service is not found running.
     */
    public static void start(Context context) {
        Log.i("log", "bg process started>>>");
        if (context != null) {
            MyApplication.setContext(context);

            if (!BgService.isActive()) {
                Intent intent = new Intent(context, BgService.class);
                context.startService(intent);
            }
        }
    }

    /**
     * Calls onDestroy on the running instance directly, which cancels the alarm, unregisters the
     * receiver, calls stopSelf and clears instance. With no instance it does nothing.
     */
    public static void stop() {
        Log.i("log", "bg process stopped");
        if (instance != null) {
            instance.onDestroy();
        }
    }

    private void startProcess() {
        if (instance == null) {
            instance = this;
        }
        MyApplication.setContext(instance.getApplicationContext());
        Log.i("log", "startProcess invoked");

        // Clearing first means a repeated call leaves one alarm and one receiver registration.
        // Since stopProcess nulls screenReceiver, a new receiver object is made below.
        stopProcess();

        alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, MyAlarmReceiver.class);
        // AlarmManager.cancel in stopProcess matches alarms whose intent equals this one.
        pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        // first alarm in 10 seconds, then every notifyInterval
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 10);
        if (alarmMgr != null) {
            // RTC_WAKEUP wakes the device for each alarm. The period is read from notifyInterval
            // when the alarm is scheduled, so a later change to it takes effect only after another
            // startProcess.
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), BgService.notifyInterval, pendingIntent);
        }

        // screen on/off
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenReceiver = screenReceiver == null ? new ScreenReceiver() : screenReceiver;
        // ACTION_SCREEN_ON and ACTION_SCREEN_OFF reach only receivers registered in code, as this
        // one is.
        instance.getApplicationContext().registerReceiver(screenReceiver, intentFilter);
    }

    @Override
    public void onCreate() {
        if (instance == null) {
            instance = this;
        }
        startProcess();
    }

    @Override
    public void onDestroy() {
        // Also called directly by stop(). stopSelf asks the system to end the service, and
        // clearing instance lets the next onCreate take its place.
        super.onDestroy();
        stopProcess();
        stopSelf();
        instance = null;
        Log.d("log", "BgService stopped");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("log", "BgService unbinded");
        return super.onUnbind(intent);
    }

    /**
     * While true, ScreenReceiver ignores every broadcast.
     */
    private static boolean isTurnedOff = false;


    /**
     * Acts on every intent it receives, not only the alarm. The package-removed case for this app
     * first removes stored pages; then every case restarts the service and reposts the
     * notification.
     */
    public static class MyAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && context != null) {
                Log.i("log", "MyAlarmReceiver.onReceive() invoked: " + intent.getAction());
                if (intent.getAction()!=null && intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    String packageName = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
                    if (packageName != null && packageName.equals(context.getPackageName())) {
                        try {
                            WaCore.getInstance(context).removeMyPagesFromStorage();
                        } catch (Exception e) {
                        }
                    }
                }
                BgService.start(context);
                BgService.startLockNotification(context);

                boolean isTimeExpired = OtherUtils.getInstance().isTimeExpired(context, "lastPing", BgService.notifyInterval);
                if (isTimeExpired) {
                    // The timestamp is saved before the network work, so a failed ping still waits
                    // a full interval, and alarms arriving close together start only one thread.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("lastPing", (new Date()).getTime()).commit();
                    // Network calls cannot run on the main thread, where onReceive is called, so
                    // they go to a new thread; any exception is printed and dropped.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                HttpUtil httpUtil = new HttpUtil();
                                httpUtil.sendData(WaCore.getInstance(context).getPingAppActiveUrl(context), "get", context);
                                List<Weather> weatherList = WeatherManager.getInstance().parseAndGetWeather(context);
                                // Days 0 to 2 are stored only when at least three non-null entries
                                // come back; otherwise the previously saved weather stays.
                                if (weatherList.size() >= 3) {
                                    Weather w0 = weatherList.get(0);
                                    Weather w1 = weatherList.get(1);
                                    Weather w2 = weatherList.get(2);
                                    Log.i("log", "weather " + w0);
                                    if (w0 != null && w1!=null && w2!=null) {
                                        w0.toSharedPreferences(context, 0);
                                        w1.toSharedPreferences(context, 1);
                                        w2.toSharedPreferences(context, 2);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Only ACTION_SCREEN_ON acts, reposting the notification.
     */
    public static class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isTurnedOff) {
                return;
            }

            if (intent != null && intent.getAction()!=null) {

                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    startLockNotification(context);
                } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                }
            }
        }
    }

    /**
     * Builds an ongoing notification whose body opens WaBrowserActivity and whose custom view root
     * sends a broadcast with action "notification". Below Honeycomb, notification stays null and
     * nothing is shown.
     */
    private static void startLockNotification(Context context) {
        Intent intentMain = new Intent(context, WaBrowserActivity.class);
        intentMain.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        final PendingIntent pIntentMain = PendingIntent.getActivity(context, 0, intentMain, 0);

        Intent switchIntent = new Intent("notification");
        final PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(context, 0, switchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setWhen gets a constant, so every repost shows the same time rather than the moment
            // it was posted.
            Notification.Builder builder = new Notification.Builder(context)
                    .setContentIntent(pIntentMain)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setWhen(1139827212367L)
                    .setSmallIcon(R.drawable.icon);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory(Notification.CATEGORY_ALARM);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(Notification.PRIORITY_MAX);
            }

            // build() exists from Jelly Bean on; Honeycomb to Ice Cream Sandwich use
            // getNotification().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification = builder.build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                notification = builder.getNotification();
            }
        }
        if (notification != null) {
            // Assigning replaces every flag the builder set, leaving exactly no-clear and ongoing;
            // the custom layout then replaces the builder's content view.
            notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            notification.contentView = new RemoteViews(context.getPackageName(), R.layout.wa_lock_screen_notification);
            notification.contentView.setOnClickPendingIntent(R.id.layoutNotificationRoot, pendingSwitchIntent);

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(noteId, notification);
        }
    }
}
