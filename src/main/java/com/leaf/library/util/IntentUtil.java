/*
 * Builds Intents without starting them: an image picker with crop extras, a launcher intent for
 * another app, and an installer for an APK.
 */
package com.leaf.library.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class IntentUtil {

    /** Picks an image and asks for it back as the Bitmap extra "data". */
    public static Intent getPhotoPickIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        // The crop extras ask for a square 300 by 300 result; a picking app may ignore them, so
        // callers should allow for a missing data extra.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        return intent;
    }

    public static Intent getLaunchAppIntent(String packageName, String activityName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Without an activity name the intent is limited to the package, and the system resolves
        // one of its launcher activities.
        if (TextUtils.isEmpty(activityName)) {
            intent.setPackage(packageName);
        } else {
            intent.setClassName(packageName, activityName);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Installer for a downloaded APK (a Uri string such as DownloadManager's local uri, or a path). */
    public static Intent getInstallIntent(String localUrl) {
        // A leading slash marks a file path, which is wrapped as a file Uri; anything else, such
        // as a content Uri, is parsed as given.
        Uri uri = localUrl.startsWith("/") ? Uri.fromFile(new File(localUrl)) : Uri.parse(localUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK allows starting from a non-activity context; the read grant lets the installer
        // open a content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
