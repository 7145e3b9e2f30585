/*
 * Performs HTTP requests with a custom user agent and returns the response as a string, a saved
 * file or a bitmap. exec is the shared core: it checks connectivity, builds a GET or POST, runs it
 * with Apache HttpClient and copies any received cookies into the WebView cookie store. sendData,
 * downloadFile and the two-argument downloadBitmap all consume exec's response, while the
 * one-argument downloadBitmap uses HttpURLConnection directly. Requests run synchronously on the
 * calling thread. Failures are logged and reported as a null result or an absent file rather than
 * thrown.
 */
package pro.webarchive.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import pro.webarchive.connectivity.ConnectivityUtil;

public class HttpUtil
{
    /**
     * Embeds the device's OS release twice and is sent with every request made through exec.
     */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; en-us; Xoom Build/HRI39) AppleWebKit/534.13 (KHTML, like Gecko) Version/" +
                    Build.VERSION.RELEASE + " Safari/534.13 Mobile WASearch ";

    /**
     * Returns null when the network is off or the request throws. Otherwise it returns the raw
     * response, and the caller must read its entity.
     */
    private HttpResponse exec(String url, String method, Context ctx)
    {

        // allow network access on the calling thread
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // Lifts the network-on-main-thread check for the current thread only. Without it, a
            // call from the UI thread on newer Android versions would fail with
            // NetworkOnMainThreadException.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        Log.d("log", "sending data to url:" + url);
        if(!ConnectivityUtil.isNetworkTurnedOn(ctx))
        {
            Log.d("log", "sendData invoked but ConnectivityUtil.isNetworkTurnedOn() returned false");
            return null;
        }
        HttpRequestBase httpReq = null;
        // The method name is compared case-insensitively. Anything other than POST, including null
        // or "get", becomes a GET, and a POST is sent with no body.
        if ("POST".equalsIgnoreCase(method))
        {
            httpReq = new HttpPost(url);
        }
        else
        {
            httpReq = new HttpGet(url);
        }

        // Selects HttpClient's browser-compatible cookie parsing for this request.
        httpReq.getParams().setParameter("http.protocol.cookie-policy", "compatibility");

        HttpResponse response = null;

        // A new client is built on each call, so its cookie store starts empty and holds only the
        // cookies set during this one exchange.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // Honours the JVM's proxy settings, as HttpURLConnection does.
        httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
        HttpProtocolParams.setUserAgent(httpClient.getParams(), USER_AGENT);
        try
        {
            response = httpClient.execute(httpReq);
            Log.i("log", "response executed");
            // copy received cookies to the WebView cookie store
            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            if (!cookies.isEmpty())
            {
                CookieSyncManager.createInstance(ctx);
                CookieManager cookieManager = CookieManager.getInstance();
                for (Cookie c : cookies)
                {
                    // Each cookie is rewritten as "name=value; domain=d" and stored under the
                    // value OtherUtils.getDomainName returns for the requested url. The sync after
                    // each cookie pushes it to persistent storage.
                    String cookieString = c.getName() + "=" + c.getValue() + "; domain=" + c.getDomain();
                    cookieManager.setCookie(OtherUtils.getInstance().getDomainName(url), cookieString);
                    CookieSyncManager.getInstance().sync();
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d("log", "error with sendData: " + e.getMessage());
            response = null;
        }

        return response;
    }


    /**
     * Returns null when exec fails or reading the body throws. EntityUtils uses the response's
     * declared charset and falls back to UTF-8 only when none is given.
     */
    public String sendData(String url, String method, Context ctx)
    {

        String result = null;

        try
        {
            HttpResponse response = exec(url, method, ctx);
            if(response != null)
            {
                result = EntityUtils.toString(response.getEntity(), "UTF-8");
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d("log", "error with sendData: " + e.getMessage());
        }
        return result;

    }




    /**
     * Ignores null and swallows close errors so the finally block in downloadFile can always
     * attempt to close all three streams.
     */
    private void closeResource(Closeable toClose)
    {
        if (toClose != null)
        {
            try
            {
                toClose.close();
            }
            catch (Exception e)
            {
            }
        }

    }



    /**
     * Copies the body to the path urlToSave one byte at a time. When a task is passed, it is
     * polled after every byte so a cancellation takes effect immediately, deletes the partial file
     * and returns. The method argument is passed straight to exec.
     */
    public void downloadFile(String urlToDownload, String urlToSave, String method, Context ctx, @Nullable AsyncTask asyncTask)
    {
        HttpResponse response = exec(urlToDownload, method, ctx);
        if(response ==null) return;
        InputStream ins = null;
        BufferedInputStream bufIns = null;
        BufferedOutputStream bufOuts = null;
        HttpEntity httpEntity = response.getEntity();

        if (null != httpEntity)
        {
            try
            {
                ins = httpEntity.getContent();
                bufIns = new BufferedInputStream(ins);
                try
                {
                    new File(urlToSave).deleteOnExit();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.i("log", "downloadFile error while deleting: " + e.getMessage());
                }

                bufOuts = new BufferedOutputStream(new FileOutputStream(new File(urlToSave)));
                // Counts bytes written, for the log message only; a 2048-byte body logs "file
                // downloaded: 2048".
                int i = 0;
                while (true)
                {
                    int nextByte = bufIns.read();
                    if (nextByte == -1) break;
                    bufOuts.write(nextByte);
                    i++;
                    if(asyncTask != null)
                    {
                        // cancelled download: remove the partial file
                        if(asyncTask.isCancelled())
                        {
                            try
                            {
                                new File(urlToSave).delete();
                            }
                            catch(Exception ee){}
                            return;
                        }
                    }


                }
                Log.i("log", "file downloaded: " + i);
                bufOuts.flush();
            }
            catch (Exception e)
            {
                Log.i("log", "HttpClient#downloadFile error: " + e.getMessage());
                e.printStackTrace();
                // A partial file is not left behind to pass for the download.
                new File(urlToSave).delete();
            }
            finally
            {
                // The finally block also runs on the cancellation return. Closing bufOuts flushes
                // whatever is still buffered.
                closeResource(ins);
                closeResource(bufIns);
                closeResource(bufOuts);
            }
        }


    }


    /**
     * Bypasses exec, so this version does no connectivity check, sends no custom user agent, makes
     * no StrictMode change and copies no cookies. It returns null when the stream is not a
     * decodable image or any step throws.
     */
    public Bitmap downloadBitmap(String url)
    {
        Bitmap bitmap = null;
        try
        {
            URL imageUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        }
        catch (Exception e)
        {
            Log.e("log", "downloadBitmap error " + e.getMessage());
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }
    public Bitmap downloadBitmap(String url, Context ctx)
    {
        Bitmap bitmap = null;
        try
        {
            // The body is read fully into memory before decoding. The result is null when there is
            // no network, the request fails or the bytes are not an image.
            HttpResponse response = exec(url, "get", ctx);
            if(response == null)
            {
                Log.e("log", "downloadBitmap error via null response");
                return null;
            }
            HttpEntity entity = response.getEntity();
            byte[] bytes = EntityUtils.toByteArray(entity);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        catch (Exception e)
        {
            Log.e("log", "downloadBitmap error " + e.getMessage());
            e.printStackTrace();
        }
        return bitmap;
    }


}
