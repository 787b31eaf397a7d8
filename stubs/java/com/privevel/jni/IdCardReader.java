// Stand-in: the second-generation ID card reader behind ist_jni and istusb. The "card on the
// reader" is a file (system property ist.idcard, default <external storage>/ist/idcard.bin): the
// 256-byte text block of the card (UTF-16LE, space-padded: name 0-29, sex 30-31, nation 32-35,
// birth 36-51, address 52-121, number 122-157, authority 158-187, valid from 188-203, to 204-219),
// then the 1024-byte WLT photo block, then optionally the new-address text (UTF-16LE). No file
// means no card. The photo is made with the WLT pixel rule shared by all WLT decoders of the code
// base (wltToBmp).
package com.privevel.jni;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class IdCardReader {
    public static final int TEXT_LEN = 256, PHOTO_LEN = 1024;
    public static final int ERR_NO_CARD = -2, ERR_BAD_CARD = -3;
    private static final int[][] FIELDS = {{0, 30}, {30, 2}, {32, 4}, {36, 16}, {52, 70}, {122, 36},
            {158, 30}, {188, 16}, {204, 16}};
    public static final int NAME = 0, SEX = 1, NATION = 2, BIRTH = 3, ADDR = 4, NUMBER = 5, AUTHORITY = 6,
            START = 7, END = 8;

    private byte[] card;

    public static File cardFile() {
        String p = System.getProperty("ist.idcard");
        return p != null ? new File(p) : new File(Environment.getExternalStorageDirectory(), "ist/idcard.bin");
    }

    /** Reads the card on the reader: 0, or ERR_NO_CARD / ERR_BAD_CARD. */
    public int read() {
        card = null;
        File f = cardFile();
        if (!f.isFile()) return ERR_NO_CARD;
        try {
            byte[] b = Files.readAllBytes(f.toPath());
            if (b.length < TEXT_LEN + PHOTO_LEN) return ERR_BAD_CARD;
            card = b;
            return 0;
        } catch (IOException e) {
            return ERR_BAD_CARD;
        }
    }

    public byte[] field(int i) {
        if (card == null) return new byte[0];
        return Arrays.copyOfRange(card, FIELDS[i][0], FIELDS[i][0] + FIELDS[i][1]);
    }

    public byte[] newAddress() {
        if (card == null) return new byte[0];
        return Arrays.copyOfRange(card, TEXT_LEN + PHOTO_LEN, card.length);
    }

    public byte[] photo() {
        if (card == null) return new byte[0];
        return Arrays.copyOfRange(card, TEXT_LEN, TEXT_LEN + PHOTO_LEN);
    }

    /**
     * The WLT pixel rule: a 102x126 24-bit BMP (rows bottom-up, 306 bytes padded to 308, 38862
     * bytes) whose pixel k, counted row by row from the top left, is gray enc[k % enc.length].
     */
    public static byte[] wltToBmp(byte[] enc) {
        final int w = 102, h = 126, row = 308, size = 54 + row * h;
        byte[] bmp = new byte[size];
        bmp[0] = 'B';
        bmp[1] = 'M';
        le(bmp, 2, size);
        le(bmp, 10, 54);
        le(bmp, 14, 40);
        le(bmp, 18, w);
        le(bmp, 22, h);
        bmp[26] = 1;
        bmp[28] = 24;
        le(bmp, 34, row * h);
        for (int y = 0; y < h; y++) {
            int o = 54 + (h - 1 - y) * row;
            for (int x = 0; x < w; x++) {
                byte g = enc[(y * w + x) % enc.length];
                bmp[o + 3 * x] = g;
                bmp[o + 3 * x + 1] = g;
                bmp[o + 3 * x + 2] = g;
            }
        }
        return bmp;
    }

    private static void le(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >> (8 * i));
    }

    /** Puts a card on the reader: the nine text fields in block order, the photo block, the new address. */
    public static boolean putCard(File f, String[] text, byte[] photo, String newAddress) {
        byte[] b = new byte[TEXT_LEN + PHOTO_LEN];
        for (int i = 0; i < TEXT_LEN; i += 2) b[i] = ' ';
        for (int i = 0; i < FIELDS.length && i < text.length; i++) {
            byte[] t = text[i].getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
            System.arraycopy(t, 0, b, FIELDS[i][0], Math.min(t.length, FIELDS[i][1]));
        }
        System.arraycopy(photo, 0, b, TEXT_LEN, Math.min(photo.length, PHOTO_LEN));
        byte[] na = newAddress == null ? new byte[0] : newAddress.getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
        byte[] all = Arrays.copyOf(b, b.length + na.length);
        System.arraycopy(na, 0, all, b.length, na.length);
        f.getParentFile().mkdirs();
        return writeFile(f, all);
    }

    public static boolean writeFile(File f, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
