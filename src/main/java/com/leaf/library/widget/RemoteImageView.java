package com.leaf.library.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.leaf.library.util.AsyncImageLoader;

/**
 * An ImageView that loads its picture from a URL through AsyncImageLoader; the default resource
 * shows until then and when loading fails.
 */
public class RemoteImageView extends ImageView {

    public RemoteImageView(Context context) {
        super(context);
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void asyncLoadImage(String url) {
        asyncLoadImage(url, true, 0);
    }

    public void asyncLoadImage(String url, int defaultResId) {
        asyncLoadImage(url, true, defaultResId);
    }

    public void asyncLoadImage(final String url, boolean useCache, final int defaultResId) {
        // The tag ties the view to its latest URL, so a recycled list cell ignores older loads.
        setTag(url);
        AsyncImageLoader.getInstance().downloadImage(url, useCache,
                new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                        if (!imageUrl.equals(getTag())) {
                            return;
                        }
                        if (bitmap != null) {
                            setImageBitmap(bitmap);
                        } else if (defaultResId != 0) {
                            setImageResource(defaultResId);
                        }
                    }

                    @Override
                    public void onBeforeHttploadImage() {
                        if (defaultResId != 0) {
                            setImageResource(defaultResId);
                        }
                    }
                });
    }
}
