/*
 * Saves, loads and scales bitmaps for the app. Files can live in the app cache directory, at the
 * root of external storage or at any absolute path, and all of them go through saveBitmap, which
 * writes PNG, and loadBitmap. The resize methods work out target dimensions, some keeping the
 * aspect ratio, and then call Bitmap.createScaledBitmap. getInstance serves one lazily created
 * instance, and the class holds no other state.
 */
package pro.webarchive.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class ImgUtil
{

    private static ImgUtil instance;
    /**
     * Encodes to PNG in memory and then writes the bytes. PNG is lossless, so the quality value 0
     * has no effect. createNewFile leaves an existing file alone and FileOutputStream truncates
     * it, so the old content is always replaced. IOExceptions, including a missing parent
     * directory, are only logged.
     */
    private void saveBitmap(File f, Bitmap bitmap) {

        FileOutputStream fos = null;
        try
        {
            f.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] bitmapData = bos.toByteArray();
            fos = new FileOutputStream(f);
            fos.write(bitmapData);
            fos.flush();
            fos.close();

        }
        catch (IOException e)
        {
            Log.e("log", "saveBitmap error: " + e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            // Closes the stream when a write throws before the explicit close. Closing an already
            // closed stream again has no effect.
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * Returns null when the file does not exist or is not a decodable image.
     */
    private Bitmap loadBitmap(File f)
    {

        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(f);
        }
        catch (FileNotFoundException e)
        {
            Log.e("log", "loadBitmap error: " + e.getMessage());
            e.printStackTrace();

            return null;
        }
        // decodeStream returns null for data that is not an image. The stream is closed in either
        // case.
        Bitmap bitmap = BitmapFactory.decodeStream(fis);
        IOUtils.closeQuietly(fis);
        return bitmap;
    }

    public void saveBitmapToCache(Bitmap bitmap, Context ctx, String filename)
    {
        File f = new File(ctx.getCacheDir(), filename);
        saveBitmap(f, bitmap);
    }

    public void deleteBitmapFromCache(Context ctx, String filename)
    {
        File f = new File(ctx.getCacheDir(), filename);
        // The delete result is ignored, so a file that is already gone is not an error.
        f.delete();
    }

    public void saveBitmapToSD(Bitmap bitmap, Context ctx, String filename)
    {

        // The filename is appended to the external storage root. Directories named inside it are
        // not created, and a missing one makes saveBitmap log an IOException.
        File f = new File(Environment.getExternalStorageDirectory() + "/" + filename);
        saveBitmap(f, bitmap);
    }

    public void saveBitmapToAbsoluteUrl(Bitmap bitmap, Context ctx, String url)
    {
        File f = new File(url);
        saveBitmap(f, bitmap);
    }

    public Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight)
    {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }


    /** Resizes bitmap to expected width, calculates height in order to save its aspect ratio
     */
    public Bitmap resizeBitmap(Bitmap bitmap, int newWidth)
    {
        // The ratio is width over height, and the height is truncated by the int cast. For
        // example, an 800x400 bitmap resized to newWidth 200 gives ratio 2.0 and a height of 100.
        float ratio = 1.0f * bitmap.getWidth() / bitmap.getHeight();
        Log.i("log", "ratio " + ratio);
        int newHeight = (int) (newWidth / ratio);
        Log.i("log", "height " + newHeight);

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }


    /** scales Bitmap so that its shorter side gets the desired size, keeping the aspect ratio.
     * IMPORTANT, only one dimension taken into account !
     */
    public Bitmap resizeBitmapAndSaveAspect(Bitmap bitmap, int desiredWidth, int desiredHeight)
    {

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // A landscape bitmap is fitted by desiredHeight, and a portrait or square one by
        // desiredWidth. The other desired value is not used. For example, 1000x500 with
        // desiredHeight 100 gives ratio 0.5 and a 200x100 result, and 300x300 with desiredWidth
        // 150 gives 150x150.
        if (w > h)
        {
            double ratio = h * 1.0 / w;
            h = desiredHeight;
            w = (int) (h / ratio);
        }
        else
        {


            double ratio = w * 1.0f / h;
            w = desiredWidth;
            h = (int) (w / ratio);
        }

        return ImgUtil.getInstance().resizeBitmap(bitmap, w, h);
    }

    public Bitmap resizeBitmap(Bitmap bitmap, int desiredHeight, boolean forHeight)
    {

        // The width is derived from the requested height. For example, 800x400 with desiredHeight
        // 100 gives ratio 2.0 and a 200x100 result.
        float ratio = 1.0f * bitmap.getWidth() / bitmap.getHeight();
        int newWidth = (int) (desiredHeight * ratio);
        return Bitmap.createScaledBitmap(bitmap, newWidth, desiredHeight, true);
    }

    public Drawable resizeDrawable(Context ctx, Drawable image, int newWidth, int newHeight)
    {
        // Only BitmapDrawable is accepted; any other Drawable type throws ClassCastException.
        // Filtering is off here, unlike the other resize methods, so scaling uses
        // nearest-neighbour sampling.
        Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        image = new BitmapDrawable(ctx.getResources(), bitmapResized);
        return image;
    }

    /**
     * loads the bitmap from a cache folder
     *
     * @param filename
     * @param ctx
     * @return the bitmap
     */
    public Bitmap loadBitmapFromCache(String filename, Context ctx)
    {
        File f = new File(ctx.getCacheDir(), filename);
        return loadBitmap(f);
    }


    public Bitmap loadBitmapFromAbsoluteUrl(String url, Context ctx)
    {
        File f = new File(url);
        return loadBitmap(f);
    }

    public Bitmap getBitmapFromResource(Context ctx, int resource)
    {
        Bitmap bitmap = null;
        try
        {
            // Returns null when the id does not decode to a bitmap. Any exception is swallowed and
            // also yields null.
            bitmap = BitmapFactory.decodeResource(ctx.getResources(), resource);
        }
        catch (Exception e)
        {
        }
        return bitmap;

    }

    private ImgUtil()
    {
    }

    public static ImgUtil getInstance()
    {
        // Created on first use and then shared by every caller.
        if (instance == null) instance = new ImgUtil();
        return instance;
    }


}
