/*
 * Saves web pages to a remote archive service, downloads the resulting zip archives to external
 * storage, and manages the local copies, previews and favorites that come from them.
 * savePageAndDownloadZip submits a page, polls the task status until it is done, and then
 * downloads the zip. saveMyPage unzips that zip into a scratch folder, makes a thumbnail from the
 * largest image, records the page in the pages database under the MD5 hash of its URL, and clears
 * the scratch folder. Zip files, thumbnails and the scratch folder all sit under the waSearch
 * folder on external storage and are named by that hash, so saving, unpacking and deletion must
 * agree on it. The single shared instance keeps the first Context it is given, and downloadZip
 * uses that Context.
 */
package pro.webarchive.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import pro.webarchive.R;
import pro.webarchive.dbHelpers.MyFavoritesDbHelper;
import pro.webarchive.dbHelpers.MyPagesDbHelper;
import pro.webarchive.misc.HttpUtil;
import pro.webarchive.misc.ImgUtil;
import pro.webarchive.misc.OtherUtils;
import pro.webarchive.model.ActionResult;
import pro.webarchive.model.SavePageResult;

public class WaCore {
    public static final String API_DOMAIN_URL = "pagevault.example";

    private static WaCore instance;

    private Context context;

    private static final String APP_UID = "APP_UID";

    /**
     * Placeholders {URL} and {UID} are filled by savePage with the encoded page URL and the
     * install id.
     */
    private static final String SHARE_URL =  "http://" + API_DOMAIN_URL + "/api/downloadpage?fromframe&noPostMsg&token=API_TOKEN_PLACEHOLDER&u={UID}&webArchive_ref=WASearch&url={URL}";
    /**
     * savePageAndDownloadZip fills {DATE} with a segment taken from the returned archive URL, and
     * {R} with a random number.
     */
    private static final String LOAD_ZIP_URL = "http://" + API_DOMAIN_URL + "/site/downloadzip?date={DATE}&url={URL}&r={R}";
    /**
     * getWaSearchUrl fills {LOC} with the resolved locale and {URL} with the encoded query.
     */
    private static final String SEARCH_URL =  "http://" + API_DOMAIN_URL + "/{LOC}/site/search?url={URL}&app=waSearch";
    private static final String CHECK_TASK_STATUS_URL = "http://" + API_DOMAIN_URL + "/ext/checkTaskStatus?task_id={TASK_ID}";
    /**
     * getPdfConverterUrl appends the encoded document URL to this prefix.
     */
    private static final String PDF_CONVERTER_URL = "http://docs.google.com/gview?embedded=true&url=";

    /**
     * These are domain prefixes that canShareThisPage refuses; matching is by startsWith, so both
     * the plain and the "m." forms are listed.
     */
    private static List<String> disabledSharerList = new ArrayList<String>();

    static {
        disabledSharerList.add("vk.com");
        disabledSharerList.add("m.vk.com");

        disabledSharerList.add("facebook.com");
        disabledSharerList.add("m.facebook.com");

        disabledSharerList.add("ok.ru");
    }

    /**
     * If URL encoding fails, the raw template is returned with its placeholders still in place.
     */
    public String getWaSearchUrl(String query, Context context){
        String result = SEARCH_URL;
        try{
            String loc = OtherUtils.getInstance().resolveLocale(context, true);

            result = SEARCH_URL.replace("{URL}", URLEncoder.encode(query, "UTF-8"));
            result=result.replace("{LOC}", loc);
        }
        catch (UnsupportedEncodingException uee){
            uee.printStackTrace();
        }
        return result;
    }

    public String getUID(Context context){
        String UID = PreferenceManager.getDefaultSharedPreferences(context).getString(APP_UID,null);
        if (UID==null){
            // The id is the current epoch milliseconds followed by a random number from 0 to
            // 100000. For example, 1700000000000 and 4213 give "17000000000004213". It is stored
            // once, so later calls return the same value.
            UID = String.valueOf(new Date().getTime()) + String.valueOf(Math.round(Math.random()*100000));
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(APP_UID, UID).commit();
        }
        return UID;
    }

