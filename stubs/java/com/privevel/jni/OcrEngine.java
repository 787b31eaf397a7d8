// Stand-in: the OCR engine behind ist_jni and ist_img. Text recognition needs an engine and its
// language data, which are not here: the stand-in does what can be computed from the image (decode,
// rotation, colourless "photocopy" check, red seal circles through the project's own
// OcrMoudle.getMatCircleJgdm) and answers NO_ENGINE with empty text where recognition is needed.
// Its settings come from the copied config <ext>/istOcrSdk/istfc.xml (shipped as an asset).
package com.privevel.jni;

import android.os.Environment;

import com.valratra.pub.OcrMoudle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class OcrEngine {
    public static final int NO_FILE = -11, NO_CONFIG = -12, BAD_IMAGE = -13, NO_ENGINE = -1000, PHOTOCOPY = -2000;

    static String errStr = "";
    static byte[] text = new byte[0];
    static boolean signed;
    static int photocopyCheck;

    static int fail(int code, String why) {
        errStr = "ERR:" + why;
        text = new byte[0];
        return code;
    }

    static String cfgDir(String extDir) {
        return (extDir != null ? extDir : Environment.getExternalStorageDirectory().getPath()) + "/istOcrSdk";
    }

    /** Attribute of the config, or def when the element or attribute is absent. */
    static double cfg(String xml, String element, String attr, double def) {
        Matcher m = Pattern.compile("<" + element + "\\b[^>]*\\b" + attr + "=\"([-0-9.]+)\"").matcher(xml);
        return m.find() ? Double.parseDouble(m.group(1)) : def;
    }

    /** Loads the image with the config; fails with a code set in errStr (returned as a negative Mat rows marker). */
    static Mat load(String img, String extDir, String[] xml, int[] code) {
        signed = false;
        File f = new File(img == null ? "" : img);
        if (!f.isFile() || f.length() == 0) { code[0] = fail(NO_FILE, "file not exists! " + img); return null; }
        File cfg = new File(cfgDir(extDir), "istfc.xml");
        if (!cfg.isFile() || !new File(cfgDir(extDir), "idc.dat").isFile()) {
            code[0] = fail(NO_CONFIG, "cfg file error!");
            return null;
        }
        try {
            xml[0] = new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            code[0] = fail(NO_CONFIG, "cfg file error!");
            return null;
        }
        nu.pattern.OpenCV.loadLocally();
        Mat m = Imgcodecs.imread(img, Imgcodecs.IMREAD_COLOR);
        if (m.empty()) { code[0] = fail(BAD_IMAGE, "image cannot be decoded: " + img); return null; }
        return m;
    }

    static boolean colourless(Mat bgr, String xml) {
        Mat hsv = new Mat();
        Imgproc.cvtColor(bgr, hsv, Imgproc.COLOR_BGR2HSV);
        return Core.mean(hsv).val[1] < cfg(xml, "photocopy", "maxSaturation", 20);
    }

    /** Red seal circles: red pixels as a mask, then the project's own circle finder. */
    static boolean seal(Mat bgr, String xml) {
        Mat hsv = new Mat(), low = new Mat(), high = new Mat(), red = new Mat();
        Imgproc.cvtColor(bgr, hsv, Imgproc.COLOR_BGR2HSV);
        double s = cfg(xml, "seal", "minSaturation", 80), v = cfg(xml, "seal", "minValue", 80);
        Core.inRange(hsv, new Scalar(0, s, v), new Scalar(10, 255, 255), low);
        Core.inRange(hsv, new Scalar(160, s, v), new Scalar(180, 255, 255), high);
        Core.bitwise_or(low, high, red);
        if (Core.countNonZero(red) == 0) return false;
        Imgproc.GaussianBlur(red, red, new org.opencv.core.Size(9, 9), 2);
        float[] x = new float[1], y = new float[1], r = new float[1];
        return OcrMoudle.getMatCircleJgdm(red, x, y, r) == 1 && r[0] >= cfg(xml, "seal", "minRadius", 10);
    }

    static Mat rotate(Mat m, int degree) {
        int code = degree == 90 ? Core.ROTATE_90_CLOCKWISE : degree == 180 ? Core.ROTATE_180
                : degree == 270 ? Core.ROTATE_90_COUNTERCLOCKWISE : -1;
        if (code < 0) return m;
        Mat out = new Mat();
        Core.rotate(m, out, code);
        return out;
    }

    /** ID-card side: photocopy check when asked for, else no engine. */
    static int idCard(String img, String extDir) {
        String[] xml = new String[1];
        int[] code = new int[1];
        Mat m = load(img, extDir, xml, code);
        if (m == null) return code[0];
        if (photocopyCheck != 0 && colourless(m, xml[0])) return fail(PHOTOCOPY, "fuyinjian");
        return fail(NO_ENGINE, "no recognition engine");
    }

    /** A document page: rotated by its degree, seal found, no engine for the text. */
    static int document(String img, String extDir, int degree) {
        String[] xml = new String[1];
        int[] code = new int[1];
        Mat m = load(img, extDir, xml, code);
        if (m == null) return code[0];
        signed = seal(rotate(m, degree), xml[0]);
        return fail(NO_ENGINE, "no recognition engine");
    }

    /** Seal parse: only the seal is found; 0 when the image was examined. */
    static int seal(String img, String extDir) {
        String[] xml = new String[1];
        int[] code = new int[1];
        Mat m = load(img, extDir, xml, code);
        if (m == null) return code[0];
        signed = seal(m, xml[0]);
        errStr = "";
        text = new byte[0];
        return 0;
    }
}
