// Stand-in for a card (SIM or PSAM) in a seat of the card-reader module (a device).
package device.cardreader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a smart card in a seat of the card-reader module (a device): a file system of DFs
 * and EFs (transparent, record, key and PIN files) from the profile, answering GSM 11.11 commands
 * (CLA A0: SELECT gives 9F xx) and ISO/PBOC PSAM commands (CLA 00/80: SELECT gives 61 xx):
 * SELECT, READ BINARY, READ RECORD, UPDATE RECORD, GET RESPONSE, GET CHALLENGE, EXTERNAL
 * AUTHENTICATE (DES of the challenge under the selected key EF), VERIFY and CHANGE PIN (63 Cx with
 * the tries left, 69 83 when blocked), DES INIT / DES CRYPT (under the selected key EF, output by
 * GET RESPONSE) and A0 F4, which writes the two IMSI copies to 7F20/6F07 and 7FF0/6F07.
 * Response data comes back as [INS][data][SW1][SW2]; a bare status as [SW1][SW2].
 */
class Card {
	private static final Charset GBK = Charset.forName("GBK");
	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"(?:/(\\d+))?|([0-9A-Fa-f]+)(?:\\*(\\d+))?");

	private final byte[] atr;
	private final Map<String, byte[]> binaries = new HashMap<>();
	private final Map<String, TreeMap<Integer, byte[]>> records = new HashMap<>();
	private final Map<String, byte[]> keys = new HashMap<>();
	private final Map<String, List<String>> access = new HashMap<>();
	private final Set<String> dirs = new HashSet<>();
	private String pinFile;
	private byte[] pin;
	private final int pinMax;
	private int pinTries;

	boolean powered;
	private String df, ef;
	private byte[] challenge, pending, desKey;
	private final Set<String> passed = new HashSet<>();
	private final SecureRandom random = new SecureRandom();

	Card(Properties p, String prefix) {
		atr = value(p.getProperty(prefix + "atr"));
		for (String name : p.stringPropertyNames()) {
			if (!name.startsWith(prefix)) continue;
			String k = name.substring(prefix.length());
			String v = p.getProperty(name);
			if (k.startsWith("bin.")) binaries.put(file(k.substring(4)), value(v));
			else if (k.startsWith("key.")) keys.put(file(k.substring(4)), value(v));
			else if (k.startsWith("access.")) access.put(k.substring(7), Arrays.asList(v.trim().split("\\s+")));
			else if (k.startsWith("pin.")) { pinFile = file(k.substring(4)); pin = value(v); }
			else if (k.startsWith("rec.")) {
				int dot = k.lastIndexOf('.');
				records.computeIfAbsent(file(k.substring(4, dot)), f -> new TreeMap<>())
						.put(Integer.parseInt(k.substring(dot + 1)), value(v));
			}
		}
		pinMax = pinTries = Integer.parseInt(p.getProperty(prefix + "pinTries", "3"));
		dirs.add("3F00");
	}

	/** Registers the DFs on the way to an EF path and gives the path back. */
	private String file(String path) {
		for (int i = path.indexOf('/'); i > 0; i = path.indexOf('/', i + 1)) dirs.add(path.substring(0, i));
		return path;
	}

	static byte[] value(String v) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Matcher m = TOKEN.matcher(v == null ? "" : v);
		while (m.find()) {
			if (m.group(1) != null) {
				byte[] t = m.group(1).getBytes(GBK);
				out.write(t, 0, t.length);
				for (int i = t.length; m.group(2) != null && i < Integer.parseInt(m.group(2)); i++) out.write(0);
			} else {
				String hex = m.group(3);
				int count = m.group(4) == null ? 1 : Integer.parseInt(m.group(4));
				for (int c = 0; c < count; c++)
					for (int i = 0; i + 1 < hex.length(); i += 2) out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
			}
		}
		return out.toByteArray();
	}

	byte[] powerOn() {
		powered = true;
		df = "3F00";
		ef = null;
		challenge = pending = desKey = null;
		passed.clear();
		return atr;
	}

	void powerOff() {
		powered = false;
	}

	byte[] apdu(byte[] a) {
		int ins = a[1] & 0xFF, p1 = a[2] & 0xFF, p2 = a[3] & 0xFF, p3 = a[4] & 0xFF;
		byte[] data = a.length > 5 ? Arrays.copyOfRange(a, 5, Math.min(a.length, 5 + p3)) : new byte[0];
		boolean gsm = (a[0] & 0xFF) == 0xA0;
		switch (ins) {
		case 0xA4: return select(data, gsm);
		case 0xC0:
			if (pending == null) return sw(0x6F00);
			return data(ins, Arrays.copyOf(pending, p3 == 0 ? pending.length : p3));
		case 0xB0: {
			byte[] b = ef == null ? null : binaries.get(ef);
			if (b == null) return sw(0x6986);
			if (!allowed(ef)) return sw(0x6982);
			int off = (p1 << 8) | p2, len = p3 == 0 ? b.length - off : p3;
			if (off + len > b.length) return sw(0x6B00);
			return data(ins, Arrays.copyOfRange(b, off, off + len));
		}
		case 0xB2: {
			TreeMap<Integer, byte[]> recs = ef == null ? null : records.get(ef);
			if (recs == null) return sw(0x6986);
			if (!allowed(ef)) return sw(0x6982);
			byte[] r = recs.get(p1);
			if (r == null) return sw(0x6A83);
			// A P3 longer than the record gets 6C xx (the ISO answer) under every class, whereas
			// GSM 11.11 reports a wrong P3 with 67 xx.
			if (p3 > r.length) return sw(0x6C00 | r.length);
			return data(ins, Arrays.copyOf(r, p3 == 0 ? r.length : p3));
		}
		case 0xDC: {
			TreeMap<Integer, byte[]> recs = ef == null ? null : records.get(ef);
			if (recs == null) return sw(0x6986);
			if (!allowed(ef)) return sw(0x6982);
			byte[] r = recs.get(p1);
			if (r == null) return sw(0x6A83);
			if (data.length != r.length) return sw(0x6700);
			recs.put(p1, data);
			return sw(0x9000);
		}
		case 0xF4:
			if (data.length != 18) return sw(0x6700);
			for (String dir : new String[] {"3F00/7F20", "3F00/7FF0"}) {
				String f = dir + "/6F07";
				if (binaries.containsKey(f)) binaries.put(f, Arrays.copyOfRange(data, dir.endsWith("7F20") ? 0 : 9, dir.endsWith("7F20") ? 9 : 18));
			}
			return sw(0x9000);
		case 0x84:
			// A P3 of 0 gets 8 random bytes here, whereas ISO 7816-4 reads a short Le of 0 as a
			// request for 256 bytes.
			challenge = new byte[p3 == 0 ? 8 : p3];
			random.nextBytes(challenge);
			return data(ins, challenge);
		case 0x82: {
			byte[] key = ef == null ? null : keys.get(ef);
			if (key == null || challenge == null || data.length != 8) return sw(0x6985);
			byte[] expect = des(key, Arrays.copyOf(challenge, 8));
			challenge = null;
			if (!Arrays.equals(expect, data)) return sw(0x6300);
			passed.add(ef);
			return sw(0x9000);
		}
		// A wrong or blocked PIN answers 63 Cx or 69 83 whatever the class byte, whereas a GSM
		// 11.11 card answering CLA A0 gives 98 04 (wrong CHV, tries left) and 98 40 (CHV blocked).
		case 0x20: return checkPin(data, null);
		case 0x5E: {
			int ff = 0;
			while (ff < data.length && data[ff] != (byte) 0xFF) ff++;
			if (ff == data.length) return sw(0x6A80);
			return checkPin(Arrays.copyOf(data, ff), Arrays.copyOfRange(data, ff + 1, data.length));
		}
		case 0x1A:
			desKey = ef == null ? null : keys.get(ef);
			return sw(desKey == null ? 0x6985 : 0x9000);
		case 0xFA: {
			if (desKey == null) return sw(0x6985);
			byte[] block = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
			if (data.length % 8 == 0) block = data;
			else block[data.length] = (byte) 0x80;
			pending = des(desKey, block);
			return sw(0x6100 | pending.length);
		}
		}
		return sw(0x6D00);
	}

	private byte[] select(byte[] data, boolean gsm) {
		if (data.length != 2) return sw(0x6700);
		String fid = String.format("%02X%02X", data[0], data[1]);
		String parent = df.contains("/") ? df.substring(0, df.lastIndexOf('/')) : df;
		String found = null;
		for (String c : new String[] {"3F00".equals(fid) ? "3F00" : null, df.endsWith(fid) ? df : null,
				parent.endsWith(fid) ? parent : null, df + "/" + fid, parent + "/" + fid}) {
			if (c != null && (dirs.contains(c) || isEf(c)) && found == null) found = c;
		}
		if (found == null) return sw(gsm ? 0x9404 : 0x6A82);
		byte[] info;
		if (dirs.contains(found)) {
			df = found;
			ef = null;
			info = new byte[22];
			info[6] = (byte) ("3F00".equals(found) ? 1 : 2);
		} else {
			ef = found;
			info = new byte[15];
			byte[] b = binaries.get(found);
			TreeMap<Integer, byte[]> recs = records.get(found);
			int size = b != null ? b.length : recs != null ? recs.size() * recs.firstEntry().getValue().length : 8;
			info[2] = (byte) (size >> 8);
			info[3] = (byte) size;
			info[6] = 4;
			info[13] = (byte) (recs != null ? 1 : 0);
			info[14] = (byte) (recs != null ? recs.firstEntry().getValue().length : 0);
		}
		info[4] = data[0];
		info[5] = data[1];
		pending = info;
		return sw((gsm ? 0x9F00 : 0x6100) | info.length);
	}

	private boolean isEf(String path) {
		return binaries.containsKey(path) || records.containsKey(path) || keys.containsKey(path) || path.equals(pinFile);
	}

	private boolean allowed(String path) {
		List<String> need = access.get(path);
		return need == null || passed.containsAll(need);
	}

	private byte[] checkPin(byte[] given, byte[] newPin) {
		if (pin == null) return sw(0x6A88);
		if (pinTries == 0) return sw(0x6983);
		if (!Arrays.equals(pin, given)) {
			pinTries--;
			return sw(pinTries == 0 ? 0x6983 : 0x63C0 | pinTries);
		}
		pinTries = pinMax;
		passed.add("pin");
		if (newPin != null) pin = newPin;
		return sw(0x9000);
	}

	private static byte[] des(byte[] key, byte[] data) {
		try {
			Cipher c;
			if (key.length == 8) {
				c = Cipher.getInstance("DES/ECB/NoPadding");
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			} else {
				byte[] k = Arrays.copyOf(key, 24);
				if (key.length == 16) System.arraycopy(key, 0, k, 16, 8);
				c = Cipher.getInstance("DESede/ECB/NoPadding");
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
			}
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] data(int ins, byte[] d) {
		byte[] r = new byte[d.length + 3];
		r[0] = (byte) ins;
		System.arraycopy(d, 0, r, 1, d.length);
		r[r.length - 2] = (byte) 0x90;
		return r;
	}

	private static byte[] sw(int sw) {
		return new byte[] {(byte) (sw >> 8), (byte) sw};
	}
}
