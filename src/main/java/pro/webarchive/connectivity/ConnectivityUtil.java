package pro.webarchive.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectivityUtil {

	/**
	 * Checks if network connection is enabled
	 * @param context the context used for getting the connectivity manager
	 * @return true if InternetConnection enabled, false otherwise
	 */
	public static boolean isNetworkTurnedOn(Context context) {
		
		// A null context returns false instead of throwing.
		if(context == null) {
			Log.d("log", "isNetworkTurnedOn:context is null");
			return false;
		}
		
		boolean result = false;

	    // Any exception during the lookup is logged with its message and yields false; the first
	    // connected or connecting network returns true.
	    try {
            ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] nwInfos = connectivityMgr.getAllNetworkInfo();
            for (NetworkInfo nwInfo : nwInfos) {
                    if (nwInfo.isConnectedOrConnecting()) {
                            return true;
                    }
            }
        } catch (Exception ex) {
            Log.d("log", "exeption while performing ConnectivityUtil.isNetworkTurnedOn:"+ex.getMessage());
            ex.printStackTrace();
        }
		
	    return result;
	}
	
}
