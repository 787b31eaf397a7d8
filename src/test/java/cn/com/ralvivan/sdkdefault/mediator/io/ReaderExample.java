/*
 * Reads the ID card of a ReaderDevice twice, over Bluetooth with BluetoothWorker and over USB with
 * NfcDeviceHandler, then reads and writes its SIM, and prints each result. DecodeServer runs for
 * the whole run, and its port reaches the SDK through the static CardChannel.serverPort. ReaderRig
 * attaches the reader to each link before the SDK opens it.
 */
package cn.com.ralvivan.sdkdefault.mediator.io;

import android.os.Handler;
import android.os.HandlerThread;

import cn.com.ralvivan.sdkdefault.device.common.CardChannel;
import cn.com.ralvivan.standin.DecodeServer;
import cn.com.ralvivan.standin.ReaderDevice;
import cn.com.ralvivan.standin.ReaderRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Example (run by name, not a test): reads the stand-in reader's ID card over Bluetooth and over
 * USB-OTG through the decode server stand-in, and checks its SIM.
 * mvn -B test -Dtest=ReaderExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class,
        shadows = {ReaderRig.RealSleep.class, ReaderRig.Rfcomm.class, ReaderRig.UsbLink.class})
public class ReaderExample {
    @Test
    public void run() throws Exception {
        // Port 0 asks for any free port, so the real one is read back with getPort;
        // try-with-resources closes the server after both links are done.
        try (DecodeServer server = new DecodeServer(0, 60000)) {
            CardChannel.serverPort = server.getPort();
            ReaderDevice reader = new ReaderDevice();
            HandlerThread callbacks = new HandlerThread("callbacks");
            callbacks.start();
            // The handler consumes every message by returning true, and prints only those whose
            // what is 20000002, with obj as a percentage.
            Handler progress = new Handler(callbacks.getLooper(), m -> {
                if (m.what == 20000002) System.out.println("progress " + m.obj + "%");
                return true;
            });
            BluetoothWorker worker = new BluetoothWorker(progress, ReaderRig.app());
            // Must run before connect, so the shadowed SPP socket already has the reader's streams
            // behind it.
            ReaderRig.bluetooth(reader);
            System.out.println("bluetooth connect: " + worker.connect(ReaderRig.MAC));
            System.out.println("bluetooth card: " + shortly(worker.startAndWait()));

            NfcDeviceHandler otg = new NfcDeviceHandler(null, ReaderRig.app());
            // Plugs the reader in as a USB device that already has permission, so openUsbDevice
            // needs no permission prompt.
            ReaderRig.usb(ReaderRig.app(), reader, true);
            System.out.println("otg open: " + otg.openUsbDevice());
            System.out.println("otg card: " + shortly(otg.startCardRead()));
            // The device is opened again before each further USB call; the result of these later
            // opens is not printed.
            otg.openUsbDevice();
            // readIdentityCard fills this 20-byte buffer, which is then printed as a String.
            byte[] iccid = new byte[20];
            System.out.println("otg SIM (0 = blank): " + otg.readIdentityCard(iccid) + ", ICCID " + new String(iccid));
            otg.openUsbDevice();
            System.out.println("otg write SIM: " + otg.runCardScript("460001234567890", "+8613800138000"));
        }
    }

    /** The card JSON without its byte arrays (or the error code). */
    private static String shortly(String result) throws Exception {
        // Anything that does not start with "{" is taken as an error code, for example "-3" prints
        // "error -3".
        if (!result.startsWith("{")) return "error " + result;
        org.json.JSONObject card = new org.json.JSONObject(result);
        // JSONObject.remove ignores keys that are absent, so results without a photo pass through
        // unchanged.
        for (String k : new String[]{"avatar", "picwlt", "originalBytes", "originalString"}) card.remove(k);
        return card.toString();
    }
}
