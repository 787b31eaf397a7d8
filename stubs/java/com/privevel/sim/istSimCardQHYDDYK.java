// Stand-in: the vendor's JNI class for DYK blank SIM cards (type 8), over the
// simulated white card (WhiteCard). 1 = success, 0 = failure; it refuses a card of another type.
package com.privevel.sim;

public class istSimCardQHYDDYK {
    private static final int TYPE = 8;


    public static int jniGetVersion(String[] out) {
        WhiteCard c = WhiteCard.of(TYPE);
        if (c == null) return 0;
        out[0] = c.version;
        return 1;
    }

    public static int jniGetRandNum(String[] out) {
        WhiteCard c = WhiteCard.of(TYPE);
        return c == null ? 0 : c.randNum(out);
    }

    public static int jniAuthentication(String random, byte[] key) {
        WhiteCard c = WhiteCard.of(TYPE);
        return c == null ? 0 : c.authenticate(random, key);
    }

    public static int jniGetICCID(String[] out) {
        WhiteCard c = WhiteCard.of(TYPE);
        return c == null ? 0 : c.iccid(out);
    }

    public static int jniGetIMSI(String[] out) {
        WhiteCard c = WhiteCard.of(TYPE);
        return c == null ? 0 : c.imsi(out);
    }

    public static int jniPersonalize(int index, String value, String key) {
        WhiteCard c = WhiteCard.of(TYPE);
        return c == null ? 0 : c.personalize(index, value);
    }
}
