/*
 * Robolectric tests of WaSearchWidget. Enabling it starts BgService and broadcasts a launcher
 * shortcut, and an update fills the widget with the search placeholder and three days of weather.
 * The test stores the parsed forecast in shared preferences day by day and creates a widget
 * through the shadow AppWidgetManager. After waiting for the last icon, it compares every slot
 * with the stored days and follows the click on the widget's root.
 */
package pro.webarchive.ui;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


import pro.webarchive.AppTestCase;
import pro.webarchive.R;
import pro.webarchive.model.Weather;
import pro.webarchive.services.BgService;
import pro.webarchive.weather.WeatherManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTestCase {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // The returned value is not used; the server only has to be running.
        startServer();
        app = RuntimeEnvironment.getApplication();
    }

    private String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void enablingStartsTheServiceAndPlacesAShortcut() {
        // Called directly with the application as context, as the system would for the first
        // widget.
        new WaSearchWidget().onEnabled(app);
        assertEquals(BgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The shortcut is the first broadcast; it is named WebArchive and opens the browser
        // activity.
        Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("WebArchive", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent opens = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(WaBrowserActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void updateShowsThePlaceholderOpensTheBrowserAndRendersThreeDaysWithIcons() throws Exception {
        // Days are stored under indexes 0, 1, 2 and onward, in the order the forecast lists them.
        int day = 0;
        for (Weather weather : WeatherManager.getInstance().parseAndGetWeather(app))
            weather.toSharedPreferences(app, day++);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Robolectric inflates the layout and runs the provider's update for the new widget.
        final int id = shadowOf(manager).createWidget(WaSearchWidget.class, R.layout.wa_widget);
        // The third day's icon is taken as the sign that the update has filled every slot.
        waitUntil(() -> ((ImageView) shadowOf(manager).getViewFor(id).findViewById(R.id.imgWeatherIcon2)).getDrawable() != null);
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("Search or type an address", text(widget, R.id.tvWidgetSearch));
        for (day = 0; day < 3; day++) {
            Weather weather = Weather.fromSharedPreferences(app, day);
            int[] ids = {R.id.tvWeatherDescription0, R.id.tvWeatherDescription1, R.id.tvWeatherDescription2};
            int[] temps = {R.id.tvWeatherTemperature0, R.id.tvWeatherTemperature1, R.id.tvWeatherTemperature2};
            int[] icons = {R.id.imgWeatherIcon0, R.id.imgWeatherIcon1, R.id.imgWeatherIcon2};
            assertEquals(weather.getWeatherDesc(), text(widget, ids[day]));
            // The temperature shows as the stored Celsius value followed by " °C".
            assertEquals(weather.getTempC() + " °C", text(widget, temps[day]));
            assertTrue(((BitmapDrawable) ((ImageView) widget.findViewById(icons[day])).getDrawable()).getBitmap().getWidth() > 0);
        }
        // Neighbouring days must differ, so each slot shows its own day rather than one repeated.
        assertNotEquals(text(widget, R.id.tvWeatherDescription0), text(widget, R.id.tvWeatherDescription1));
        assertNotEquals(text(widget, R.id.tvWeatherDescription1), text(widget, R.id.tvWeatherDescription2));

        // Tapping the root opens WaBrowserActivity.
        widget.findViewById(R.id.layoutWidgetRoot).performClick();
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(WaBrowserActivity.class.getName(), opened.getComponent().getClassName());
    }
}
