package com.valratra.pub;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES in ECB mode without padding, as the PSAM challenge/response uses it: an 8-byte key gives
 * single DES, a 16- or 24-byte key triple DES.
 */
public class DesUtil {
	private byte[] key;

	public DesUtil(byte[] key) {
		this.key = key;
	}

	/** mode 1 encrypts, 0 decrypts; data is a whole number of 8-byte blocks. */
	public byte[] DesEncrypt(byte[] data, int mode) throws Exception {
		Cipher cipher;
		SecretKeySpec spec;
		if (key.length == 8) {
			cipher = Cipher.getInstance("DES/ECB/NoPadding");
			spec = new SecretKeySpec(key, "DES");
		} else {
			byte[] k = new byte[24];
			System.arraycopy(key, 0, k, 0, 16);
			System.arraycopy(key, key.length == 24 ? 16 : 0, k, 16, 8);
			cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			spec = new SecretKeySpec(k, "DESede");
		}
		cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, spec);
		return cipher.doFinal(data);
	}
}
