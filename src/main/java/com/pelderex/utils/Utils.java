package com.pelderex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Utils {
	private static final int mPhotoWidth = 102;
	private static final int mPhotoHeight = 126;
	private static final int mPhotoWidthBytes = 308;

	public static final String Version = "1.0";

	static {
		// A missing native library is ignored here; decodeWlt then catches the link error and
		// returns null.
		try {
			System.loadLibrary("wlt2bmp");
		} catch (UnsatisfiedLinkError e) {

		}
		try {
			System.loadLibrary("dewlt-jni");
		} catch (UnsatisfiedLinkError e) {

		}
	}

	public static Bitmap decodeWlt(byte[] wlt) {
		// BMP pixel rows plus the 54-byte BMP header
		byte[] bmp = new byte[mPhotoWidthBytes * mPhotoHeight + 54];
		int ret = -1;
		try {
			ret = dewlt(wlt, bmp);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}

		// ret stays -1 when the native call is unavailable, so that also yields null.
		if (ret < 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
	}

	/**
	 * 将 WLT 照片数据解码为 BMP 数据
	 * 
	 * @param wlt
	 *            WLT 输入数据
	 * @param bmp
	 *            BMP 输出缓冲区
	 * @return 负数表示解码失败
	 */
	public native static int dewlt(byte[] wlt, byte[] bmp);

}
