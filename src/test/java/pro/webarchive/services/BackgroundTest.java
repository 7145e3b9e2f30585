/*
 * Tests the background service and its alarm receiver against StubServer. A location fix is set up
 * through the shadow LocationManager, and the alarm is then fired by calling the receiver
 * directly. The tests check which remote addresses were requested and what weather was stored for
 * three days. Other tests cover the service's scheduling and start guard, the choice between
 * location providers, deletion of saved files when the app is removed, and the screen-on
 * notification.
 */
package pro.webarchive.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Collections;

import pro.webarchive.AppTestCase;
import pro.webarchive.connectivity.GPSTracker;
import pro.webarchive.model.Weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundTest extends AppTestCase {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // The returned address is not needed; the server's request counts are read through the
        // server field.
        startServer();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Enables the provider and sets its last known position; accuracy is in meters, and a smaller
     * value means a more accurate fix.
     */
    private void fix(String provider, double latitude, double longitude, float accuracy) {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        shadowOf(locations).setProviderEnabled(provider, true);
        shadowOf(locations).setLastKnownLocation(provider, location);
    }

    private void alarm() throws InterruptedException {
        // Delivers the alarm by calling the receiver directly rather than waiting for the alarm
        // manager.
        new BgService.MyAlarmReceiver().onReceive(app, new Intent(app, BgService.MyAlarmReceiver.class));
        // Gives the work started by the alarm 200 ms to begin before the test goes on.
        Thread.sleep(200);
    }

    @Test
    public void serviceStartsOnceAndSetsItsAlarm() {
        BgService.start(app);
        // start() only sends the start request; the service is created by hand below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BgService.class.getName(), started.getComponent().getClassName());
        // create() runs onCreate, which is where the repeating alarm gets scheduled.
        Robolectric.buildService(BgService.class, started).create();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(4 * AlarmManager.INTERVAL_HOUR, alarm.interval);
        // The first alarm should fire about 10 s from now, give or take 1 s, and then repeat every
        // 4 hours with a wake-up.
        assertEquals(System.currentTimeMillis() + 10000, alarm.triggerAtTime, 1000);

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BgService.class);
        // Makes the activity manager report BgService as already running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        BgService.start(app);
        // With the service reported as running, a second start sends no request.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void alarmPingsOncePerIntervalAndStoresThreeDaysOfWeatherForTheGpsFix() throws Exception {
        fix(LocationManager.GPS_PROVIDER, 40.4, -3.7, 20);
        // Fix at 40.4, -3.7 with 20 m accuracy, so the weather request can use coordinates.
        alarm();
        // Day 2 is the last of the three stored days; once its description is set, the whole
        // forecast has been written.
        waitUntil(() -> Weather.fromSharedPreferences(app, 2).getWeatherDesc() != null);
        // One ping for the first alarm, and no address-based lookup because a fix was available.
        assertEquals(1, server.requestsTo("pagevault.example/ext/hit"));
        assertEquals(0, server.requestsTo("ipinfo.io/json"));
        Weather today = Weather.fromSharedPreferences(app, 0);
        Weather tomorrow = Weather.fromSharedPreferences(app, 1);
        // Today and tomorrow are stored as separate entries, so their descriptions differ.
        assertNotEquals(today.getWeatherDesc(), tomorrow.getWeatherDesc());
        // The icon URL is built from the stored icon name.
        assertEquals("http://openweathermap.org/img/w/" + today.getWeatherIconName() + ".png", today.getWeatherIconUrl());
        // A temperature between -60 and 60 shows the stored value is in Celsius.
        assertTrue(today.getTempC() > -60 && today.getTempC() < 60);

        // A second alarm in the same interval must not ping again or request the forecast again.
        alarm();
        assertEquals(1, server.requestsTo("pagevault.example/ext/hit"));
        assertEquals(1, server.requestsTo("api.openweathermap.org/data/2.5/forecast/daily_14"));
    }

    @Test
    public void withoutAFixTheWeatherIsForTheCallersAddress() throws Exception {
        // With no provider enabled there is no fix, so the caller's address is used to find the
        // place.
        alarm();
        waitUntil(() -> Weather.fromSharedPreferences(app, 2).getWeatherDesc() != null);
        assertEquals(1, server.requestsTo("ipinfo.io/json"));
    }

    @Test
    public void theMoreAccurateFixWins() {
        fix(LocationManager.GPS_PROVIDER, 40.4, -3.7, 50);
        // Network accuracy of 10 m beats GPS at 50 m, so the network latitude 41.0 is expected.
        fix(LocationManager.NETWORK_PROVIDER, 41.0, -3.0, 10);
        assertEquals(41.0, new GPSTracker(app).getLocation().getLatitude(), 0);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Reading the location must leave no update listener registered.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // GPS at 5 m is now the more accurate fix, so its latitude 40.4 wins.
        fix(LocationManager.GPS_PROVIDER, 40.4, -3.7, 5);
        assertEquals(40.4, new GPSTracker(app).getLocation().getLatitude(), 0);
    }

    @Test
    public void removingTheAppDeletesItsSavedPages() {
        File thumbs = new File(Environment.getExternalStorageDirectory(), "waSearch/thumb");
        thumbs.mkdirs();
        Uri removed = Uri.parse("package:" + app.getPackageName());
        // A removal intent carrying the app's own package name.
        new BgService.MyAlarmReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, removed));
        // The whole waSearch directory is gone, not just its thumb folder.
        assertFalse(thumbs.getParentFile().exists());
    }

    @Test
    public void screenOnPostsTheLockScreenNotification() {
        // Creating the service is what registers its screen receiver, so the broadcast below has a
        // listener.
        Robolectric.buildService(BgService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // Looks the notification up by id 1232 and expects it to be ongoing, so it stays until the
        // app removes it.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1232);
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }
}
