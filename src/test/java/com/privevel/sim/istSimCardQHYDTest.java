/*
 * Runs the static istSimCardQHYD API against a white-card profile that card() writes to a
 * temporary file and names through the ist.whitecard system property. InitSimCard reads that
 * profile and sets the static nCardType and L1L2 fields, which later calls such as GetVersion
 * consult, and each test calls it first. The @After method removes the property so no profile
 * carries into the next test.
 */
package com.privevel.sim;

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

/** Personalising a blank SIM through the card-type dispatch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class istSimCardQHYDTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Same bytes as the key=0123456789ABCDEF line card() writes, so Authentication(KEY) matches
     * the profile.
     */
    private static final byte[] KEY = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};

    private void card(String serial) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), ("serial=" + serial + "\nkey=0123456789ABCDEF\nversion=V3.1\n").getBytes());
        System.setProperty("ist.whitecard", f.getPath());
    }

    @After
    public void clear() {
        System.clearProperty("ist.whitecard");
    }

    @Test
    public void personalizesBlankCard() throws Exception {
        card("898600117AB00001");
        String[] r = new String[2];
        assertEquals(1, istSimCardQHYD.InitSimCard());
        assertEquals(7, istSimCardQHYD.nCardType);
        assertEquals("11", istSimCardQHYD.L1L2);
        assertEquals(1, istSimCardQHYD.GetVersion(r));
        assertEquals("V3.1", r[0]);
        // The blank card has no ICCID yet, so this returns 0; after Personalize with type 1 the
        // same call returns 1 and the written number.
        assertEquals(0, istSimCardQHYD.GetICCID(r));
        assertEquals(1, istSimCardQHYD.Authentication(KEY));
        // Type 1 writes the ICCID and type 2 the IMSI, as the reads that follow confirm.
        assertEquals(1, istSimCardQHYD.Personalize(1, "8986011234567890123", "0123456789ABCDEF"));
        assertEquals(1, istSimCardQHYD.Personalize(2, "460001234567890", "0123456789ABCDEF"));
        assertEquals(1, istSimCardQHYD.GetICCID(r));
        assertEquals("8986011234567890123", r[0]);
        assertEquals(1, istSimCardQHYD.GetIMSI(r));
        assertEquals("460001234567890", r[0]);
        assertEquals(1, istSimCardQHYD.CloseSimCard());
    }

    @Test
    public void wrongKeyOtherTypeNoCard() throws Exception {
        card("89860011AAB00001");
        assertEquals(1, istSimCardQHYD.InitSimCard());
        // This serial gives type 10 instead of 7; a key unlike the profile's fails authentication,
        // and personalising afterwards also returns 0.
        assertEquals(10, istSimCardQHYD.nCardType);
        assertEquals(0, istSimCardQHYD.Authentication(new byte[8]));
        assertEquals(0, istSimCardQHYD.Personalize(1, "8986011234567890123", ""));
        // Forcing the static type to 4 makes GetVersion return 0 even though a profile is loaded.
        istSimCardQHYD.nCardType = 4;
        assertEquals(0, istSimCardQHYD.GetVersion(new String[1]));
        clear();
        // With the property gone InitSimCard finds no card and returns 0, and GetSerialFile fails
        // as well.
        assertEquals(0, istSimCardQHYD.InitSimCard());
        assertEquals(0, istSimCardQHYD.GetSerialFile(new String[1]));
    }
}
