/*
 * Reads a SIM's ICCID and IMSI and writes data to it through native I2C calls, choosing the path
 * by what ist_jni.whoami reports. On "GZ" devices, values come from gzGetSimInfo and writes are
 * skipped. Otherwise BoxManager.doBluetoothLogic must succeed first; then the SIM is powered on
 * and read, and powered off on error. Reads report failure in-band: -9 for a failed or lost
 * Bluetooth link, -99 when power-on fails, -100 for a null read, and -101 for an exception.
 */
package com.valratra.pub;

import android.util.Log;

import com.privevel.jni.ist_jni;

import java.io.UnsupportedEncodingException;

public class I2CSIMCard {
	private static I2CSIMCard i2cSimCard = null;
	public static I2CSIMCard getInstance(){
		if(i2cSimCard==null){
			i2cSimCard = new I2CSIMCard();
			byte[] b = "dev/ttyS4".getBytes();
		}
		return i2cSimCard;
	}
	/**
	 * Swaps each pair of characters, so "8910" becomes "9801". An odd trailing character is
	 * dropped.
	 */
	private String swapHL(String i2c) {
		String out = "";
		for(int i=0; i<i2c.length()-1; ) {
			out += i2c.charAt(i+1) + "" + i2c.charAt(i);
			i += 2;
		}
		return out;
	}

	private String gzGetSimInfo(String field) {
		byte[] buf = new byte[60];
		String info = null;
		try {
			info = new String(buf, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
		}
		
		// Expects ICCID digits before the first comma, with the last four characters before the
		// comma cut off. IMSI digits come after the comma, and characters 3 to 17 of the swapped
		// text are kept.
		if(info!=null && info.length()>30) {
			int idx = info.indexOf(',');
			if(idx>0) {
				String iccid = swapHL(info.substring(0, idx-4));
				String imsi = swapHL(info.substring(idx+1));
				imsi = imsi.substring(3, 18);
				Log.i("iccid", iccid);
				Log.i("imsi", imsi);
				if("iccid".equals(field)) return iccid;
				return imsi;
			}
		}
		return "";
	}

	public String readICCID19(int isdSlot){
		String iccid = "";
		if("GZ".equals(ist_jni.whoami())) {
			iccid = gzGetSimInfo("iccid");
		} else iccid = readICCID(isdSlot);
		// Cuts a 20-character ICCID to its first 19 characters. Shorter results, including error
		// codes, pass unchanged.
		if(iccid.length()>19) iccid = iccid.substring(0, 19);
		return iccid;
	}
	
	public String readICCID(int isdSlot){
		String text="";
		
		// Makes up to three attempts. A result of 19 or 20 characters ends the loop; anything else
		// waits 1 s and retries. The last attempt's text, possibly an error code, is returned.
		for( int i=0;i!=3;i++){
			text = readICCIDConvert(isdSlot);
			int len=text.length();
			System.out.println(len);
			
			if((len<19||len>20))
			{
				try{ Thread.sleep(1*1000);}catch(InterruptedException e){e.printStackTrace();}
				System.out.println("while----------------------------");
			}else{
				if(!text.equalsIgnoreCase(" ")){
					break;
				}
			}
		}
		return text;
	}
	
	public String readICCIDConvert(int isdSlot){
		String text="";
		try {
			if("GZ".equals(ist_jni.whoami())) {
				return gzGetSimInfo("iccid");
			}
			boolean ok = BoxManager.getInstance().doBluetoothLogic();
			if(!ok) return "-9";
			if(ist_jni.I2CPowerOnSIM(this) < 0 ) {
				text = "-99";
			} else {
				text = ist_jni.I2CReadSIMCCID(this,isdSlot);
				// A read starting with "-" is an error code, so the SIM is powered off before the
				// code is returned.
				if(text == null) {powerOffSIM(); text = "-100";}
				else if(text.startsWith("-")) powerOffSIM();
			}
			// Any error on a CB box whose Bluetooth link has dropped is reported as -9 instead, so
			// callers can tell a lost link from a SIM fault.
			if(text.startsWith("-") && "CB".equalsIgnoreCase(ist_jni.whoami()) && BoxManager.getInstance().getConnectType()==BoxManager.TYPE_BLUETOOTH && 
					BoxManager.STATE_CONNECTED != BoxManager.getInstance().getBluetoothConnectState()) text = "-9";
		} catch (Exception e) {
			e.printStackTrace();
			powerOffSIM();
			return "-101";
		}finally{
			 // Runs on every exit from the try block, including the early GZ and -9 returns.
			 BoxManager.getInstance().doBluetoothLogicClose();
		}
		return text;
	}
	
	public String readIMSI(int isdSlot){
		String text="";
		if("GZ".equals(ist_jni.whoami())) {
			return gzGetSimInfo("imsi");
		}
		try {
			boolean ok = BoxManager.getInstance().doBluetoothLogic();
			if(!ok) return "-9";
			if(ist_jni.I2CPowerOnSIM(this) < 0 ) {
				// Unlike readICCIDConvert, the link check here applies only when power-on fails.
				if("CB".equalsIgnoreCase(ist_jni.whoami()) && BoxManager.getInstance().getConnectType()==BoxManager.TYPE_BLUETOOTH && 
						BoxManager.STATE_CONNECTED != BoxManager.getInstance().getBluetoothConnectState()) return "-9";
				return "-99";
			} else {
				text = ist_jni.I2CReadSIMIMSI(this,isdSlot);
				if(text == null) {powerOffSIM(); return "-100";}
				if(text.startsWith("-")) powerOffSIM();
			}
		} catch (Exception e) {
			e.printStackTrace();
			powerOffSIM();
			return "-101";
		}finally{
			 BoxManager.getInstance().doBluetoothLogicClose();
		}
		return text;
	}

	private int powerOffSIM() {
		try {
			return ist_jni.I2CPowerOffSIM(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * 写SIM卡
	 * @param sn 编号
	 */
	public int writeNumber(int sn,String pakName,String UrlTail,String authenCode){
		int bRet=0;
		if("GZ".equals(ist_jni.whoami())) {
			return 0;
		}
		try {
			boolean ok = BoxManager.getInstance().doBluetoothLogic();
			if(!ok) return -99;
			// If the native call throws, bRet keeps its initial 0, and that value is what gets
			// returned.
			bRet = ist_jni.I2CWriteSIMData(this,sn,pakName,UrlTail,authenCode);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		if(bRet < 0 && "CB".equalsIgnoreCase(ist_jni.whoami()) && BoxManager.getInstance().getConnectType()==BoxManager.TYPE_BLUETOOTH && 
				BoxManager.STATE_CONNECTED != BoxManager.getInstance().getBluetoothConnectState()) return -99;
		// Powers off the SIM after every write that reaches this point, whether it succeeded or
		// not.
		powerOffSIM(); BoxManager.getInstance().doBluetoothLogicClose();
		return bRet;
	}
	
	/**
	 * Reads the ICCID from slot 1 and discards the result.
	 */
	public static void main(String[] args) {
		
		I2CSIMCard sim=new I2CSIMCard();
		
		String s=sim.readICCID(1);
		
		System.out.print("读写卡结束.....!");
		
	}
	
}
