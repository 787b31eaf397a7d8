// Stand-in: the vendor's JNI class for WDS blank SIM cards (type 7), over the
// simulated white card (WhiteCard). 1 = success, 0 = failure; it refuses a card of another type.
package com.privevel.sim;

public class istSimCardQHYDWDS {
    private static final int TYPE = 7;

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
