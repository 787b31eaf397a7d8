/*
 * Robolectric test of the QR scanner screen, fed a frame rendered from text rather than a camera
 * image. scan registers a back camera, builds the activity, and polls with waitFor until the
 * barcode library has opened the camera and picked a preview size. It then attaches a
 * SurfaceTexture to the preview TextureView and keeps pushing one NV21 frame through the preview
 * callback until the activity reacts. qrFrame draws the code at that preview size, findSurface
 * locates the TextureView in the scanner's view tree, and field reads private library fields by
 * reflection. Plain text is expected in a dialog and under SCAN_RESULT, while a link is expected
 * to start ACTION_VIEW.
 */
package com.brareza.Zxing.Demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Callable;

/** The scanner reads a QR code from a camera frame and acts on its text (dialog or link). */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    @Test
    public void scansTextAndLinkFromCameraFrame() throws Exception {
        // For plain text, the dialog and the result intent both carry the decoded string. The
        // positive button then finishes the screen once the looper is idled.
        CaptureActivity text = scan("工单 ZQ-2024-0001");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("工单 ZQ-2024-0001", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("工单 ZQ-2024-0001", shadowOf(text).getResultIntent().getStringExtra(CaptureActivity.SCAN_RESULT));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text.isFinishing());

        // A URL is expected to start a view intent with the link as its data.
        Intent view = shadowOf(scan("https://127.0.0.1/cust/index?id=42")).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://127.0.0.1/cust/index?id=42", view.getDataString());
    }

    /** Starts the scanner and plays the device's part: a back camera, the preview surface, frames. */
    private CaptureActivity scan(String content) throws Exception {
        // A back-facing camera is registered at index 0 before setup, so the scanner has a camera
        // to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        DecoratedBarcodeView scanner = (DecoratedBarcodeView) activity.findViewById(com.android.isale.R.id.barcode_scanner);
        // Opening the camera is polled rather than awaited. The camera instance's private
        // cameraManager must be open and hold a previewSize before the frame size can be known.
        CameraManager manager = (CameraManager) waitFor(() -> {
            Object instance = scanner.getBarcodeView().getCameraInstance();
            Object m = instance == null ? null : field(instance, "cameraManager");
            return m != null && ((CameraManager) m).isOpen() && field(m, "previewSize") != null ? m : null;
        });
        // The preview TextureView gets a texture, and its listener is told by hand that it is
        // available at the view's size.
        TextureView surface = findSurface(scanner);
        SurfaceTexture texture = new SurfaceTexture(0);
        surface.setSurfaceTexture(texture);
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, surface.getWidth(), surface.getHeight());
        // The Camera is read from the manager's private camera field so its shadow can report
        // previewing and deliver frames.
        Camera camera = (Camera) field(manager, "camera");
        waitFor(() -> shadowOf(camera).isPreviewing() ? camera : null);
        // The frame is built at the preview size the manager chose, so its width × height × 3 / 2
        // bytes fit a preview frame of that size.
        byte[] frame = qrFrame(content, manager.getPreviewSize().width, manager.getPreviewSize().height);
        // The same frame is offered on each poll until the activity finishes (link) or shows a
        // dialog (text). The test therefore does not depend on which frame the decoder picks up.
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (activity.isFinishing() || d != null && d.isShowing()) {
                return activity;
            }
            shadowOf(camera).invokePreviewCallback(frame);
            return null;
        });
        return activity;
    }

    /** An NV21 frame: the QR code (UTF-8) as luminance, centred on white, chroma neutral. */
    private static byte[] qrFrame(String content, int width, int height) throws Exception {
        // The code square is half the shorter side, centred. For 640×480 that gives side = 240, x0
        // = 200 and y0 = 120.
        int side = Math.min(width, height) / 2, x0 = (width - side) / 2, y0 = (height - side) / 2;
        BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, side, side,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // NV21 is a full luminance plane followed by interleaved chroma at quarter resolution, so
        // 640×480 needs 460800 bytes. Filling with 128 makes the chroma neutral.
        byte[] yuv = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(yuv, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Only the luminance plane is rewritten: 16 for a dark module inside the square
                // and 235 everywhere else.
                boolean dark = x >= x0 && x < x0 + side && y >= y0 && y < y0 + side && m.get(x - x0, y - y0);
                yuv[y * width + x] = (byte) (dark ? 16 : 235);
            }
        }
        return yuv;
    }

    /**
     * Searches depth-first, children before the view itself, and returns the first TextureView
     * found or null.
     */
    private static TextureView findSurface(View v) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextureView s = findSurface(((ViewGroup) v).getChildAt(i));
            if (s != null) {
                return s;
            }
        }
        return v instanceof TextureView ? (TextureView) v : null;
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Tries up to 200 times with 25 ms sleeps, about five seconds, idling the main looper before
     * each call so posted callbacks run. Returns the first non-null result, or throws
     * AssertionError.
     */
    private static Object waitFor(Callable<Object> c) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object r = c.call();
            if (r != null) {
                return r;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }
}
