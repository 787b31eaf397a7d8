/*
 * Computes the MD5 digest of a byte array and renders it as lowercase hex, so toMd5 returns 32
 * characters.
 */
package com.nordato.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    public static String toMd5(byte[] bytes) {
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            algorithm.update(bytes);
            byte[] messageDigest = algorithm.digest();
            return toHexString(messageDigest, "");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String toHexString(byte[] bytes, String separator) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints a byte as unsigned, so -1 gives ff. The separator follows every byte,
            // the last included, so {0x0a, 0xff} with : gives 0a:ff:.
            hexString.append(String.format("%02x", b)).append(separator);
        }
        return hexString.toString();
    }
}
