package com.valratra.pub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Example of the serial card-reader SDK (not part of the test run): reads the SIM's ICCID and the
 * PSAM's id, PIN check and system data from the card-reader module stand-in. Run with
 *   mvn -B test -Dtest=CardReaderExample [-Dcardreader.profile=stubs/cardreader/sample.properties]
 * The master key, app key and PIN of the sample profile can be changed with -Dpsam.mk, -Dpsam.ak
 * (hex) and -Dpsam.pin.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CardReaderExample {

	@Test
	public void run() {
		if (System.getProperty("cardreader.profile") == null)
			System.setProperty("cardreader.profile", "stubs/cardreader/sample.properties");
		byte[] mk = RWSIMCard.getBytesByeString(System.getProperty("psam.mk", "1122334455667788"));
		byte[] ak = RWSIMCard.getBytesByeString(System.getProperty("psam.ak", "8877665544332211"));
		byte[] pin = System.getProperty("psam.pin", "123456").getBytes();

		System.out.println("SIM ICCID (seat 1): " + RWSIMCard.getInstance().readICCID(1));

		psamRWCard psam = psamRWCard.getInstance();
		System.out.println("PSAM seats (0 both cards, 1/2 that seat empty, 3 none): " + psam.psam_Detect());
		byte[] id = new byte[16], date = new byte[8], tries = new byte[1];
		int ret = psam.readPsamCardId((byte) 2, mk, id, date);
		System.out.println("PSAM id: " + ret + " " + new String(id).trim() + " valid to " + new String(date));
		ret = psam.checkPinCode(pin, (byte) pin.length, tries, (byte) 2, mk);
		System.out.println("PIN check: " + ret + (ret == -1 ? ", tries left " + tries[0] : ""));
		psamCardData d = new psamCardData();
		ret = psam.readMiniSysData(d, (byte) 2, mk, ak);
		System.out.println("\nsystem data: " + ret);
		if (ret == 1)
			System.out.println("  APN " + text(d.apn) + " user " + text(d.user) + ", SMSC " + text(d.SMSC)
					+ ", master server " + (d.master_ip[0] & 0xFF) + "." + (d.master_ip[1] & 0xFF) + "." + (d.master_ip[2] & 0xFF)
					+ "." + (d.master_ip[3] & 0xFF) + ":" + d.master_sendport + ", agent " + text(d.agent_name)
					+ ", service " + text(d.service_name) + " " + text(d.service_tel));
	}

	private static String text(byte[] b) {
		int n = 0;
		while (b != null && n < b.length && b[n] != 0) n++;
		return b == null ? "" : new String(b, 0, n);
	}
}
