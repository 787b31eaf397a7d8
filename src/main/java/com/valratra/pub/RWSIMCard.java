/*
 * Reads a SIM card's ICCID and writes its IMSI, SMS centre number and a phone number by sending
 * framed commands over a serial port and checking the status bytes in each reply. All card
 * commands pass through requestAndWait, which retries sendAndRecv up to three times. sendAndRecv
 * opens the shared static port when it is null and closes it after each reply, so every command
 * reopens the port. A session runs seat select and power-on reset, then file selects from 3F00
 * down, then reads or updates, then power-off. Card values travel as hex digit strings that are
 * packed into bytes with each byte's nibbles swapped.
 */
package com.valratra.pub;

import android.util.Log;

import com.privevel.jni.ist_jni;

public class RWSIMCard {

	
   private byte[] socketSelectCmd;
   private byte[] socketSelectAltCmd;
   
   private byte[] powerOnResetCmd;
   private byte[] getChallengeCmd;
   private byte[] selectMfForIccidCmd;
   private byte[] selectEfIccidCmd;
   private byte[] readIccidCmd;
   private byte[] powerOffCmd;
   private byte[] selectMfForImsiCmd;
   private byte[] selectDfGsmForImsiCmd;
   private byte[] selectEfImsiCmd;
   private byte[] readImsiCmd;
   /**
    * Built once from hex strings in the constructor; writeImsiTemplateCmd, updateSmspCmd and
    * updateAdnCmd are patched in place by the writes, and the patched bytes stay in the single
    * instance for the next call.
    */
   private byte[] writeImsiTemplateCmd;
   private byte[] verifySelectMfCmd;
   private byte[] verifySelectDfGsmCmd;
   private byte[] verifyGetResponseCmd;
   private byte[] verifySelectEfImsiCmd;
   private byte[] verifyReadImsiCmd;
   private byte[] selectMfForSmscCmd;
   private byte[] selectDfTelecomForSmscCmd;
   private byte[] selectEfSmspCmd;
   private byte[] readSmspCmd;
   private byte[] updateSmspCmd;
   private byte[] selectMfForMobileCmd;
   private byte[] selectDfTelecomForMobileCmd;
   private byte[] selectEfAdnCmd;
   private byte[] readAdnRecordCmd;
   private byte[] updateAdnCmd;
   
   /**
    * Shared by readICCID, writeNumber's seat select and power-on, writeMobileNumber and power-off;
    * the IMSI and SMSC writes use their own 1024-byte buffers.
    */
   private byte[] rcvBuff;
   private byte[] checkRet1={(byte)0x9F};
   private byte[] checkRet2={(byte)0x90, 0x00};
   
   private String   TAG="RWSIMCard";
   /**
    * Created on the first getInstance call and then reused, so the patched command fields carry
    * over between calls.
    */
   private static RWSIMCard rwsimcard=null;
   /**
    * Static, so every instance shares it; sendAndRecv sets it to null after each reply or error,
    * which makes the next command open the port again.
    */
   private static CommPortDrive comPort;
   int readyFlag;