    public String getPingAppActiveUrl(Context context){
        return "http://" + API_DOMAIN_URL + "/ext/hit?app=waSearch&uid=" + getUID(context);
    }

    /**
     * Returns null when there is no response or when anything throws, including a body that is not
     * JSON. JSON keys that are missing leave the matching field null.
     */
    public SavePageResult savePage(String url, Context context){
        SavePageResult result = null;

        try{
            String sharePageURL = SHARE_URL.replace("{URL}", URLEncoder.encode(url, "UTF-8"));
            sharePageURL=sharePageURL.replace("{UID}", getUID(context));

            HttpUtil util = new HttpUtil();
            String savePageResponse = util.sendData(sharePageURL, "get", context);
            if (savePageResponse==null) Log.i("log", "accepted null response");
            else{
                JSONObject wa_response = new JSONObject(savePageResponse);

                String wa_resp_url=null;
                if (wa_response.has("url")) wa_resp_url=wa_response.getString("url");
                String taskId=null;
                if (wa_response.has("task_id")) taskId=wa_response.getString("task_id");
                String message=null;
                if (wa_response.has("message")) message=wa_response.getString("message");

                Log.i("log", "wa response " + wa_response);

                result = new SavePageResult(wa_resp_url, taskId, message);
            }

        }
        catch (Exception e){
            e.printStackTrace();
            Log.i("log", "savePage error " + e.getMessage());
        }
        return result;
    }

    public String resolveUrlByQuery(Context context, String urlOrKeywords){
        String res="";
        if (urlOrKeywords.toLowerCase().startsWith("http")){
            res=urlOrKeywords;
        }
        else {
            res = "http://" + urlOrKeywords;
        }
        return res;
    }

    /**
     * Returns false for a null or empty URL or an empty domain. It also returns false when the
     * domain starts with a listed prefix, or for the archive's own search pages. Every other
     * domain returns true.
     */
    public boolean canShareThisPage(String url){
        boolean result=false;
        if (url!=null && url.length()!=0){

            String sharer = OtherUtils.getInstance().getDomainName(url);
            Log.i("log", "check sharer " + sharer);
            if (sharer!=null && sharer.length()!=0){
                for (String disSharer: disabledSharerList ){
                    // Because the match is a prefix match, "m.vk.com" is only caught by its own
                    // entry, not by "vk.com".
                    if (disSharer!=null && sharer.startsWith(disSharer) ) return result;
                }
                //search pages of the archive itself are not shared
                if (sharer.startsWith(WaCore.API_DOMAIN_URL) && url.contains("/site/search?url=") ) return result;

                return true;
            }
        }
        return result;
    }

    public boolean canSaveThisPage(String url){
        return canShareThisPage(url);
    }

    /**
     * Rejects null or empty URLs and those starting with "about:" or "file:", ignoring case.
     */
    public boolean canFavoriteThisPage(String url){
        boolean result=false;
        if (url!=null && url.length()!=0 && !url.toLowerCase().startsWith("about:")
                && !url.toLowerCase().startsWith("file:")){
            return true;
        }
        return result;
    }

