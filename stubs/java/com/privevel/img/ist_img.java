// Stand-in: the vendor's ID-card image OCR library. Parameters are kept in the order they are set
// (repeated keys stay); recognition is the OcrEngine stand-in shared with ist_jni (what can be
// computed from the image; no text without a recognition engine).
package com.privevel.img;

import com.privevel.jni.ist_jni;

import java.util.ArrayList;
import java.util.List;

public class ist_img {
    static final List<String[]> params = new ArrayList<>();
    static String sdkSn;

    public static int setOcr(String key, String value) {
        params.add(new String[]{key, value});
        return 0;
    }

    public static int setTo(String sn) {
        sdkSn = sn;
        return 0;
    }

    public static int doOcr(String img) {
        return ist_jni.doOcr(img);
    }

    public static byte[] getOcrTxt1() {
        return ist_jni.getOcrTxt1();
    }
}
