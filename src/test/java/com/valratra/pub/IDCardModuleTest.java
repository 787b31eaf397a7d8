/*
 * Writes a sample card file with a 1024-byte patterned photo, points ist.idcard at it, and reads
 * it through IDCardModule and BoxIDCardModule, checking the JSON fields and the decoded photo.
 * Other tests delete the card or set ist.whoami to reach the no-card, GZ and no-link results.
 * clear() removes both properties after each test so neither reaches the next one.
 */
package com.valratra.pub;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;
import android.util.Base64;

import com.privevel.jni.IdCardReader;
import com.privevel.usb.BoxIDCardModule;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ID card on the terminal reader and on the USB box module, read to JSON with the WLT photo. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IDCardModuleTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File card;
    /**
     * Filled with i*7 so that nearby bytes differ, e.g. photo[103] is (byte) 721 = -47.
     * assertWltPhoto can then tell which encoded byte landed on a pixel.
     */
    private final byte[] photo = new byte[1024];

    @Before
    public void putCard() throws Exception {
        for (int i = 0; i < photo.length; i++) photo[i] = (byte) (i * 7);
        card = new File(tmp.getRoot(), "card.bin");
        // The test reads back the first field as name and the sex code 1 and nation code 01 as
        // their text names. It reads the sixth as idcard_number, the seventh as issue, the last as
        // end_date, and the trailing argument as new_address.
        IdCardReader.putCard(card, new String[]{"张三", "1", "01", "19800101", "示例省示例市示例路1号",
                "110101198001010011", "示例市公安局", "20100101", "20300101"}, photo, "示例路2号");
        System.setProperty("ist.idcard", card.getPath());
    }

    @After
    public void clear() {
        System.clearProperty("ist.idcard");
        System.clearProperty("ist.whoami");
    }

    private static void assertWltPhoto(byte[] bmp, byte[] enc) {
        // A 24-bit bitmap of 102 by 126 pixels. Each row holds 306 bytes padded to 308, so 54
        // header bytes plus 126 * 308 gives 38862, and byte 10 holds the pixel data offset 54.
        assertEquals(38862, bmp.length);
        assertEquals('B', bmp[0]);
        assertEquals(54, bmp[10]);
        // top-left pixel is the last row in the file; pixel 103 is row 1, column 1
        assertEquals(enc[0], bmp[54 + 125 * 308]);
        assertEquals(enc[103], bmp[54 + 124 * 308 + 3 + 2]);
        // The bottom row at column 101 is pixel 125 * 102 + 101 = 12851 counted from the top.
        // 12851 % 1024 = 563, so this check shows the encoded bytes wrapping around the 1024-byte
        // photo.
        assertEquals(enc[(125 * 102 + 101) % enc.length], bmp[54 + 101 * 3]);
    }

    @Test
    public void readsCardWithPhoto() throws Exception {
        JSONObject j = new JSONObject(IDCardModule.getInstance().read(RuntimeEnvironment.getApplication()));
        assertEquals("0", j.getString("result"));
        assertEquals("张三", j.getString("name"));
        assertEquals("男", j.getString("sex"));
        assertEquals("汉", j.getString("nation"));
        assertEquals("110101198001010011", j.getString("idcard_number"));
        assertEquals("20300101", j.getString("end_date"));
        assertEquals("示例路2号", j.getString("new_address"));
        assertWltPhoto(Files.readAllBytes(new File(j.getString("photo_path")).toPath()), photo);
        // getBase64 gives the photo of the last read, so it has to follow read(); after a failed
        // read it gives null.
        assertWltPhoto(Base64.decode(IDCardModule.getInstance().getBase64(), Base64.DEFAULT), photo);
    }

    @Test
    public void boxModuleReadsCardWithPhoto() throws Exception {
        JSONObject j = new JSONObject(BoxIDCardModule.getInstance().read(RuntimeEnvironment.getApplication()));
        assertEquals("0", j.getString("result"));
        assertEquals("示例市公安局", j.getString("issue"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "wltlib/zp.bmp").getPath(), j.getString("photo_path"));
        assertWltPhoto(Files.readAllBytes(new File(j.getString("photo_path")).toPath()), photo);
    }

    @Test
    public void noCardGivesReaderCode() throws Exception {
        assertTrue(card.delete());
        assertEquals(-2, new JSONObject(IDCardModule.getInstance().read_two(RuntimeEnvironment.getApplication())).getInt("result"));
        assertNull(IDCardModule.getInstance().getBase64());
        assertEquals(-2, new JSONObject(BoxIDCardModule.getInstance().read(RuntimeEnvironment.getApplication())).getInt("result"));
    }

    @Test
    public void gzPlatformGivesFailureResult() throws Exception {
        System.setProperty("ist.whoami", "GZ");
        assertEquals("-1", new JSONObject(IDCardModule.getInstance().read_two(RuntimeEnvironment.getApplication())).getString("result"));
    }

    @Test
    public void boxWithoutLinkRefuses() throws Exception {
        System.setProperty("ist.whoami", "CB");
        BoxManager.getInstance().closeBluetoothConnection();
        // With whoami CB the module goes through the Bluetooth box. Closing the link first makes
        // read give -10 and readBarCode give the link-failure text.
        assertEquals("-10", new JSONObject(IDCardModule.getInstance().read(RuntimeEnvironment.getApplication())).getString("result"));
        assertEquals("蓝牙连接失败！", IDCardModule.getInstance().readBarCode());
    }
}
