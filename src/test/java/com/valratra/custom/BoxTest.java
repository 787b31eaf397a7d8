/*
 * Exercises the box through the BoxManager singleton over a shadowed Bluetooth adapter with one
 * bonded device, then the PrinterCustom ticket printer and IDCardModule scanner that use that
 * link. pairBox grants BLUETOOTH_CONNECT, enables the adapter, bonds the box and sets system
 * properties for the box; clear() closes the singleton's connection and removes those properties
 * so no state reaches the next test. Printed bytes land in a journal file read back as GBK, and
 * paper and barcode input come from further properties.
 */
package com.valratra.custom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.privevel.jni.ist_jni;
import com.valratra.pub.BoxManager;
import com.valratra.pub.IDCardModule;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The Bluetooth box: its link, its ticket printer on black-mark paper and its barcode scanner. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BoxTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private BluetoothAdapter adapter;
    private BluetoothDevice box;
    private File journal;
    /**
     * Insertion order is kept, so the items print in the order they are put.
     */
    private final LinkedHashMap<String, String> items = new LinkedHashMap<>();

    @Before
    public void pairBox() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        box = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(box).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(box));
        System.setProperty("ist.whoami", "CB");
        journal = new File(tmp.getRoot(), "journal.txt");
        // Printer output is written to this file, which printsTicketsAtTheBlackMarks reads back.
        System.setProperty("ist.printer.journal", journal.getPath());
        items.put("水费:", "1300.00");
        items.put("合计:", "1300.00");
    }

    @After
    public void clear() {
        BoxManager.getInstance().closeBluetoothConnection();
        for (String p : new String[]{"ist.whoami", "ist.printer.journal", "ist.printer.paper", "ist.barcode"}) System.clearProperty(p);
    }

    private int print() {
        // Returns printBJ's code: 0 for a printed ticket, -2 without paper and -9 without a link,
        // as the tests below show.
        return PrinterCustom.getInstance().printBJ("商户", "示例收款单位", "123456789012345678", items, "壹仟叁佰元整",
                "2012-08-20", "个人", "P0001", "fwm001", "skzz001");
    }

    @Test
    public void linkByAddressLastAndClose() {
        BoxManager m = BoxManager.getInstance();
        assertTrue(m.connectBluetooth("00:11:22:33:44:55"));
        assertEquals(BoxManager.STATE_CONNECTED, m.getBluetoothConnectState());
        // Once linked by address, the device state, link state and connect type all report the
        // Bluetooth link.
        assertEquals(BoxManager.STATE_CONNECTED, m.getDeviceState());
        assertEquals(BoxManager.TYPE_BLUETOOTH, m.getConnectType());
        m.closeBluetoothConnection();
        assertEquals(BoxManager.STATE_NONE, m.getBluetoothConnectState());
        ShadowBluetoothDevice.reset(); // the shadow hands out one socket; a closed one cannot connect again
        // Reconnecting to the last device reaches the address of the first link, and the
        // no-argument connectBluetooth also succeeds.
        assertTrue(m.connectLastBluetooth());
        assertEquals("00:11:22:33:44:55", com.privevel.bluetooth.BluetoothControler.getDevice().getAddress());
        assertTrue(m.connectBluetooth());
    }

    @Test(timeout = 20000)
    public void refusedPairingEnds() {
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        // An unbonded device whose bond request fails must return false; the 20 s timeout turns a
        // hang into a failure, and the state stays NONE.
        shadowOf(other).setCreatedBond(false);
        assertFalse(BoxManager.getInstance().connectBluetooth(other));
        assertEquals(BoxManager.STATE_NONE, BoxManager.getInstance().getBluetoothConnectState());
    }

    @Test
    public void printsTicketsAtTheBlackMarks() throws Exception {
        assertTrue(BoxManager.getInstance().connectBluetooth("00:11:22:33:44:55"));
        assertEquals(0, print());
        String printed = new String(Files.readAllBytes(journal.toPath()), "GBK");
        // The tax number line and the payee line follow each other, indented with spaces and ended
        // by CRLF.
        assertTrue(printed.contains("            123456789012345678\r\n          示例收款单位\r\n"));
        assertTrue(printed.contains("水费:") && printed.contains("壹仟叁佰元整") && printed.contains("2012-08-20"));
        // 34 lines after the mark, 13 of items, 2 fed, 6 of footer, 5 fed: 60 lines (3 steps each)
        assertEquals(180, ist_jni.cbPrtGetBlackLines());
        // A second ticket reports the same 180, so the count is per ticket, not a running total.
        assertEquals(0, print());
        assertEquals(180, ist_jni.cbPrtGetBlackLines());
    }

    @Test
    public void noPaperAndLostLink() {
        assertTrue(BoxManager.getInstance().connectBluetooth("00:11:22:33:44:55"));
        // With ist.printer.paper set to 20 print returns -2; once it is cleared and the adapter
        // disabled, the lost link gives -9.
        System.setProperty("ist.printer.paper", "20");
        assertEquals(-2, print());
        System.clearProperty("ist.printer.paper");
        shadowOf(adapter).setEnabled(false);
        assertEquals(-9, print());
    }

    @Test
    public void scansBarcode() throws Exception {
        nu.pattern.OpenCV.loadLocally();
        BitMatrix qr = new QRCodeWriter().encode("ORDER-4711", BarcodeFormat.QR_CODE, 200, 200);
        Mat m = new Mat(200, 200, CvType.CV_8UC1);
        // BitMatrix is indexed (x, y) and Mat (row, column), so dark modules become 0 and light
        // ones 255 at matching positions.
        for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) m.put(y, x, qr.get(x, y) ? 0 : 255);
        File img = new File(tmp.getRoot(), "scan.png");
        Imgcodecs.imwrite(img.getPath(), m);
        // The scanner takes its image from the path in ist.barcode, so the QR content comes back
        // once the box is linked.
        System.setProperty("ist.barcode", img.getPath());
        assertTrue(BoxManager.getInstance().connectBluetooth("00:11:22:33:44:55"));
        assertEquals("ORDER-4711", IDCardModule.getInstance().readBarCode());
    }
}
