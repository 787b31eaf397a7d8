/*
 * Shows the bitmap passed under "SELECT_IMAGE" (as SelectPicDialogActivity sends it) in a
 * DragImageView. The bitmap is first scaled to the window size with BitmapUtil. After layout, the
 * view receives the usable area, window height minus status bar height, as its screen bounds.
 */
package com.android.isale;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.android.isale.common.ShActivity;
import com.android.isale.support.PersonalSupport;
import com.leaf.library.util.BitmapUtil;
import com.leaf.library.widget.DragImageView;

/**
 * 显示图片
 */
public class ShowImageActivity extends ShActivity {

    /**
     * log标识
     */
    private static final String TAG = "Common";

    /**
     * Display size read once in onCreate. It is the limit for scaling the bitmap and the base for
     * the bounds passed to DragImageView.
     */
    private int window_width, window_height;// 窗口宽高
    /**
     * Stays 0 until the first layout pass measures the status bar; onGlobalLayout checks it for 0
     * to know whether the bounds still need setting.
     */
    private int state_height;// 状态栏的高度
    private ViewTreeObserver viewTreeObserver;

    private PersonalSupport support;

    private Bitmap selectedImage;

    private DragImageView dragImageView;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        try {
            // If the extras or the key are missing, the error is logged and selectedImage stays
            // null.
            selectedImage = (Bitmap) getIntent().getExtras()
                    .getParcelable("SELECT_IMAGE");
        } catch (Exception e) {
            Log.v(TAG, e.getMessage());
        }

        // 获取可以图片缩放的最大区域
        WindowManager wm = this.getWindowManager();

        window_width = wm.getDefaultDisplay().getWidth();
        window_height = wm.getDefaultDisplay().getHeight();
        dragImageView = (DragImageView) findViewById(R.id.imageView);

        Bitmap newBitmap = BitmapUtil.getBitmap(selectedImage, window_width,
                window_height);
        dragImageView.setImageBitmap(newBitmap);
        dragImageView.setmActivity(this);
        viewTreeObserver = dragImageView.getViewTreeObserver();
        viewTreeObserver
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // frame.top is the status bar height once the window is laid out. For
                        // example, a 1920 px window with a 72 px bar gives a height of 1848. While
                        // frame.top reads 0, the measurement repeats on each layout.
                        if (state_height == 0) {
                            // 获取状况状态栏高度
                            Rect frame = new Rect();
                            getWindow().getDecorView()
                                    .getWindowVisibleDisplayFrame(frame);
                            state_height = frame.top;
                            dragImageView.setScreen_H(window_height
                                    - state_height);
                            dragImageView.setScreen_W(window_width);

                        }

                    }
                });
    }

}
