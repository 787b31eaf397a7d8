/*
 * Checks I2CSIMCard against the card-reader module driven by a profile that reader() writes to a
 * temporary file and names in the cardreader.profile property. Profile keys give each seat's ATR
 * and the raw bytes of files by path, and clear() drops the property after each test.
 */
package com.valratra.pub;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SIM on the reader module, read and written through the terminal's I2C calls. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class I2CSIMCardTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private void reader(String profile) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), profile.getBytes("UTF-8"));
        // Calling this again repoints the property at a new file, so a test can swap profiles
        // midway.
        System.setProperty("cardreader.profile", f.getPath());
    }

    @After
    public void clear() {
        System.clearProperty("cardreader.profile");
    }

    @Test
    public void readsIccidImsiAndWrites() throws Exception {
        reader("seat1.atr=3B9E9680 1FC78031\n"
                + "seat1.bin.3F00/2FE2=98681021436587092143\n"
                + "seat1.bin.3F00/7F20/6F07=08 49060021 43658709\n");
        I2CSIMCard sim = I2CSIMCard.getInstance();
        // ICCID bytes are nibble-swapped: 98 68 10 becomes 89 86 01 and so on, and readICCID19
        // drops the twentieth digit.
        assertEquals("89860112345678901234", sim.readICCID(1));
        assertEquals("8986011234567890123", sim.readICCID19(1));
        // The IMSI file starts with length 08; swapping 49 06 00 21 43 65 87 09 gives
        // 9460001234567890, and dropping the leading 9 leaves the 15-digit IMSI.
        assertEquals("460001234567890", sim.readIMSI(1));
        assertEquals(0, sim.writeNumber(7, "com.example.pay", "/pay", "A1B2"));

        // the vendor library's raw exchange reaches the same module: power on gives the ATR frame
        byte[] recv = new byte[64];
        assertEquals(9, RWSIMCard.getInstance().sendAndRecv1111("power on", 1, new byte[]{2, 1, 3}, recv, 9));
        // recv[1] holds 0x3B, the first ATR byte in the profile, so one byte precedes the ATR in
        // the frame.
        assertEquals(0x3B, recv[1]);
    }

    @Test
    public void noCardOrBlankImsi() throws Exception {
        reader("seat1.atr=3B9E9680 1FC78031\nseat1.bin.3F00/2FE2=98681021436587092143\nseat1.bin.3F00/7F20/6F07=FF*9\n");
        // An IMSI file given as FF*9 reads as -1; a profile with only seat 2 then makes seat 1
        // report -99 and writeNumber return -1.
        assertEquals("-1", I2CSIMCard.getInstance().readIMSI(1));
        reader("seat2.atr=3B6C0000\n");
        assertEquals("-99", I2CSIMCard.getInstance().readICCIDConvert(1));
        assertEquals("-99", I2CSIMCard.getInstance().readIMSI(1));
        assertEquals(-1, I2CSIMCard.getInstance().writeNumber(7, "com.example.pay", "/pay", "A1B2"));
    }
}
