// Stand-in: the vendor's ID-card image OCR library. The OCR parameters are taken and not used (the
// stand-in has no engine to tune); setTo, the SDK serial (licence) check, refuses every serial, since
// none can be verified here; recognition is the OcrEngine stand-in shared with ist_jni (what can be
// computed from the image; no text without a recognition engine).
package com.privevel.img;

import com.privevel.jni.ist_jni;

public class ist_img {
    public static int setOcr(String key, String value) {
        return 0;
    }

    /** The SDK serial check: always refused (-1). */
    public static int setTo(String sn) {
        return -1;
    }

    public static int doOcr(String img) {
        return ist_jni.doOcr(img);
    }

    public static byte[] getOcrTxt1() {
        return ist_jni.getOcrTxt1();
    }
}
