// Stand-in: the vendor's JNI class for SCS blank SIM cards (type 10, and any type without its own class), over the
// simulated white card (WhiteCard). 1 = success, 0 = failure; it refuses a card of another type.
package com.privevel.sim;

public class istSimCardQHYDSCS {
    private static final int TYPE = 10;

    public static int jniGetSerialFile(String[] out) {
        WhiteCard c = WhiteCard.get();
        if (c == null || c.serial.isEmpty()) return 0;
        out[0] = c.serial;
        return 1;
    }

    public static int jniCloseSimCard() {
        WhiteCard c = WhiteCard.get();
        if (c != null) c.authenticated = false;
        return 1;
    }

    public static int jniGetVersion(String[] out) {
        return WhiteCard.version(TYPE, out);
    }

    public static int jniGetRandNum(String[] out) {
        return WhiteCard.randNum(TYPE, out);
    }

    public static int jniAuthentication(String random, byte[] key) {
        return WhiteCard.authenticate(TYPE, random, key);
    }

    public static int jniGetICCID(String[] out) {
        return WhiteCard.iccid(TYPE, out);
    }

    public static int jniGetIMSI(String[] out) {
        return WhiteCard.imsi(TYPE, out);
    }

    public static int jniPersonalize(int index, String value, String key) {
        return WhiteCard.personalize(TYPE, index, value);
    }
}
