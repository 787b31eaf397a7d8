/*
 * Runs one pass over the SDK and prints each result: an ID card read, OCR of a licence page with
 * its seal flag, the SIM ICCID over I2C, a ticket printed through the Bluetooth box, and the
 * battery state. Each input falls back to a generated one unless a system property supplies it.
 * The printing step depends on the ist.whoami and journal properties set just before it, so the
 * order of steps matters.
 */
package com.valratra.pub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.privevel.jni.IdCardReader;
import com.valratra.custom.PrinterCustom;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Example of the terminal SDK on the vendor JNI stand-ins (not part of the test run): reads an ID
 * card, examines a licence page, reads the SIM over I2C, prints a ticket on the Bluetooth box and
 * shows the battery. Run with
 *   mvn -B test -Dtest=TerminalExample [-Dist.idcard=card.bin] [-Dimage=page.jpg]
 * Without -Dist.idcard a sample card is put on the reader; without -Dimage a page with a seal is drawn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TerminalExample {

    @Test
    public void run() throws Exception {
        nu.pattern.OpenCV.loadLocally();
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = ctx.getCacheDir();
        // A sample card is written to the cache folder only when no card file is given, and it
        // carries a short text where the photo bytes go.
        if (System.getProperty("ist.idcard") == null) {
            File card = new File(dir, "idcard.bin");
            IdCardReader.putCard(card, new String[]{"张三", "1", "01", "19800101", "示例省示例市示例路1号",
                    "110101198001010011", "示例市公安局", "20100101", "20300101"}, "sample photo".getBytes(), "");
            System.setProperty("ist.idcard", card.getPath());
        }
        System.out.println("ID card: " + IDCardModule.getInstance().read(ctx));

        String image = System.getProperty("image");
        if (image == null) {
            // A 1600 by 1200 pale page with one red ring of radius 160 at (1200, 800). This is the
            // same seal position at which OcrTest sees parseImageA4 report a seal.
            Mat m = new Mat(1200, 1600, CvType.CV_8UC3, new Scalar(235, 215, 190));
            Imgproc.circle(m, new Point(1200, 800), 160, new Scalar(0, 0, 255), 8);
            Imgcodecs.imwrite(image = new File(dir, "page.jpg").getPath(), m);
        }
        OcrMoudle ocr = OcrMoudle.getInstance();
        System.out.println("licence page: code " + ocr.parseImageA4(ctx, image, 1600) + " (" + ocr.getErrStr()
                + "), seal " + ocr.signed());

        // The sample profile is set here unless a cardreader.profile was passed on the command
        // line.
        if (System.getProperty("cardreader.profile") == null)
            System.setProperty("cardreader.profile", "stubs/cardreader/sample.properties");
        System.out.println("SIM ICCID over I2C: " + I2CSIMCard.getInstance().readICCID(1));

        // Robolectric's shadow adapter is switched on and given one bonded device, so that
        // connectBluetooth can find the box by its address.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice box = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(box).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(box));
        System.setProperty("ist.whoami", "CB");
        File journal = new File(dir, "printer_journal.txt");
        // The printed bytes are collected in this journal file, which is read back as GBK after
        // printBJ.
        System.setProperty("ist.printer.journal", journal.getPath());
        System.out.println("box link: " + BoxManager.getInstance().connectBluetooth("00:11:22:33:44:55"));
        // A LinkedHashMap keeps the items in insertion order for the ticket lines.
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        items.put("水费:", "1300.00");
        int ret = PrinterCustom.getInstance().printBJ("商户", "123456789012345678", items, "壹仟叁佰元整",
                "2012-08-20", "个人", "P0001", "fwm001", "skzz001");
        System.out.println("ticket: " + ret + "\n" + new String(Files.readAllBytes(journal.toPath()), "GBK"));
        System.clearProperty("ist.whoami");

        System.out.println("battery: " + ISTSysInfo.getInstance().GetBatVStat() + " (0 = no battery reading)");
    }
}
