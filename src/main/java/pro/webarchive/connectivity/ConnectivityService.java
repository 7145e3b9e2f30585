/*
 * Reports whether location providers and network connections are available, using static methods
 * that share one cached LocationManager. getLocationManager fills that cache from the caller's
 * context, and both provider checks go through it. Network reachability is read separately from
 * ConnectivityManager. toggleGPS only sends a broadcast through the application context.
 */
package pro.webarchive.connectivity;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import pro.webarchive.core.MyApplication;

public class ConnectivityService {

	
    /**
     * Shared by all callers; set to the first non-null location service obtained and never reset.
     */
    private static LocationManager locationManager = null;
    
	/**
	 * 
	 * @param mContext the context used to obtain the location service
	 * @return LocationManager object to work with locations
	 */
	public static LocationManager getLocationManager(Context mContext) {
		
		LocationManager result = null;
        // A null context returns null without touching the cache; otherwise the cached manager,
        // which may still be null, is returned.
        if (mContext == null) {
            Log.d("log", "GPSTracker.getLocationManager() invoked but mContext is null");
        } else {
        	// The lookup runs only while the cache is empty, so a null from getSystemService
        	// leaves it empty and is retried on the next call.
        	if(locationManager == null) {
        		
        		Object tmpObj = mContext.getSystemService(Context.LOCATION_SERVICE);
        		Log.d("log", "GPSTracker.locationManager created");
        		if(tmpObj != null) {
        			locationManager = (LocationManager)tmpObj;
        		} else {
        			Log.d("log", "GPSTracker.getLocationManager() invoked but mContext.getSystemService(Context.LOCATION_SERVICE) returned null");
        		}
        	}
        	
        	result = locationManager;
        }
		return result;
	}
	public static boolean isGpsTurnedOn(Context mContext) {
		String provider = Settings.Secure.getString(mContext.getContentResolver(),
			  Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		Log.d("log", "ConnectivityService.isGpsTurnedOn() detected provider name: "+provider);
		// True for any non-empty list of allowed providers, for example one naming only the
		// network provider, not only when GPS is among them.
		return ((provider != null) && (provider.length()!=0));
	}
	
    public static boolean isGpsEnabledForLocation(Context mContext) {
    	
    	// Starts true, so GPS is reported as enabled when no LocationManager can be obtained;
    	// isNetworkEnabledForLocation reports false in that case.
    	boolean result = true;
    	
    	LocationManager currLocationManager = ConnectivityService.getLocationManager(mContext);
    	if(currLocationManager != null) {
  		  result = currLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	}
		return result;
    }
	
    /**
     * Check whether any network connection is connected or connecting
     * @param context the context used for getting the connectivity manager.
     * @return <code>true</code> if a network is connected or connecting, otherwise <code>false</code>
     */
	public static boolean isNetworkTurnedOn(Context context) {
		boolean result = false;

	    // A null context, manager or array throws inside the try and ends as false through the
	    // catch.
	    try {
            ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] nwInfos = connectivityMgr.getAllNetworkInfo();
            for (NetworkInfo nwInfo : nwInfos) {
                    if (nwInfo.isConnectedOrConnecting()) {
                            // Returns on the first connected or connecting network; with none,
                            // result stays false.
                            return true;
                    }
            }
        } catch (Exception ex) {
            Log.d("log", "exeption while performing ConnectivityService.isNetworkTurnedOn");
            ex.printStackTrace();
        }
		
	    return result;
	}
	
	public static boolean isNetworkEnabledForLocation(Context mContext) {
		
		boolean result = true;
		LocationManager currLocationManager = ConnectivityService.getLocationManager(mContext);
		if(currLocationManager == null) {
			result = false;
			Log.d("log", "GPSTracker.isNetworkEnabledForLocation() but locationManager is null");
		} else {
			result = currLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		
		return result;
	}
	
	public static void toggleGPS(boolean enabled) {
	  final Intent intentToStart = new Intent("android.location.GPS_ENABLED_CHANGE");
	  intentToStart.putExtra("enabled", enabled);
	  // Uses the application-wide context, so the method needs no context parameter.
	  Context appContext = MyApplication.getContext();
	  appContext.sendBroadcast(intentToStart);
	}
}
