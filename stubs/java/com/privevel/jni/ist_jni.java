// Stand-in: the terminal vendor's JNI library (pure Java). The devices behind it are models:
// IdCardReader (a card file), PaperPrinter (journal file), PowerMcu (GPIO and power MCU from this
// machine's power-supply files), network state from this machine's interfaces, the SIM on the
// card-reader module of the serial stand-in, OcrEngine (what can be computed from the image). On
// "CB" (Bluetooth box) the box calls need the BluetoothControler link. Settings are system
// properties: ist.whoami (platform code, default "CH"), ist.idcard, ist.printer.*, ist.power_supply,
// ist.modem, ist.barcode (image the box scanner sees).
package com.privevel.jni;

import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.privevel.bluetooth.BluetoothControler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ist_jni {
    private static final String TAG = "ist_jni";
    private static final IdCardReader reader = new IdCardReader();
    private static byte[] photoBase64 = new byte[0];
    private static String imsi = "", signal = "", cell = "";
    private static final Map<String, String[]> simData = new HashMap<>();

    /* ---------- platform ---------- */

    public static String whoami() {
        return System.getProperty("ist.whoami", "CH");
    }

    public static String getVersion() {
        return "ist_jni stand-in 1.0";
    }

    /** The version tag (V1.2.3) found in the given module file, or "". */
    public static String getBinVersion(String binPath) {
        try {
            String s = new String(Files.readAllBytes(new File(binPath).toPath()), StandardCharsets.ISO_8859_1);
            Matcher m = Pattern.compile("[Vv]\\d+(\\.\\d+)+").matcher(s);
            return m.find() ? m.group() : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static void log(String s) {
        Log.d(TAG, s);
    }

    private static boolean linkDown() {
        return "CB".equalsIgnoreCase(whoami()) && BluetoothControler.getState() != 2;
    }

    /* ---------- GPIO and power MCU ---------- */

    public static int setGpio(int pin, int value) {
        return PowerMcu.setGpio(pin, value);
    }

    public static int getGpio(int pin) {
        return PowerMcu.getGpio(pin);
    }

    public static int I2COpenCamPower(Object o, String module) {
        return PowerMcu.setGpio(0, 0xFF);
    }

    public static int writeToDevice(String dev, byte[] data, int len) {
        File f = new File(dev);
        if (!f.exists()) return -1;
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data, 0, len);
            return len;
        } catch (Exception e) {
            return -1;
        }
    }

    public static int I2CBatteryInit(Object o) {
        return PowerMcu.setGpio(0, 17);
    }

    public static int readADC(Object o) {
        return PowerMcu.readAdc();
    }

    public static int I2CGetBatCDState(Object o) {
        return PowerMcu.chargeState();
    }

    public static int I2CGetBatDianYaAll(Object o) {
        return PowerMcu.rawVoltage();
    }

    public static int I2CGetBatCDDianLiu(Object o) {
        return PowerMcu.current(0);
    }

    public static int I2CGetBatFDDianLiu(Object o) {
        return PowerMcu.current(4);
    }

    public static int I2CSetCDDianLiu(Object o, int level) {
        return PowerMcu.setGpio(0, level);
    }

    /** "08 05 " and seven bytes taken from a hash of this device's identity, each followed by a space. */
    public static String I2CGetIISANumber(Object o) {
        String id = Build.SERIAL + Build.FINGERPRINT;
        try {
            id += new String(Files.readAllBytes(new File("/etc/machine-id").toPath()), StandardCharsets.US_ASCII);
        } catch (Exception e) {
        }
        StringBuilder sb = new StringBuilder("08 05 ");
        try {
            byte[] h = MessageDigest.getInstance("SHA-1").digest(id.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 7; i++) sb.append(String.format("%02X ", h[i] & 0xFF));
        } catch (Exception e) {
            return "08 05 00";
        }
        return sb.toString();
    }

    /* ---------- 3G and LAN ---------- */

    private static boolean cellular(String name) {
        return name.matches("(rmnet|ppp|wwan|ccmni|pdp).*");
    }

    private static int interfaceUp(boolean wantCellular) {
        try {
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!n.isUp() || n.isLoopback() || cellular(n.getName()) != wantCellular) continue;
                for (InetAddress a : Collections.list(n.getInetAddresses()))
                    if (!a.isLinkLocalAddress() && !a.isLoopbackAddress()) return 1;
            }
        } catch (Exception e) {
            Log.d(TAG, "interfaces", e);
        }
        return 0;
    }

    /** 1 when a cellular interface is up with an address; refreshes IMSI, signal and cell from the modem. */
    public static int get3gStat(Object o) {
        String dev = System.getProperty("ist.modem", "/dev/ttyUSB0");
        imsi = at(dev, "AT+CIMI", "(\\d{15})");
        signal = at(dev, "AT+CSQ", "\\+CSQ:\\s*(\\d+)");
        cell = at(dev, "AT+CREG?", "\\+CREG:[^\"]*\"[0-9A-Fa-f]+\",\\s*\"([0-9A-Fa-f]+)\"");
        return interfaceUp(true);
    }

    public static int getLanStat() {
        return interfaceUp(false);
    }

    public static String getCellID() {
        return cell;
    }

    public static String getIMSI() {
        return imsi;
    }

    public static String getSignalVal() {
        return signal;
    }

    public static String get3gQD(String tty) {
        return at(tty, "AT+CSQ", "\\+CSQ:\\s*(\\d+)");
    }

    /** One AT command to a modem device; the first group of pattern in its answer, or "" (no modem, no answer). */
    private static String at(String dev, String cmd, String pattern) {
        if (!new File(dev).exists()) return "";
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            Future<String> f = ex.submit(() -> {
                try (FileOutputStream out = new FileOutputStream(dev); FileInputStream in = new FileInputStream(dev)) {
                    out.write((cmd + "\r").getBytes(StandardCharsets.US_ASCII));
                    StringBuilder sb = new StringBuilder();
                    byte[] b = new byte[256];
                    int n;
                    while ((n = in.read(b)) > 0) {
                        sb.append(new String(b, 0, n, StandardCharsets.US_ASCII));
                        Matcher m = Pattern.compile(pattern).matcher(sb);
                        if (m.find()) return m.group(1);
                        if (sb.indexOf("ERROR") >= 0) return "";
                    }
                    return "";
                }
            });
            return f.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            return "";
        } finally {
            ex.shutdownNow();
        }
    }

    /* ---------- SIM (the card-reader module of the serial stand-in) ---------- */

    private static int simSeat = 1;

    /** Raw exchange with the card-reader module: the reply frame into recv; its length, or -1 with no reply. */
    public static int sendAndRecv(Object o, String name, int tryTime, byte[] send, byte[] recv, int waitLen) {
        byte[] r = device.cardreader.CardReaderModule.exchange(send);
        if (r.length == 0 || (r[0] & 0xFF) != r.length - 1) return -1;
        int n = Math.min(r.length, recv.length);
        System.arraycopy(r, 0, recv, 0, n);
        return n;
    }

    private static byte[] module(int... b) {
        byte[] f = new byte[b.length + 1];
        f[0] = (byte) b.length;
        for (int i = 0; i < b.length; i++) f[i + 1] = (byte) b[i];
        return device.cardreader.CardReaderModule.exchange(f);
    }

    /** An APDU to the powered SIM: the response data, or null unless the status is 9000 / 9Fxx. */
    private static byte[] apdu(int... a) {
        int[] f = new int[a.length + 1];
        f[0] = 4;
        System.arraycopy(a, 0, f, 1, a.length);
        byte[] r = module(f);
        if (r.length < 3 || (r[0] & 0xFF) != r.length - 1) return null;
        int sw1 = r[r.length - 2] & 0xFF, sw2 = r[r.length - 1] & 0xFF;
        if (!(sw1 == 0x90 && sw2 == 0) && sw1 != 0x9F) return null;
        return r.length > 3 ? java.util.Arrays.copyOfRange(r, 2, r.length - 2) : new byte[0];
    }

    /** Selects the path from the MF and reads len bytes of the EF; null on any failure. */
    private static byte[] readEf(int len, int... path) {
        for (int fid : path) if (apdu(0xA0, 0xA4, 0, 0, 2, fid >> 8, fid & 0xFF) == null) return null;
        byte[] d = apdu(0xA0, 0xB0, 0, 0, len);
        return d == null || d.length != len ? null : d;
    }

    private static String swappedDigits(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(Character.forDigit(x & 0x0F, 16)).append(Character.forDigit((x >> 4) & 0x0F, 16));
        return sb.toString().toUpperCase();
    }

    /** Powers the SIM in the reader on: 0, or -1 with no card (-9 with the box link down). */
    public static int I2CPowerOnSIM(Object o) {
        if (linkDown()) return -9;
        byte[] r = module(1, simSeat);
        if (r.length != 2 || r[0] != 1) return -1;
        r = module(1, 3);
        return r.length > 5 && (r[0] & 0xFF) == r.length - 1 ? 0 : -1;
    }

    public static int I2CPowerOffSIM(Object o) {
        byte[] r = module(1, 4);
        return r.length == 2 && r[1] == 4 ? 0 : -1;
    }

    /** The ICCID of the SIM in the slot (EF 2FE2, trailing F dropped), or "-1". */
    public static String I2CReadSIMCCID(Object o, int slot) {
        if (slot != simSeat && !seat(slot)) return "-1";
        byte[] d = readEf(10, 0x3F00, 0x2FE2);
        return d == null ? "-1" : swappedDigits(d).replace("F", "");
    }

    /** The IMSI of the SIM in the slot (EF 6F07: 08 9d1 d3d2 ...), or "-1" when unreadable or blank. */
    public static String I2CReadSIMIMSI(Object o, int slot) {
        if (slot != simSeat && !seat(slot)) return "-1";
        byte[] d = readEf(9, 0x3F00, 0x7F20, 0x6F07);
        if (d == null || d[0] != 8) return "-1";
        String s = swappedDigits(d);
        return s.startsWith("809") ? s.substring(3) : "-1";
    }

    private static boolean seat(int slot) {
        if (slot != 1 && slot != 2) return false;
        simSeat = slot;
        return module(1, slot).length == 2 && I2CPowerOnSIM(null) == 0;
    }

    /** Writes the data for the SIM in the reader (kept per ICCID; nothing reads it back): 0, or -1 with no SIM. */
    public static int I2CWriteSIMData(Object o, int sn, String pakName, String urlTail, String authenCode) {
        if (I2CPowerOnSIM(o) < 0) return -1;
        String iccid = I2CReadSIMCCID(o, simSeat);
        if (iccid.startsWith("-")) return -1;
        simData.put(iccid, new String[]{String.valueOf(sn), pakName, urlTail, authenCode});
        return 0;
    }

    /* ---------- Bluetooth box ---------- */

    public static void cbInitBlue() {
        Log.d(TAG, "cbInitBlue");
    }

    public static int getHzStat() {
        return BluetoothControler.getState();
    }

    /** The box scanner: decodes the barcode in the image ist.barcode; null with the link down or nothing read. */
    public static String cbReadBarCode() {
        if (linkDown()) return null;
        String img = System.getProperty("ist.barcode");
        if (img == null || !new File(img).isFile()) return null;
        try {
            nu.pattern.OpenCV.loadLocally();
            org.opencv.core.Mat m = org.opencv.imgcodecs.Imgcodecs.imread(img, org.opencv.imgcodecs.Imgcodecs.IMREAD_GRAYSCALE);
            if (m.empty()) return null;
            byte[] gray = new byte[(int) m.total()];
            m.get(0, 0, gray);
            com.google.zxing.LuminanceSource src = new com.google.zxing.PlanarYUVLuminanceSource(gray, m.cols(), m.rows(),
                    0, 0, m.cols(), m.rows(), false);
            return new com.google.zxing.MultiFormatReader().decode(
                    new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(src))).getText();
        } catch (Exception e) {
            return null;
        }
    }

    /* ---------- ID card reader ---------- */

    /** Reads the card; the photo goes to getIdCardPhotoDir()/zp.bmp. 0 or a negative code (-9 box link down). */
    public static int readIdCard() {
        if (linkDown()) return -9;
        photoBase64 = new byte[0];
        int r = reader.read();
        if (r < 0) return r;
        byte[] bmp = IdCardReader.wltToBmp(reader.photo());
        IdCardReader.writeFile(new File(getIdCardPhotoDir(), "zp.bmp"), bmp);
        photoBase64 = Base64.encode(bmp, Base64.NO_WRAP);
        return 0;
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

    /** Base64 text of the last photo BMP into out; the count written, 0 when there is none. */
    public static int getIdcBase64(byte[] out) {
        int n = Math.min(out.length, photoBase64.length);
        System.arraycopy(photoBase64, 0, out, 0, n);
        return n;
    }

    /** /sdcard (external storage) on the box, /tmp on the terminal. */
    public static String getIdCardPhotoDir() {
        return "CB".equalsIgnoreCase(whoami()) ? Environment.getExternalStorageDirectory().getPath() : "/tmp";
    }

    public static void setIdCardFyj(int val) {
        OcrEngine.photocopyCheck = val;
    }

    /* ---------- OCR ---------- */

    public static int doOcr(String img) {
        return OcrEngine.idCard(img, null);
    }

    public static int doOcrNew(String img, int side, String extDir, Object ctx) {
        return OcrEngine.idCard(img, extDir);
    }

    public static byte[] getOcrTxt1() {
        return OcrEngine.text;
    }

    public static int parseImageA4(String file, int nResX, String extDir, Object ctx, int degree) {
        return OcrEngine.document(file, extDir, degree);
    }

    public static int parseYz(String file, String extDir, Object ctx) {
        return OcrEngine.seal(file, extDir);
    }

    public static byte[] getErrStr() {
        try {
            return OcrEngine.errStr.getBytes("GBK");
        } catch (Exception e) {
            return new byte[0];
        }
    }

    public static boolean signed() { return OcrEngine.signed; }

    // Fields that only a recognition engine could read: empty, or -1 / false.
    public static String getCompany() { return ""; }
    public static byte[] getBusinessInfo() { return null; }
    public static int getBusinessId() { return -1; }
    public static String getTitle() { return null; }
    public static String getNumber() { return ""; }
    public static boolean businessIsOk(int jgdm, int cz, int dz, int xb, int shehui, int check, int bg) { return false; }
    public static int sldORxy() { return -1; }
    public static int getLicenseType() { return -1; }
    public static String getLicenseId() { return ""; }
    public static String getLicenseName() { return ""; }
    public static String getLicenseCode() { return ""; }

    /* ---------- box printer ---------- */

    public static int cbPrtSetFontSize(int size) {
        if (linkDown()) return -1;
        PaperPrinter.get().fontSize = size;
        return 0;
    }

    public static int cbPrtSetSpacing(int charSpace, int lineSpace, int mode) {
        if (linkDown()) return -1;
        PaperPrinter p = PaperPrinter.get();
        p.charSpacing = charSpace;
        p.lineSpacing = lineSpace;
        return 0;
    }

    public static int cbPrtReadBlackVal(int[] valid, int[] val) {
        return linkDown() ? -1 : PaperPrinter.get().readBlackVal(valid, val);
    }

    public static int cbPrtWriteBlackMark(int clear) {
        return linkDown() ? -1 : PaperPrinter.get().writeBlackMark(clear);
    }

    public static int cbPrtFeed(int lines) {
        return linkDown() ? -1 : PaperPrinter.get().feed(lines);
    }

    public static int cbPrtGotoBlack(int mode) {
        return linkDown() ? -1 : PaperPrinter.get().gotoBlack();
    }

    public static int cbPrtGetBlackLines() {
        return linkDown() ? -1 : PaperPrinter.get().blackLines();
    }

    /** 0 printed, 1 no paper, negative error. */
    public static int printString(Object o, String s) {
        return linkDown() ? -1 : PaperPrinter.get().print(s);
    }
}
