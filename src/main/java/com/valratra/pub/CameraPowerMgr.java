/*
 * Switches camera power through native GPIO and I2C calls, keeping its state in static fields
 * shared by all instances. OpenPower skips all hardware work if it last ran less than 6 s ago. It
 * sends the I2C power command only once for the life of the class, since ClosePower never clears
 * that flag.
 */
package com.valratra.pub;

import com.privevel.jni.ist_jni;

public class CameraPowerMgr {
	private static long tmOpenTime = 0; 
	private static CameraPowerMgr camelPowerMgr = null;
	private static boolean isOpenPower = false;
	private static boolean haveSend192 = false;
	public static CameraPowerMgr getInstance(){
		if(camelPowerMgr==null){
			camelPowerMgr = new CameraPowerMgr();
		}
		return camelPowerMgr;
	}
	
	public void SLEEP(int millis){
		try{
			Thread.sleep(millis);
		}catch(Exception e){}
	}
	
	public String OpenPower(){
		return OpenPower("F0");
	}
	
	public String OpenPower(String modu){
		if(isOpenPower){
			if(System.currentTimeMillis()-tmOpenTime<6*1000) {
				ist_jni.log("OpenPower isOpenPower=" + isOpenPower + " DiffTime=" + (System.currentTimeMillis()-tmOpenTime)); 
				return "haveopen";
			}
		}
		ist_jni.setGpio(225, 0);
		if(!haveSend192) {
			// A module code that is null or shorter than two characters falls back to "F0".
			if(modu==null||modu.length()<2) modu = "F0";
			ist_jni.I2COpenCamPower(this, modu);
			SLEEP(50); 
			haveSend192 = true;
		}
		ist_jni.setGpio(227, 0);
		ist_jni.setGpio(228, 0);
		SLEEP(50); 
		ist_jni.setGpio(0x00, 0xFF);
		SLEEP(100); 
		isOpenPower = true;
		tmOpenTime = System.currentTimeMillis();
		return "ok";
	}
	
	public String ClosePower(){
		isOpenPower = false;
		ist_jni.setGpio(225, 1);
		ist_jni.setGpio(227, 1);
		ist_jni.setGpio(228, 1);
		return "OK";
	}
	
	public int CloseCamera192(){
		ist_jni.setGpio(0x00, 0xF1);
		return 0;
	}
	
}
