/*
 * Drives RWSIMCard and CommPortDrive against CardReaderModule loaded from the sample profile. It
 * covers reading the ICCID, writing the IMSI and numbers and reading them back with raw select and
 * read exchanges, opening named serial ports, and the codes for an empty seat. without() builds a
 * narrowed copy of the profile, and profile() loads the full one at the start of every test.
 */
package com.valratra.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import device.cardreader.CardReaderModule;
import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** SIM jobs of the serial card reader, against the module stand-in with the sample profile. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RWSIMCardTest {
	static final String SAMPLE = "stubs/cardreader/sample.properties";

	/** The sample profile without the cards named, as a temporary profile file. */
	static String without(String... atrs) throws Exception {
		// Lines starting with any given prefix are dropped, so without("seat1.atr") removes seat
		// 1's ATR entry and the reader then finds no card there. The copy is deleted when the JVM
		// exits.
		File f = File.createTempFile("cardreader", ".properties");
		f.deleteOnExit();
		Files.write(f.toPath(), Files.readAllLines(new File(SAMPLE).toPath()).stream()
				.filter(l -> java.util.Arrays.stream(atrs).noneMatch(l::startsWith)).collect(Collectors.toList()));
		return f.getPath();
	}

	@Before
	public void profile() {
		CardReaderModule.load(SAMPLE);
	}

	@Test
	public void readsIccid() {
		assertEquals("8986011234567890123", RWSIMCard.getInstance().readICCID(1));
	}

	@Test
	public void writesNumbersThatReadBack() throws Exception {
		RWSIMCard sim = RWSIMCard.getInstance();
		// 0 means all three values were written to the card in seat 1.
		assertEquals(0, sim.writeNumber(1, "460001234567890", "8613800100500", "8613912345678"));

		// read back through the raw exchange: IMSI (EF 6F07) and own number (EF 6F40 record 1)
		byte[] buf = new byte[128];
		assertTrue(sim.requestAndWait("seat", RWSIMCard.getBytesByeString("020101"), buf, 2, "01"));
		assertTrue(sim.requestAndWait("power", RWSIMCard.getBytesByeString("020103"), buf, 0, null));
		for (String fid : new String[] {"3F00", "7F20", "6F07"})
			assertTrue(sim.requestAndWait("select", RWSIMCard.getBytesByeString("0804A0A4000002" + fid), buf, 3, "9F"));
		assertEquals(13, sim.sendAndRecv("read", 0, RWSIMCard.getBytesByeString("0604A0B0000009"), buf, 13));
		// getHexStrFrmBytes writes each byte as a space followed by two lowercase hex digits.
		assertEquals(" 0c b0 08 49 06 00 21 43 65 87 09 90 00", sim.getHexStrFrmBytes(buf, 0, 13));
		for (String fid : new String[] {"3F00", "7F10", "6F40"})
			assertTrue(sim.requestAndWait("select", RWSIMCard.getBytesByeString("0804A0A4000002" + fid), buf, 3, "9F"));
		assertTrue(sim.requestAndWait("read", RWSIMCard.getBytesByeString("0604A0B201041C"), buf, 32, "9000"));
		assertEquals(" 68 31 19 32 54 76 f8", sim.getHexStrFrmBytes(buf, 18, 7));
		assertTrue(!sim.isConnectedToDevice());

		// an IMSI on the card is not overwritten by another
		assertEquals(-4, sim.writeNumber(1, "460009999999999", null, null));
	}

	@Test
	public void serialPortOfNamedDevices() {
		CommPortDrive port = new CommPortDrive("tty2", 9600, 8, 1);
		assertTrue(port.isConnectedToDevice());
		port.CloseCommPort();
		// An unknown name such as tty9 gives an unconnected port rather than an exception.
		assertTrue(!new CommPortDrive("tty9", 9600, 8, 1).isConnectedToDevice());
		// the same module through the vendor library's exchange
		byte[] buf = new byte[8];
		assertEquals(2, RWSIMCard.getInstance().sendAndRecv1111("seat", 0, RWSIMCard.getBytesByeString("020102"), buf, 2));
		assertEquals(" 01 02", RWSIMCard.getInstance().getHexStrFrmBytes(buf, 0, 2));
	}

	@Test
	public void noCardInTheSeat() throws Exception {
		CardReaderModule.load(without("seat1.atr"));
		RWSIMCard sim = RWSIMCard.getInstance();
		// With the seat empty, readICCID returns the code -2 as text and writeNumber gives -5.
		assertEquals("-2", sim.readICCID(1));
		assertEquals(-5, sim.writeNumber(1, "460001234567890", null, null));
	}
}
