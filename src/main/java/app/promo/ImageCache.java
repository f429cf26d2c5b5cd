/*
 * Loads bitmaps on request and hands each finished load to every waiting holder. Requests are
 * keyed by the last path segment of the URL. The first request for a key opens an entry in the
 * shared static pending map and starts one BitmapLoadTask, and later requests for that key only
 * join the entry's holder list. When bitmapListener hears back, it passes the bitmap to each
 * queued holder and removes the entry, so a later request starts a fresh load. The single instance
 * comes from getInstance, and init deletes cached asset files older than 14 days.
 */
package app.promo;

import android.app.Application;
import android.graphics.Bitmap;

import abbi.io.abbisdk.SdkCore;
import abbi.io.abbisdk.SdkLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ImageCache {
    /**
     * Read without locking on the fast path. Being volatile makes an assigned, fully built
     * instance visible to other threads.
     */
    public static volatile ImageCache instance = null;
    public final static Object lock = new Object();
    public final String cacheDir = "io.abbi.app.assets.cache";

    public static ConcurrentHashMap getPending() {  return pending; }

    /**
     * Maps each key to the holders still waiting for that image. An entry lives from the first
     * request until the load callback removes it.
     */
    public final static ConcurrentHashMap<String, List<WeakHolder>> pending = new ConcurrentHashMap<>();
    public final static BitmapCallback bitmapListener = new BitmapCallback() {
        @Override
        public void onBitmapLoaded(String imgUrl, Bitmap bitmap) {

            try {
                // Holders are skipped when the bitmap is null, but the entry is still removed
                // afterwards.
                if (getPending().containsKey(imgUrl)) {
                    List<WeakHolder> pendingHolders = (List)getPending().get(imgUrl);

                    // Iterate through weak listeners
                    for (WeakHolder bm : pendingHolders) {
                        if (bm != null && bitmap != null) {
                            bm.onBitmapReady(bitmap);
                        }
                    }

                    getPending().remove(imgUrl);
                }
            } catch (Exception e) {
                SdkLogger.error("failed to handle with bitmap " + e.getMessage());
            }

        }

    };

    public static ImageCache getInstance() {
        ImageCache res = instance;
        if (res == null) {
            // Checked again under the lock so that two threads which both saw null create only one
            // instance.
            synchronized (lock) {
                res = instance;
                if (res == null) {
                    res = new ImageCache();
                    instance = res;
                }
            }
        }
        return res;
    }

    /**
     * File.delete reports failure by returning false, which is not checked; only exceptions are
     * logged.
     */
    public final void deleteFile(String path) {
        try {
            File file = new File(path);
            file.delete();
        } catch (Exception e) {
            SdkLogger.error("===ERR deleteImage FAILED " + path + " , err " + e.getLocalizedMessage());
        }
    }

    public void loadImage(String imgUrl, WeakHolder wr) {
        try {
            String cacheKey = fileNameOf(imgUrl);

            Application app = SdkCore.getApplication();
            if (app == null) { return; }

            // A key already present means a load is in flight, so no second task is started and
            // the holder just joins the list.
            if (!pending.containsKey(cacheKey)) {
                pending.put(cacheKey, new ArrayList());
                new BitmapLoadTask(app, imgUrl, cacheKey, bitmapListener).execute(cacheKey);
            }

            if (wr != null) {
                pending.get(cacheKey).add(wr);
            }
        } catch (Exception e) {
            SdkLogger.error("failed to get img " + e.getMessage());
        }
    }


    /**
     * Uses the same queueing and single-download rule as loadImage.
     */
    public void loadImageSized(String imgUrl, WeakHolder wr, final int width, final int height) {
        try {
            String cacheKey = fileNameOf(imgUrl);

            Application app = SdkCore.getApplication();
            if (app == null) { return; }

            if (!pending.containsKey(cacheKey)) {
                // request Downloading the bitmap
                pending.put(cacheKey, new ArrayList());
                new BitmapLoadTask(app, imgUrl, cacheKey, bitmapListener).execute(cacheKey);
            }

            if (wr != null) {
                pending.get(cacheKey).add(wr);
            }
        } catch (Exception e) {
            SdkLogger.error("failed to get img " + e.getMessage());
        }
    }

    /**
     * Keeps the part after the last '/', so a/b/icon.png gives icon.png. Different URLs ending in
     * the same file name therefore share one key and one load. A string without '/' is kept whole.
     */
    public final String fileNameOf(String imgUrl) {
        String key = imgUrl;
        try {
            String[] imgArr = imgUrl.split("/");
            key = imgArr[imgArr.length - 1];
        } catch (Exception e) {
        }
        return key;
    }

    /**
     * Reads a JSON object of asset name to stored-at time in ms and deletes the matching files in
     * the app files dir. The expiry window is 14 × 86400000 = 1209600000 ms. An entry that throws
     * is skipped so the rest are still checked.
     */
    public final void cleanExpiredAssets()
    {
        try {
            Object cachePathsObj = SdkDataManager.getInstance().getUserObject(cacheDir, "assets.key");
            if (cachePathsObj == null) { return; }
            JSONObject jo = new JSONObject(cachePathsObj.toString());

            SdkLogger.info("initAssetsCache - assets found " + jo.toString());
            String path = "";
            long cacheTime = 0;

            Iterator jIterator = jo.keys();

            while (jIterator.hasNext()) {
                String key = (String) jIterator.next();
                try {
                    path = new File(SdkCore.getApplication().getFilesDir(), fileNameOf(key)).getPath();
                    cacheTime = jo.optLong(key, 0);

                    // Deletes assets stored more than 14 days ago; a missing timestamp reads as 0,
                    // so that asset is always expired. The path passed is the file name in the app files dir.
                    if (cacheTime + (14 * 86400000L) < System.currentTimeMillis()) {
                        deleteFile(path);
                    }

                } catch (Exception e) {
                }
            }


        } catch (Exception e) {
            SdkLogger.error("===== ERR initAssetsCache  , err " + e.getLocalizedMessage());
        }
    }


    public void init() {
        cleanExpiredAssets();
    }

    public interface BitmapCallback {
        void onBitmapLoaded(String imgUrl, Bitmap bm);
    }
}