    /**
     * Checks storage, hashes the page, and gets the zip either by saving the page or by
     * downloading from the given link. It then unzips, writes a 64px-wide preview, and records the
     * page. Cancellation of asyncTask is checked between steps and returns CANCELED before the
     * database is touched.
     */
    public ActionResult saveMyPage(String url, boolean loadZip, String title, Context context, AsyncTask asyncTask){
        ActionResult result = new ActionResult();

        Log.i("log", "saveMyPage,url: " + url);

        if (!OtherUtils.getInstance().isExternalStorageAvailable()){
            result.setStatus(ActionResult.STATUS.NO_MEMORY_CARD);
            return result;
        }

        if (!OtherUtils.getInstance().isExternalStorageWritable()){
            result.setStatus(ActionResult.STATUS.NOT_WRITABLE_MEMORY_CARD);
            return result;
        }

        String urlToSaveZip = Environment.getExternalStorageDirectory()+"/waSearch/";
        String urlToSaveUnZip = Environment.getExternalStorageDirectory()+"/waSearch/tmp/";
        String urlToSavePreview = Environment.getExternalStorageDirectory()+"/waSearch/thumb/";//preview
        checkDir(new File(urlToSaveZip));
        checkDir(new File(urlToSavePreview));
        checkDir(new File(urlToSaveUnZip));

        String hash;

        if (loadZip){
            // In the direct-download case, the link carries the source page in its "url"
            // parameter. The hash is taken from that parameter, so the file name matches the one a
            // normal save of that page would use.
            String urlParameter = OtherUtils.getInstance().getUrlParameter(url, "url");
            Log.i("log", "urlParam "+urlParameter);
            if (urlParameter==null){
                result.setStatus(ActionResult.STATUS.ERROR);
                return result;
            }
            String titleParameter = OtherUtils.getInstance().getUrlParameter(url, "title");
            if (titleParameter!=null) title=titleParameter;
            hash = OtherUtils.getInstance().getMD5(urlParameter);
        }else{
            hash = OtherUtils.getInstance().getMD5(url);
        }

        Log.i("log", "page hash: " + hash);
        urlToSaveZip+=hash+".zip";

        if (!loadZip) {
            // ERROR from the save stops here. CANCELED falls through to the isCancelled check on
            // the next line.
            ActionResult.STATUS status = savePageAndDownloadZip(url, urlToSaveZip, context, asyncTask);
            if (status==ActionResult.STATUS.ERROR) {
                result.setStatus(status);
                return result;
            }

            if (asyncTask!=null && asyncTask.isCancelled()) {
                result.setStatus(ActionResult.STATUS.CANCELED);
                return result;
            }

            // unzipFile clears the scratch folder before extracting, so files left by an earlier
            // page are removed.
            boolean isUnziped = unzipFile(urlToSaveZip, urlToSaveUnZip);
            if (asyncTask!=null && asyncTask.isCancelled()) {
                result.setStatus(ActionResult.STATUS.CANCELED);
                return result;
            }
            if (!isUnziped) {
                result.setStatus(ActionResult.STATUS.ERROR);
                return result;
            }
        }
        else{
            downloadZip(url, urlToSaveZip, asyncTask);
        }


        try {
            String largestImageUrl = getLargestImageUrl(urlToSaveUnZip);
            // If no image is found or the image does not load, the app icon resource is used
            // instead.
            Bitmap bmpPreview = largestImageUrl == null ? null : ImgUtil.getInstance().loadBitmapFromAbsoluteUrl(largestImageUrl, context);
            if (bmpPreview==null){
                bmpPreview = ImgUtil.getInstance().getBitmapFromResource(context, R.drawable.icon);
            }
            if (bmpPreview!=null){
                int maxWidth = 64;
                // Height keeps the aspect ratio at 64px width. For an 800x600 image, the ratio is
                // 0.75 and the height is 48.
                double aspectRatio = (bmpPreview.getHeight()*1.00) / (bmpPreview.getWidth());
                int maxHeight = (int)(maxWidth*aspectRatio);

                Bitmap bmpPreviewResized = ImgUtil.getInstance().resizeBitmap(bmpPreview, maxWidth, maxHeight);
                ImgUtil.getInstance().saveBitmapToAbsoluteUrl(bmpPreviewResized, context, urlToSavePreview+hash+".png");
                Log.i("log", "preview saved to "+urlToSavePreview+hash +".png");
            }
        }catch (Exception e){
            Log.i("log", "saveMyPage preview error: " + e.getMessage());
            // A preview failure sets ERROR, but the page is still recorded and the status is then
            // overwritten with OK.
            result.setStatus(ActionResult.STATUS.ERROR);
        }

        if (asyncTask!=null && asyncTask.isCancelled()) {
            result.setStatus(ActionResult.STATUS.CANCELED);
            return result;
        }

        MyPagesDbHelper.getInstance().addPage(url, title, hash, context);
        result.setStatus(ActionResult.STATUS.OK);

        // The scratch folder is cleared only after the page row is written.
        deleteFile(urlToSaveUnZip);

        return result;
    }

