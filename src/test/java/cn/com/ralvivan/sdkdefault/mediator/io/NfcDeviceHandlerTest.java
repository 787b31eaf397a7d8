/*
 * Drives NfcDeviceHandler over USB OTG through the ReaderRig UsbLink shadow, against a
 * ReaderDevice and a DecodeServer on localhost. Each test attaches the reader with ReaderRig.usb,
 * choosing whether permission is granted, and then calls openUsbDevice before reading a card or a
 * SIM. startCardRead returns card JSON on success or a code string such as "1" or "-1".
 */
package cn.com.ralvivan.sdkdefault.mediator.io;

import android.app.Application;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.device.common.CardChannel;
import cn.com.ralvivan.standin.DecodeServer;
import cn.com.ralvivan.standin.ReaderDevice;
import cn.com.ralvivan.standin.ReaderRig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class,
        shadows = {ReaderRig.RealSleep.class, ReaderRig.UsbLink.class})
public class NfcDeviceHandlerTest {
    private final ReaderDevice reader = new ReaderDevice();
    private DecodeServer server;
    private NfcDeviceHandler handler;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new DecodeServer(0, 30000);
        CardChannel.serverHost = "127.0.0.1";
        // CardChannel's static host and port point every handler in the process at this server,
        // and must be set before reading.
        CardChannel.serverPort = server.getPort();
        app = ReaderRig.app();
        // The handler is built before any USB reader is attached; each test attaches one before
        // openUsbDevice.
        handler = new NfcDeviceHandler(null, app);
    }

    @After
    public void tearDown() {
        server.close();
        handler.quit();
    }

    @Test
    public void readsIdCardOverOtg() throws Exception {
        ReaderRig.usb(app, reader, true);
        assertTrue(handler.openUsbDevice());
        JSONObject card = new JSONObject(handler.startCardRead());
        assertEquals("110101199001011234", card.getString("cardNo"));
        assertEquals("20200101-20400101", card.getString("period"));
        assertEquals(server.samId, card.getString("SAMID"));
        // Only the avatar's length is checked here; its pixels are checked in the Bluetooth test.
        assertTrue(card.getJSONArray("avatar").length() > 100);
    }

    @Test
    public void resetSessionThenAwaitResult() throws Exception {
        ReaderRig.usb(app, reader, true);
        assertTrue(handler.openUsbDevice());
        // resetSession followed by awaitResult is a two-step path to the same card JSON that
        // startCardRead returns.
        handler.resetSession();
        assertEquals("张三", new JSONObject(handler.awaitResult()).getString("name").trim());
    }

    @Test
    public void secondHandlerLeavesTheFirstOnesRead() throws Exception {
        // A second handler whose looper is confirmed running must not stop the first one from
        // reading.
        NfcDeviceHandler other = new NfcDeviceHandler(null, app);
        CountDownLatch ready = new CountDownLatch(1);
        new Handler(other.getLooper()).post(ready::countDown);
        ready.await();
        ReaderRig.usb(app, reader, true);
        assertTrue(handler.openUsbDevice());
        assertEquals("110101199001011234", new JSONObject(handler.startCardRead()).getString("cardNo"));
        other.quit();
    }

    @Test
    public void writesBlankSimOverOtg() {
        ReaderRig.usb(app, reader, true);
        assertTrue(handler.openUsbDevice());
        assertTrue(handler.runCardScript("460001234567890", "13800138000"));
        // After the write, the IMSI record starts with its length byte 0x08.
        assertEquals(0x08, reader.imsi[0]);
    }

    @Test
    public void tellsBlankSimOverOtg() {
        ReaderRig.usb(app, reader, true);
        assertTrue(handler.openUsbDevice());
        byte[] iccid = new byte[20];
        // 0 marks a blank SIM, and the ICCID comes back as 20 ASCII characters.
        assertEquals(0, handler.readIdentityCard(iccid));
        assertEquals(reader.iccid, new String(iccid, StandardCharsets.US_ASCII));
    }

    @Test
    public void readerWithoutPermissionIsNotOpened() {
        // Passing false withholds USB permission, so openUsbDevice fails.
        ReaderRig.usb(app, reader, false);
        assertFalse(handler.openUsbDevice());
    }

    @Test
    public void noCardOverOtgIsReaderError() {
        reader.cardPresent = false;
        ReaderRig.usb(app, reader, true);
        assertTrue(handler.openUsbDevice());
        // With no card on the reader, startCardRead returns "1".
        assertEquals("1", handler.startCardRead());
    }

    @Test
    public void unknownReaderIsRefused() {
        reader.readerKey = "another reader".getBytes();
        ReaderRig.usb(app, reader, true);
        assertTrue(handler.openUsbDevice());
        // A reader key the server does not know makes startCardRead return "-1".
        assertEquals("-1", handler.startCardRead());
    }
}
