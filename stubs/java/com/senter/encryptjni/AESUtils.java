// Stand-in for the vendor's AES JNI wrapper: AES-256/ECB/PKCS5 on javax.crypto. The decode server
// stand-in (cn.com.ralvivan.standin.DecodeServer) uses the same cipher.
package com.senter.encryptjni;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {
    public byte[] encrypt(byte[] key, byte[] data, int len) {
        return run(Cipher.ENCRYPT_MODE, key, data, len);
    }

    public byte[] decrypt(byte[] key, byte[] data, int len) {
        return run(Cipher.DECRYPT_MODE, key, data, len);
    }

    private static byte[] run(int mode, byte[] key, byte[] data, int len) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data, 0, len);
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
