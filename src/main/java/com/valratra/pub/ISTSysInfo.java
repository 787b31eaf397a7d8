/*
 * Reports power, battery, version and cellular data by combining Android system properties with
 * native ist_jni calls through a lazily created singleton. Battery methods branch on
 * getHardWarePowerVer. Version 1 hardware is queried over I2C or through setGpio selector codes,
 * depending on bIsUseI2C. Other hardware reads an ADC and GPIO pins. GetBatVStat stores its last
 * status in nBatVStat, and GetBatCDState reads that field back on non-version-1 hardware, so
 * GetBatVStat must run first there.
 */
package com.valratra.pub;

import android.os.SystemProperties;

import com.privevel.jni.ist_jni;

public class ISTSysInfo {
	private static ISTSysInfo mySysInfo = null;
	private static String ISTNoId = null;
	private int bIsUseI2C = 1; //0: I2C calls, otherwise setGpio calls
	private int nVBase;
	private int nBatVStat;

	private ISTSysInfo() {
		// The property is read only here, so the single instance never sees later changes.
		bIsUseI2C = SystemProperties.getInt("persist.service.battery.usei2c", 1);
	}
	/**
	 * Both hardware versions read the same property; only the default differs, 350 for version 1
	 * and 680 otherwise.
	 */
	private int getVBase() {
		int vBase=0;
		if(getHardWarePowerVer()==1) {
			vBase = SystemProperties.getInt("persist.service.ist.basedianya",350);
		}else {
			vBase = SystemProperties.getInt("persist.service.ist.basedianya",680);
		}
		return vBase;
	}
	public static ISTSysInfo getInstance(){
			if(mySysInfo==null){
				mySysInfo = new ISTSysInfo();
			}
		return mySysInfo;
	}
	
	public int getHardWarePowerVer(){
		return SystemProperties.getInt("persist.service.HardWare.Power",1);
	}

	public boolean isIstService(){
		String value = SystemProperties.get("ro.build.display.id");
		if(value!=null){
			if(value.startsWith("IST")){
				return true;
			}
		}
		
		return false; 
	}
	
	public String getDevDisplayId(){
		return SystemProperties.get("ro.build.display.id");
	}

	public int setOv9650DianYa(){
		int dianya = SystemProperties.getInt("persist.service.ov9650dianya",15);
		byte[] data = new byte[16];
		data[0] = 1;
		// Only the low four bits are sent, e.g. a property value of 18 sends 2, and only the first
		// two bytes of the buffer are written.
		data[1] = (byte) (dianya&0x0f);
		return ist_jni.writeToDevice("/dev/leds", data, 2);
	}
	
	public int BatteryInit(){
		int ret = 1;
		if(getHardWarePowerVer()!=1) return 1;
		if(bIsUseI2C == 0) {
			ret = ist_jni.I2CBatteryInit(this);
		}else {
			ret = ist_jni.setGpio(0, 17);
		}
		return ret;
	}
	
	public int Read6410ADCVoltage(){
		double powerlvl=0.00;
		if(getHardWarePowerVer()==1) return -100;
		// Scales the raw reading by 100/77.56, e.g. a raw 600 gives about 773.
		powerlvl	= (double)(ist_jni.readADC(this))/77.56*100;
		return (int)powerlvl;
	}

	private void mSleep(int time){
		try{
			Thread.sleep(time);
		}catch(Exception e){}
	}
	
