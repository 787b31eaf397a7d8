/*
 * Touch events drive a Matrix applied to the image. A down event snapshots the current matrix and
 * touch point. Each move rebuilds the matrix from that snapshot plus the total drag offset or the
 * ratio of finger spread, so small errors do not add up. After each move keepInScreen corrects the
 * translation against an area: screen_W and screen_H, or the view's size when they are unset. mode
 * tracks idle, drag and zoom across events.
 */
package com.leaf.library.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image that one finger drags and two fingers zoom, kept within the screen area the caller
 * gives; a tap without a move closes the activity.
 */
public class DragImageView extends ImageView {

    private Activity mActivity;
    private int screen_W;
    private int screen_H;

    /**
     * matrix is the live transform; startMatrix is the snapshot that each move is measured from.
     */
    private final Matrix matrix = new Matrix();
    private final Matrix startMatrix = new Matrix();
    private float startX, startY;
    private float startDistance;
    private boolean moved;
    private int mode; // 0 none, 1 drag, 2 zoom

    public DragImageView(Context context) {
        super(context);
    }

    public DragImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Without an activity, a tap leaves the view as it is.
     */
    public void setmActivity(Activity activity) {
        mActivity = activity;
    }

    public void setScreen_W(int w) {
        screen_W = w;
    }

    public void setScreen_H(int h) {
        screen_H = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no drawable there is nothing to transform, so default handling applies.
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setScaleType(ScaleType.MATRIX);
                // Only while idle and untouched is the matrix seeded from the view's current image
                // matrix; later touches keep the matrix built so far.
                if (mode == 0 && matrix.isIdentity()) {
                    matrix.set(getImageMatrix());
                }
                startMatrix.set(matrix);
                startX = event.getX();
                startY = event.getY();
                moved = false;
                mode = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = distance(event);
                // Fingers closer than 10 px do not start a zoom, since the scale below divides by
                // this distance.
                if (startDistance > 10f) {
                    startMatrix.set(matrix);
                    mode = 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == 1) {
                    // Offsets are measured from the down point, not from the previous move, and
                    // are applied to the snapshot.
                    float dx = event.getX() - startX;
                    float dy = event.getY() - startY;
                    // A move beyond 5 px on either axis counts as a drag, so small jitter still
                    // counts as a tap.
                    if (Math.abs(dx) > 5 || Math.abs(dy) > 5) {
                        moved = true;
                    }
                    matrix.set(startMatrix);
                    matrix.postTranslate(dx, dy);
                } else if (mode == 2 && event.getPointerCount() > 1) {
                    // Example: fingers 100 px apart at the start and 150 px apart now give scale
                    // 1.5 about their midpoint; two pointers are required because distance returns
                    // 0 otherwise.
                    float scale = distance(event) / startDistance;
                    matrix.set(startMatrix);
                    matrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2,
                            (event.getY(0) + event.getY(1)) / 2);
                    moved = true;
                }
                // Runs on every move, even in idle mode, so the picture is re-centred or pulled
                // back each time.
                keepInScreen();
                setImageMatrix(matrix);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the gesture; moves by the remaining finger neither
                // drag nor zoom until the next down.
                mode = 0;
                break;
            case MotionEvent.ACTION_UP:
                // Only an unmoved drag closes the activity; a zoom has already set mode to 0 on
                // pointer up.
                if (!moved && mode == 1 && mActivity != null) {
                    mActivity.finish();
                }
                mode = 0;
                break;
            default:
                break;
        }
        // Returns true for every event so the view keeps receiving the rest of the gesture.
        return true;
    }

    private float distance(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0;
        }
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /** A picture smaller than the area stays centred; a larger one cannot leave a gap at an edge. */
    private void keepInScreen() {
        Drawable d = getDrawable();
        // A size of zero or less falls back to the view's own width or height.
        int w = screen_W > 0 ? screen_W : getWidth();
        int h = screen_H > 0 ? screen_H : getHeight();
        float[] v = new float[9];
        matrix.getValues(v);
        float iw = d.getIntrinsicWidth() * v[Matrix.MSCALE_X];
        float ih = d.getIntrinsicHeight() * v[Matrix.MSCALE_Y];
        float dx = 0, dy = 0;
        // Example on x with w 1080: a 540 px wide picture is centred at 270; a 2000 px picture
        // whose left edge is at 100 moves to 0, and one whose right edge is at 900 moves right by
        // 180.
        if (iw <= w) {
            dx = (w - iw) / 2 - v[Matrix.MTRANS_X];
        } else if (v[Matrix.MTRANS_X] > 0) {
            dx = -v[Matrix.MTRANS_X];
        } else if (v[Matrix.MTRANS_X] + iw < w) {
            dx = w - iw - v[Matrix.MTRANS_X];
        }
        if (ih <= h) {
            dy = (h - ih) / 2 - v[Matrix.MTRANS_Y];
        } else if (v[Matrix.MTRANS_Y] > 0) {
            dy = -v[Matrix.MTRANS_Y];
        } else if (v[Matrix.MTRANS_Y] + ih < h) {
            dy = h - ih - v[Matrix.MTRANS_Y];
        }
        // The correction is applied after the gesture's transform, and the next move starts again
        // from the snapshot and is corrected again.
        matrix.postTranslate(dx, dy);
    }
}
