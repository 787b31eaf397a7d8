/*
 * Works in two decoding passes over the same source. The first reads only the size, a power-of-two
 * sample size is chosen from that size, and the second decodes the pixels. The result is
 * optionally written to destFile as JPEG at quality 80. On any exception it logs and returns null.
 */
package com.valvanex.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Decodes a picture (from a Uri or a file path), downsampled to fit maxWidth x maxHeight, and
 * writes it as a JPEG to destFile.
 */
public class ImageCompress {

    private static final String TAG = "ImageCompress";

    /**
     * uri is used when it is set and sourceFilePath otherwise. A maxWidth or maxHeight of 0 or
     * less turns off downsampling, and a null destFile skips the file write.
     */
    public static class CompressOptions {
        public Uri uri;
        public String sourceFilePath;
        public int maxWidth;
        public int maxHeight;
        public File destFile;
    }

    public ImageCompress() {
    }

    public Bitmap compressFromUri(Context context, CompressOptions options) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, decoding only fills outWidth and outHeight and returns
            // no bitmap.
            decode(context, options, bounds);
            int sample = 1;
            if (options.maxWidth > 0 && options.maxHeight > 0) {
                // Doubles while either side, halved once more, would still reach its limit. For
                // example, 4000x3000 with a 1000x1000 limit goes 1 to 2 to 4 and then stops,
                // because 4000/8=500 and 3000/8=375; the result is about 1000x750. A side can end
                // up at most just under twice its limit.
                while (bounds.outWidth / (sample * 2) >= options.maxWidth
                        || bounds.outHeight / (sample * 2) >= options.maxHeight) {
                    sample *= 2;
                }
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sample;
            Bitmap bitmap = decode(context, options, decodeOptions);
            if (bitmap == null) {
                return null;
            }
            if (options.destFile != null) {
                // The stream is closed in the finally block even when compress throws.
                FileOutputStream out = new FileOutputStream(options.destFile);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                } finally {
                    out.close();
                }
            }
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    private Bitmap decode(Context context, CompressOptions options, BitmapFactory.Options bo) throws Exception {
        if (options.uri != null) {
            // Each pass opens a new stream, because the bounds pass has already consumed the first
            // one.
            InputStream in = context.getContentResolver().openInputStream(options.uri);
            try {
                return BitmapFactory.decodeStream(in, null, bo);
            } finally {
                in.close();
            }
        }
        return BitmapFactory.decodeFile(options.sourceFilePath, bo);
    }
}
