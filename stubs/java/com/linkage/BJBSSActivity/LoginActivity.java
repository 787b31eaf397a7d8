// Stand-in: the vendor's audio-jack USB key (a plain class, not an Activity: the SDK builds it with
// new). The key holds a serial number, a PIN and a "PIN required" flag, kept in a small properties
// file (system property ist.audiokey, default <external storage>/audiokey.properties); a new key
// gets a random serial number, no PIN and the flag off. 0 = success.
package com.linkage.BJBSSActivity;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;

public class LoginActivity {
    public static final long OK = 0, WRONG_PIN = 1, BAD_ARGUMENT = 2, KEY_ERROR = 3;
    private final SecureRandom random = new SecureRandom();

    private static File keyFile() {
        String p = System.getProperty("ist.audiokey");
        return p != null ? new File(p) : new File(Environment.getExternalStorageDirectory(), "audiokey.properties");
    }

    private Properties key() {
        Properties p = new Properties();
        File f = keyFile();
        try (FileInputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (Exception e) {
            byte[] sn = new byte[8];
            random.nextBytes(sn);
            StringBuilder sb = new StringBuilder();
            for (byte b : sn) sb.append(String.format("%02X", b & 0xFF));
            p.setProperty("sn", sb.toString());
            p.setProperty("pin", "");
            p.setProperty("pinRequired", "false");
            save(p);
        }
        return p;
    }

    private boolean save(Properties p) {
        File f = keyFile();
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            p.store(out, "audio key");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean pinMatches(Properties p, byte[] pin, long len) {
        if (pin == null || len < 0 || len > pin.length) return false;
        return Arrays.equals(Arrays.copyOf(pin, (int) len), p.getProperty("pin").getBytes(StandardCharsets.UTF_8));
    }

    private static long copySn(Properties p, byte[] sn, long[] snLen) {
        byte[] s = p.getProperty("sn").getBytes(StandardCharsets.US_ASCII);
        if (sn == null || sn.length < s.length || snLen == null) return BAD_ARGUMENT;
        System.arraycopy(s, 0, sn, 0, s.length);
        snLen[0] = s.length;
        return OK;
    }

    public long getSN(byte[] pin, long[] pinLen, byte[] sn, long[] snLen) {
        Properties p = key();
        if (Boolean.parseBoolean(p.getProperty("pinRequired"))
                && !pinMatches(p, pin, pinLen == null ? -1 : pinLen[0])) return WRONG_PIN;
        return copySn(p, sn, snLen);
    }

    public long getSNByPin(byte[] pin, long len, byte[] sn, long[] snLen) {
        Properties p = key();
        if (!pinMatches(p, pin, len)) return WRONG_PIN;
        return copySn(p, sn, snLen);
    }

    public long getRandom(byte[] out, long len) {
        if (out == null || len < 0 || len > out.length) return BAD_ARGUMENT;
        byte[] r = new byte[(int) len];
        random.nextBytes(r);
        System.arraycopy(r, 0, out, 0, r.length);
        return OK;
    }

    public long resetPassword(byte[] pwd, long len) {
        if (pwd == null || len < 0 || len > pwd.length) return BAD_ARGUMENT;
        Properties p = key();
        p.setProperty("pin", new String(pwd, 0, (int) len, StandardCharsets.UTF_8));
        return save(p) ? OK : KEY_ERROR;
    }

    public long isOpenPassword(int onOff) {
        Properties p = key();
        p.setProperty("pinRequired", String.valueOf(onOff != 0));
        return save(p) ? OK : KEY_ERROR;
    }

    public long releaseAudioResource() {
        return OK;
    }
}
