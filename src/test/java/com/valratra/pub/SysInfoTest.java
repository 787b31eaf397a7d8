/*
 * Builds a fake power_supply tree in a temporary folder and points ist.power_supply at it, then
 * checks ISTSysInfo's battery readings and its empty results with no battery or modem. It also
 * checks module version parsing, CameraPowerMgr's GPIO switching and AudioKey's PIN-protected
 * serial number. Every device path comes from a system property, and clear() removes them after
 * each test.
 */
package com.valratra.pub;

import static org.junit.Assert.*;

import android.app.Application;

import com.privevel.jni.ist_jni;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Battery and system information, device identity, camera power and the audio key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SysInfoTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes one supply named BAT0 with a Battery type and values in micro-units, as sysfs reports
     * them. Calling it again overwrites the same files in place.
     */
    private void battery(String status, long microVolts, long microAmps) throws Exception {
        File b = new File(tmp.getRoot(), "BAT0");
        b.mkdirs();
        Files.write(new File(b, "type").toPath(), "Battery\n".getBytes());
        Files.write(new File(b, "status").toPath(), (status + "\n").getBytes());
        Files.write(new File(b, "voltage_now").toPath(), (microVolts + "\n").getBytes());
        Files.write(new File(b, "current_now").toPath(), (microAmps + "\n").getBytes());
        System.setProperty("ist.power_supply", tmp.getRoot().getPath());
    }

    @After
    public void clear() {
        System.clearProperty("ist.power_supply");
        System.clearProperty("ist.audiokey");
        System.clearProperty("ist.modem");
    }

    @Test
    public void batteryFromPowerSupply() throws Exception {
        ISTSysInfo info = ISTSysInfo.getInstance();
        battery("Discharging", 3850000, 500000);
        assertEquals(0, info.BatteryInit());
        // 3850000 microvolts while discharging gives 70 here and 3.85 volts from
        // GetBatDianYaBy192. current_now 500000 gives 500 for GetBatFDDianLiu and 0 for
        // GetBatCDDianLiu.
        assertEquals(70, info.GetBatVStat());
        assertEquals(3.85, info.GetBatDianYaBy192(), 0.01);
        assertEquals(500, info.GetBatFDDianLiu());
        assertEquals(0, info.GetBatCDDianLiu());
        assertEquals(4, info.GetBatCDState(1));
        // The readings follow the rewritten files without another BatteryInit. Charging gives -99
        // and Full gives -100 in place of a level, and 700000 while charging gives 700 for
        // GetBatCDDianLiu.
        battery("Charging", 3850000, 700000);
        assertEquals(-99, info.GetBatVStat());
        assertEquals(700, info.GetBatCDDianLiu());
        battery("Full", 4200000, 0);
        assertEquals(-100, info.GetBatVStat());
        assertEquals(0, info.SetBatCDDianLiu(20));
    }

    @Test
    public void noBatteryNoModem() {
        System.setProperty("ist.power_supply", tmp.getRoot().getPath());
        System.setProperty("ist.modem", new File(tmp.getRoot(), "ttyUSB0").getPath());
        ISTSysInfo info = ISTSysInfo.getInstance();
        // An empty power_supply folder gives 0 for the state and -1 for the voltage. A modem path
        // that does not exist gives empty IMSI and signal strings.
        assertEquals(0, info.GetBatVStat());
        assertEquals(-1, info.GetBatDianYaBy192(), 0);
        assertEquals("", info.getIMSI());
        assertEquals("", info.getSignalVal());
        assertTrue(info.GetIISTSeqId().matches("[0-9A-F]{14}"));
    }

    @Test
    public void versionsIdentityAndCameraPower() throws Exception {
        File bin = tmp.newFile("module.bin");
        // Here the version is the text after MODULE between the NUL bytes; a missing file gives an
        // empty string.
        Files.write(bin.toPath(), "\0\1MODULE V2.1.3\0".getBytes("ISO-8859-1"));
        assertEquals("V2.1.3", ISTSysInfo.getInstance().getBinModuleVer(bin.getPath()));
        assertEquals("", ISTSysInfo.getInstance().getBinModuleVer(tmp.getRoot() + "/none.bin"));
        assertFalse(ISTSysInfo.getInstance().getVerseion().isEmpty());
        assertEquals("CH", ISTDevice.getInstance().whoami());

        CameraPowerMgr cam = CameraPowerMgr.getInstance();
        assertEquals("ok", cam.OpenPower());
        // Opening drives GPIO 227 low and closing drives GPIO 225 high. A second open while
        // powered answers haveopen.
        assertEquals(0, ist_jni.getGpio(227));
        assertEquals("haveopen", cam.OpenPower("F0"));
        assertEquals("OK", cam.ClosePower());
        assertEquals(1, ist_jni.getGpio(225));
        assertEquals("ok", cam.OpenPower());
    }

    @Test
    public void audioKeySerialPinAndRandom() throws Exception {
        System.setProperty("ist.audiokey", new File(tmp.getRoot(), "key.properties").getPath());
        AudioKey key = AudioKey.getInstance();
        byte[] sn = new byte[32], sn2 = new byte[32];
        long[] snLen = {0}, snLen2 = {0};
        assertEquals(0, key.getSN(null, null, sn, snLen));
        assertEquals(16, snLen[0]);
        // Once the PIN 1234 is set, getSN with a wrong PIN fails and so does getSNByPin with a
        // two-byte PIN. The right PIN returns the same 16-byte serial as the PIN-less read before.
        assertEquals(0, key.resetPassword("1234".getBytes(), 4));
        assertEquals(0, key.isOpenPassword(1));
        assertNotEquals(0, key.getSN("9999".getBytes(), new long[]{4}, sn2, snLen2));
        assertNotEquals(0, key.getSNByPin("12".getBytes(), 2, sn2, snLen2));
        assertEquals(0, key.getSNByPin("1234".getBytes(), 4, sn2, snLen2));
        assertArrayEquals(sn, sn2);
        byte[] r = new byte[16];
        assertEquals(0, key.getRandom(r, 16));
        assertFalse(Arrays.equals(new byte[16], r));
        assertEquals(0, key.releaseAudioResource());
    }
}
