/*
 * Prints one OTG read through CloudReaderClient from start to end: connect, status, a signed
 * CloudReadCert, then disconnect and clear. A DecodeServer and an AuthServer chained to it run on
 * loopback for the length of the try block, and Constant.AUTH_SERVER is pointed at the auth server
 * before any client call. The read runs on its own thread while this thread idles the main looper,
 * since CloudReadCert blocks and the client's main-looper work must keep running.
 */
package com.vallalor.idcertification;

import android.app.Application;
import android.os.Looper;

import cn.com.ralvivan.standin.DecodeServer;
import cn.com.ralvivan.standin.ReaderDevice;
import cn.com.ralvivan.standin.ReaderRig;

import com.vallalor.idcertification.constant.Constant;
import com.vallalor.idcertification.standin.AuthServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.robolectric.Shadows.shadowOf;

/**
 * Example (run by name, not a test): an app reads an ID card through CloudReaderClient over OTG with
 * the auth and decode server stand-ins on this machine.
 * mvn -B test -Dtest=CloudReaderExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class, shadows = {ReaderRig.RealSleep.class, ReaderRig.UsbLink.class})
public class CloudReaderExample {
    @Test
    public void run() throws Exception {
        // Resources close in reverse order, so the auth server shuts down before the decode server
        // it forwards to.
        try (DecodeServer decode = new DecodeServer(0, 60000);
             AuthServer auth = new AuthServer(0, "127.0.0.1:" + decode.getPort(), 60000)) {
            Application app = ReaderRig.app();
            // Attaches a ReaderDevice over USB with permission granted, before the client is
            // built.
            ReaderRig.usb(app, new ReaderDevice(), true);
            CloudReaderClient client = new CloudReaderClient(app);
            Constant.AUTH_SERVER = auth.getUrl(); // IDCertification.properties names 127.0.0.1:4001
            // Way 1 is OTG, the same way CloudReadCert is called with below.
            System.out.println("connect OTG: " + client.connect(1, null));
            System.out.println("status: " + client.getStatus());
            String ts = String.valueOf(System.currentTimeMillis());
            String nonce = UUID.randomUUID().toString();
            String ext = "{\"busiSerial\":\"B-001\"}";
            // The signature is computed with the app secret over the same app id, timestamp, nonce
            // and extras that CloudReadCert receives, so the auth server accepts it.
            String signature = AuthServer.sign(AuthServer.APP_SECRET, AuthServer.APP_ID, ts, nonce, ext);
            Future<Map<String, Object>> read = Executors.newSingleThreadExecutor().submit(
                    () -> client.CloudReadCert(AuthServer.APP_ID, ts, nonce, ext, signature, 1));
            // Idles the main looper every 20 ms until the read thread finishes.
            while (!read.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            Map<String, Object> result = read.get();
            String content = String.valueOf(result.get("resultContent"));
            // Content is cut to its first 160 characters, or fewer when shorter; String.valueOf
            // turns a missing entry into "null" rather than failing.
            System.out.println("resultFlag " + result.get("resultFlag") + ", stepFlag " + result.get("stepFlag")
                    + ", " + result.get("errorMsg") + ": " + content.substring(0, Math.min(160, content.length())) + "...");
            System.out.println("disconnect: " + client.disconnect());
            client.clear();
        }
    }
}