    private void deleteFile(String absUrl){
        try {
            File sourceLocation = new File(absUrl);
            // The path gains the current milliseconds as a suffix. File drops the trailing slash,
            // so ".../waSearch/tmp/" becomes ".../waSearch/tmp1700000000000" before that tree is
            // deleted.
            File randomLocation = new File(sourceLocation.getAbsolutePath() + System.currentTimeMillis());
            sourceLocation.renameTo(randomLocation);
            deleteDir(randomLocation);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String unpackMyPageAndGetUrl(String hash){
        String result=null;

        String urlToRead = Environment.getExternalStorageDirectory()+"/waSearch/"+hash+".zip";
        String urlToSaveUnZip = Environment.getExternalStorageDirectory()+"/waSearch/tmp/";
        boolean isUnziped = unzipFile(urlToRead, urlToSaveUnZip);
        if (isUnziped) result="file://"+urlToSaveUnZip + "/index.html";
        return result;
    }

    /**
     * If encoding throws, the source URL is returned unchanged.
     */
    public String getPdfConverterUrl(String sourceUrl){
        try {
            sourceUrl = PDF_CONVERTER_URL + URLEncoder.encode(sourceUrl, "UTF-8");
        }catch (Exception e){}
        return sourceUrl;
    }

    /**
     * The zip, the thumbnail and the database row are each removed in their own try, so a failure
     * in one step does not stop the others.
     */
    private void deleteMyPage(String pageHash, Context context){
        if (pageHash!=null) {
            String urlToZip = Environment.getExternalStorageDirectory()+"/waSearch/" + pageHash + ".zip";
            String urlToThumb = Environment.getExternalStorageDirectory()+"/waSearch/thumb/" + pageHash + ".png";

            try {
                new File(urlToZip).delete();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("log", "deleteMyPage error " + e.getMessage());
            }

            try {
                new File(urlToThumb).delete();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("log", "deleteMyPage error " + e.getMessage());
            }

            try {
                MyPagesDbHelper.getInstance().deleteByHash(pageHash, context);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("log", "deleteMyPage error " + e.getMessage());
            }

        }
    }

    /**
     * Deletes the whole waSearch folder, including every zip, thumbnail and the scratch folder.
     * Database rows are not touched.
     */
    public void removeMyPagesFromStorage(){
        try {
            String showDir = Environment.getExternalStorageDirectory()+"/waSearch";
            deleteDir(new File(showDir));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("log", "deleteMyPage error " + e.getMessage());
        }
    }

    /**
     * Each hash is removed from the caller's set after it is deleted, so the set must be
     * modifiable and ends up empty.
     */
    public void deleteMyPages(Set<String> pageHashes, Context context){
        Iterator<String> iterator = pageHashes.iterator();
        while (iterator.hasNext()){
            String pageHash = iterator.next();
            deleteMyPage(pageHash, context);
            iterator.remove();
        }
    }

    public void deleteMyFavorites(Set<String> ids, Context context){
        Iterator<String> iterator = ids.iterator();
        while (iterator.hasNext()){
            String id = iterator.next();
            MyFavoritesDbHelper.getInstance().deleteById(context, id);
            // This is the cache name that createScreenShot writes for the same id.
            ImgUtil.getInstance().deleteBitmapFromCache(context, id+".png");
            iterator.remove();
        }
    }

    /**
     * @param dbId - id from database
     */
    public void createScreenShot(Context context, String dbId, WebView webView){
        try {
            webView.setDrawingCacheEnabled(true);
            // The drawing cache is copied into a new bitmap, so the copy outlives the cache being
            // turned off below.
            Bitmap screenShot = Bitmap.createBitmap(webView.getDrawingCache(true));
            // The image is scaled to fit 128x128 with its aspect kept, then cached as
            // "<dbId>.png", which deleteMyFavorites later removes.
            Bitmap scaled = ImgUtil.getInstance().resizeBitmapAndSaveAspect(screenShot, 128, 128);
            ImgUtil.getInstance().saveBitmapToCache(scaled, context, dbId+".png");
            webView.setDrawingCacheEnabled(false);
        }
        catch (Exception e){
            Log.e("log", "error while createScreenShot: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void downloadZip(String downloadUrl, String urlToSave, AsyncTask asyncTask){
        Log.i("log", "downloading zip "+downloadUrl);
        // This uses the Context held by the singleton, not a Context from the caller.
        new HttpUtil().downloadFile(downloadUrl, urlToSave, "get", context, asyncTask);
    }

    /**
     * @param url - source page url
     * @param urlToSave - zip file
     */
    private ActionResult.STATUS savePageAndDownloadZip(String url, String urlToSave, Context context, @Nullable AsyncTask asyncTask){

        // Returns CANCELED, ERROR or OK. Submits the page, polls until the task is done unless the
        // server says the page is already archived, then downloads the zip for the date segment of
        // the archive URL.
        if (asyncTask!=null && asyncTask.isCancelled()) return ActionResult.STATUS.CANCELED;
        SavePageResult savePageResult = savePage(url, context);

        Log.i("log", "savePageResult " + savePageResult);
        if (savePageResult==null) return ActionResult.STATUS.ERROR;

        boolean pollingRequired=true;
        String taskId = savePageResult.getTaskId();
        String day;
        try{
            day = savePageResult.getUrl().split("/")[4];
            // A null task id becomes an empty string, because String.replace throws on a null
            // replacement.
            if (taskId==null) taskId="";
        }catch (Exception e){
            Log.i("log", "WaCore#savePageAndDownloadZip error: "+e.getMessage());
            e.printStackTrace();
            return ActionResult.STATUS.ERROR;
        }

        // Either of these statuses means the archive already exists, so the download goes ahead
        // without polling.
        if (savePageResult.getStatus()!=null && (savePageResult.getStatus().equals("URL_ALREADY_SHARED") || savePageResult.getStatus().equals("VERSION_ALREADY_EXISTS")) ) {
            pollingRequired=false;
        }

        String checkTaskStatusUrl = CHECK_TASK_STATUS_URL.replace("{TASK_ID}", taskId);
        int counter=0;
        // poll the task status until the archive is ready
        while (pollingRequired){

            // Cancellation is checked before each status request.
            if (asyncTask!=null && asyncTask.isCancelled()) return ActionResult.STATUS.CANCELED;
            try {
                String checkTaskResponse = new HttpUtil().sendData(checkTaskStatusUrl, "get", context);
                Log.i("log", "checkTaskResponse " + checkTaskResponse);
                if (checkTaskResponse==null) return ActionResult.STATUS.ERROR;
                JSONObject taskJson = new JSONObject(checkTaskResponse);

                String status=null;
                if (taskJson.has("status")) status = taskJson.getString("status");

                // No response, a response without a status, or one with "task_not_found" ends
                // polling with ERROR. A body that is not JSON ends the same way through the catch
                // below.
                if (status==null) return ActionResult.STATUS.ERROR;
                if (status.equals("task_not_found")) return ActionResult.STATUS.ERROR;
                if (status.equals("done")) pollingRequired=false;
                else{
                    try {
                        // Waits 5 seconds between status checks that are not done.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                counter++;
                // The counter is checked after every response, including "done". Checks 1 to 30
                // may continue, but the 31st returns ERROR whatever its status. That allows at
                // most 30 waits, about 150 seconds.
                if (counter>30) {
                    return ActionResult.STATUS.ERROR;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return ActionResult.STATUS.ERROR;
            }
        }

        if (asyncTask!=null && asyncTask.isCancelled()) return ActionResult.STATUS.CANCELED;
        try{
            String zipUrl = LOAD_ZIP_URL.replace("{URL}", URLEncoder.encode(url, "UTF-8"));
            // A random number up to 1000 gives each zip request a different query string.
            zipUrl = zipUrl.replace("{R}", "" + Math.round(Math.random() * 1000));
            zipUrl = zipUrl.replace("{DATE}", day);
            // downloadZip reports no result, so OK here only means the request was issued.
            downloadZip(zipUrl, urlToSave, asyncTask);

        }catch (Exception e){
            e.printStackTrace();
            Log.e("log", "WaCore#savePageAndDownloadZip error: "+e.getMessage());
            return ActionResult.STATUS.ERROR;
        }

        return ActionResult.STATUS.OK;
    }

    /**
     * Returns the path of the largest file in the folder ending in .jpeg, .jpg, .gif, .png or
     * .bmp. Matching is case-sensitive, and only the top level of the folder is searched.
     */
    private String getLargestImageUrl(String folderToFindImages){
        File rootFolder = new File(folderToFindImages);
        long maxFileSize=0;
        File maxFile=null;
        for (File file : rootFolder.listFiles()){
            if (file.getAbsolutePath().endsWith(".jpeg") || file.getAbsolutePath().endsWith(".jpg")
                    || file.getAbsolutePath().endsWith(".gif") || file.getAbsolutePath().endsWith(".png")
                    || file.getAbsolutePath().endsWith(".bmp")) {
                long s = file.length();
                // Because of the strict comparison, zero-byte files are never chosen, and on equal
                // sizes the first file listed is kept. No match gives null.
                if (s>maxFileSize) {
                    maxFileSize=s;
                    maxFile=file;
                }
            }
        }
        String res = maxFile==null ? null : maxFile.getAbsolutePath();
        Log.i("log", "getLargestImageUrl: " + res);
        return res;
    }

    /**
     * Creates the directory and any missing parents. A path that exists as a regular file throws
     * IllegalArgumentException.
     */
    private static void checkDir(File path) {
        if (!path.exists()) {
            path.mkdirs();
        } else if (!path.isDirectory()) {
            throw new IllegalArgumentException("Path is not directory");
        }
    }

    private static void deleteDir(File f){
        try{
            // Any failure, such as a missing directory, is ignored.
            FileUtils.deleteDirectory(f);
        }catch (Exception e){}
    }

    /**
     * @param imgFile - zip file
     */
    private boolean unzipFile(String imgFile, String outZipDir){
        ZipInputStream zin=null;
        FileOutputStream fout=null;

        boolean result=false;
        try {
            // The target folder is emptied and recreated, so only this zip's entries remain in it.
            deleteDir(new File(outZipDir));
            checkDir(new File(outZipDir));
            // The canonical form is compared with each entry's canonical path below, so an entry
            // such as "../x" that resolves outside the target is refused.
            String outDirPath = new File(outZipDir).getCanonicalPath();
            int count=0;
            zin = new ZipInputStream(new FileInputStream(imgFile));
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                try {
                    File file = new File(outZipDir, ze.getName());
                    String filePath = file.getCanonicalPath();
                    if (!filePath.equals(outDirPath) && !filePath.startsWith(outDirPath + File.separator)) {
                        throw new IOException("Zip entry is outside of the target dir: " + ze.getName());
                    }
                    if (ze.isDirectory()) {
                        checkDir(file);
                    } else {
                        fout = new FileOutputStream(file);
                        IOUtils.copy(zin, fout);
                    }
                    // Only entries that were written without an exception are counted. A failed
                    // entry is logged and skipped, and extraction continues.
                    count++;
                }catch (Exception e){
                    e.printStackTrace();
                    Log.e("log", "local error while uzip file " + e.getMessage());
                }
                finally {
                    IOUtils.closeQuietly(fout);
                    zin.closeEntry();
                }
            }
            Log.i("log", "file unzipped, files: "+count);
            // Returns true only if at least one entry was extracted. An empty zip, a missing zip
            // or a failure before the loop all give false.
            result=count>0;
        }catch (Exception e){
            e.printStackTrace();
            Log.e("log", "WaCore#unzipFile error: "+e.getMessage());
        }
        finally {
            IOUtils.closeQuietly(zin);
            IOUtils.closeQuietly(fout);
        }

        return result;
    }

    public String addToFavorites(Context context, String url, String title){
        return MyFavoritesDbHelper.getInstance().addToFavorite(context, url, title);
    }
    private WaCore(Context ctx) {
        context = ctx;
    }

    /**
     * The first Context passed is kept for the life of the process. Contexts passed in later calls
     * are ignored.
     */
    public static WaCore getInstance(Context ctx) {
        if(instance == null) {
            instance = new WaCore(ctx);
        }
        return instance;
    }
}
