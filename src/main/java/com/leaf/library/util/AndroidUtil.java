/*
 * Static helpers over Android system services. They report network state, read the app's own
 * version from the package manager, queue a download with DownloadManager and write a bitmap to a
 * temporary JPEG. The version and bitmap helpers turn failures into an empty, zero or null result.
 */
package com.leaf.library.util;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class AndroidUtil {

    private static final String TAG = "AndroidUtil";

    public static boolean isConn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // An empty name, not null, signals that the package info could not be read.
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // 0 marks a failure to read the package info.
            return 0;
        }
    }

    /**
     * Queues an APK download into the public Downloads folder and returns its download id.
     */
    public static long downloadFile(Context context, String url, String title, String fileName) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file lands in the shared Downloads directory under fileName; the returned id is what
        // DownloadManager uses to query or remove this download.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        return dm.enqueue(request);
    }

    public static File getFileFromBitmap(Bitmap bitmap) {
        OutputStream out = null;
        try {
            // createTempFile puts a uniquely named img*.jpg file in the temp directory; nothing
            // here deletes it, so the caller owns the file.
            File file = File.createTempFile("img", ".jpg");
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // null marks any failure; the finally block still closes the stream.
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
