/*
 * Computes MD5 digests of strings, byte arrays and files as 32-character lowercase hex strings. A
 * string is first encoded, in GBK by default, and passed to the byte-array form. Each method
 * returns an empty string when the algorithm or the charset is unavailable; the file form also
 * returns an empty string when the file cannot be read.
 */
package com.fenmevo.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	public static String md5s(String strs) {
		// The charset changes the bytes, so the same text hashed in another encoding gives a
		// different digest.
		return md5s(strs, "GBK");
	}

	public static String md5s(byte[] buffer) {
		// 摘要对象
		MessageDigest instance;
		try {
			// 获取摘要对象
			instance = MessageDigest.getInstance("MD5");
			// 进行计算
			instance.update(buffer);
			// 摘要后的数据
			byte[] outstring = instance.digest();
			StringBuffer buf = new StringBuffer();
			// 把每个字节的变成16进制
			for (int i = 0; i < outstring.length; i++) {
				int value = outstring[i];
				if (value < 0) {// 二进制的补码形式解析就会有负数
					value = value + 256;
				}

				// Adds a leading zero to values below 16 so every byte gives two hex digits; for
				// example 10 becomes 0a.
				if (value < 16)
					buf.append("0");

				buf.append(Integer.toHexString(value));
			}
			return buf.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String md5s(String strs, String charsetname) {
		try {
			byte[] buffer = strs.getBytes(charsetname);
			return md5s(buffer);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String md5s(File file) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");

			FileInputStream fis = new FileInputStream(file);
			// 一次性读入
			byte[] buffer = new byte[fis.available()];
			fis.read(buffer);
			fis.close();

			digest.update(buffer);

			// 摘要
			byte[] disbyte = digest.digest();
			// 将摘要字符串层转换到实际层 即变成字符串
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < disbyte.length; i++) {
				int value = disbyte[i];
				if (value < 0) {// 二进制的补码形式解析就会有负数
					value = value + 256;
				}

				if (value < 16)
					sb.append("0");

				sb.append(Integer.toHexString(value));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

}
