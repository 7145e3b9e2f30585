/*
 * Carries one day's weather, made up of icon URL, description, Celsius temperature and icon name,
 * and saves or restores it in default SharedPreferences under keys suffixed with the day index, so
 * day 1 uses "weatherIconUrl_1", "tempC_1" and so on. Writing with toSharedPreferences and reading
 * with fromSharedPreferences must use the same day number to reach the same entry.
 */
package pro.webarchive.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Weather {

    private String weatherIconUrl;
    private String weatherDesc;
    private long tempC;
    private String weatherIconName;

    public String getWeatherIconUrl() {
        return weatherIconUrl;
    }

    public void setWeatherIconUrl(String weatherIconUrl) {
        this.weatherIconUrl = weatherIconUrl;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public void setWeatherDesc(String weatherDesc) {
        this.weatherDesc = weatherDesc;
    }

    public long getTempC() {
        return tempC;
    }

    public void setTempC(long tempC) {
        this.tempC = tempC;
    }

    public String getWeatherIconName() {
        return weatherIconName;
    }

    public void setWeatherIconName(String weatherIconName) {
        this.weatherIconName = weatherIconName;
    }

    public Weather(String weatherIconUrl, String weatherDesc, long tempC, String weatherIconName) {
        this.weatherIconUrl = weatherIconUrl;
        this.weatherDesc = weatherDesc;
        this.tempC = tempC;
        this.weatherIconName = weatherIconName;
    }

    /**
     * All four keys go into one edit, and commit writes them synchronously on the calling thread.
     */
    public void toSharedPreferences(Context context, int day) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("weatherIconUrl_" + day, weatherIconUrl)
                .putString("weatherDesc_" + day, weatherDesc)
                .putString("weatherIconName_" + day, weatherIconName)
                .putLong("tempC_" + day, tempC)
                .commit();
    }

    /**
     * Never returns null: absent keys give null strings and 0 for tempC, so a day that was never
     * saved reads as a Weather with null fields and a zero temperature.
     */
    public static Weather fromSharedPreferences(Context context, int day) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return new Weather(
                sharedPreferences.getString("weatherIconUrl_" + day, null),
                sharedPreferences.getString("weatherDesc_" + day, null),
                sharedPreferences.getLong("tempC_" + day, 0L),
                sharedPreferences.getString("weatherIconName_" + day, null)
        );
    }

    @Override
    public String toString() {
        return "Weather{" +
                "weatherIconUrl='" + weatherIconUrl + '\'' +
                ", weatherDesc='" + weatherDesc + '\'' +
                ", tempC=" + tempC +
                ", weatherIconName='" + weatherIconName + '\'' +
                '}';
    }
}