	private RWSIMCard() {
		
	    socketSelectCmd = getBytesByeString("020101");
	    socketSelectAltCmd = getBytesByeString("020102");
		
		powerOnResetCmd = getBytesByeString("020103");
	    getChallengeCmd = getBytesByeString("06040084000008");
	    selectMfForIccidCmd = getBytesByeString("0804a0a40000023f00");
	    selectEfIccidCmd = getBytesByeString("0804a0a40000022FE2");
	    readIccidCmd = getBytesByeString("0604A0B000000A");
	    powerOffCmd = getBytesByeString("020104");
	    selectMfForImsiCmd = getBytesByeString("0804a0a40000023f00");
	    selectDfGsmForImsiCmd = getBytesByeString("0804a0a40000027F20");
	    selectEfImsiCmd = getBytesByeString("0804a0a40000026F07");
	    readImsiCmd = getBytesByeString("0604A0B0000009");
	    writeImsiTemplateCmd = getBytesByeString("1804A0F4000012FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
	    verifySelectMfCmd = getBytesByeString("0804a0a40000023f00");
	    verifySelectDfGsmCmd = getBytesByeString("0804a0a40000027FF0");
	    verifyGetResponseCmd = getBytesByeString("0604A0C0000016");
	    verifySelectEfImsiCmd = getBytesByeString("0804a0A40000026F07");
	    verifyReadImsiCmd = getBytesByeString("0604A0B0000009");
	    selectMfForSmscCmd = getBytesByeString("0804a0a40000023f00");
	    selectDfTelecomForSmscCmd = getBytesByeString("0804a0a40000027F10");
	    selectEfSmspCmd = getBytesByeString("0804a0a40000026F42");
	    readSmspCmd = getBytesByeString("0604A0B2010428");
	    updateSmspCmd = getBytesByeString("2E04A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF0891683199996666F1FFFFFFFFFFFF");
	    selectMfForMobileCmd = getBytesByeString("0804a0a40000023f00");
	    selectDfTelecomForMobileCmd = getBytesByeString("0804a0a40000027F10");
	    selectEfAdnCmd = getBytesByeString("0804a0a40000026F40");
	    readAdnRecordCmd = getBytesByeString("0604A0B201041C");
	    updateAdnCmd = getBytesByeString("2204A0DC01041CFFFFFFFFFFFFFFFFFFFFFFFFFFFF0891868116410000F0FFFFFFFFFF");
	   
	    // Holds 128 bytes; sendAndRecv copies whatever arrives into it with no size check, so a
	    // reply longer than this throws.
	    rcvBuff = new byte[128];
	    readyFlag=1; 

	}
	public static RWSIMCard getInstance(){
		if(rwsimcard==null){
			rwsimcard=new RWSIMCard();
		}
		return  rwsimcard;
	}
	
	/**
	 * Opens tty2 at 9600 baud with the arguments 8 and 1, the same settings openAndClose uses.
	 */
	private void InitComPort() {
		comPort = new CommPortDrive("tty2",9600,8,1);
	}

	/**
	 * Opens the port and closes it straight away, leaving comPort set to the closed port rather
	 * than null.
	 */
	public void openAndClose() {
	    comPort = new CommPortDrive("tty2",9600,8,1);
	    Log.e(TAG,"打开设备成功 ");
		comPort.CloseCommPort();
	}

	
	/**
	 * Returns the ICCID, or "-2" when seat select or power-on fails, "-3" when a select or the
	 * read fails, and null on an exception; the SIM is powered off only on success.
	 */
	private String readICCIDData(int nIndex) {
		String iccid=null;
		
		ist_jni.setGpio(10, 1);
		
		if(comPort==null){
		    InitComPort();
		}
		if(comPort == null) {
		    return "-1";
		}

		try {
			// 选择大卡座
			if( !requestAndWait("选择卡座", socketSelectCmd, rcvBuff, 2, "01")) {
	    	    Log.e(TAG,"read ICCID, 选择大卡座 ");
				return "-2";
			}
	
			// 上电复位
			if( !requestAndWait("上电复位", powerOnResetCmd, rcvBuff, 0, null) || 
			     (getASCIIFrmBytes(rcvBuff, 0, 5).startsWith("error"))  ) {
	    	    Log.e(TAG,"read ICCID, SIM卡上电复位失退，退出 ");
				return "-2";
			}
	
	// 选择3f00
			if( !requestAndWait("选择3F00", selectMfForIccidCmd, rcvBuff, 3, "9F") )					return "-3";
	// 选择2FE2
			if( !requestAndWait("选择7FE2", selectEfIccidCmd, rcvBuff, 3, "9F") )					return "-3";
	// 读CCID
			if( !requestAndWait("读取CCID", readIccidCmd, rcvBuff, 14, "9000") )					 return "-3";
			
			// Swaps the nibbles of the whole 128-byte buffer, status bytes included, which is safe
			// only because the status was already checked.
			swap4Bit(rcvBuff);
			// Ten bytes from offset 2 become 20 hex digits; only 19 are kept. For example, a
			// stored byte 0x98 turns into 0x89 after the swap, which is written out as "89".
			iccid = getASCIIFrmIntBytes(rcvBuff, 2, 12);
			iccid = iccid.substring(0, 19);
			Log.e(TAG,"get ICCID succ: iccid=" + iccid);
			powerOffSIM();
			return iccid;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Maps null to an empty string after powering off, and turns an error code into "-9" when the
	 * device reports "CB" and its Bluetooth link is not connected.
	 */
	public String readICCID(int nIndex){
		String iccid=readICCIDData(nIndex);
		if(iccid==null) {
			powerOffSIM();
			return "";
		}
		if((iccid.startsWith("-"))&&("CB".equalsIgnoreCase(ist_jni.whoami()))){
			if(BoxManager.getInstance().getConnectType()==BoxManager.TYPE_BLUETOOTH){
				int blueToothState=BoxManager.getInstance().getBluetoothConnectState();
				if(BoxManager.STATE_CONNECTED!=blueToothState){
					iccid="-9";
				}
					
			}
			
		}
		return iccid;
		
	}
	/**
	 * Waits 50 ms, then sends the power-off command once and ignores the result, so it always
	 * returns 0.
	 */
	private int powerOffSIM() {
	    try {
	    	sleep(50);
			requestAndWait("SIM卡下电", powerOffCmd, rcvBuff, 2, "0104");	
	    } catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * Steps run in the order IMSI, SMSC, mobile number, each skipped when its argument is null.
	 * The first two stop at their first nonzero code, while a failed mobile number write is
	 * ignored and 0 returned. Seat select and power-on come first (-5 when either fails). The SIM is
	 * powered off on every return.
	 */
	public int writeNumber(int nIndex, String imsi, String smscNumber, String mobileNumber) {
		int iret;
		try {	// 选择大卡座, 上电复位
			// The power-on reset is sent with waitLen 0, so any nonempty reply passes and
			// sendAndRecv waits 1000 ms before reading.
			if( !requestAndWait("选择卡座", socketSelectCmd, rcvBuff, 2, "01") || !requestAndWait("上电复位", powerOnResetCmd, rcvBuff, 0, null)) { powerOffSIM(); return -5; }
		} catch(Exception e) { powerOffSIM(); return -5; }

		if(imsi != null) {
			iret = writeIMSI(nIndex, imsi);
			if(iret != 0) {
				powerOffSIM();
				return iret;
			}
		}
		
		if(smscNumber != null) {
			iret = writeSMSCNumber(nIndex, smscNumber);
			if(iret != 0) {
				powerOffSIM();
				return iret;
			}
		}

		if(mobileNumber != null) {
			// The result is not checked, so a failed mobile number write still lets writeNumber
			// return 0.
			iret = writeMobileNumber(nIndex, mobileNumber); //写手机号如失败，不返回
		}
		powerOffSIM();
		return 0;
	}

	/**
	 * Returns 0 when the card ends up holding "809" plus imsi, -4 when it holds a different value,
	 * -5 when a select, the first read, the write or an exception fails, and -6 when the read
	 * after the write fails.
	 */
	private int writeIMSI(int nIndex, String imsi) {
		byte[] buff = new byte[1024];
		String sOldImsi;
		
		try {
		    Log.d(TAG, "写IMSI号.......begin");
			// 选择3f00
			if( !requestAndWait("选择3F00", selectMfForImsiCmd, buff, 3, "9F"))	return -5;
			// 选择7F20
			if( !requestAndWait("选择7F20", selectDfGsmForImsiCmd, buff, 3, "9F"))	return -5;
			// 选择6F07
			if( !requestAndWait("选择6F07", selectEfImsiCmd, buff, 3, "9F"))	return -5;
		//	 读6F07
			sOldImsi = "809" + imsi;
			// A 13-byte reply has 9 data bytes starting at offset 2, followed by the status word
			// that the "9000" check reads at offsets 11 and 12.
			if( !requestAndWait("读取6F07", readImsiCmd, buff, 13, "9000"))	return -5;
			swap4Bit(buff);
			sOldImsi = getASCIIFrmIntBytes(buff, 2, 9);
			// Eleven leading F digits mark an unwritten IMSI; only then does the code go on to
			// write. An existing value is never overwritten, even when it differs.
			if(sOldImsi.startsWith("FFFFFFFFFFF")) {
			} else {
				if(sOldImsi.equals("809"+imsi)){
				    Log.e(TAG, "写IMSI成功， 原IMSI已经存在，其IMSI=" + sOldImsi);
					verifyIMSI2(nIndex, imsi);
					return 0;
				}
				Log.e(TAG, "写IMSI失败， 原IMS存但不一致I，IMSI=" + sOldImsi + " but writeIMSI=" + "809"+imsi);
				verifyIMSI2(nIndex, imsi); //仍尝试去校验
				return -4;
			}
			// 写IMSI2
			byte[] bImsi = getBytesByeString("809" + imsi);
			// For example, imsi "12" gives "80912", which packs as 0x80 0x91 0x2F and swaps to
			// 0x08 0x19 0xF2.
			swap4Bit(bImsi);
			 // The packed value is copied twice, into the 9-byte slots at offsets 7 and 16 of the
			 // 25-byte template. Anything longer than 9 bytes, meaning imsi over 15 digits, throws
			 // and yields -5.
			 System.arraycopy(bImsi, 0, writeImsiTemplateCmd, 7, bImsi.length);
			 System.arraycopy(bImsi, 0, writeImsiTemplateCmd, 16, bImsi.length);
			if( !requestAndWait("写IMSI", writeImsiTemplateCmd, buff, 3, "9000"))	return -5;
			 	
			// 重新读 6F07
			if( !requestAndWait("读取6F07", readImsiCmd, buff, 13, "9000")) {
				Log.d(TAG,"写IMSI异常退出， READ 6F07 文件出错了, erro=" + getASCIIFrmBytes(buff, 0, 4));
				return -6;				
			}
			
			swap4Bit(buff);
			sOldImsi = getASCIIFrmIntBytes(buff, 2, 9);
			// The read-back is compared with the swapped digits rendered as uppercase hex, so the
			// comparison holds only for a digit-only imsi.
			if(sOldImsi.equals("809"+imsi)) {
				Log.e(TAG, "写IMSI成功，其IMSI=" + sOldImsi);
				verifyIMSI2(nIndex, imsi);
				return 0;
			}
			Log.e(TAG, "写IMSI失败， 原IMS存在并且和要求不一致I，IMSI=" + sOldImsi + "but writeIMSI=" + "809"+imsi);
			verifyIMSI2(nIndex, imsi);
			return -4;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return -5;
	}
	
	/**
	 * Selects and reads the IMSI file again and logs whether it matches. It returns -6 when a step
	 * fails and 0 otherwise, even on a mismatch, and every caller ignores the result.
	 */
	private int verifyIMSI2(int nIndex, String imsi) {
		byte[] buff = new byte[1024];
		String sWantImsi;
		try {				
			Log.d(TAG, " veify IMSI2.......begin");
			// 选择3f00
			if( !requestAndWait("选择3F00", verifySelectMfCmd, buff, 3, "9F"))	return -6;
			// 选择7FF0
			if( !requestAndWait("选择7F20", verifySelectDfGsmCmd, buff, 3, "9F"))	return -6;
			// Getreponse
			if( !requestAndWait("GetReponse", verifyGetResponseCmd, buff, 26, "9000"))	return -6;
			// 选择6F07
			if( !requestAndWait("读取6F07", verifySelectEfImsiCmd, buff, 3, "9F"))	return -6;
			// 重新读6F07
			if( !requestAndWait("读取6F07", verifyReadImsiCmd, buff, 13, "9000")) {
				Log.d(TAG,"检验IMSI2退出， READ 6F07 文件出错了, erro=" + getASCIIFrmBytes(buff, 0, 4));
				return -6;
			}
			// 检测读回的IMSI是否和写入前一致
            sWantImsi = "809" + imsi;
 			// As in writeIMSI, the nibble swap turns the stored bytes back into the order the
 			// digits were written in before they are compared.
 			swap4Bit(buff);
			String sNewIMsi = getASCIIFrmIntBytes(buff, 2, 9);
			if( !sWantImsi.equals(sNewIMsi)) {
				Log.d(TAG,"检验IMSI2退出， IMSI 检验失败, imis=" + sNewIMsi + " writeIMSI=" + sWantImsi);
			} else {
				Log.d(TAG,"检验IMSI2完成， IMSI 检验成功, imis=" + sNewIMsi);
			}
			
			
			return 0;
		} catch(Exception e) { 
			e.printStackTrace();
		}
		return -6;
	}

	/**
	 * Uses its own 1024-byte buffer. It returns 0 when the number reads back equal, -8 when it
	 * differs, and -7 when a select, the read or an exception fails.
	 */
	private int writeSMSCNumber(int nIndex, String smscNumber) {
		byte[] rcvBuff2=new byte[1024];
		// 选择文件6F42
		// 写号码
		// 读回号码并比较
		try {
            Log.d(TAG, "写短信中心号码.......begin");

            // 选择3f00
			if( !requestAndWait("选择3F00", selectMfForSmscCmd, rcvBuff2, 3, "9F"))	return -7;
			// 选择7F10
			if( !requestAndWait("选择7F10", selectDfTelecomForSmscCmd, rcvBuff2, 3, "9F"))	return -7;
			// 选择6F42
			if( !requestAndWait("选择6F42", selectEfSmspCmd, rcvBuff2, 3, "9F"))	return -7;

			// For example, "12345" packs as 0x12 0x34 0x5F and swaps to 0x21 0x43 0xF5.
			byte[] bSmsc = getBytesByeString(smscNumber);
			swap4Bit(bSmsc);
			 // Command offset 34 and reply offset 29 below point to the same record position,
			 // because command data starts 7 bytes in and reply data starts 2 bytes in.
			 System.arraycopy(bSmsc, 0, updateSmspCmd, 34, bSmsc.length);
			 // The update result is ignored; only the comparison of the read-back decides success.
			 requestAndWait("更新6F42", updateSmspCmd, rcvBuff2, 3, "9000");
			if( !requestAndWait("读取6F42", readSmspCmd, rcvBuff2, 44, "9000"))		return -7;

			byte[] bSmscRead = new byte[bSmsc.length];
			System.arraycopy(rcvBuff2, 29, bSmscRead, 0, bSmscRead.length);
			swap4Bit(bSmscRead);
			// Swapping back restores 0x12 0x34 0x5F, which renders as "12345F", and the padding F
			// is removed before comparing with "12345".
			String sSmsc = getASCIIFrmIntBytes(bSmscRead, 0, bSmscRead.length);
			// 去掉结尾的F
			if(sSmsc.endsWith("F"))
			    sSmsc = sSmsc.substring(0, sSmsc.length()-1);		
			if(sSmsc.equals(smscNumber)) {
                Log.e(TAG, "写短信中心号成功，手机号码是" + sSmsc);
			    return 0;
            }

            Log.e(TAG, "写短信中心号失败，SIM短信号"+sSmsc+" 但要求写入短信号是" + smscNumber);
			return -8;
		} catch(Exception e) { 
			e.printStackTrace();
		}
		return -7;
	}
	
	/**
	 * Uses the shared rcvBuff. It returns -9 when a select, the update or the read fails, -10 on a
	 * mismatch, and 0 on success or on an exception.
	 */
	private int writeMobileNumber(int nIndex, String mobileNumber) {
		// 选择3F00、7F10、6F40，更新6F40后读回记录比较
		try {
            Log.d(TAG, "写手机号码.......begin");

            // 选择3f00
			if( !requestAndWait("选择3F00", selectMfForMobileCmd, rcvBuff, 3, "9F"))	return -9;
			// 选择7F10
			if( !requestAndWait("选择7F10", selectDfTelecomForMobileCmd, rcvBuff, 3, "9F"))	return -9;
			// 选择6F40
			if( !requestAndWait("选择6F40", selectEfAdnCmd, rcvBuff, 3, "9F"))	return -9;

			byte[] bMobile = getBytesByeString(mobileNumber);
			swap4Bit(bMobile);
			 // As with the SMSC, command offset 23 and reply offset 18 point to the same record
			 // position, 16 bytes into the data.
			 System.arraycopy(bMobile, 0, updateAdnCmd, 23, bMobile.length);
			if( !requestAndWait("更新6F40", updateAdnCmd, rcvBuff, 3, "9000"))	return -9;
			
			if( !requestAndWait("选择7FE0", readAdnRecordCmd, rcvBuff, 32, "9000"))	return -9;	
			byte[] bMobileRead = new byte[bMobile.length];
			System.arraycopy(rcvBuff, 18, bMobileRead, 0, bMobileRead.length);
			swap4Bit(bMobileRead);
			String sMobile = getASCIIFrmIntBytes(bMobileRead, 0, bMobileRead.length);
			if(sMobile.endsWith("F"))
			    sMobile = sMobile.substring(0, sMobile.length()-1);
			if(sMobile.equals(mobileNumber)) {
				Log.d(TAG,"写手机号码成功，手机号码是" + sMobile);
				return 0;				
			}
            Log.d(TAG, "写手机号码失败，SIM中号码是"+sMobile+" 但要求写入的号码是" + mobileNumber);
            return -10;
		} catch(Exception e) { 
			e.printStackTrace();
		}
		// An exception ends up here and reports success.
		return 0;
	}

	/**
	 * Retries only when sendAndRecv returns no data. Once a reply arrives, the status check
	 * decides the result at once with no further attempt.
	 */
	public  boolean requestAndWait(String cmdName, byte[] sendData, byte[] rcvData, int waitLen, String	checkFlag) throws Exception
	{
		for (int i = 0; i < 3; i++) {
			int ret = sendAndRecv(cmdName, i, sendData, rcvData, waitLen);
			if (ret >0) {
			    Log.d(TAG,  "  rcv(" + ret + "):" + getHexStrFrmBytes(rcvData, 0, ret) + "ASC=" + getASCIIFrmBytes(rcvData, 0, ret));
				if (waitLen != 0 && checkFlag != null) {
					// The last two bytes of the expected length are rendered as uppercase hex and
					// matched by prefix, so "9F" checks only the first status byte and "9000"
					// checks both; a reply shorter than waitLen fails. A checkFlag needs a waitLen
					// of at least 2, otherwise this copy throws to the caller.
					String sRcv = (ret < waitLen) ? "" : getASCIIFrmIntBytes(rcvData, waitLen - 2, 2);
					if (!sRcv.startsWith(checkFlag)) {
					    Log.d(TAG, "  Result error" + cmdName+ "(verify=" + checkFlag + ") recv=" + sRcv);
						return false;
					}
					else return true;
				} else
					return true;
			}			
		}
		// The 100 ms pause happens only after all three attempts have failed.
		sleep(100);		
		return false;
	}
	public int sendAndRecv1111(String cmdName, int try_time, byte[] sendData,byte[] dataBufOut, int waitLen) {
		try {
				return ist_jni.sendAndRecv(this,cmdName,try_time,sendData,dataBufOut,waitLen);
			} catch (Exception e) {
				Log.e(TAG,"  " + cmdName + "  recv data Exception " + e.toString());
				if (comPort != null) comPort.CloseCommPort();
				comPort = null;
			}
		return -1;
	}
	
//  启动串口，成功后发送sendData，等待接收dataBufOut空间长度dataBufOut.length,超时或异常返回-1，正常返回接收数值
    public int sendAndRecv( String cmdName, int try_time, byte[] sendData,byte[] dataBufOut, int waitLen) {
      // Bytes from each read are gathered in a 256-byte scratch buffer and appended to dataBufOut.
      int nHaveRecvLen = 0;
      byte[] readBuff = new byte[256];
      try {
    	    // A closed port is reopened with 500 ms pauses before and after, which adds a full
    	    // second to every command, because each reply closes the port.
    	    if(comPort == null) {
    	        sleep(500);
    	        InitComPort();
    	        sleep(500);
    	    }
    	  	Log.d(TAG, "  " + cmdName + " send(" + try_time + ", leng=" + sendData.length + "):" + getHexStrFrmBytes(sendData, 0, sendData.length));
    	  	
    		comPort.sendBytes(sendData);
    		// With no expected length, the single wait of 1000 ms is what gives the card time to
    		// answer.
    		if(waitLen == 0) sleep(1000);
    		int nRcvCount=0;
			// At most three reads, 500 ms apart. If the frame is still incomplete after them, the
			// method falls through and returns -1.
			while(nRcvCount < 3) {
    			int nRet = comPort.readBytes(readBuff);  //读串口数据
				nRcvCount++;
    			if(nRet < 0) {
    			    Log.e(TAG, cmdName+"recv data error(close commport) ret=:" + nRet);
    			    comPort.CloseCommPort();
    			    comPort = null;
    			    break;
    			} else {
    			    System.arraycopy(readBuff,0, dataBufOut,nHaveRecvLen,nRet);
    			    nHaveRecvLen += nRet;
    			    // The first reply byte counts the bytes after it, so a frame is complete at
    			    // that count plus one; for example, a first byte of 2 means a 3-byte reply.
    			    if(nHaveRecvLen == dataBufOut[0]+1) {
		                comPort.CloseCommPort();
		                comPort = null;
    				    return nHaveRecvLen;		//成功接收数据，并返回
    			    }
    			    // When more bytes arrive than the length byte announces, the frame cannot be
    			    // split, so it is dropped, the port is closed, and -1 is returned after 500
    			    // ms.
    			    if(nHaveRecvLen > dataBufOut[0]+1) {		//有异常，无法解析
    			        Log.e(TAG, cmdName+"recv Err nHaveRecvLen > dataBufOut[0] data="+getHexStrFrmBytes(dataBufOut, 0, nHaveRecvLen));
    	      			comPort.CloseCommPort();
    	      			comPort = null;
    	      			sleep(500);
    	      			return -1;
    			    }
    	            sleep(500);    	            
    			}
    		}	//end while
       } catch (Exception e) {
			Log.e(TAG, "  " + cmdName + "  recv data Exception " + e.toString());
			if (comPort != null) comPort.CloseCommPort();
			comPort = null;
		}
		Log.e(TAG,cmdName+" rcv err(" + nHaveRecvLen + "/" + waitLen + " send):" + getHexStrFrmBytes(sendData, 0, sendData.length) + " rcv=" + getHexStrFrmBytes(dataBufOut, 0, nHaveRecvLen));
		return -1;
    }

    /**
     * An interrupt is swallowed, so the pause may end early without notice.
     */
    private void sleep(int n) {
        try {
            Thread.sleep(n);
        } catch (Exception e) {
        }
    }
 	// 交换4bit 
	private int swap4Bit(byte[] src) {
		// Swaps the high and low nibble of each byte in place; for example, 0x5F becomes 0xF5.
		// Applying it twice restores the input.
		int p;
		for(int i=0; i<src.length; i++) {
			if(src[i] < 0) p = ((int)src[i]) + 256;
			else p = (int) src[i];
			p = (( p&0xf)<<4) + (p>>4);
			src[i]= (byte)p;
		}
		return 0;
	}
	private int  swap2Bytes(byte[] src, int offset, int len) {
		int j = offset;
		int i = offset + len - 1;
		for(j=offset; j<i; j+=2) {
			byte ch = src[j];
			src[j] = src[j+1];
			src[j+1] = ch;
			
		}
		return 0;
	}


    /**
     * Each byte becomes a space followed by two lowercase hex digits; for example, 0x9F and 0x05
     * give " 9f 05". It is used only for logging.
     */
    public String getHexStrFrmBytes(byte[] src, int nPos, int nCount) {
    	String sHex = "";
    	int nCur = nPos;
    	while(nCur < nPos + nCount) {
    		if(src[nCur]<0) sHex += (" " + Integer.toHexString(src[nCur]+256));
    		else if(src[nCur] < 16) sHex += (" 0"+ Integer.toHexString(src[nCur]));
    		else sHex += (" " + Integer.toHexString(src[nCur]));
    		nCur ++; 
		}
    	return sHex;    	
    }

    /**
     * Decodes the raw bytes with the platform default charset; readICCIDData uses it to spot a
     * reply beginning with "error".
     */
    private String getASCIIFrmBytes(byte[] src, int nPos, int nCount) {
		byte[] srcBytes = new byte[nCount];
		System.arraycopy(src, nPos, srcBytes, 0, nCount);
		return new String(srcBytes);
	}	

    /**
     * Gives two uppercase hex digits per byte with no separators; for example, 0x90 0x00 gives
     * "9000". That is why the status flags passed to requestAndWait must be uppercase.
     */
    private String getASCIIFrmIntBytes(byte[] src, int nPos, int nCount) {    
		int byteVal, nibble;
		byte[] srcBytes = new byte[nCount];
		System.arraycopy(src, nPos, srcBytes, 0, nCount);
		byte[] hexChars = new byte[nCount*2];
		for(int i=0; i<srcBytes.length; i++) {
			if(srcBytes[i] < 0) byteVal = srcBytes[i] + 256;
			else byteVal = srcBytes[i];
			nibble = byteVal>>4;
			if(nibble <= 9) hexChars[i*2] = (byte)('0' + nibble);
			else hexChars[i*2] = (byte)('A' + nibble - 10);
			nibble = byteVal &0xf;
			if(nibble <= 9) hexChars[i*2+1] = (byte)('0' + nibble);
			else hexChars[i*2+1] = (byte)('A' + nibble - 10);
		}
		return new String(hexChars);
	}	

    /**
     * Packs hex digits two per byte. An odd-length string gets F appended to its last digit; for
     * example, "123" gives 0x12 0x3F. A non-hex character makes Integer.decode throw
     * NumberFormatException.
     */
    public static byte[] getBytesByeString(String src) {
    	byte[] dst ;
    	int count = 0;
    	int pos;
    	int len ;
    	if( src.length()%2==1) {
    		dst =  new byte[src.length() /2 +1]; 
    		len = src.length()/2;
    	} else {
    		len = src.length() /2;
    		dst =  new byte[len]; 
    	}
    	while(count < len) {
    		pos = count *2;
    		dst[count] = Integer.decode("0x"+src.substring(pos, pos+2)).byteValue();
    		count ++;
    	}
 		if( src.length()%2==1)	 dst[count] = Integer.decode("0x"+src.substring(count*2)+"F").byteValue();
    	return dst;
    }
	 /**
	  * Builds an instance directly rather than through getInstance and runs one ICCID read.
	  */
	 public static void main(String[] arge) {
		 RWSIMCard sim = new RWSIMCard();
		sim.readICCID(1);
		System.out.print("读写卡结束.....!");
	}

	/**
	 * Because sendAndRecv sets comPort to null after each exchange, this returns false between
	 * commands unless the field still holds a port.
	 */
	public boolean isConnectedToDevice() {
		if(comPort!=null){
			return comPort.isConnectedToDevice();
		}else{
			 return false;
		}
		
	}
	
}
