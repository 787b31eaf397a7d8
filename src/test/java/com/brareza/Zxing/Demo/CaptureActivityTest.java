package com.brareza.Zxing.Demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** The scanner reads a QR code from a camera frame and acts on its text (dialog or link). */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    @Test
    public void scansTextAndLinkFromCameraFrame() throws Exception {
        CaptureActivity text = scan("工单 ZQ-2024-0001");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("工单 ZQ-2024-0001", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("工单 ZQ-2024-0001", shadowOf(text).getResultIntent().getStringExtra(CaptureActivity.SCAN_RESULT));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text.isFinishing());

        CaptureActivity link = scan("https://127.0.0.1/cust/index?id=42");
        Intent view = shadowOf(link).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://127.0.0.1/cust/index?id=42", view.getDataString());
    }

    /** Starts the scanner, plays the device's part (surface, preview frame) and waits for a result. */
    private CaptureActivity scan(String content) throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        final CaptureActivity activity = controller.get();
        DecoratedBarcodeView barcodeView = (DecoratedBarcodeView) activity.findViewById(
                com.android.isale.R.id.barcode_scanner);
        final Object manager = waitFor(new Callable<Object>() {
            public Object call() throws Exception {
                Object instance = barcodeView.getBarcodeView().getCameraInstance();
                Object m = instance == null ? null : field(instance, "cameraManager");
                return m != null && ((com.journeyapps.barcodescanner.camera.CameraManager) m).isOpen()
                        && field(m, "previewSize") != null ? m : null;
            }
        });
        TextureView surface = findSurface(barcodeView);
        SurfaceTexture texture = new SurfaceTexture(0);
        surface.setSurfaceTexture(texture);
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(
                texture, surface.getWidth(), surface.getHeight());
        final Camera camera = (Camera) field(manager, "camera");
        waitFor(new Callable<Object>() {
            public Object call() {
                return shadowOf(camera).isPreviewing() ? Boolean.TRUE : null;
            }
        });
        com.journeyapps.barcodescanner.Size size =
                (com.journeyapps.barcodescanner.Size) field(manager, "previewSize");
        final byte[] frame = qrFrame(content, size.width, size.height);
        waitFor(new Callable<Object>() {
            public Object call() throws Exception {
                if (activity.isFinishing() || ShadowAlertDialog.getLatestDialog() != null
                        && ShadowAlertDialog.getLatestDialog().isShowing()) {
                    return Boolean.TRUE;
                }
                shadowOf(camera).invokePreviewCallback(frame);
                return null;
            }
        });
        return activity;
    }

    /** An NV21 frame: the QR code as luminance on white, chroma neutral. */
    private static byte[] qrFrame(String content, int width, int height) throws Exception {
        int side = Math.min(width, height) / 2;
        BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, side, side,
                java.util.Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        byte[] yuv = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(yuv, (byte) 128);
        int x0 = (width - side) / 2, y0 = (height - side) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x >= x0 && x < x0 + side && y >= y0 && y < y0 + side && m.get(x - x0, y - y0);
                yuv[y * width + x] = (byte) (dark ? 16 : 235);
            }
        }
        return yuv;
    }

    private static TextureView findSurface(View v) {
        if (v instanceof TextureView) {
            return (TextureView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextureView s = findSurface(((ViewGroup) v).getChildAt(i));
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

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
