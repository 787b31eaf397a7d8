package com.valratra.pub;

import com.linkage.BJBSSActivity.LoginActivity;

/**
 * Process-wide singleton facade for the USB key. Every method forwards its arguments unchanged to
 * the LoginActivity built in the constructor and returns its status, 0 on success.
 */
public class AudioKey {
	
	private LoginActivity loginActivity = null;
	
	private static AudioKey audioKey = null;
	
	private AudioKey() {
		loginActivity = new LoginActivity();
	}
	
	public static AudioKey getInstance() {
		if (audioKey == null) {
			audioKey = new AudioKey();
		}
		return audioKey;
	}
	
	/**
	 * 获取硬件的唯一序列号
	 * @param pin 校验码
	 * @param pinLen 校验码长度
	 * @param snbuf 输出序列号
	 * @param snbuflen 输出序列号长度
	 * @return 0成功，非0失败
	 */
	public long getSN(byte []pin, long []pinLen, byte []snbuf,long []snbuflen){
		return loginActivity.getSN(pin, pinLen, snbuf, snbuflen);
	}
	
	/**
	 * 通过pin码验证获取硬件的唯一序列号
	 * @param pin 校验码
	 * @param len 校验码长度
	 * @param snbuf 输出序列号
	 * @param snbuflen 输出序列号长度
	 * @return 0成功，非0失败
	 */
	public long getSNByPin(byte[] pin,long len,byte []snbuf,long []snbuflen) {
		return loginActivity.getSNByPin(pin, len, snbuf, snbuflen);
	}

	/**
	 * 获取随机数
	 * @param outBuffer 输出数区
	 * @param length 输出长度
	 * @return 0成功，非0失败
	 */
	public long getRandom(byte []outBuffer, long length) {
		return loginActivity.getRandom(outBuffer, length);
	}
	
	/**
	 * 修改口令值
	 * @param buffer 密码，字符串转bytes
	 * @param length 密码长度
	 * @return 0成功，非0失败
	 */
	public long resetPassword(byte[] buffer, long length) {
		return loginActivity.resetPassword(buffer, length);
	}
	
	/**
	 * 打开或关闭口令验证
	 * @param openOrNot
	 * 0-关闭口令验证
	 * 非0--打开口令验证
	 * @return 0成功,非0失败
	 */
	public long isOpenPassword(int openOrNot) {
		return loginActivity.isOpenPassword(openOrNot);
	}
	
	/**
	 * 释放USBKey资源
	 * @return 0成功，非0失败
	 */
	public long releaseAudioResource() {
		return loginActivity.releaseAudioResource();
	}
}
