/*
 * Holds one ProgressBar centred in the frame by its gravity. showLoading and stopLoading only
 * switch the whole view's visibility, and GONE also takes it out of layout, so it uses no space
 * while hidden.
 */
package com.leaf.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** A centred spinner that shows while loading and is gone otherwise. */
public class LoadingView extends FrameLayout {

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void showLoading() {
        setVisibility(VISIBLE);
    }

    public void stopLoading() {
        setVisibility(GONE);
    }
}
