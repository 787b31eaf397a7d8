/*
 * Singleton image loader. downloadImage checks a two-level cache: soft references in memory, then
 * optional files named from the URL's hash. On a miss it fetches the URL on a new thread through
 * HttpHelper's client. A loaded bitmap goes into both caches and reaches the callback through a
 * Handler on the main looper. The cache settings are static and are read on each lookup and load.
 */
package com.leaf.library.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.leaf.library.http.HttpHelper;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images over the shared HTTP client on a worker thread, with a memory cache and an
 * optional file cache; callbacks run on the main thread.
 */
public class AsyncImageLoader {

    private static final String TAG = "AsyncImageLoader";

    /**
     * Static, so every caller sees the same directory; file caching stays off until a directory is
     * set and cache2File is true.
     */
    private static String cachedDir;
    private static boolean cache2File;
    private static AsyncImageLoader instance;

    /**
     * Soft references let the system reclaim bitmaps under memory pressure, and a cleared
     * reference counts as a miss; access is guarded by this object's monitor.
     */
    private final Map<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
    /**
     * Bound to the main looper so callbacks run on the UI thread, whichever thread called
     * downloadImage.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface ImageCallback {
        void onImageLoaded(Bitmap bitmap, String imageUrl);

        void onBeforeHttploadImage();
    }

    public static synchronized AsyncImageLoader getInstance() {
        if (instance == null) {
            instance = new AsyncImageLoader();
        }
        return instance;
    }

    public static void setCachedDir(String dir) {
        cachedDir = dir;
    }

    public static void setCache2File(boolean cache) {
        cache2File = cache;
    }

    /**
     * The callback gets the bitmap (null on failure): at once when useCache finds it cached (it is
     * also returned), else once it is loaded (null is returned).
     */
    public Bitmap downloadImage(final String url, boolean useCache, final ImageCallback callback) {
        // With useCache false both caches are skipped for the lookup, but a successful load still
        // writes into them.
        if (useCache) {
            Bitmap bitmap = getFromCache(url);
            if (bitmap != null) {
                if (callback != null) {
                    callback.onImageLoaded(bitmap, url);
                }
                return bitmap;
            }
        }
        // Runs on the calling thread before the worker starts, and only on a cache miss.
        if (callback != null) {
            callback.onBeforeHttploadImage();
        }
        // Each miss starts its own thread, so concurrent requests for the same URL each download
        // separately.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onImageLoaded(bitmap, url);
                        }
                    }
                });
            }
        }, TAG).start();
        // null tells the caller that the result arrives only through the callback.
        return null;
    }

    private synchronized Bitmap getFromCache(String url) {
        SoftReference<Bitmap> ref = imageCache.get(url);
        Bitmap bitmap = ref == null ? null : ref.get();
        // The file is read only when the memory entry is missing or cleared; a decoded file is put
        // back into memory, so the next lookup skips the disk.
        if (bitmap == null && cache2File && cachedDir != null) {
            File file = cacheFile(url);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    imageCache.put(url, new SoftReference<Bitmap>(bitmap));
                }
            }
        }
        return bitmap;
    }

    private File cacheFile(String url) {
        // The name is img_ plus the hex of the URL string's hashCode, so the same URL always maps
        // to the same file in cachedDir.
        return new File(cachedDir, "img_" + Integer.toHexString(url.hashCode()));
    }

    private Bitmap load(String url) {
        try {
            HttpResponse response = HttpHelper.getInstance().getHttpClient().execute(new HttpGet(url));
            // The whole body is read before the status is checked, so a non-200 reply is
            // downloaded and then discarded.
            byte[] data = EntityUtils.toByteArray(response.getEntity());
            if (response.getStatusLine().getStatusCode() != 200 || data == null) {
                return null;
            }
            // Only bytes that decode to a bitmap are cached; undecodable data gives null and
            // stores nothing.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                // Only the map update holds the lock, keeping the network read and the decode
                // outside it.
                synchronized (this) {
                    imageCache.put(url, new SoftReference<Bitmap>(bitmap));
                }
                if (cache2File && cachedDir != null) {
                    // The raw response bytes are written, not a re-encoded bitmap; if the write
                    // throws, the catch returns null even though the memory cache already holds
                    // the bitmap.
                    FileOutputStream out = new FileOutputStream(cacheFile(url));
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                }
            }
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "load " + url + ":" + e.getMessage());
            // Any exception, including network errors, ends with null being passed to the
            // callback.
            return null;
        }
    }
}
