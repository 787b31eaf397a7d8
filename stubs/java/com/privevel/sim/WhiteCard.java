// Stand-in: one blank ("white") SIM card on the personalisation reader, shared by the four vendor
// card classes istSimCardQHYDSCS/ZEP/WDS/DYK. The card comes from a profile file (system property
// ist.whitecard, a properties file: serial = serial file, its 9th character the card type digit;
// key = authentication key in hex; version). No file, no card. Authentication: GetRandNum issues a
// challenge, the host sends DES(key cut or zero-padded to 8 bytes, challenge), the card compares it
// with its own key's answer. Personalize needs that authentication and stores the value by index:
// 1 = ICCID (EF 2FE2, nibble-swapped BCD, F-padded), 2 = IMSI (EF 6F07, 08 9d1 d3d2 ...), other
// indexes are kept as given. The meaning of other indexes is not known.
package com.privevel.sim;

import java.io.FileInputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class WhiteCard {
    private static WhiteCard card;
    private static String loadedFrom;

    final String serial, version;
    final byte[] key;
    byte[] challenge;
    boolean authenticated;
    byte[] ef2fe2, ef6f07;
    final Map<Integer, String> other = new HashMap<>();

    private WhiteCard(Properties p) {
        serial = p.getProperty("serial", "");
        version = p.getProperty("version", "");
        key = hex(p.getProperty("key", ""));
    }

    /** The card on the reader, or null; a changed profile path puts a new card on the reader. */
    static synchronized WhiteCard get() {
        String path = System.getProperty("ist.whitecard");
        if (path == null) return card = null;
        if (card == null || !path.equals(loadedFrom)) {
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(path)) {
                p.load(in);
            } catch (Exception e) {
                return card = null;
            }
            card = new WhiteCard(p);
            loadedFrom = path;
        }
        return card;
    }

    /** The card when its type digit is the given one (a vendor class refuses other cards). */
    static WhiteCard of(int type) {
        WhiteCard c = get();
        if (c == null || c.serial.length() < 9) return null;
        int t = Character.digit(c.serial.charAt(8), 16);
        if (type == 10 ? t == 4 || t == 7 || t == 8 : t != type) return null;
        return c;
    }

    /** The calls of the four vendor classes, each on the card of its own type: 1 = success, 0 = failure. */
    static int version(int type, String[] out) {
        WhiteCard c = of(type);
        if (c == null) return 0;
        out[0] = c.version;
        return 1;
    }

    static int randNum(int type, String[] out) {
        WhiteCard c = of(type);
        return c == null ? 0 : c.randNum(out);
    }

    static int authenticate(int type, String random, byte[] key) {
        WhiteCard c = of(type);
        return c == null ? 0 : c.authenticate(random, key);
    }

    static int iccid(int type, String[] out) {
        WhiteCard c = of(type);
        return c == null ? 0 : c.iccid(out);
    }

    static int imsi(int type, String[] out) {
        WhiteCard c = of(type);
        return c == null ? 0 : c.imsi(out);
    }

    static int personalize(int type, int index, String value) {
        WhiteCard c = of(type);
        return c == null ? 0 : c.personalize(index, value);
    }

    int randNum(String[] out) {
        challenge = new byte[8];
        new SecureRandom().nextBytes(challenge);
        authenticated = false;
        out[0] = hex(challenge);
        return 1;
    }

    int authenticate(String random, byte[] hostKey) {
        authenticated = challenge != null && hex(challenge).equalsIgnoreCase(random)
                && java.util.Arrays.equals(des(hostKey, challenge), des(key, challenge));
        challenge = null;
        return authenticated ? 1 : 0;
    }

    int personalize(int index, String value) {
        if (!authenticated || value == null) return 0;
        if (index == 1) {
            if (!value.matches("\\d{19,20}")) return 0;
            ef2fe2 = swapped((value + "FFFF").substring(0, 20));
        } else if (index == 2) {
            if (!value.matches("\\d{15}")) return 0;
            ef6f07 = new byte[9];
            ef6f07[0] = 8;
            System.arraycopy(swapped("9" + value), 0, ef6f07, 1, 8);
        } else {
            other.put(index, value);
        }
        return 1;
    }

    int iccid(String[] out) {
        if (ef2fe2 == null) return 0;
        out[0] = unswapped(ef2fe2).replace("F", "");
        return 1;
    }

    int imsi(String[] out) {
        if (ef6f07 == null) return 0;
        out[0] = unswapped(ef6f07).substring(3);
        return 1;
    }

    static byte[] des(byte[] k, byte[] data) {
        try {
            byte[] k8 = java.util.Arrays.copyOf(k, 8);
            Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k8, "DES"));
            return c.doFinal(data);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** Digits two to a byte, low nibble first ("8986" -> 98 68). */
    static byte[] swapped(String digits) {
        byte[] b = new byte[digits.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) (Character.digit(digits.charAt(2 * i), 16) | Character.digit(digits.charAt(2 * i + 1), 16) << 4);
        return b;
    }

    static String unswapped(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(Character.toUpperCase(Character.forDigit(x & 0x0F, 16)))
                .append(Character.toUpperCase(Character.forDigit((x >> 4) & 0x0F, 16)));
        return sb.toString();
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
