/*
 * Builds an Apache HTTP https Scheme on port 443. Its socket factory trusts the X.509 certificate
 * read from the asset server.cer, stored in an in-memory PKCS12 keystore from the BC provider, and
 * checks host names strictly. Any failure while loading returns null instead of a scheme.
 */
package com.android.isale.common;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.apache.http.conn.scheme.Scheme;

public class HttpsUtil {

    public static Scheme getHttpsCerScheme(Context context) {
        InputStream in = null;
        try {
            in = context.getAssets().open("server.cer");

            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            Certificate cer = factory.generateCertificate(in);

            // The keystore is requested from the "BC" provider by name, so that provider must be
            // available at runtime.
            KeyStore trusted = KeyStore.getInstance("PKCS12", "BC");
            trusted.load(null, null);//设置这个流为没有密码的
            trusted.setCertificateEntry("trust", cer);

            org.apache.http.conn.ssl.SSLSocketFactory socketFactory =
                    new org.apache.http.conn.ssl.SSLSocketFactory(trusted);
            socketFactory.setHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            return new Scheme("https", socketFactory, 443);
        } catch (Exception e) {

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception was caught, so callers must handle a null scheme.
        return null;
    }
}