	private int getBatDonLedStat(){
		if( ist_jni.getGpio(12)==0 ){
			return 0;
		}else{
			mSleep(30);
			return ist_jni.getGpio(12);
		}
	}
	/**
	 * 获取6410的充电电压状态
	 * @return 1..100 电量百分比；0、-99、-100 为充电状态
	 */
	public int GetBatVStat(){
		if(getHardWarePowerVer()==1) return GetBatVStatByVer1();
		if(ist_jni.getGpio(35)==0){
			nBatVStat = Read6410ADCVoltage();
			nVBase = getVBase();
			// An ADC figure of 750 with base 680 gives (70*100)/140 = 50; results are clamped to
			// 1..100.
			nBatVStat = (nBatVStat - getVBase())*100/(820-nVBase);
			if( nBatVStat <= 0 )
				nBatVStat = 1;
			else if(nBatVStat > 100 )
				nBatVStat = 100;
			return nBatVStat;
		}else if(getBatDonLedStat()==1){
			ist_jni.setGpio(9, 0);
			nBatVStat=0;
			return 0;
		}else{
			// The pin is driven to 1 for a one-second test and set back to 0 before returning. A
			// reading from 780 to 880 gives -100, and anything else gives -99.
			ist_jni.setGpio(9, 1);
			mSleep(1000);
			if(getBatDonLedStat()==1){
				nBatVStat = -99;
			}else{
				nBatVStat=Read6410ADCVoltage();
				if( nBatVStat<= 880 && nBatVStat >=780 ){ 
					nBatVStat = -100;
				}else{
					nBatVStat = -99;
				}
			}
			ist_jni.setGpio(9, 0);
			return nBatVStat;
		}
	}	
	public int GetBatVStatByVer1(){
		int value;
		if(bIsUseI2C == 0) {
			value = ist_jni.I2CGetBatCDState(this);
		}else {
			value = ist_jni.setGpio(0, 36);
		}
		// Raw state 0 maps to -99 and 1 maps to -100, and any state other than 4 gives 0; only 4
		// goes on to a voltage reading.
		if(value==0){
			return -99;
		}else if(value==1){
			return -100;
		}else if(value!=4){
			return 0;
		}
		
		if(bIsUseI2C == 0) {
			value = ist_jni.I2CGetBatDianYaAll(this); //read Mvolt
		}else {
			value = ist_jni.setGpio(0, 33);
		}
		if (value < 0) {
			return value;
		}
		// A raw 3500 becomes 385, and with base 350 the percentage is (35*100)/50 = 70; values
		// under 282 give -1.
		value =(int)((double)value*1.1/10) ;
		if(value<282){
			return -1;
		}
        this.nVBase = getVBase();
        int over = (value - nVBase) * 100 / (400 - nVBase);
        if (over <= 0)
            over = 1;
        else if (over > 100)
            over = 100;

		return over;
		
	}
	public double GetBatDianYaBy192(){
		int value;
		if(getHardWarePowerVer()!=1) return -1;
		if(bIsUseI2C == 0) {
			value = ist_jni.I2CGetBatDianYaAll(this); //read Mvolt
		}else {
			value = ist_jni.setGpio(0, 33);
		}
		if (value < 0) {
			return value;
		}
		// Converts the raw figure to volts, e.g. 3500 gives 3.85; a negative raw value is returned
		// unchanged.
		return ((double)value)*1.1/1000.00;
	}
	public int GetBatCDDianLiu(){
		int value = -1;
		if(getHardWarePowerVer()!=1) return value;
		if(bIsUseI2C == 0) {
			value = ist_jni.I2CGetBatCDDianLiu(this);
		}else {
			value = ist_jni.setGpio(0, 35);
		}
		return value;
	}
	
	public int GetBatFDDianLiu(){
		int value = -1;
		if(getHardWarePowerVer()!=1) return value;
		if(bIsUseI2C == 0) {
			value = ist_jni.I2CGetBatFDDianLiu(this);
		}else {
			value = ist_jni.setGpio(0, 34);
		}
		return value;
	}

	public int GetBatCDState(int power){
		int value = -1;
		// Here power picks the path directly, 0 for I2C and anything else for setGpio, regardless
		// of bIsUseI2C.
		if(getHardWarePowerVer()==1) {
			if(power==0){
				value = ist_jni.I2CGetBatCDState(this);
			}else{
				value = ist_jni.setGpio(0, 36);
			}
			return value;
		}else{
			if(nBatVStat > 0){
				return 4;
			}else if(nBatVStat==-100){
				return 1;
			}else if(nBatVStat==0){
				return 2;
			}
			return 0;
		}
	}

	public String getBinModuleVer(String binpath){
		return ist_jni.getBinVersion(binpath);
	}

	public String getVerseion(){
		return ist_jni.getVersion();
	}
	public int SetBatCDDianLiu(int value){
		if(getHardWarePowerVer()!=1) return -1;
		// -99 sends selector 37 on both paths; other values are clamped to 0..15, e.g. 20 becomes
		// 15.
		if(value==-99){
			if(bIsUseI2C == 0) {
				return ist_jni.setGpio(0, 37);
			}else {
				return ist_jni.setGpio(0, 37);
			}
		}else{
			if(value>15){
				value=15;
			}else if(value<0){
				value=0;
			}
			if(bIsUseI2C == 0) {
				return ist_jni.I2CSetCDDianLiu(this, value);
			}else {
				return ist_jni.setGpio(0, value);
			}
		}
	}
	
	//get ISTSeq ID 
	public String GetIISTSeqId(){
		// The first reply is cached for the life of the process. A reply that starts with "08 05"
		// but not "08 05 00" and has 27 characters loses its first six characters. The seven
		// two-character groups at offsets 0, 3, ..., 18 are then joined without separators.
		if(ISTNoId!=null)
			return ISTNoId;
		ISTNoId = ist_jni.I2CGetIISANumber(this);
		if(ISTNoId.startsWith("08 05 00"))
			return ISTNoId;
		else if(ISTNoId.startsWith("08 05")&&ISTNoId.length()==27) {
			String temp = ISTNoId.substring(6);
			ISTNoId = temp.substring(0, 2)+temp.substring(3, 5)+temp.substring(6, 8)+temp.substring(9, 11)+temp.substring(12, 14)+temp.substring(15, 17)+temp.substring(18, 20);
		}
		return ISTNoId;
	}
	/**************************  3G相关  start  **************************/
	public String  getCellID(){
		return ist_jni.getCellID();
	}
	//3g获取IMSI
	public String getIMSI(){
		// The 3G status is refreshed before IMSI or signal is read; getCellID does not refresh it.
		ist_jni.get3gStat(this);
		
		return ist_jni.getIMSI();
	}
	
	public String getSignalVal(){
		ist_jni.get3gStat(this);
		
		return ist_jni.getSignalVal();
	}
	public String get3GRealTimeSIG(){
		return ist_jni.get3gQD("/dev/ttyUSB1");
	}
/************************** 3G相关  end **************************/
}
