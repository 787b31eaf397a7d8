/*
 * Wraps one serial port opened in the constructor through HardwareControler. A descriptor above -1
 * means the open worked.
 */
package com.valratra.pub;

import com.friendlyarm.AndroidSDK.HardwareControler;

public class CommPortDrive {
	
	private int devfd = -1;
	private int speed = 9600;
	private int dataBits = 8;
	private int stopBits = 1;
	private String devName = "";
	
	private static final String TAG = "SerialPort";
	
	public CommPortDrive(String devName, int speed, int dataBits, int stopBits){
		this.devName = devName;
		this.speed = speed;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.devfd = HardwareControler.openSerialPort(devName, speed, dataBits, stopBits);
	}
	
	public int readBytes(byte[] rbuf) throws Exception{
		// Reads only when select returns 1. Otherwise it returns -1 without reading, and rbuf is
		// left as it was.
		if (HardwareControler.select(devfd, 2, 0) == 1) {
			int len = HardwareControler.read(devfd, rbuf, rbuf.length);
			return len;
		}
		return -1;
	}
	
	public void sendBytes(byte[] sbuf) throws Exception{
		HardwareControler.write(devfd, sbuf);
	}
	
	public void CloseCommPort(){
		if(devfd > -1){
			HardwareControler.close(devfd);
		}
	}	
	
	public boolean isConnectedToDevice(){
		return (devfd > -1);
	}
	
}
