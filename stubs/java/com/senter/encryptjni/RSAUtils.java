// Stand-in for the vendor's RSA JNI wrapper: RSA/ECB/PKCS1 with a test key pair made for this
// project. The decode server stand-in (cn.com.ralvivan.standin.DecodeServer) holds the public half.
package com.senter.encryptjni;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import javax.crypto.Cipher;

public class RSAUtils {
    private static final String PRIVATE_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBALybC6VQPtv2wCH3fUmWRGvblrH9amp/rdw1PMCfOLu/FQgLdvgrxXx3xP7VciOx6EKjdYimzi3ERu6dRe8gWJXf6/+lc5NPkBeuu35MKMG5wxsIzMn2O6nlrIbaiYuDzdCbyT0XuC0LHnwW8cIrLA45IDrp+C8M06KfRxS6a1K/AgMBAAECgYEAhjMsTiyTDaC9hW28UCgD91sAFxXiKnU/GHkpCUZB8BU+ucKunFdI5g+ytEDcPlnQkdoNP3axLg+DCTYPFN9HJ+KT7tpn06h0kq2RRlnXLtW6Q3p6sBSgISxH09Qfvk1L5yndrR7uyXGtZw8bNe+95p1IXioRMWG3BpbCTpwvZYECQQD3O0tXisZqZ9fExLVq8BcLJKaYZvljak67vjaL2oQO1jURxrRr5+jTWuFm588FUPw9ghYY9fmCMl7jCUXNbm8nAkEAw0t29aQI7hJF9oDBLU0sQhc5QUiNEyViTFt+fN2+s1G0GgkVUPgN7qV448MgMR8nFxKCLGf+MD5nGgvMvPO+qQJAPp43A/IzNQoeHUlRRcePnpPm2hzit2pajLStrhhncDaS9HCmi9oOH1IaWu0Fgywy5wVGwYWzb2WAoPJdSp3Y6wJAL1L1I7c5Nr+U1pQCu8CMrgNEq44yKWaQuGIfd5CgaoGs+/YhhTpm3eKZNdAN1/ltloi0pKAal4Q3pbcgSNVj6QJBAMTOM/g8wu9okeZWTtNAfaVoZsYYCJGa46WLPU9ONUQQJJpJYxuVJ4XfISWjdpsf1YfSBadgfkBhQaU6ywWYtGQ=";

    public byte[] decryptByPrivateKey(byte[] data, int len) {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data, 0, len);
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
