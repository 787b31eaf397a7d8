// Stand-in: the vendor's USB ID-card reader of the box module. It reads the same card file as the
// on-board reader (IdCardReader: system property ist.idcard); the photo block is handed out raw (WLT)
// for IDCReaderSDK to decode.
package com.privevel.usb;

import com.privevel.jni.IdCardReader;

import java.nio.charset.StandardCharsets;

public class istusb {
    private static final IdCardReader reader = new IdCardReader();
    private static boolean open;

    public static int ysbIdCardOpen() {
        int r = reader.read();
        open = r == 0;
        return r;
    }

    public static void ysbIdCardClose() {
        open = false;
    }

    public static byte[] getIdName() { return reader.field(IdCardReader.NAME); }
    public static byte[] getIdSex() { return reader.field(IdCardReader.SEX); }
    public static byte[] getIdNation() { return reader.field(IdCardReader.NATION); }
    public static byte[] getIdBirth() { return reader.field(IdCardReader.BIRTH); }
    public static byte[] getIdAddr() { return reader.field(IdCardReader.ADDR); }
    public static byte[] getIdNbr() { return reader.field(IdCardReader.NUMBER); }
    public static byte[] getIdGA() { return reader.field(IdCardReader.AUTHORITY); }
    public static byte[] getIdStart() { return reader.field(IdCardReader.START); }
    public static byte[] getIdEnd() { return reader.field(IdCardReader.END); }
    public static byte[] getIdNewAddr() { return reader.newAddress(); }
    public static byte[] getIdPhoto() { return reader.photo(); }

    /** The module's data for the decoder: the reader's id, present only while a card is open. */
    public static byte[] getIdLicData() {
        return open ? ("ysb:" + IdCardReader.cardFile().getName()).getBytes(StandardCharsets.US_ASCII) : null;
    }
}
