/*
 * Wraps the platform CookieManager, with CookieSyncManager calls for older WebView, as one lazily
 * created instance. setupCookies turns on first-party, third-party and file-scheme cookies for a
 * WebView. getCookie splits a URL's cookie header into entries, and fixSessionCookies combines
 * getCookie, setCookie and sync to rewrite a domain's cookies with a long expiry. deleteAll and
 * clearSessionCookies act on cookies of all sites.
 */
package pro.webarchive.core.browser;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pro.webarchive.misc.OtherUtils;

public class WaCookieManager {
    /**
     * Days ahead used as the expiry when fixSessionCookies makes cookies persistent.
     */
    private static final int lifespanInDaysForCookie = 1800;

    public static void deleteAll(Context context) {
        // CookieSyncManager.createInstance must run before CookieSyncManager.getInstance, which
        // throws otherwise; each method here that uses the sync manager calls it first.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        // From API 21 cookies are removed asynchronously with no completion callback; older
        // versions use the synchronous call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }
    }

    public void setupCookies(Context context, WebView webView) {
        CookieSyncManager.createInstance(context);
        CookieSyncManager.getInstance().startSync();
        CookieSyncManager.getInstance().sync();

        CookieManager cookieManager = CookieManager.getInstance();
        // File-scheme cookies are allowed from API 12 and third-party cookies for this WebView
        // from API 21; first-party cookies are accepted on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            CookieManager.allowFileSchemeCookies();
            CookieManager.setAcceptFileSchemeCookies(true);
        }
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            cookieManager.acceptThirdPartyCookies(webView);
        }
        cookieManager.acceptCookie();
    }

    public void clearSessionCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
    }

    /**
     * Sets one cookie string for the URL after a sync. A null sync manager or cookie manager is
     * only logged, and the cookie is not set.
     */
    public void setCookie(Context context, String url, String cookieStr) {
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        if (cookieSyncManager == null) {
            Log.i("log", "cookieSyncManager is null");
        } else {
            cookieSyncManager.sync();
            CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager == null) {
                Log.i("log", "cookieManager is null");
            } else {
                cookieManager.setAcceptCookie(true);
                cookieManager.setCookie(url, cookieStr);
            }
        }
    }

    /**
     * A null domain or a URL with no cookies gives an empty ArrayList. Otherwise the header is
     * split on ";", so "a=1; b=2" gives "a=1" and " b=2" with the leading space kept, in a
     * fixed-size list backed by the split array.
     */
    public List<String> getCookie(String domain) {
        List<String> listOfCookies;
        if (domain == null) {
            listOfCookies = new ArrayList<>();

        } else {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie(domain);
            if (cookies == null) {
                listOfCookies = new ArrayList<>();
            } else {
                String[] temp = cookies.split(";");
                listOfCookies = Arrays.asList(temp);
            }
        }
        return listOfCookies;
    }

    public void sync(Context context) {
        CookieSyncManager.createInstance(context);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Turns the domain's session cookies into persistent ones. It expires each of the domain's
     * cookies, leaving other domains' cookies as they are, then sets each name=value pair again
     * with an expiry 1800 days ahead. For example, " sid=abc" becomes " sid=abc; expires=<date>;
     * domain=example.com". Values that already mention expires are set again unchanged. A null
     * domain does nothing.
     */
    public void fixSessionCookies(Context context, String domain) {
        if (domain != null) {
            List<String> cookieList = getCookie(domain);
            if (cookieList != null) {
                for (String cookie : cookieList) {
                    // The limit of 2 keeps "=" inside values, so "t=a=b" gives key "t" and value
                    // "a=b"; entries with no "=" are skipped.
                    String[] keyValue = cookie.split("=", 2);
                    if (keyValue.length >= 2) {
                        String key = keyValue[0];
                        String val = keyValue[1];
                        if (key != null && val != null) {
                            if (!val.toLowerCase().contains("expires")) {
                                val = val + "; expires=" + OtherUtils.getInstance().getDateUCT(WaCookieManager.lifespanInDaysForCookie) + "; domain=" + domain;
                            }
                            // The key is first set with an empty value dated through
                            // getDateUCT(-1) and then set again with its value, followed by a sync
                            // for each cookie.
                            setCookie(context, domain, key + "=; expires=" + OtherUtils.getInstance().getDateUCT(-1));
                            setCookie(context, domain, key + "=" + val);
                            sync(context);
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs each entry getCookie returns for the domain between two separator lines.
     */
    public void printCookies(Context context, String domain) {
        Log.i("log", "-----------------------");
        List<String> list = getCookie(domain);
        for (String cookie : list) {
            Log.i("log", cookie);
        }
        Log.i("log", "-----------------------");
    }

    private static WaCookieManager instance;

    private WaCookieManager() {
    }

    /**
     * Returns the single shared instance, created on the first call.
     */
    public static WaCookieManager getInstance() {
        if (instance == null) {
            instance = new WaCookieManager();
        }
        return instance;
    }

}
