/*
 * Runs CloudReaderClient.CloudReadCert end to end over OTG, Bluetooth and NFC, with the reader and
 * its USB, RFCOMM and tag links supplied as Robolectric shadows from ReaderRig and a local
 * AuthServer that forwards to a local DecodeServer. Each test builds fresh servers and a client,
 * points the static Constant.AUTH_SERVER at the auth server, then reads from a worker thread while
 * the main looper is pumped. The result map's stepFlag shows where a read stopped: 1 with no
 * reader, 2 on a bad signature, 3 when connecting or reading the card fails, and 4 on success.
 */
package com.vallalor.idcertification;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;

import cn.com.ralvivan.standin.DecodeServer;
import cn.com.ralvivan.standin.ReaderDevice;
import cn.com.ralvivan.standin.ReaderRig;

import com.vallalor.idcertification.constant.Constant;
import com.vallalor.idcertification.standin.AuthServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class, shadows = {ReaderRig.RealSleep.class, ReaderRig.Rfcomm.class,
        ReaderRig.UsbLink.class, ReaderRig.CardOnTag.class})
public class CloudReaderClientTest {
    // Business extras string that is signed and sent with every read.
    private static final String EXT = "{\"busiSerial\":\"B-001\"}";
    private final ReaderDevice reader = new ReaderDevice();
    // A single worker means reads run one at a time, in submission order.
    private final ExecutorService caller = Executors.newSingleThreadExecutor();
    private DecodeServer decode;
    private AuthServer auth;
    private Application app;
    private CloudReaderClient client;

    @Before
    public void setUp() throws Exception {
        decode = new DecodeServer(0, 60000);
        // The auth server is given the decode server's loopback address so the two chain together;
        // Constant.AUTH_SERVER is static, so it is set again before every test.
        auth = new AuthServer(0, "127.0.0.1:" + decode.getPort(), 60000);
        app = ReaderRig.app();
        client = new CloudReaderClient(app);
        Constant.AUTH_SERVER = auth.getUrl();
    }

    @After
    public void tearDown() {
        client.clear();
        auth.close();
        decode.close();
    }

    /** CloudReadCert blocks, so it runs off the main thread while the main looper serves the facade. */
    private Map<String, Object> read(Callable<Map<String, Object>> call) throws Exception {
        Future<Map<String, Object>> result = caller.submit(call);
        while (!result.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Any exception from CloudReadCert is rethrown here wrapped in an ExecutionException,
        // failing the test.
        return result.get();
    }

    private Map<String, Object> read(int way, Object tagOrIntent, String secret) throws Exception {
        String ts = String.valueOf(System.currentTimeMillis());
        String nonce = UUID.randomUUID().toString();
        // The signature covers the app id, timestamp, nonce and EXT under the given secret; any
        // secret other than AuthServer.APP_SECRET makes the auth step reject the read.
        String sig = AuthServer.sign(secret, AuthServer.APP_ID, ts, nonce, EXT);
        // A null target is not an Intent, so it goes to the Tag overload; the OTG and Bluetooth
        // tests pass null this way.
        return read(() -> tagOrIntent instanceof Intent
                ? client.CloudReadCert(AuthServer.APP_ID, ts, nonce, EXT, sig, way, (Intent) tagOrIntent)
                : client.CloudReadCert(AuthServer.APP_ID, ts, nonce, EXT, sig, way, (Tag) tagOrIntent));
    }

    /** The phone has NFC. */
    private void nfc() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // Both the NFC adapter shadow and the package manager feature are set, so both report NFC
        // hardware.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    private static String cardNo(Map<String, Object> result) throws Exception {
        // Only a completed read reaches step 4; its resultContent is JSON whose cardNo is
        // returned.
        assertEquals("4", result.get("stepFlag"));
        return new JSONObject((String) result.get("resultContent")).getString("cardNo");
    }

    @Test
    public void readsOverOtg() throws Exception {
        ReaderRig.usb(app, reader, true);
        // Way 1 reads over OTG; true here and false in readerWithoutPermissionFailsReadStep
        // separate a permitted reader from one that fails to connect.
        assertEquals("110101199001011234", cardNo(read(1, null, AuthServer.APP_SECRET)));
    }

    @Test
    public void lateResultIsNotTheNextReadsResult() throws Exception {
        ReaderRig.usb(app, reader, true);
        long timeOut = Constant.TIME_OUT;
        // A zero timeout makes the read give up with the timeout message while the reader is still
        // working.
        Constant.TIME_OUT = 0;
        assertEquals("超时", read(1, null, AuthServer.APP_SECRET).get("errorMsg"));
        Constant.TIME_OUT = timeOut;
        Field got = CloudReaderClient.class.getDeclaredField("bGotResult");
        got.setAccessible(true);
        // Waits on the private bGotResult flag until the abandoned read has delivered its result
        // to the client.
        while (!got.getBoolean(client)) {
            // the timed-out read ends late
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The next read now meets a failing card, so a success here could only be the late result
        // of the timed-out read; the assertion requires the read's own failure.
        reader.cardKey = "forged card".getBytes();
        assertEquals("读卡失败：2", read(1, null, AuthServer.APP_SECRET).get("errorMsg"));
    }

    @Test
    public void readsOverBluetooth() throws Exception {
        ReaderRig.bluetooth(reader);
        // Way 3 uses the device at ReaderRig.MAC, so it is put in the adapter's bonded set first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                Collections.singleton(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ReaderRig.MAC)));
        assertEquals("110101199001011234", cardNo(read(3, null, AuthServer.APP_SECRET)));
    }

    @Test
    public void readsTagOverNfc() throws Exception {
        nfc();
        // Way 2 with a Tag reads the card through the tag built on the reader.
        assertEquals("110101199001011234", cardNo(read(2, ReaderRig.tag(reader), AuthServer.APP_SECRET)));
    }

    @Test
    public void noReaderFailsStepOne() throws Exception {
        // No USB, Bluetooth or NFC reader is set up, so the read stops at step 1 with resultFlag
        // -1.
        Map<String, Object> result = read(1, null, AuthServer.APP_SECRET);
        assertEquals("1", result.get("stepFlag"));
        assertEquals("-1", result.get("resultFlag"));
    }

    @Test
    public void badSignatureFailsAuthStep() throws Exception {
        ReaderRig.usb(app, reader, true);
        Map<String, Object> result = read(1, null, "not the secret");
        // At the auth step stepFlag is the Integer 2, while the other steps store strings, so this
        // assertion compares an int.
        assertEquals(2, result.get("stepFlag"));
        assertEquals("auth failed,bad signature", result.get("errorMsg"));
    }

    @Test
    public void readerWithoutPermissionFailsReadStep() throws Exception {
        ReaderRig.usb(app, reader, false);
        Map<String, Object> result = read(1, null, AuthServer.APP_SECRET);
        // The device connection fails, which the client reports at step 3, not at step 1.
        assertEquals("3", result.get("stepFlag"));
        assertEquals("连接设备失败！", result.get("errorMsg"));
    }

    @Test
    public void forgedCardFromIntentFailsReadStep() throws Exception {
        nfc();
        reader.cardKey = "forged card".getBytes();
        // An NFC intent carrying the tag takes the Intent overload; the forged card key makes the
        // card read itself fail at step 3.
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ReaderRig.tag(reader));
        Map<String, Object> result = read(2, intent, AuthServer.APP_SECRET);
        assertEquals("3", result.get("stepFlag"));
        assertEquals("读卡失败：2", result.get("errorMsg"));
    }
}
