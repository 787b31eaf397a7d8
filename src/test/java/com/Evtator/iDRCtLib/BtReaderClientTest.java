/*
 * Checks BtReaderClient against a ReaderDevice answering on ReaderRig's shadowed Bluetooth socket:
 * reading a certificate with and without its photo, refusing another hardware version, and failing
 * a read when no card is present. Each test changes the reader's fields before connecting. The
 * client's connection callbacks are recorded in states.
 */
package com.Evtator.iDRCtLib;

import android.util.Base64;

import cn.com.ralvivan.standin.ReaderDevice;
import cn.com.ralvivan.standin.ReaderRig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class,
        shadows = {ReaderRig.RealSleep.class, ReaderRig.Rfcomm.class})
public class BtReaderClientTest {
    // Tests set fields such as hardwareVersion and cardPresent before connectBt, so the reader
    // answers accordingly.
    private final ReaderDevice reader = new ReaderDevice();
    // The callback adds one Boolean per connection-state report, in order.
    private final List<Boolean> states = new ArrayList<>();
    private BtReaderClient client;

    @Before
    public void setUp() throws Exception {
        client = new BtReaderClient(ReaderRig.app());
        client.setCallBack(states::add);
        ReaderRig.bluetooth(reader);
    }

    @Test
    public void readsCertificateWithPhoto() {
        assertTrue(client.connectBt(ReaderRig.MAC));
        Map<String, Object> result = client.readCert();
        assertEquals(0, result.get("resultFlag"));
        byte[] content = Base64.decode((String) result.get("resultContent"), Base64.DEFAULT);
        // Layout: a 4-byte head, 256 text bytes, then 1024 photo bytes, giving text at offsets 4
        // to 260 and photo at 260 to 1284.
        assertEquals(4 + 256 + 1024, content.length);
        assertArrayEquals(reader.text, Arrays.copyOfRange(content, 4, 260));
        assertArrayEquals(reader.wlt, Arrays.copyOfRange(content, 260, 1284));
        assertTrue(client.disconnectBt());
        // The only callback recorded over connect, read and disconnect is a single false.
        assertEquals(Arrays.asList(false), states);
    }

    @Test
    public void readsCertificateWithoutPhoto() {
        assertTrue(client.connectBt(ReaderRig.MAC));
        client.setGetPhoto(false);
        byte[] content = Base64.decode((String) client.readCert().get("resultContent"), Base64.DEFAULT);
        // With setGetPhoto(false) the 1024 photo bytes are left out, giving 260 bytes.
        assertEquals(4 + 256, content.length);
    }

    @Test
    public void refusesOtherHardware() {
        reader.hardwareVersion = 0x20;
        // Version 0x20 differs from the reader's default, and connectBt refuses it, reporting one
        // false.
        assertFalse(client.connectBt(ReaderRig.MAC));
        assertEquals(Arrays.asList(false), states);
    }

    @Test
    public void noCardFailsRead() {
        reader.cardPresent = false;
        // Connecting needs no card; the missing card shows up only in readCert, as resultFlag -1
        // with the error text below.
        assertTrue(client.connectBt(ReaderRig.MAC));
        Map<String, Object> result = client.readCert();
        assertEquals(-1, result.get("resultFlag"));
        assertEquals("读身份证失败", result.get("errorMsg"));
    }
}
