// Stand-in for the serial card-reader module (a device) with its two card seats; entry point exchange(byte[]).
package device.cardreader;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

/**
 * Stand-in for the serial card-reader module behind "tty2" (a device): two card seats, each holding
 * a card (a SIM or a PSAM, see Card) loaded from a profile file, and the frames of the module:
 * host to module [N][N bytes], module to host [N][N bytes].
 *   01 01 / 01 02  select seat 1 / 2          reply 01 seat
 *   01 03          power on (reset)           reply [L][ATR], or the text "error" with no card
 *   01 04          power off                  reply 01 04
 *   04 APDU        APDU to the powered card   reply [02][SW1][SW2], or with response data the
 *                                             T=0 procedure byte first: [Le+3][INS][data][SW1][SW2]
 * Bytes after the N of a frame are dropped; N=0 gets no reply. The seat, power and card state live
 * on while the port closes and opens again.
 *
 * Entry point for other stand-ins (com.privevel.jni.ist_jni.sendAndRecv):
 *   byte[] CardReaderModule.exchange(byte[] request)  - the reply frame, empty when there is none.
 *
 * Profile: the system property cardreader.profile names the file (read again when the property
 * changes; load(path) reads it afresh; with no profile both seats are empty). Keys, per seat N:
 *   seatN.atr=hex                       a card is in seat N (no atr: the seat is empty)
 *   seatN.bin.3F00/7F20/6F07=value      transparent EF
 *   seatN.rec.3F00/7F10/6F42.1=value    record 1 of a record EF
 *   seatN.key.3F00/2F02=hex             key EF (8 or 16 bytes) for EXTERNAL AUTHENTICATE / DES
 *   seatN.pin.3F00/7F02/6F10=value      PIN EF; seatN.pinTries=3
 *   seatN.access.PATH=key paths or pin  what must pass before PATH can be read
 * A value is a row of tokens: hex (12AB), hex*count (FF*40), "text" or "text"/size (GBK, padded
 * with 00 to size). A sample profile is stubs/cardreader/sample.properties.
 */
public class CardReaderModule {

	private static String loaded;
	private static Card[] seats = new Card[3];
	private static int seat = 1;

	public static synchronized void load(String path) {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
			p.load(r);
		} catch (Exception e) {
			throw new IllegalArgumentException("card-reader profile " + path, e);
		}
		for (int i = 1; i <= 2; i++) seats[i] = p.getProperty("seat" + i + ".atr") == null ? null : new Card(p, "seat" + i + ".");
		seat = 1;
		loaded = path;
	}

	public static synchronized byte[] exchange(byte[] request) {
		String path = System.getProperty("cardreader.profile");
		if (path != null && !path.equals(loaded)) load(path);
		if (request.length < 2) return new byte[0];
		int n = request[0] & 0xFF;
		if (n == 0 || request.length < n + 1) return new byte[0];
		byte[] p = Arrays.copyOfRange(request, 1, n + 1);
		Card card = seats[seat];
		if (p[0] == 0x01 && n == 2) {
			switch (p[1]) {
			case 1:
			case 2:
				seat = p[1];
				return new byte[] {1, p[1]};
			case 3:
				if (card == null) return "error".getBytes();
				return frame(card.powerOn());
			case 4:
				if (card != null) card.powerOff();
				return new byte[] {1, 4};
			}
			return new byte[0];
		}
		if (p[0] == 0x04 && n >= 5) {
			if (card == null || !card.powered) return frame(new byte[] {0x6F, 0x00});
			return frame(card.apdu(Arrays.copyOfRange(p, 1, n)));
		}
		return new byte[0];
	}

	private static byte[] frame(byte[] payload) {
		byte[] f = new byte[payload.length + 1];
		f[0] = (byte) payload.length;
		System.arraycopy(payload, 0, f, 1, payload.length);
		return f;
	}
}
