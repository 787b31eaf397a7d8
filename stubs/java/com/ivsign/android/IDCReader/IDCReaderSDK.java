// Stand-in: the vendor's WLT photo decoder. wltInit needs its files (license.lic and base.dat) in the
// given folder; wltGetBMP writes zp.bmp there by the WLT pixel rule shared by all WLT decoders of the
// code base (IdCardReader.wltToBmp). The real WLT compression is not reproduced.
package com.ivsign.android.IDCReader;

import com.privevel.jni.IdCardReader;

import java.io.File;

public class IDCReaderSDK {
    private static File dir;

    public static int wltInit(String path) {
        File d = new File(path);
        if (!new File(d, "license.lic").isFile() || !new File(d, "base.dat").isFile()) {
            dir = null;
            return -1;
        }
        dir = d;
        return 0;
    }

    /** 1 when zp.bmp was written. */
    public static int wltGetBMP(byte[] wlt, byte[] lic) {
        if (dir == null || wlt == null || wlt.length == 0 || lic == null || lic.length == 0) return -1;
        return IdCardReader.writeFile(new File(dir, "zp.bmp"), IdCardReader.wltToBmp(wlt)) ? 1 : -2;
    }
}
