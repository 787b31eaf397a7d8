/*
 * Exercises psamRWCard against the card reader loaded with the sample profile, where seat 2 holds
 * a PSAM. It covers reading the card id and date, PIN checks and changes with tries left, reading
 * the system and agent records into psamCardData, DES through the card, raw APDUs, and card
 * detection. The read, PIN and DES calls return 1 on success and negative codes on failure.
 * profile() reloads the profile before each test, which matters because changesPin and failed PIN
 * tries alter the card.
 */
package com.valratra.pub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import device.cardreader.CardReaderModule;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** PSAM jobs of the serial card reader (PSAM in seat 2 of the sample profile). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class psamRWCardTest {
	static final byte[] MK = RWSIMCard.getBytesByeString("1122334455667788");
	static final byte[] AK = RWSIMCard.getBytesByeString("8877665544332211");
	static final byte[] PIN = "123456".getBytes();
	final psamRWCard psam = psamRWCard.getInstance();
	/**
	 * The PIN calls fill this with the tries left.
	 */
	final byte[] count = new byte[1];

	/**
	 * Reads a NUL-padded field up to its first zero byte, or the whole array if it has none.
	 */
	static String text(byte[] b) {
		int n = 0;
		while (n < b.length && b[n] != 0) n++;
		return new String(b, 0, n);
	}

	@Before
	public void profile() {
		CardReaderModule.load(RWSIMCardTest.SAMPLE);
	}

	@Test
	public void readsCardIdAndDate() {
		byte[] id = new byte[16], date = new byte[8];
		assertEquals(1, psam.readPsamCardId((byte) 2, MK, id, date));
		assertEquals("1000000000000001", new String(id));
		assertEquals("20351231", new String(date));
	}

	@Test
	public void readsSystemAndAgentData() throws Exception {
		assertEquals(1, psam.checkPinCode(PIN, (byte) 6, count, (byte) 2, MK));
		psamCardData d = new psamCardData();
		assertEquals(1, psam.readMiniSysData(d, (byte) 2, MK, AK));
		assertEquals(2, d.type);
		assertEquals("cmnet", text(d.apn));
		assertEquals("apnuser", text(d.user));
		assertEquals("apnpass", text(d.password));
		assertEquals("8613800100500", text(d.SMSC));
		// master_ip holds four raw address bytes, not text.
		assertArrayEquals(new byte[] {127, 0, 0, 1}, d.master_ip);
		assertEquals(8080, d.master_sendport);
		assertEquals(8087, d.upgrade_recvport_bak);
		assertEquals("13800138000", text(d.binding_no));
		assertEquals("SP00000000000001", new String(d.service_id));
		assertEquals("tj.gov", text(d.service_addr));
		assertEquals("Agent Co.", text(d.agent_name));
		assertEquals("Service Co.", text(d.service_name));
		assertEquals("01012345678", text(d.service_tel));
		assertEquals("1000000000000001", text(d.psam_id));

		// a card without the service-agent records and without record 13: the read fails, and the
		// missing port stays unset rather than taken from the reply before
		CardReaderModule.load(RWSIMCardTest.without("seat2.rec.3F00/7F02/6F11.1=", "seat2.rec.3F00/7F01/6F01.13="));
		assertEquals(1, psam.checkPinCode(PIN, (byte) 6, count, (byte) 2, MK));
		d = new psamCardData();
		assertEquals(-1, psam.readMiniSysData(d, (byte) 2, MK, AK));
		assertEquals(0, d.upgrade_recvport);
	}

	@Test
	public void wrongPinGivesTriesLeft() {
		assertEquals(-1, psam.checkPinCode("000000".getBytes(), (byte) 6, count, (byte) 2, MK));
		// Each wrong PIN lowers the count: 2 after the wrong check, then 1 after changePinCode
		// with a wrong old PIN. The right PIN still passes with one try left.
		assertEquals(2, count[0]);
		assertEquals(-1, psam.changePinCode("999999".getBytes(), (byte) 6, "654321".getBytes(), (byte) 6, count, (byte) 2, MK));
		assertEquals(1, count[0]);
		assertEquals(1, psam.checkPinCode(PIN, (byte) 6, count, (byte) 2, MK));
	}

	@Test
	public void changesPin() {
		assertEquals(1, psam.changePinCode(PIN, (byte) 6, "6543".getBytes(), (byte) 4, count, (byte) 2, MK));
		assertEquals(-1, psam.checkPinCode(PIN, (byte) 6, count, (byte) 2, MK));
		assertEquals(1, psam.checkPinCode("6543".getBytes(), (byte) 4, count, (byte) 2, MK));
	}

	@Test
	public void wrongKeysAreRefused() {
		byte[] wrong = RWSIMCard.getBytesByeString("0000000000000001");
		assertEquals(-98, psam.checkPinCode(PIN, (byte) 6, count, (byte) 2, wrong));
		assertEquals(-99, psam.readMiniSysData(new psamCardData(), (byte) 2, MK, wrong));
		// A wrong MK gives -98 and a wrong AK gives -99, which tells the two key errors apart;
		// getDesData gives the plain -1.
		assertEquals(-1, psam.getDesData(new byte[8], (byte) 8, (byte) 2, wrong, (byte) 0, new byte[8]));
	}

	@Test
	public void encryptsWithTheCardKey() throws Exception {
		byte[] in = "0123456789ABCDEF".getBytes(), out = new byte[16];
		// 16 bytes are two DES blocks, and DES/ECB/NoPadding needs a multiple of 8. The output
		// matching DES under AK shows that the card encrypts with the same key as AK in the sample
		// profile.
		assertEquals(1, psam.getDesData(in, (byte) 16, (byte) 2, MK, (byte) 0, out));
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AK, "DES"));
		assertArrayEquals(des.doFinal(in), out);
	}

	@Test
	public void sendsApduToThePoweredCard() {
		assertEquals(1, psam.checkPinCode(PIN, (byte) 6, count, (byte) 2, MK));
		byte[] response = new byte[16], size = new byte[1];
		assertEquals(1, psam.getPsamApdu(RWSIMCard.getBytesByeString("0084000008"), (byte) 5, (byte) 2, response, size));
		// Ten bytes come back, and the last two, at indexes 8 and 9, are 90 00.
		assertEquals(10, size[0]);
		assertEquals((byte) 0x90, response[8]);
		assertEquals(0, response[9]);
		// readPsamCardId powers the card off at its end, so the card refuses the APDU
		assertEquals(1, psam.readPsamCardId((byte) 2, MK, new byte[16], new byte[8]));
		assertEquals(-1, psam.getPsamApdu(RWSIMCard.getBytesByeString("0084000008"), (byte) 5, (byte) 2, response, size));
	}

	@Test
	public void detectsCardsAndReadsSimId() throws Exception {
		assertEquals(0, psam.psam_Detect());
		assertEquals("8600000012345678", psam.readXJSIMCardId(1));
		CardReaderModule.load(RWSIMCardTest.without("seat2.atr"));
		// Without seat 2's ATR line, psam_Detect returns 2 instead of 0 and readPsamCardId gives
		// -2, the same no-card code the SIM tests see.
		assertEquals(2, psam.psam_Detect());
		assertEquals(-2, psam.readPsamCardId((byte) 2, MK, new byte[16], new byte[8]));
	}
}
