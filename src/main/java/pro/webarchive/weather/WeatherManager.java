/*
 * Fetches a short daily forecast for the device's position and turns it into Weather objects.
 * parseAndGetWeather takes coordinates from GPSTracker and falls back to LocationByIpTracker. It
 * then fills the coordinates and a locale into sourceUrl, sends a GET through HttpUtil and reads
 * the first three entries of the JSON "list" array. Any failure along the way yields null rather
 * than a partial list.
 */
package pro.webarchive.weather;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.webarchive.connectivity.GPSTracker;
import pro.webarchive.connectivity.LocationByIpTracker;
import pro.webarchive.misc.HttpUtil;
import pro.webarchive.misc.OtherUtils;
import pro.webarchive.model.Weather;

public class WeatherManager {

    //{LAT} {LON} {LOC}
    private String sourceUrl = "http://api.openweathermap.org/data/2.5/forecast/daily_14?lat={LAT}&lon={LON}&lang={LOC}";

    private static final String ICON_URL = "http://openweathermap.org/img/w/{ICON}.png";

    private static WeatherManager instance;

    private WeatherManager() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static WeatherManager getInstance() {
        if (instance == null)
            instance = new WeatherManager();

        return instance;
    }

    public List<Weather> parseAndGetWeather(Context ctx) {

        // Both values at -1.0 mark that no location was found, which the check below relies on.
        double userLong = -1.0;
        double userLat = -1.0;

        GPSTracker gpsTracker = new GPSTracker(ctx);
        Location location = gpsTracker.getLocation();
        if (location != null) {
            userLong = location.getLongitude();
            userLat = location.getLatitude();
        } else {
            CustomLocation currentCity = LocationByIpTracker.getInstance().getLocation(ctx);
            if (currentCity != null) {
                userLong = currentCity.getLongitude();
                userLat = currentCity.getLatitude();
            }
        }
        Log.i("log", "resolved coordinates " + userLong + " " +userLat);

        // The request is skipped only when both coordinates still equal -1.0; a single coordinate
        // of -1.0 still counts as found.
        if (!(userLong == -1.0 && userLat == -1.0)) {


            HttpUtil httpUtil = new HttpUtil();

            String url = sourceUrl.replace("{LAT}", userLat + "").
                    replace("{LON}", userLong + "").
                    replace("{LOC}", OtherUtils.getInstance().resolveLocale(ctx, true));

            String jsonFeed = httpUtil.sendData(url, "get", ctx);

            if (jsonFeed != null) {
                List<Weather> weatherList = new ArrayList<>(3);

                try {
                    JSONObject jsonRootObject = new JSONObject(jsonFeed);
                    JSONArray jsonList = jsonRootObject.getJSONArray("list");

                    // Exactly three entries are read; a shorter list makes getJSONObject throw,
                    // and the catch then leads to null.
                    for (int i=0; i<3; i++) { //only 3 elements

                        JSONObject jsonObject = jsonList.getJSONObject(i);
                        JSONObject temp = jsonObject.getJSONObject("main");

                        // Subtracts 273 and rounds, e.g. 293.6 gives 20.6, then 21.
                        long tempW = Math.round(temp.getDouble("temp") - 273.0);

                        JSONArray jsonArray = jsonObject.getJSONArray("weather");

                        JSONObject weatherDetails = jsonArray.getJSONObject(0);
                        String forecast = weatherDetails.getString("description");
                        String icon = weatherDetails.getString("icon");

                        // Keeps the bare icon code before icon is overwritten with the full image
                        // URL.
                        String iconName = icon;
                        icon = ICON_URL.replace("{ICON}", icon);

                        Weather weather = new Weather(icon, forecast, tempW, iconName);
                        weatherList.add(weather);
                    }

                    Log.i("log", ">>>>>>>>>> "+weatherList.toString());

                    return weatherList;

                } catch (JSONException e) {
                    // Entries already parsed are discarded and control falls through to return
                    // null.
                    e.printStackTrace();
                    Log.e("log", "error " + e.getMessage());
                }

            }
        }
        // Null covers no location, no response, and malformed or short JSON.
        return null;
    }

}
