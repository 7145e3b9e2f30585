package pro.webarchive.connectivity;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

public class GPSTracker implements LocationListener {

	private final static long MIN_DISTANCE_CHANGE_FOR_UPDATES = 200; // 200 meters
	private final static long UPDATE_INTERVAL = 1200000; // 20 minutes

	/**
	 * Static, so each new instance replaces the context used by every instance.
	 */
	private static Context mContext = null;

	public GPSTracker(Context context) {
		mContext = context;
	}

	/**
	 * Registers this listener with each usable provider, at most every 20 minutes or 200 meters,
	 * on the main looper so that it may be called from any thread, and returns a last known fix.
	 * Returns null when no provider has one or on any exception.
	 */
	public Location getLocation() {

		Location locationResult = null;
		Location gpsLoc = null;
		Location netLoc = null;
		// The network provider is used only when a connection is up and the network location
		// provider is enabled.
		try {

			// getting network status
			boolean isNetworkEnabled = ConnectivityService.isNetworkTurnedOn(mContext)
					&& ConnectivityService.isNetworkEnabledForLocation(mContext);

			LocationManager currLocationManager = ConnectivityService.getLocationManager(mContext);
			if (currLocationManager == null) {
				Log.d("log", "GPSTracker.getLocation() invoked but currLocationManager is null");
			} else {
				// First get location from GPS Provider
				if (ConnectivityService.isGpsEnabledForLocation(mContext)) {
					currLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL,
							MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
					Log.d("log", "GPS Enabled");
					gpsLoc = currLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					Log.d("log", "gpsLoc:"+gpsLoc);
				} else {
					Log.d("log", "GPS not enabled");
				}

				// if Network Enabled get lat/long using Network Services
				if (isNetworkEnabled) {

					currLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL,
							MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
					Log.d("log", "Network");
					netLoc = currLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					Log.d("log", "netLoc:"+netLoc);
				} else {
					Log.d("log", "Network is not enabled");
				}

				// The last known fixes are read: the listener is no longer needed.
				currLocationManager.removeUpdates(this);

				if ((gpsLoc != null) && (netLoc != null)) {
					// The fix with the smaller accuracy radius is the more accurate one.
					if (gpsLoc.getAccuracy() >= netLoc.getAccuracy()) {
						locationResult = netLoc;
					} else {
						locationResult = gpsLoc;
					}
				} else if(gpsLoc != null) {
					// With a single fix, it is returned whichever provider gave it.
					locationResult = gpsLoc;
				} else if(netLoc != null){
					locationResult = netLoc;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Log", "exception while performing GPSTracker.getLocation() with message:" + e.getMessage());
		}

		return locationResult;
	}

	/**
	 * Updates are ignored; results come only from the getLastKnownLocation calls in getLocation.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
