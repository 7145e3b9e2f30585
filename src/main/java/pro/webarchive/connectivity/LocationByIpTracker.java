package pro.webarchive.connectivity;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import pro.webarchive.misc.HttpUtil;
import pro.webarchive.weather.CustomLocation;

/**
 * Finds an approximate location by fetching JSON from an IP geolocation service and turning its
 * "loc" field into a CustomLocation. A single lazily created instance serves all callers.
 */
public class LocationByIpTracker {

	private static LocationByIpTracker instance = null;
	private static final String DATA_URL = "http://ipinfo.io/json";

	public CustomLocation getLocation(Context context) {

		
		CustomLocation resultLoc = null;

		HttpUtil httpUtil = new HttpUtil();
		String jsonStr = httpUtil.sendData(DATA_URL, "get", context);

		// A JSONException, such as a missing "loc" key, is printed and leaves the result null.
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			String locationString = jsonObject.getString("loc");
			// "loc" holds latitude then longitude: "48.8,2.3" gives latitude 48.8 and longitude
			// 2.3, which the constructor takes in reverse order.
			String[] locs = locationString.split(",");
			// With fewer than two parts no location is built and null is returned.
			if(locs.length >= 2) {
				double latitude = Double.parseDouble(locs[0]);
				double longitude = Double.parseDouble(locs[1]);
				resultLoc = new CustomLocation(longitude, latitude);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultLoc;
	}

	private LocationByIpTracker() {

	}

	public static LocationByIpTracker getInstance() {

		// Created on the first call; later calls return the same object.
		if (instance == null) {
			instance = new LocationByIpTracker();
		}

		return instance;
	}

}
