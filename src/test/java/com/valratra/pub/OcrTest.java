/*
 * Draws synthetic pages with OpenCV into a temporary external-storage root and runs them through
 * IDCardImage and OcrMoudle. It checks return codes, error strings, the files the SDK writes under
 * istOcrSdk, and the circle and JPEG helpers. setUp redirects external storage before any SDK
 * call. clear() resets ist.whoami and the photocopy check held by the IDCardImage singleton, since
 * otherwise both would carry into the next test.
 */
package com.valratra.pub;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** ID-card and document OCR through the OCR stand-in, and the OpenCV helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OcrTest {
    // one storage for the class: the SDK's singletons keep the paths they were made with
    @ClassRule public static TemporaryFolder storage = new TemporaryFolder();
    private Context ctx;
    private File dir;

    @Before
    public void setUp() {
        nu.pattern.OpenCV.loadLocally();
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ctx = RuntimeEnvironment.getApplication();
        dir = Environment.getExternalStorageDirectory();
    }

    @After
    public void clear() {
        System.clearProperty("ist.whoami");
        IDCardImage.getInstance().SetIdCardFyj(0);
    }

    /** A pale blue page with red rings (seals) at the given centres, or a grey one with dark discs. */
    private String page(String name, boolean colour, int... centres) {
        // The page is 1200 rows by 1600 columns. Scalar is in OpenCV's BGR order, so the colour
        // page has its blue channel highest and the rings are pure red.
        Mat m = new Mat(1200, 1600, CvType.CV_8UC3, colour ? new Scalar(235, 215, 190) : new Scalar(230, 230, 230));
        for (int i = 0; i < centres.length; i += 2)
            Imgproc.circle(m, new Point(centres[i], centres[i + 1]), 160, colour ? new Scalar(0, 0, 255) : new Scalar(20, 20, 20), colour ? 8 : -1);
        String path = new File(dir, name).getPath();
        assertTrue(Imgcodecs.imwrite(path, m));
        return path;
    }

    @Test
    public void idCardFrontHasNoEngineButPhotocopyIsCaught() {
        String card = page("card.jpg", true);
        assertNull(IDCardImage.getInstance().getFrontInfo(ctx, card));
        assertEquals("ERR:no recognition engine", OcrMoudle.getInstance().getErrStr());
        assertTrue(new File(dir, "istOcrSdk/istfc.xml").isFile());

        System.setProperty("ist.whoami", "CB");
        IDCardImage.getInstance().SetIdCardFyj(1);
        assertNull(IDCardImage.getInstance().getFrontInfo(ctx, card));
        // With ist.whoami CB and the check on, the colour page still gives null while the grey
        // page is rejected with code -2000. A missing file gives code -11.
        assertEquals("ERROR: CODE=-2000 fuyinjian", IDCardImage.getInstance().getFrontInfo(ctx, page("copy.jpg", false)));
        assertTrue(IDCardImage.getInstance().getFrontInfo(ctx, dir + "/none.jpg").startsWith("ERROR: CODE=-11"));
    }

    @Test
    public void backSideWritesItsBinaryImages() {
        assertNull(IDCardImage.getInstance().getBackInfo(ctx, page("back.jpg", true)));
        Mat bin = Imgcodecs.imread(new File(dir, "binary.jpg").getPath(), Imgcodecs.IMREAD_GRAYSCALE);
        assertEquals(400, bin.cols());
        // binary.jpg is written at a quarter of the 1600 by 1200 page in each direction.
        assertEquals(300, bin.rows());
    }

    @Test
    public void documentCopiesConfigAndFindsSeal() {
        IDCardImage.getInstance().CheckCfg(RuntimeEnvironment.getApplication());
        // Removing the copied folder shows that parseImageA4 puts idc.dat back by itself, without
        // another CheckCfg call.
        for (File f : new File(dir, "istOcrSdk").listFiles()) f.delete();
        assertTrue(new File(dir, "istOcrSdk").delete());
        assertEquals(-1000, OcrMoudle.getInstance().parseImageA4(ctx, page("a4.jpg", true, 1200, 800), 1600));
        assertTrue(new File(dir, "istOcrSdk/idc.dat").isFile());
        // signed() reports the seal of the latest parse: true after the page with a red ring at
        // (1200, 800), and false after the plain page.
        assertTrue(OcrMoudle.getInstance().signed());
        assertEquals("", OcrMoudle.getInstance().parseYz(ctx, page("plain.jpg", true)));
        assertFalse(OcrMoudle.getInstance().signed());
        assertEquals(-11, OcrMoudle.getInstance().parseImageA4(ctx, dir + "/none.jpg", 800));
        assertEquals("ERR:file not exists! " + dir + "/none.jpg", OcrMoudle.getInstance().parseYz(ctx, dir + "/none.jpg"));
    }

    @Test
    public void circleHelpersAndJpeg() {
        Mat gray = Imgcodecs.imread(page("two.jpg", false, 400, 600, 1200, 600), Imgcodecs.IMREAD_GRAYSCALE);
        Imgproc.GaussianBlur(gray, gray, new org.opencv.core.Size(9, 9), 2);
        float[] x = {0}, y = {0}, r = {0}, x2 = {0}, y2 = {0}, r2 = {0};
        // The first three slots get the disc at x 1200 and the last three the disc at x 400.
        // Centres are checked to within 5 pixels and the radius of 160 to within 8.
        OcrMoudle.getMatCircle(gray, x, y, r, x2, y2, r2);
        assertEquals(1200, x[0], 5);
        assertEquals(400, x2[0], 5);
        assertEquals(1, OcrMoudle.getMatCircleCnt(gray, x, y, r));
        assertEquals(400, x[0], 5);
        assertEquals(160, r[0], 8);

        OcrMoudle.getInstance().saveJpg(new File(dir, "two.jpg").getPath(), dir + "/small.jpg", 80);
        Mat small = Imgcodecs.imread(dir + "/small.jpg");
        // saveJpg scales the 1600 by 1200 page to 800 rows, and 1600 * 800 / 1200 = 1066.67 is cut
        // to 1066 columns.
        assertEquals(1066, small.cols());
        assertEquals(800, small.rows());
    }
}
