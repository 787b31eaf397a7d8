/*
 * Connects BtReaderClient to a ReaderDevice on ReaderRig's socket, reads the certificate, and
 * prints the SDK version, result flag, card text and photo size. The Base64 content is split as in
 * the client tests: text in bytes 4 to 260, and the WLT photo in bytes 260 to 1284, which
 * Utils.decodeWlt turns into a Bitmap. NATIVE graphics mode gives that Bitmap real dimensions.
 */
package com.Evtator.iDRCtLib;

import android.graphics.Bitmap;
import android.util.Base64;

import com.pelderex.utils.Utils;

import cn.com.ralvivan.standin.ReaderDevice;
import cn.com.ralvivan.standin.ReaderRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Map;

/**
 * Example (run by name, not a test): reads the stand-in reader's certificate with BtReaderClient and
 * decodes its WLT photo.
 * mvn -B test -Dtest=BtReaderExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class, shadows = {ReaderRig.RealSleep.class, ReaderRig.Rfcomm.class})
public class BtReaderExample {
    @Test
    public void run() throws Exception {
        BtReaderClient client = new BtReaderClient(ReaderRig.app());
        // Prints "up" or "down" for each state change the client reports.
        client.setCallBack(connected -> System.out.println("bluetooth " + (connected ? "up" : "down")));
        // Must precede connectBt, or the socket has no reader behind it.
        ReaderRig.bluetooth(new ReaderDevice());
        System.out.println("SDK " + BtReaderClient.getSDKVersion() + ", connect: " + client.connectBt(ReaderRig.MAC));
        Map<String, Object> cert = client.readCert();
        System.out.println("resultFlag " + cert.get("resultFlag") + " " + cert.get("errorMsg"));
        byte[] content = Base64.decode((String) cert.get("resultContent"), Base64.DEFAULT);
        // The 256 text bytes are UTF-16LE, and runs of spaces from fixed-width fields collapse to
        // one space.
        System.out.println("text: " + new String(content, 4, 256, "UTF-16LE").replaceAll(" +", " "));
        Bitmap photo = Utils.decodeWlt(Arrays.copyOfRange(content, 260, 1284));
        System.out.println("photo: " + photo.getWidth() + "x" + photo.getHeight());
        client.disconnectBt();
    }
}
