package com.leaf.library.util;

import android.graphics.Bitmap;

public class BitmapUtil {

    /** Scales src to fit maxWidth x maxHeight, keeping its aspect ratio; null stays null. */
    public static Bitmap getBitmap(Bitmap src, int maxWidth, int maxHeight) {
        if (src == null || src.getWidth() == 0 || src.getHeight() == 0) {
            return src;
        }
        float scale = Math.min((float) maxWidth / src.getWidth(), (float) maxHeight / src.getHeight());
        int w = Math.max(1, Math.round(src.getWidth() * scale));
        int h = Math.max(1, Math.round(src.getHeight() * scale));
        return Bitmap.createScaledBitmap(src, w, h, true);
    }
}
