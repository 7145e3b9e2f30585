/*
 * Singleton of independent helpers: choosing "ru" or "en" from the locale and applying it
 * process-wide, expiry checks on timestamps in default SharedPreferences, date strings, MD5 hex
 * digests, URL host, query and validity checks that first add a missing scheme, storage state,
 * text shortening and joining, and reading assets as text. Only resolveLocale has side effects,
 * and they change later resource lookups and default-locale formatting.
 */
package pro.webarchive.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import pro.webarchive.core.MyApplication;

public class OtherUtils {

	private static OtherUtils instance;

    /**
     * Uses MyApplication.systemLang when takeFromCache is set and that value is non-null, else the
     * configuration locale string, and cuts either to two letters. A match in the list gives "ru"
     * and anything else gives "en": "uk_UA" gives "ru", "de_DE" gives "en".
     */
    public String resolveLocale(Context selectedContext, boolean takeFromCache) {
        String[] SNG = new String[]{"az", "am", "ab", "by", "kz", "kg", "md", "ru", "tj", "tm", "uz", "ua", "uk", "ge", "mn"};
        List<String> SNGcountriesOriginal = Arrays.asList(SNG);

        String language = null;
        Locale locale = selectedContext.getResources().getConfiguration().locale;
        if (takeFromCache) {
            language = MyApplication.systemLang;
        }
        if(language==null) {
            language = locale.toString();
        }

        if (language.length() > 2) {
            language = language.substring(0,2);
        }
        String newLanguage = null;

        for (String country : SNGcountriesOriginal) {
            if (country.equalsIgnoreCase(language)){
                newLanguage = "ru";
                break;
            }
        }
        if(newLanguage==null)
            newLanguage = "en";

        // Both the JVM default and the resources configuration are changed, so later getString
        // calls and default-locale formatting use the chosen language.
        Locale.setDefault(new Locale(newLanguage));
        Resources res = selectedContext.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(newLanguage);
        Locale.setDefault(conf.locale);
        res.updateConfiguration(conf, dm);

        return newLanguage;
    }

	/**
	 * A missing preference reads as 0, so a time that was never stored counts as expired. The test
	 * is strict: a stamp exactly timeInterval old is not yet expired. The method never writes the
	 * new time.
	 */
	public boolean isTimeExpired(Context context, String timePrefName, long timeInterval) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		long lastUpdate = settings.getLong(timePrefName, 0L);
		long time = new Date().getTime();

		if ((time - lastUpdate) > timeInterval) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The long reaches DateFormat.format(Object) as a Number and is read as epoch milliseconds in
	 * the default time zone.
	 */
	public String getDateFromLong(long date) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		return sdf.format(date);
	}

    /**
     * Shifts the current moment by day days and keeps the time of day. Names of days and months
     * are English whatever locale resolveLocale has set, as cookie dates need them.
     */
    private String formatDate(String format, int day) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, day);
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        String date = sdf.format(cal.getTime());
        return date;
    }

	public String getDate(int day) { //Day (0   - сегодня; -1 - вчера)
        return formatDate("dd.MM.yyyy", day);
	}

    /**
     * z prints the short name of the device's default time zone, since formatDate sets none on the
     * formatter.
     */
    public String getDateUCT(int day) { //Day (0   - сегодня; -1 - вчера)
        return formatDate("EEE, dd MMM yyyy HH:mm:ss z", day);
    }

	/**
	 * BigInteger drops leading zero digits, so the loop pads back to 32: a digest starting with
	 * byte 0x0a gives 31 digits before padding. Bytes come from the platform default charset, and
	 * null is returned only if MD5 is unavailable.
	 */
	public String getMD5(String text) {
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.reset();
			m.update(text.getBytes());
			byte[] digest = m.digest();
			BigInteger bigInt = new BigInteger(1,digest);
			String hashtext = bigInt.toString(16);
			while(hashtext.length() < 32) {
				hashtext = "0" + hashtext;
			}
			return hashtext;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.i("log", "getMD5 error: " + e.getMessage());
		}
		return null;
	}

	public String getDomainName(String url) {
		if (url == null) {
			return "";
		}

		if (!(url.startsWith("http") || url.startsWith("https"))){
			url = "http://" + url;
		}

		try {
			URL netUrl = new URL(url);
			String host = netUrl.getHost();
			if (host.startsWith("www.")) {
				host = host.substring("www".length()+1);
			}
			return host.toLowerCase();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * A null url gives "", but a missing parameter or a parse failure gives null. Adding a scheme
	 * keeps the Uri hierarchical, which getQueryParameter needs.
	 */
	public String getUrlParameter(String url, String paramName) {
		if (url == null) {
			return "";
		}

		if (!(url.startsWith("http") || url.startsWith("https"))){
			url = "http://" + url;
		}

		String param = null;
		try {
			Uri uri = Uri.parse(url);
			param = uri.getQueryParameter(paramName);
		} catch (Exception ignore) {}

		return param;
	}

	/**
	 * Bare hosts such as "example.org" pass, since the scheme is added before matching.
	 */
	public boolean isUrlValid(String url) {
		if (url == null) {
			return false;
		}

		if (!(url.startsWith("http") || url.startsWith("https"))){
			url = "http://" + url;
		}

		if (!Patterns.WEB_URL.matcher(url).matches()) {
			return false;
		}

		return true;
	}

	public boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Null becomes "". Text of maxLength characters or more becomes its first maxLength-3
	 * characters plus "...": maxLength 10 on a 10-character text keeps 7 characters. maxLength
	 * must be at least 3.
	 */
	public String reduceString(String text, int maxLength) {
		if (text == null) {
			text = "";
		} else if (text.length()>=maxLength) {
			text = text.substring(0, maxLength-3) + "...";
		}
		return text;
	}

	public boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}

	/**
	 * Synchronized on the singleton, so reads run one at a time. Every line, the last included,
	 * ends with "\n". A failure is logged and gives "", as an empty asset does, and the finally
	 * block closes the reader on either path.
	 */
	public synchronized String readAssetAsString(Context context, String assetFileName) {
		BufferedReader reader = null;
		try {
			StringBuilder srrBuffer = new StringBuilder();
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetFileName)));
			String mLine = reader.readLine();
			while (mLine != null) {
				srrBuffer.append(mLine).append("\n");
				mLine = reader.readLine();
			}
			return srrBuffer.toString();
		} catch (Exception e) {
			Log.e("log", "OtherUtils#readAssetAsString error: " + e.getMessage());
			e.printStackTrace();
		}  finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					Log.e("log", "OtherUtils#readAssetAsString error: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	/**
	 * The first item seeds the builder so delimiters fall only between items: ["a","b"] with ";"
	 * gives "a;b".
	 */
	public String join( List<String> list, String delimiter) {
		if (list == null || list.isEmpty()) {
			return "";
		}
		// test for '0', '1' or more than 1 elements
		Iterator<String> iterator = list.iterator();
		StringBuilder builder = new StringBuilder(iterator.next());
		while( iterator.hasNext() )	{
			builder.append(delimiter).append(iterator.next());
		}
		return builder.toString();
	}

	private OtherUtils() {
	}

	/**
	 * Created on the first call and reused afterwards; there is no locking.
	 */
	public static OtherUtils getInstance() {
		if (instance == null) {
			instance = new OtherUtils();
		}

		return instance;
	}
}
