/*
 * Runs a card reader on a serial port. It sends length-prefixed command frames to a card in one of
 * two seats and checks the replies, in order to read card IDs, configuration records and service
 * data, verify or change a PIN, and run encryption on the card. Operations that take a seat number
 * write it into the shared selectSeatApdu, usually authenticate through checkMasterKey (seat
 * selection, power-on reset and a challenge-response), then select files and read through
 * requestAndWait and sendAndRecv. Every reply lands in the one shared rcvBuff, and sendAndRecv
 * closes the static port once a reply completes, with InitComPort reopening it for the next send.
 * readMiniSysData needs a PIN kept by an earlier successful checkPinCode or changePinCode, and
 * reuses the card ID and date cached by readPsamCardId.
 */
package com.valratra.pub;

import android.util.Log;

public class psamRWCard {
	/**
	 * Single instance handed out by getInstance, created on the first request.
	 */
	private static psamRWCard psamCard;
	/**
	 * Port shared by all instances; null means closed, and InitComPort opens it on demand.
	 */
	private static CommPortDrive comPort;
	/**
	 * Kept so selectAppSysDataFile can re-authenticate when readMiniSysData retries a record; set
	 * by readMiniSysData and by the PIN and encryption methods.
	 */
	private byte[] mMasterKey  = null;
	private byte[] mAppKey = null;
	private String TAG = "psamRWCard";
	
	/**
	 * Every frame has the same shape: byte 0 counts the bytes after it, so "020101" is three bytes
	 * with a length of 2. Byte 2 of this frame is the seat number. Operations that take a seat
	 * overwrite it before use, and the value persists between calls.
	 */
	private byte[] selectSeatApdu = RWSIMCard.getBytesByeString("020101");
	private byte[] selectSeatAltApdu = RWSIMCard.getBytesByeString("020102");
	private byte[] powerOnResetApdu = RWSIMCard.getBytesByeString("020103"); 	//SIM卡上电复位
	/**
	 * Byte 6 is the number of result bytes to fetch; getDesData sets it from the preceding reply
	 * before each send.
	 */
	private byte[] getEncryptApdu = RWSIMCard.getBytesByeString("060400C0000011");		//取加密结果
	
	private byte[] selectMfApdu = RWSIMCard.getBytesByeString("080400a40000023F00");
	private byte[] selectDfApdu = RWSIMCard.getBytesByeString("080400a40000027F01");
	private byte[] selectEfApdu = RWSIMCard.getBytesByeString("080400a40200026F02");
	private byte[] readCardNoApdu = RWSIMCard.getBytesByeString("060400B000001A");		//读取卡号
	private byte[] selectMasterDirApdu = RWSIMCard.getBytesByeString("080400a40000023F00");
	private byte[] selectEfKeyApdu = RWSIMCard.getBytesByeString("080400a40200022F02");
	private byte[] readRandomApdu = RWSIMCard.getBytesByeString("06040084000008");		//读取随机数
	private byte[] verifyCcidApdu = RWSIMCard.getBytesByeString("0E040082000108C08AA4658EE59507");	//使用CCID信息验证密文结构
	private byte[] selectAppFileApdu = RWSIMCard.getBytesByeString("080400a40000027F02");
	private byte[] selectPinFileApdu = RWSIMCard.getBytesByeString("080400a40200026F10");
	/**
	 * checkPinCode rewrites bytes 0 and 6 and the PIN from byte 7 before each send.
	 */
	private byte[] verifyPinApdu = RWSIMCard.getBytesByeString("0C040020000006383838383838");
	private byte[] selectDataFileApdu = RWSIMCard.getBytesByeString("080400a40200026F11");
	//修改PIN
	private byte[] changePinApdu = RWSIMCard.getBytesByeString("1304805e01000D383838383838FF383838383838");
	private byte[] selectDfKeyApdu = RWSIMCard.getBytesByeString("080400a40000027F01");
	private byte[] selectEfMasterApdu = RWSIMCard.getBytesByeString("080400a40200026F00");
	//读取随机数
	private byte[] readRandomAppApdu = RWSIMCard.getBytesByeString("06040084000008");	
	/**
	 * checkAppKey replaces bytes 7 to 14 with the encrypted challenge before sending.
	 */
	private byte[] verifyCipherApdu = RWSIMCard.getBytesByeString("0E040082000208C08AA4658EE59507");	
	//进入系统数据文件
	private byte[] selectSysDataFileApdu = RWSIMCard.getBytesByeString("080400a40200026F01");
	
	//读取记录
	private byte[] readRecordApdu = RWSIMCard.getBytesByeString("060400B2000411");		//读取记录，任一记录
	//DES加密
	private byte[] desEncryptApdu = RWSIMCard.getBytesByeString("060480FA0000080000000000000000");
		//02 0104。SIM卡下电
	private byte[] powerOffApdu = RWSIMCard.getBytesByeString("020104");
	private byte[] selectMfAltApdu = RWSIMCard.getBytesByeString("0804A0a40000023F00");
	private byte[] selectEfAltApdu = RWSIMCard.getBytesByeString("0804A0a40000022F02");
	private byte[] readCardIdApdu = RWSIMCard.getBytesByeString("0604A0B0000008");
	
	/**
	 * Every exchange reuses this reply buffer, so data needed from a reply must be copied out
	 * before the next request overwrites it. Byte 0 holds the reply length.
	 */
	private byte[] rcvBuff = new byte[128];	//接收缓冲区
	/**
	 * Holds the caller's array, not a copy, so later changes to that array change the stored PIN.
	 * readSvcAgentData clears it when verification fails.
	 */
	private byte[] pinCodeBak = null;	//存放用户输入的pinCode
	private int pinCodeLenBak = 0;
	/**
	 * Non-null only after readPsamCardId succeeds; readSvcAgentData checks it to decide whether
	 * the cached ID and date can be reused.
	 */
	private byte[] validate = null;	//启用日期
	/**
	 * Sixteen ID bytes plus a terminating zero at index 16.
	 */
	private byte[] psamCardId  = new byte[17];
	
	private psamRWCard() {
	}
	
	public static psamRWCard getInstance()
	{
		if(psamCard == null) {
			psamCard = new psamRWCard();
		}
		
		return psamCard;
	}
	
	byte []MasterKeyData = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	byte []AppKeyData =    {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	
	/**
	 * Opens the port lazily with the settings shown. It returns 0 at once when a port is already
	 * open, so calling it before every exchange costs little.
	 */
	private int InitComPort(){
		if(comPort != null) return 0;
		comPort = new CommPortDrive("tty2", 9600, 8, 1);
		if(comPort==null){
			System.out.print("initComPort error!!!!");
			return -1;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Setting the field to null lets the next InitComPort build a fresh port.
	 */
	private int CloseComPort(){
		if(comPort==null) return 0;
		comPort.CloseCommPort();
		comPort = null;
		return 0;
	}
	
	/*************************
	*	读取SIM卡ID
	*************************/
	public String readXJSIMCardId(int SlotId){
		boolean bRet;     
		// SlotId 2 selects seat 2; any other value, including 0 or 1, selects seat 1.
		selectSeatApdu[2] = (byte)(SlotId == 2 ? 2 : 1);
		if(this.InitComPort() == -1)  return "-1";
		String XJSIMCardId = "";
		
		try{	 
			//选择座位
			bRet = this.requestAndWait("选择卡座",selectSeatApdu, rcvBuff, 2, "01");
			if(!bRet){
				Log.e(TAG, "readPsamCardId, 选择卡座 ");	
				return "-2";
			}
			
			//上电复位
			bRet = this.requestAndWait("上电复位",powerOnResetApdu, rcvBuff, 0, null);
			// A reset reply is accepted only when its length byte is at least 5; a shorter answer
			// powers the card off and returns "-2".
			if (!bRet || rcvBuff[0] < 5){
				Log.e(TAG, "readPsamCardId SIM卡上电复位出错 ");	
				this.powerOffSIM();	
				return "-2";
			}

			//选择文件 3F00
			bRet = this.requestAndWait("选择3F00", selectMfAltApdu, rcvBuff,3, "9F");
			if(!bRet){
				this.powerOffSIM();
				Log.e(TAG, "readPsamCardId 选择文件出错11");				
				return "-3";
			}
			//选择EF	
			bRet = this.requestAndWait("选择3F00", selectEfAltApdu, rcvBuff,3, "9F");
			if(!bRet){
				this.powerOffSIM();
				Log.e(TAG, "readPsamCardId 选择文件出错11");				
				return "-3";
			}
			
			//读取卡号
			bRet = this.requestAndWait("选择2F02", readCardIdApdu, rcvBuff,12, "9000");
			if(!bRet){
				this.powerOffSIM();
				Log.e(TAG, "readPsamCardId 选择文件出错22");				
				return "-4";
			}
			
			// On success the ID comes back as 16 hex digits; errors are the short codes above.
			XJSIMCardId = this.getASCIIFrmIntBytes(rcvBuff, 2, 8);
			Log.e(TAG, "readPsamCardId(): XJSIMCardId="+XJSIMCardId);
			this.powerOffSIM();	
			return XJSIMCardId;
		}
		catch(Exception e){ 
			return "111";
		}
	} 
	
	/*************************
	*	读取psam卡ID
	*************************/
	public byte readPsamCardId(byte psamCardNo, byte[] mMasterKey
			, byte[] cardId, byte[] endDate){
		boolean bRet;
		// Only 2 selects seat 2; every other value falls back to seat 1. No key authentication
		// runs on this path.
		if(psamCardNo ==2)
		{
			selectSeatApdu[2] = psamCardNo;
		}
		else{
			selectSeatApdu[2] = 0x01;
		}
		
		if(InitComPort() == -1)  return -99;
		
		try{	
			//选择座位
			bRet = this.requestAndWait("选择卡座", selectSeatApdu, rcvBuff,2, "01");
			if(!bRet){
				Log.e(TAG, "readPsamCardId, 选择卡座 ");	
				return -2;
			}
			
			//上电复位
			bRet = this.requestAndWait("上电复位", powerOnResetApdu, rcvBuff,0, null); 
			if (!bRet || rcvBuff[0] < 5){
				Log.e(TAG, "readPsamCardId SIM卡上电复位出错 ");	
				this.powerOffSIM();	
				return -2;
			}
			
			//选择文件 选择3F00
			bRet = this.requestAndWait("选择3F00", selectMfApdu, rcvBuff,23, "9000");
			if(!bRet){
				this.powerOffSIM();
				Log.e(TAG, "readPsamCardId 选择文件出错11");				
				return -3;
			}
			//选择DF
			bRet = this.requestAndWait("选择7F01", selectDfApdu, rcvBuff,14, "9F");
			if(!bRet){
				this.powerOffSIM();
				Log.e(TAG, "readPsamCardId 选择文件出错22");				
				return -4;
			}
			//选择EF
			bRet = this.requestAndWait("选择6F02", selectEfApdu, rcvBuff,12, "9F");
			if(!bRet){
				this.powerOffSIM();
				Log.e(TAG, "readPsamCardId 选择文件出错33");				
				return -5;
			}
			//读取卡号
			bRet = this.requestAndWait("读取卡号", readCardNoApdu, rcvBuff,30, "9000");
			if(!bRet){
				this.powerOffSIM();
				Log.e(TAG, "readPsamCardId 读取二进制文件出错44");				
				return -6;
			}
			//拷贝卡号
			int len = ((cardId.length < 16)?(cardId.length):16);
			System.arraycopy(rcvBuff, 3, cardId, 0,len);
			//考虑作为返回。
			System.arraycopy(rcvBuff, 3, psamCardId, 0,len);
			psamCardId[16] = 0;	//数组数据结尾为0
			 validate = new byte[8];
			//拷贝时间
			System.arraycopy(rcvBuff, 20, validate, 0, 8);
			System.arraycopy(rcvBuff, 20, endDate, 0, 8); 
			
			this.powerOffSIM();			
			return 1;
		}	catch (Exception IE) { 
			IE.printStackTrace();
			return -100;
		}
	} 
	/*************************
	 * 读系统定制信息
	 * 
	 *************************/
	public byte readMiniSysData(psamCardData psamCardData, byte psamCardNo, byte[] mMasterKey,  byte[] mAppKey){
		//选择座位
		this.mMasterKey = mMasterKey;
		// The keys are stored in fields because selectAppSysDataFile, which runs here and again on
		// each retry, reads them from there. Either key being null makes it fail, and this method
		// then returns -99.
		this.mAppKey = mAppKey;
		
		if(psamCardNo == 2)
		{
			selectSeatApdu[2] = psamCardNo;
		}
		else{
			selectSeatApdu[2] = 0x01;
		}
		
		if (selectAppSysDataFile() != 0)
			return -99;
		
		try
		{
			// Record 1 holds one byte, stored as the card type.
			byte[] buff1 = this.readOneRecord(1, 1);
			if(buff1==null)		return -3;
			psamCardData.type = buff1[0];
			
			//读取记录2 APN接入点
			byte[] buff2 = this.readOneRecord(3, 90);
			// A failed read of record 3 or 4 gets one retry: a one-second pause, a fresh
			// authentication through selectAppSysDataFile, then the same read. A second failure
			// powers the card off and returns -2.
			if(buff2==null) 
			{
				Thread.sleep(1000);		
				if (selectAppSysDataFile() != 0)
				{	this.powerOffSIM();
					return -2;				 
				}
				buff2 = this.readOneRecord(3, 90);
				if(buff2==null) //连续两次都取不到就返回												
				{  
		 			this.powerOffSIM();
					return -2;
				}
			}
			// The 90-byte record splits into three 30-byte fields. Each is copied into a 31-byte
			// array whose last byte stays zero, so every field ends with a zero byte.
			psamCardData.apn = new byte[31];	
			psamCardData.user = new byte[31];	
			psamCardData.password = new byte[31];	
			if (buff2 != null)
			{
				System.out.println("aaa:" + new String(buff2));			
				System.arraycopy(buff2, 0, psamCardData.apn, 0, 30);
				System.arraycopy(buff2, 30, psamCardData.user, 0, 30);
				System.arraycopy(buff2, 60, psamCardData.password, 0, 30);
			}
			
			//读取记录3 SMSC 短信中心号码
			byte[] buff3 = this.readOneRecord(4, 40);
			if(buff3==null) 
			{
				Thread.sleep(1000);		
				if (selectAppSysDataFile() != 0)
				{	this.powerOffSIM();
					return -2;				 
				}
				buff3 = this.readOneRecord(4, 40);
				if(buff3==null) //连续两次都取不到就返回												
				{  
					this.powerOffSIM();
					return -2;
				}
			}
			psamCardData.SMSC = new byte[21];	
			psamCardData.SMSC_bak = new byte[21];	 
			if (buff3 != null)
			{
				System.out.println("aaa1:" + new String(buff3));			
				// The 40-byte record splits into two 20-byte numbers held in 21-byte arrays. The
				// same bytes are also copied into the FSK telephone fields.
				System.arraycopy(buff3, 0, psamCardData.SMSC, 0, 20);
				System.arraycopy(buff3, 20, psamCardData.SMSC_bak, 0, 20);
				
				//生育请求上报电话=短信中心号码
				psamCardData.FSK_tel = new byte[21];	 
				psamCardData.FSK_tel_bak = new byte[21];	
				
				System.arraycopy(buff3, 0, psamCardData.FSK_tel, 0, 20);
				System.arraycopy(buff3, 20, psamCardData.FSK_tel_bak, 0, 20);
			}
			
			//读取记录4 Master_IP主服务器IP地址
			psamCardData.master_ip = this.readOneRecord(5, 4);
			// The master IP gets one retry like records 3 and 4, but a second failure leaves it
			// null and reading continues.
			if(psamCardData.master_ip==null)
			{
				Thread.sleep(1000);		
				if (selectAppSysDataFile() == 0)
				{	
					psamCardData.master_ip = this.readOneRecord(5, 4);
				}
			}
		
			//主发送端口
			buff2 = this.readOneRecord(6, 2);
			if (buff2 != null){
				// Ports are stored low byte first: bytes 0x90 0x1F give (0x1F << 8) + 0x90 = 8080.
				// A failed read leaves the port field unchanged.
				psamCardData.master_sendport = (short) ((buff2[1] << 8) + (buff2[0] & 0xFF));
								
			}
			//主接收端口
			buff2 = this.readOneRecord(7, 2);
			if (buff2 != null){
				psamCardData.master_recvport = (short) ((buff2[1] << 8) + (buff2[0] & 0xFF));
			}
			
			//读取记录5 备服务器IP地址
			psamCardData.master_ip_bak = this.readOneRecord(8, 4);
			// The backup server IP is the only later record whose absence ends the method, with
			// -3. The upgrade addresses and the binding number may stay null.
			if(psamCardData.master_ip_bak==null)
				return -3;
			
			//备服务器发送端口
			buff2 = this.readOneRecord(9, 2);
			if (buff2 != null){
				 
				psamCardData.master_sendport_bak = (short) ((buff2[1] << 8) + (buff2[0] & 0xFF));
			 
				
			}
			 //备接收端口
			buff2 = this.readOneRecord(10, 2);
			if (buff2 != null){
			 
				psamCardData.master_recvport_bak = (short) ((buff2[1] << 8) + (buff2[0] & 0xFF));
				
				
			}
			
			// 读取记录6 主升级服务器IP地址
			psamCardData.upgrade_ip = this.readOneRecord(11, 4);
			
			// 主升级服务器发送端口
			buff2 = this.readOneRecord(12, 2);
			if (buff2 != null){
				 
				psamCardData.upgrade_sendport = (short) ((buff2[1] << 8) + (buff2[0] & 0xFF));
				
				 
			}
			//主升级服务器接收端口
			buff2 = this.readOneRecord(13, 2);
			if (buff2 != null){
			 
				psamCardData.upgrade_recvport = (short) ((buff2[1] << 8) + (buff2[0] & 0xFF));
				
				
			}
			
			//读取记录6 备升级服务器IP地址
			psamCardData.upgrade_ipbak = this.readOneRecord(14, 4);
			
			//备升级服务器发送端口
			buff2 = this.readOneRecord(15, 2);
			if (buff2 != null){
			 
				psamCardData.upgrade_sendport_bak = (short) ((buff2[1] << 8) + (buff2[0] & 0xFF));
				
				
			}
			//备升级服务器接收端口
			buff2 = this.readOneRecord(16, 2);
			if (buff2 != null){
			 
				psamCardData.upgrade_recvport_bak = (short) ((buff2[1] << 8) + (buff2[0] & 0xFF));
				
			}
			
			
			// 8. 卡用户绑定号码
			psamCardData.binding_no = this.readOneRecord(17, 20);
			
		 	// The service agent data needs a PIN kept from an earlier checkPinCode or
		 	// changePinCode; without it, or when the agent data cannot be read, the method returns -1.
		 	if(this.pinCodeBak==null)
		 		return -1;
			// readSvcAgentData verifies the stored PIN again, which repeats seat selection,
			// power-on reset and the master key check before the agent file is read.
			if(this.readSvcAgentData(mMasterKey, this.pinCodeBak, (byte)(this.pinCodeLenBak), psamCardData, psamCardNo) != 1)
				return -1;
			return 1;
		}
		catch(Exception e){			
					
		}
		return 1;
	}

	/*****************************
	 * 读取服务商信息
	*****************************/
	private int readSvcAgentData(byte[] mMasterKey, byte[] pinCodeBak,
							byte pinCodeLen, psamCardData pPsamCardData, byte psamCardNo
							)
	{
		 byte tryCount[] = new byte[2];

		// On a PIN failure the stored PIN is dropped, so readMiniSysData returns -1 until
		// checkPinCode or changePinCode succeeds again. A successful check leaves the card
		// powered, and the selections below continue in that session.
		if (checkPinCode(pinCodeBak, pinCodeLen, tryCount, psamCardNo, mMasterKey) != 1)
		{
			this.pinCodeBak = null;
			this.powerOffSIM();
			return -1; 
		}			
		
		try{
			// 进入业务代理数据文件
			boolean bRet = this.requestAndWait("选中6F01", selectAppFileApdu, rcvBuff, 20, "9000"); 
			// The application directory and then the data file are selected before any record is
			// read; either failure powers the card off and returns -3.
			if (!bRet)
			{
				this.powerOffSIM();
				return -3;
			}
		
			bRet = this.requestAndWait("选中6F01", selectDataFileApdu, rcvBuff, 20, "9000");
			if (!bRet)
			{
				this.powerOffSIM();
				return -3;
			}
			
			// 对各个业务代理数据项进行读取
			byte[] buff1 = this.readOneRecord(1, 1);
			// Record 1 gives the length of record 2, and records 5, 7 and 9 likewise give the
			// lengths of records 6, 8 and 10. If a length record is missing, buff1 is null, the
			// index throws, and the catch returns 0.
			if(buff1==null)		return -3;
			
			// 1. 卡商代码
			pPsamCardData.service_id = this.readOneRecord(2, (byte)(buff1[0]));
			// A missing field is replaced by a zero-filled array of fixed size, so callers get an
			// array rather than null for this field.
			if (pPsamCardData.service_id == null) {
				pPsamCardData.service_id = new byte[16] ;
			}

			// 2. 卡类型 国标（1个字节）的卡类型
			this.readOneRecord(3, 1);
			
			// 3. 交通局服务器网址
			pPsamCardData.service_addr = this.readOneRecord(4, (byte)(8));
			if (pPsamCardData.service_addr == null) {
				pPsamCardData.service_addr = new byte[256];
			}
 
			// The last byte is forced to zero so the field reads as a zero-terminated string. A
			// full-length read loses one byte: an 8-byte address keeps 7.
			pPsamCardData.service_addr[pPsamCardData.service_addr.length - 1] = 0;
			// 4. 运营商
			buff1 = this.readOneRecord(5, 1);
			pPsamCardData.agent_name = this.readOneRecord(6,
					(byte)(buff1[0]));
			if (pPsamCardData.agent_name == null) {
				pPsamCardData.agent_name = new byte[31];
			}

			 pPsamCardData.agent_name[pPsamCardData.agent_name.length - 1] = 0;
			// 5. 服务商名，以传入的该分区第一个字节数据为长度
			buff1 = this.readOneRecord(7, 1);
			pPsamCardData.service_name = this.readOneRecord(8,
					(byte)(buff1[0]));
			if (pPsamCardData.service_name == null) {
				pPsamCardData.service_name = new byte[51];
			}
 
			pPsamCardData.service_name[pPsamCardData.service_name.length - 1] = 0;
			// 6. 服务商电话，以传入的该分区第一个字节数据为长度
			buff1 = this.readOneRecord(9, 1);
			pPsamCardData.service_tel = this.readOneRecord(10,(byte)(buff1[0]));
			if (pPsamCardData.service_tel == null) {
				pPsamCardData.service_tel = new byte[21];
			}

			pPsamCardData.service_tel[pPsamCardData.service_tel.length - 1] = 0;
			// 7. PSAM卡卡号
			if(this. validate==null)				{
 				pPsamCardData.psam_id = new byte[17];	
 				pPsamCardData.date = new byte[8];
				this.readPsamCardId(psamCardNo, null, pPsamCardData.psam_id, pPsamCardData.date);
				pPsamCardData.psam_id[16] = 0;
			}
			else
				pPsamCardData.psam_id = this.psamCardId ;
		
			// date likewise refers to the cached validate array when one exists.
			if(this. validate != null)
				pPsamCardData.date = this. validate;
			else
				pPsamCardData.date = new byte[8];
			
			
			// 8. PSAM卡的发卡单位代码
			pPsamCardData.version=new byte[2];

			// 9. PSAM卡写入日期
			pPsamCardData.modify_date=new byte[7];

			// 10. PSAM卡写卡领导
			pPsamCardData.modify_name=new byte[10];
			// 11. PSAM卡写卡发票号
			pPsamCardData.modify_txt=new byte[20];

			// 12. PSAM卡用户姓名
			if(pPsamCardData.user==null) pPsamCardData.user=new byte[21];

			// 13. 用户家庭地址
			pPsamCardData.user_addr=new byte[256];
			pPsamCardData.user_addr[0] = 0;
			// 14. 用户联系电话
			pPsamCardData.user_tel=new byte[21];

			System.out.print("readSvcAgentData() get Success!");
			return 1;
		} 
		catch(Exception e){
			return 0;
		}
	}
	
	
	
	/*************************
	 * 发送命令APDU到PSAM卡
	 ***********************/
	public byte getPsamApdu(byte[] apdu, byte apduSize, byte psamCardNo,
						  byte[] response, byte[] responseSize){
		boolean bRet;
		// The frame prefixes the raw command with a length byte of apduSize + 1 and the byte 0x04,
		// the same shape as the stored frames. No seat selection or reset happens here, so the
		// command goes to the card in whatever state the last exchange left it.
		byte []sndCmd = new byte[apduSize+2];
		sndCmd[0] = (byte)(apduSize + 1);
		sndCmd[1] = (byte)0x04;
		System.arraycopy(apdu, 0, sndCmd, 2, apduSize);
		
		try {
			// sndCmd[6] is apdu[4] because apdu was copied at offset 2. It is taken as the
			// expected data length, and 4 more are added for the length byte, the procedure byte
			// and the status.
			bRet = this.requestAndWait("sendAPDU", sndCmd, rcvBuff, sndCmd[6] + 4, "9000");
			if(!bRet || rcvBuff[0] < 1)	{	return -1;}
			// len is the expected data length, capped at response.length. For an expected length
			// of 8, a reply length byte of 9 copies 8 bytes from offset 1, and 11 copies 10 bytes
			// from offset 2. Any other value copies 10 bytes from offset 1.
			int len = ((sndCmd[6]>response.length)?(response.length):sndCmd[6]);
			// Three reply shapes: length plus 1 means data only; length plus 3 means data and
			// status after the procedure byte; anything else copies data and status from offset 1.
			if(rcvBuff[0] == (len+1))
			{
				System.arraycopy(rcvBuff, 1, response, 0, len);
				responseSize[0] = (byte)len;
			}
			else if (rcvBuff[0] == (len+3))
			{
				System.arraycopy(rcvBuff, 2, response, 0, len+2);
				responseSize[0] = (byte)(len+2);
			}
			else{
				System.arraycopy(rcvBuff, 1, response, 0, len+2);
				responseSize[0] = (byte)(len+2);
			}
				
			return 1;
		}
		catch(Exception e){
			return -99;
		}	
	}
	
	/*************************
	 * 检查PSAM的槽位是否有卡
	 * 返回: 0都有卡, 1卡座1出错, 2卡座2出错, 3都出错
	 ***********************/
	public byte psam_Detect(){
		boolean bRet;
		if(InitComPort() == -1) return -1;
		boolean seat1Failed = false, seat2Failed=false;
		try{	
			// Seat 1 is checked first and seat 2 second. A failed seat selection is only logged;
			// only the reset result decides the outcome.
			selectSeatApdu[2] = 0x01;
			//选择卡座
			bRet = this.requestAndWait("选择卡座",selectSeatApdu, rcvBuff, 2, "01");
			if(!bRet){
				Log.e(TAG, "checkMasterKey, 选择卡座 ");				
			}
			
			//上电复位
			bRet = this.requestAndWait("上电复位",powerOnResetApdu, rcvBuff, 0, null);
			// A reset reply whose length byte is under 5 counts as an error for that seat, and an
			// exception still returns 0.
			if (!bRet || rcvBuff[0] < 5){
				this.powerOffSIM();
				seat1Failed = true;
			}

			// The seat byte is left at 2 afterwards, so the next operation that takes a seat
			// number sets it again.
			selectSeatApdu[2] = 0x02;
			
			//选择卡座
			bRet = this.requestAndWait("选择卡座",selectSeatApdu, rcvBuff, 2, "01");
			if(!bRet){
				Log.e(TAG, "checkMasterKey, 选择卡座 ");				
			}
			
			//上电复位
			bRet = this.requestAndWait("上电复位",powerOnResetApdu, rcvBuff, 0, null);
			if (!bRet || rcvBuff[0] < 5){
				this.powerOffSIM();
				seat2Failed = true;
			}

			// Closing here ends the detection session; the next exchange reopens the port.
			this.CloseComPort();
			if(seat1Failed==true && seat2Failed==true)
				return 3;
			else {
				if(seat1Failed==true)	return 1;
				if(seat2Failed==true)	return 2;
				else	return 0;
			}
		}	catch (Exception IE) { 
			} 
		 return 0;
	}
    	
	/***********************************
	 @功能：PSAM卡应用层外部加密
	 	传入数据 返回加密
	 @返回值：
	 	1成功
	 	小于1，错误	
	********************************/
	public byte getDesData(byte[] inputData, byte inputLen, byte psamCardNo,
		  byte[] mMasterKey, byte keyPosition, byte[] outputData){
		// inputLen must not exceed inputData.length. Because it is a byte, at most 127 bytes are
		// encrypted, which is at most 16 chunks of 8 bytes and well within the 64 result slots.
		byte[] userData = new byte[inputLen];
		byte[][] decryptResult = new byte[64][];
		int index = 0;
		
		System.arraycopy(inputData, 0, userData, 0, inputLen);
		// 设置卡座号
		if(psamCardNo ==2)
		{
			selectSeatApdu[2] = psamCardNo;
		}
		else{
			selectSeatApdu[2] = 0x01;
		}
 
		// Authentication selects the seat, resets the card and checks the master key. The card
		// stays powered for the key file selection and the setup below.
		this.mMasterKey = mMasterKey; 
		int retTmp = this.checkMasterKey(mMasterKey);
		if (retTmp != 0) {
			this.powerOffSIM();
			return -1; 
		}
		
 		// 单分区密码算法
 		byte[] initDesApdu = RWSIMCard.getBytesByeString("0604801A070300");
 		// Byte 5 of the init command is set from keyPosition; each case shown writes 0x03.
 		switch (keyPosition) {
 			case 0 : initDesApdu[5] = 0x03; 
 				break;
 			case 1 : initDesApdu[5] = 0x03; 
 				break;
 			case 2 : initDesApdu[5] = 0x03; 
 				break;
 			case 3 : initDesApdu[5] = 0x03; 
 				break;
 			default : initDesApdu[5] = 0x03; 
 				break;
 		}

 		// An exception in this setup block is swallowed, so encryption still proceeds with
 		// whatever state the card is in.
 		boolean bRet = false;
 		try{	
 			// 选择DF 通用密钥文件7F01
 			bRet = this.requestAndWait("选择7F01", selectDfKeyApdu, rcvBuff, 20, "9000");
 			if(!bRet){
 				this.powerOffSIM();
 				return -2;
 			}

 			// 选择EF 通信MasterKey
 			bRet = this.requestAndWait("选择6F00", selectEfMasterApdu, rcvBuff, 20, "9000");
 			if(!bRet){
 				this.powerOffSIM();
 				return -3;
 			}

 			// 初始化DES
 			bRet = this.requestAndWait("初始DES", initDesApdu, rcvBuff, 3, "9000");
 			if(!bRet){
 				this.powerOffSIM();
 				return -4;
 			}
 		}catch(Exception IE){}
		
		int inputIndex = 0;
		// Input is fed in chunks of up to 8 bytes, so 20 bytes become chunks of 8, 8 and 4.
		while (inputIndex < userData.length) {
			int desInputSize;
			byte[] desInputData;
			byte[] encryptResult;
			// 将要加密的数据送入期间加密通道
			desInputSize = (((userData.length - inputIndex) > 8) ? 8
					: (userData.length - inputIndex));
			desInputData = new byte[desInputSize];
			System.arraycopy(userData, inputIndex, desInputData, 0,  desInputSize);
			inputIndex += desInputSize;

			// The chunk goes at offset 7, byte 6 takes its length, and byte 0 becomes 6 plus that
			// length, so a 4-byte chunk gives a length byte of 10.
			System.arraycopy(desInputData, 0, desEncryptApdu, 7, desInputSize);
			desEncryptApdu[6] = (byte)(desInputSize);
			desEncryptApdu[0] = (byte)(6 + desEncryptApdu[6]);
  
			// Byte 4 is 0x02 for every chunk but the last, which gets 0x00, marking whether more
			// chunks follow.
			if (inputIndex < userData.length) {
			
				desEncryptApdu[4] = 0x02;
			} else {
				desEncryptApdu[4] = 0x00;
 			}
			desEncryptApdu[5] = 0x00;

			try{	 
				bRet = this.requestAndWait("DES加密", desEncryptApdu, rcvBuff, 3, "9000");
				if(!bRet){
	 				this.powerOffSIM();
	 				return -5;
 				}
 				
 			 
				// A reply whose byte 1 is 97 (0x61) carries the count of pending result bytes in
				// the low four bits of byte 2. Those bytes are fetched with getEncryptApdu and
				// taken from offset 2. Any other reply adds no result for that chunk.
				if (rcvBuff[1] == 97) {
					//发送加密指令读取加密结果
					
					getEncryptApdu[6] = (byte) (rcvBuff[2] & 0x0F);
					encryptResult = new byte[getEncryptApdu[6]];

					bRet = this.requestAndWait("取加密", getEncryptApdu, rcvBuff, (getEncryptApdu[6]+4), "9000");
					if(!bRet){
		 				this.powerOffSIM();
		 				return -6;
	 				}
					System.arraycopy(rcvBuff, 2, encryptResult, 0,  getEncryptApdu[6]);

					decryptResult[index] = new byte[encryptResult.length];
					System.arraycopy(encryptResult, 0, decryptResult[index], 0, encryptResult.length);
					index++;
				}
 			}catch(Exception ie){}	 
		}
		// 将各段密文拼接到输出缓冲区
		int desReconst = 0;
		// Chunk results are joined in order into outputData. Once the next piece would overflow,
		// only the part that fits is copied and the loop stops: with a 12-byte output and two
		// 8-byte results, 8 bytes and then 4 bytes are copied.
		for (int desReconstIndex = 0; desReconstIndex < index; desReconstIndex++) {
			if (desReconst + decryptResult[desReconstIndex].length > outputData.length)
			{ 
				System.arraycopy(decryptResult[desReconstIndex], 0, outputData, desReconst, (outputData.length-desReconst));
				break;
			}
			
			System.arraycopy(decryptResult[desReconstIndex], 0, outputData, desReconst, decryptResult[desReconstIndex].length);
			desReconst += decryptResult[desReconstIndex].length;
		}

		Log.d(TAG, " getDes(): inputData=" + this.getASCIIFrmIntBytes(userData, 0, userData.length));
		Log.d(TAG, " getDes():outputData=" + this.getASCIIFrmIntBytes(outputData, 0, outputData.length));
		 
		return 1;
	}
	
	/*************************
	 * 修改pin码
	 * changePinCode()
	 * 返回: 1修改成功, 其他值修改失败
	 ***********************/
	public byte changePinCode(byte[] oldPinCode, byte oldPinCodeLen, byte[] newPinCode, byte newPinCodeLen, byte[] outCountBuf, byte psamCardNo, 
			byte[] mMasterKey)	{
		if(psamCardNo ==2)
		{
			selectSeatApdu[2] = psamCardNo;
		}
		else{
			selectSeatApdu[2] = 0x01;
		}
  
		// Both PINs must be 2 to 6 bytes long. Null arguments give -100 and bad lengths give -99,
		// before the card is touched.
		if (mMasterKey == null || oldPinCode == null || newPinCode == null) {
			
			return -100;
		}

		if (newPinCodeLen > 6 || oldPinCodeLen > 6 || newPinCodeLen < 2 || oldPinCodeLen < 2 ) {
			 return -99;
		}
		boolean bRet = false;
		
		// A master key failure returns -1, the same code as a rejected old PIN below.
		this.mMasterKey = mMasterKey;
		if(this.checkMasterKey(mMasterKey) != 0){
			this.powerOffSIM();
			return -1; 
		}

		try{	
 			// 进入应用层
			bRet = this.requestAndWait("选择7F02", selectAppFileApdu, rcvBuff, 20, "9000");
			if(!bRet){
				this.powerOffSIM();
				return -3;
			}
			// 进入PIN码文件
			bRet = this.requestAndWait("选择6F10", selectPinFileApdu, rcvBuff, 14, "9000");
			if(!bRet){
				this.powerOffSIM();
				return -4;
			}
			// 请求修改
			changePinApdu[0] = (byte) (oldPinCodeLen + newPinCodeLen + 7);
			// For a 6-byte old PIN and a 6-byte new PIN, the length byte becomes 19 and byte 6
			// becomes 13. That covers the two PINs plus the 0xFF separator placed between them at
			// 7 + oldPinCodeLen.
			changePinApdu[6] = (byte) (oldPinCodeLen + newPinCodeLen + 1);
			System.arraycopy(oldPinCode, 0, changePinApdu, 7, oldPinCodeLen);
			changePinApdu[7 + oldPinCodeLen] = (byte) 0xFF;
			System.arraycopy(newPinCode, 0, changePinApdu, 7 + oldPinCodeLen + 1, newPinCodeLen);

			bRet = this.requestAndWait("修改Pin", changePinApdu, rcvBuff, 3, "9000");
			if(!bRet){
				// A reply whose byte 1 is 99 (0x63) means the old PIN was rejected. The low four
				// bits of byte 2 go to outCountBuf as the remaining attempts.
				if(rcvBuff[1] == 99)
				{
					outCountBuf[0] = (byte)(rcvBuff[2] & 0x0f);
					this.powerOffSIM();
					return -1;
				}
				this.powerOffSIM();
				return -10;
			}
			else 
			{
				this.powerOffSIM();
				// 备份 pinCode,以便读取系统定制数据
				this.pinCodeBak = newPinCode;
				// The new PIN array is kept by reference, with its length, so readMiniSysData can
				// verify it later.
				this.pinCodeLenBak = newPinCodeLen;
				return 1;
			}
		}
	    catch(Exception IE){ 
			IE.printStackTrace();	
		}
		return -100;
	}
	
	
	
	// 1 验证通过
	// -1 密码错误, errorCount返回剩余次数
	// 其他 出错
	public byte checkPinCode(byte[] pinCode, byte pinCodeLen, byte[] errorCount, byte psamCardNo, byte[] mMasterKey) { 
		// Null checks come first; the PIN length is capped at 6 below.
		if (mMasterKey == null || pinCode == null)	{ 
			return -99;
		}
		if(psamCardNo ==2)
		{
			selectSeatApdu[2] = psamCardNo;
		}
		else{
			selectSeatApdu[2] = 0x01;
		}
 
		this.mMasterKey = mMasterKey;
		
		int result = this.checkMasterKey(mMasterKey);
		if(result != 0)
		{
			this.powerOffSIM();
			return -98; 
		}
		
		boolean bRet = false;
		try{	   
 			// 进入应用层
			bRet = this.requestAndWait("选择7F02", selectAppFileApdu, rcvBuff, 20, "9000");
			if(!bRet){
 				this.powerOffSIM();
 				return -97;
 			}
			// 进入PIN码文件
			bRet = this.requestAndWait("选择6F10", selectPinFileApdu, rcvBuff, 14, "9000");
			if(!bRet){
 				this.powerOffSIM();
 				return -98;
 			}

			// 提交用户PIN总码
			int pinCodeInusedLen = ((pinCodeLen > 6) ? 6 : pinCodeLen);
		
			// For a 4-byte PIN the length byte becomes 10 and byte 6 becomes 4, with the PIN
			// starting at offset 7.
			verifyPinApdu[0] = (byte)(6 + pinCodeInusedLen);
			verifyPinApdu[6] = (byte)(pinCodeInusedLen);
			System.arraycopy(pinCode, 0, verifyPinApdu, 7, pinCodeInusedLen);

			bRet = this.requestAndWait("PIN验证", verifyPinApdu, rcvBuff, 3, "9000");
			if(!bRet){
 				// A reply whose byte 1 is 99 (0x63) means a wrong PIN. The low four bits of byte 2
 				// go to errorCount as the remaining tries and -1 is returned; other failures
 				// return -97.
 				if (rcvBuff[1] == 99) {
					errorCount[0] = (byte)(rcvBuff[2] & 0x0f);
					this.powerOffSIM();
					return -1;
				}
				else{
					this.powerOffSIM();
					return -97;
				}
 			}
			else{
				// 备份 pinCode, 以便读取系统定制数据
				this.pinCodeBak = pinCode;
				// On success the card is left powered, so readSvcAgentData can keep selecting
				// files in the same session. The PIN is kept by reference for readMiniSysData.
				this.pinCodeLenBak = pinCodeInusedLen;
				return 1;
 			}
 		}catch(Exception ie){
			ie.printStackTrace();
			return -88;
		}	
	}
	
	/*****************************
		MasterKey认证
	*****************************/
	private int checkMasterKey(byte[] mMasterKey){
		// Returns 0 on success and a negative code otherwise; callers treat any nonzero result as
		// failure and power the card off.
		if(this.InitComPort() == -1)  return -1;
		
		boolean bRet = false;
		int i = 0;
		try{	 
			//选择卡座
			for(i=0; i<5; i++) {
				// Seat selection is tried up to five times, closing the port and waiting 1.5
				// seconds between attempts. i reaching 5 means every attempt failed.
				bRet = this.requestAndWait("选择卡座", selectSeatApdu, rcvBuff, 2, "01");
				if(bRet) break;
				CloseComPort();
				Thread.sleep(1500);
			}
			if(i>=5){
				Log.e(TAG, "checkMasterKey, 选择卡座出错 ");
				return -2;
			}
			
			//上电复位
			for(i=0; i<5; i++) {
				bRet = this.requestAndWait("上电复位",powerOnResetApdu, rcvBuff, 0, null);
				// Here a reset reply needs a length byte above 5, while readPsamCardId and
				// psam_Detect accept 5.
				if (bRet && rcvBuff[0] > 5) break;
				this.powerOffSIM();
				CloseComPort();
				Thread.sleep(1500);
			}
			if(i>=5){
				Log.e(TAG, "checkMasterKey SIM卡上电复位出错 ");
				return -3;
			}
			
			
			//选择master文件夹3F00				 
			bRet = this.requestAndWait("选择3F00",selectMasterDirApdu, rcvBuff,23, "9F");
			if(!bRet){
				this.powerOffSIM();
 				return -3;
			}
			//选择master Key 文件 2F02	
 			bRet = this.requestAndWait("选择2F02", selectEfKeyApdu, rcvBuff,14, "9F");
			if(!bRet){
				this.powerOffSIM();
 				return -3;
			}
			
			// 取随机数进行加密
			bRet = this.requestAndWait("读随机数", readRandomApdu, rcvBuff,12, "9000");
			if(!bRet){
				this.powerOffSIM();
 				return -4;
			}
			
			// The card's 8-byte challenge sits at offsets 2 to 9 of the reply. It is encrypted by
			// DesUtil with the master key and written at offset 7 of verifyCcidApdu, replacing the
			// bytes stored there.
			byte[] randomData = new byte[8];
			System.arraycopy(rcvBuff, 2, randomData, 0, 8);
			
			DesUtil des = new DesUtil(mMasterKey);
			byte []DesRet = des.DesEncrypt(randomData, 1);
			System.arraycopy(DesRet, 0, verifyCcidApdu, 7, 8);
			//ccid检验
			bRet = this.requestAndWait("读取CCID", verifyCcidApdu, rcvBuff,3, "9000");
			if(!bRet){
				this.powerOffSIM();
 				return -5;
			}
			// On success the card stays powered after the key file selections, and checkAppKey and
			// the callers' file selections continue from there.
			return 0;
 		}catch(Exception ie){		
			ie.printStackTrace();
			return -9;
		}	
	}
	
	/*****************************
		APPKey认证
	*****************************/
	private int checkAppKey(byte[] mAppKey){
		// Does no seat selection or reset, so it relies on checkMasterKey having just run, as
		// selectAppSysDataFile arranges. The challenge-response is the same but uses the
		// application key and verifyCipherApdu. Returns 0 on success, -3 on a failed step and -2
		// on an exception.
		if(this.InitComPort() == -1)  return -1;	
		boolean bRet = false;
		try{	 
			// 选择DF 通用密钥文件
			bRet = this.requestAndWait("选择7F01", selectDfKeyApdu, rcvBuff, 23, "9000");
			if(!bRet){
				this.powerOffSIM();
 				return -3;
			}
			// 选择EF 通信MasterKey
			bRet = this.requestAndWait("选择6F00", selectEfMasterApdu, rcvBuff, 14, "9000");
			if(!bRet){
				this.powerOffSIM();
 				return -3;
			}
			//取随机数进行加密核对 
			bRet = this.requestAndWait("读随机数", readRandomAppApdu, rcvBuff, 12, "9000");
			if(!bRet){
				this.powerOffSIM();
 				return -3;
			}
			
			byte[] randomData = new byte[8];
			System.arraycopy(rcvBuff, 2, randomData, 0, 8);
			DesUtil des = new DesUtil(mAppKey);		
			byte []DesRet = des.DesEncrypt(randomData, 1);	
			System.arraycopy(DesRet, 0, verifyCipherApdu, 7, 8);
			
			// 密文检验
			bRet = this.requestAndWait("密文验证", verifyCipherApdu, rcvBuff,3, "9000");
			if(!bRet){
				this.powerOffSIM();
 				return -3;
			}
			return 0;
		}	catch (Exception IE) {  
 			IE.printStackTrace();
 		}
		return -2;
	}
 
	/**************************
 		读记录
 	**************************/
	private byte[] readOneRecord(int index, int size)
	{
		try{
			// 读取一条记录
			readRecordApdu[4] = (byte)(index);
			readRecordApdu[6] = (byte)(size);
	
		
			boolean bRet = this.requestAndWait("读取记录", readRecordApdu, rcvBuff, 4+size, "9000");
			if(!bRet){
 				return null;
			}
			else{//取数据
				// Any failure or exception returns null; each caller decides whether a missing
				// record is fatal.
				byte[] data = new byte[size];
	 
				System.arraycopy(rcvBuff, 2, data, 0, size);
				return data;
			}
		}catch(Exception IE){
		}
		return null;
	}
	/**************************
 		进入系统定制数据文件
 	**************************/
	private int selectAppSysDataFile(){
		// Both stored keys are needed, and the order matters: checkMasterKey powers up and selects
		// the seat, and checkAppKey continues in that session.
		if (this.mMasterKey == null || this.mAppKey == null)
			return -999;
		 
			// 校验masterKey
		int ret = this.checkMasterKey(this.mMasterKey);;
		if (ret != 0){
			this.powerOffSIM();
			return -1;
		}

		// 校验A P P密钥
		ret = this.checkAppKey(this.mAppKey);
		if (ret != 0)
		{
			this.powerOffSIM();
			return -1;
		}
		
		try{
			// 进入系统定制数据文件文件
			boolean bRet = this.requestAndWait("选中6F01", selectSysDataFileApdu, rcvBuff, 20, "9000");
			if(bRet)
				return 0;
			else
			{
				this.powerOffSIM();
				return -3;
			}
		}catch(Exception ie){			
			return -5;
		}
	}
	/***********************
 		SIM卡下电
 	***********************/
	private int powerOffSIM()
	{
		// Power-off errors are only printed; the method returns 0 whatever happens.
		try{	 
			// SIM卡下电
			this.requestAndWait("SIM卡下电", powerOffApdu, rcvBuff, 2, "0104");
		}catch(Exception ie){
			ie.printStackTrace();
		}
		return 0;
	}
	 
	/***********************
  	* 发送指令并等待应答, 校验应答状态字
  	***********************/
	public boolean requestAndWait(String pMsg, byte[] request, byte[] buff, int vLen, String rcvCmdStr) throws Exception
	{
		int nrTime = 1; 
		// nrTime is 1, so the loop sends once; a failed exchange costs a one-second pause before
		// false is returned.
		for(int i=0; i<nrTime; i++)
		{
			int nHaveRecvLen = sendAndRecv(pMsg, i, request, buff, vLen);
			if(nHaveRecvLen >0)
			{
				Log.d(TAG,"  rcv(" +nHaveRecvLen + "):" +getHexStrFrmBytes(buff, 0, nHaveRecvLen)
				+ "ASC=" +getASCIIFrmBytes(buff, 0, nHaveRecvLen));
				// The status check reads the two bytes just before vLen as hex text and uses
				// startsWith, so "9F" matches any status whose first byte is 0x9F while "9000"
				// needs both bytes; a reply shorter than vLen has no status there. When vLen is 0
				// or rcvCmdStr is null, any non-empty reply passes.
				if(vLen!=0 &&rcvCmdStr!=null){
					// For example, with vLen 12 the status is read from buff[10] and buff[11], and
					// bytes 0x90 0x00 give the text "9000", which matches.
					String rcvCmdStrAct = (nHaveRecvLen < vLen) ? "" : this.getASCIIFrmIntBytes(buff, vLen-2, 2);
					if(!rcvCmdStrAct.startsWith(rcvCmdStr))
					{
						// When the expected status is missing, the last two bytes of the reply are
						// checked as well, and a status starting with 61 is also accepted as
						// success.
						String powCmdStrAct = this.getASCIIFrmIntBytes(buff, nHaveRecvLen-2, 2);
						if(!powCmdStrAct.startsWith("61"))
						{
							Log.d(TAG,"  Result error"+pMsg+"(verify="+rcvCmdStr +") recv=" + rcvCmdStrAct);
 							return false;
						}
						else
						{
							return true;
						}
					}
				}
				return true;
			}
			sleep(1000);
		}
		return false;
	}
	
	// 返回接收到的字节数, 出错返回负数
	public int sendAndRecv(String pMsg, int vTime, byte[] request, byte[] buff, int vLen)
	{
		int nHaveRecvLen = 0;
		// Reads go through a 256-byte scratch buffer and are appended to buff at the running
		// offset.
		byte []readBuff = new byte[256];
		// 只记录指令头, 不记录数据部分(可能包含PIN码)
		int logLen = Math.min(request.length, 7);
		try{
			// The port is opened before each send. It is closed again when a complete reply
			// arrives or when an error occurs.
			if(InitComPort() == -1) return -99; 
			Log.d(TAG,"  "+pMsg+ " send("+vTime+", leng=" +request.length + "):" +getHexStrFrmBytes(request, 0, logLen));
 		
			comPort.sendBytes(request);
			// With vLen 0 there is a 50 ms pause before reading.
			if(vLen==0) sleep(50);
			
			int nTryCount = 0;      
			nHaveRecvLen = 0;
			// At most three reads are made, 500 ms apart. A reply still incomplete after the third
			// read is logged and returns -1, leaving the port open.
			while (nTryCount < 3 )
			{
				int readBytes;
				readBytes = comPort.readBytes(readBuff);
				if (readBytes < 0 )//通信异常
				{
					Log.e(TAG,pMsg + "recv data Err(close) readBytes(readBuff)<0,  ret=:"+ readBytes);
					CloseComPort();
					break;		
				}
				nTryCount++;				
				System.arraycopy(readBuff, 0, buff, nHaveRecvLen, readBytes);
				nHaveRecvLen += readBytes;
				// A reply is complete when the number of bytes received equals its first byte plus
				// one: a length byte of 7 completes at 8 bytes.
				if (nHaveRecvLen == (buff[0]+1)){
					CloseComPort();
					return nHaveRecvLen;
				}
				
				if(nHaveRecvLen > buff[0] +1)
				{
					Log.e(TAG,pMsg + "recv Err nHaveRecvLen > buff[0] data="+getHexStrFrmBytes(buff, 0, nHaveRecvLen));
					CloseComPort();
					sleep(500);
					return -1;
				}
				sleep(500);
			} 
			
        }catch (Exception e) {
			Log.e(TAG,"  "+pMsg+"  recv data Exception "+e.toString());
			CloseComPort();
		}
		Log.e(TAG,pMsg + " rcv err("+nHaveRecvLen + "/"+vLen+" send):"+ getHexStrFrmBytes(request,0,logLen)
		+ " rcv=" + getHexStrFrmBytes(buff, 0, nHaveRecvLen));
		return -1;
	}
	
	/**
	 * Interruptions during the pause are swallowed.
	 */
	private void sleep(int t)
	{
		try {
			Thread.sleep(t);
		} catch (Exception ie) {			
		}
	}
	
	/******************
 		4位交换
 	*******************/
	private int swap4Bit(byte[] data)
	{
		// Swaps the two halves of each byte in place: 0x12 becomes 0x21, and 0xAB becomes 0xBA.
		int b;
		for(int i=0; i<data.length; i++)
		{
			b  = (data[i]<0)?(data[i]+256):data[i];
			data[i] = (byte)(((b & 0x0F) << 4) + (b >> 4));
		}

		return 0;
	}
	
	/******************************
	 	两个字节交换
 	******************************/
	private int swap2Bytes(byte[] sourceCopy, int begin, int size)
	{
		// Swaps neighbouring bytes in place, in pairs from begin: {1,2,3,4} becomes {2,1,4,3}.
		// With an odd size the last byte stays where it is.
		byte b;
		int end = begin + size - 1;
		while (begin < end)
		{
			b = sourceCopy[begin];
			sourceCopy[begin] = sourceCopy[begin + 1];
			sourceCopy[begin + 1] = b;
			begin += 2;
		}
		
		return 0;
	}
 
  	/**
  	 * Each byte becomes a space followed by two lowercase hex digits, so 0x0A and 0xF0 give " 0a
  	 * f0".
  	 */
  	public String getHexStrFrmBytes(byte[] vsrcBytes,int begin, int nLen){
  		String sRet = "";
  		for (int i=begin; i<(begin+nLen); i++){
      	
  			if(vsrcBytes[i]<0)
  				sRet += " "+Integer.toHexString(vsrcBytes[i]+256);
  			else if(vsrcBytes[i]<0x10)
  				sRet += " 0"+Integer.toHexString(vsrcBytes[i]);
  			else 
  				sRet += " "+Integer.toHexString(vsrcBytes[i]);
  			
	
  		}
  		return sRet;
  	}
  	
  	/**
  	 * Decodes the bytes with the platform default charset; requestAndWait uses it for the readable
  	 * form of a reply in the log.
  	 */
  	private String getASCIIFrmBytes(byte[] Info, int src_start, int len)
  	{
  		byte[] desInfo = new byte[len];
		System.arraycopy(Info, src_start, desInfo, 0, len);
  		String ret = new String(desInfo);
  		return ret;
  	}
  	
  	//将一个字节用2个ASCII码表示,2个字节共4个ASCII码------like:  "50A5" 
  	private String getASCIIFrmIntBytes(byte[] src, int nStart, int nLen)
  	{
  		// Produces uppercase digits with no separators. For 0x9F, the high nibble 9 becomes '9'
  		// and the low nibble 15 becomes 'A' + 5, giving "9F". requestAndWait compares these
  		// strings with the expected status text.
  		byte[] desBytes = new byte[nLen];
		System.arraycopy(src, nStart, desBytes, 0, nLen);
  		byte hiChar, loChar;
  		byte byteInt;
  		int intByte;
  		byte[] charByte = new byte[nLen * 2];
  		
  		for(int i = 0; i < nLen; i++){
  			if(desBytes[i] < 0)
  				intByte = desBytes[i] + 256;
  			else
  				intByte = desBytes[i];
  			
  			// 高4位
			byteInt = (byte)(intByte >> 4);
			if((byteInt + 48) <= 57)
				hiChar = (byte)(byteInt + 48);
			else
				hiChar = (byte)((byteInt - 10) + 'A');
			
			// 低4位
			byteInt = (byte)(intByte & 0x0f);
			if((byteInt + 48) <= 57)
				loChar = (byte)(byteInt + 48);
			else
				loChar = (byte)((byteInt - 10) + 'A');

			charByte[i * 2] = hiChar;
			
			charByte[i * 2 + 1] = loChar;
  		}
  		String ret = new String(charByte);
  		return ret;
  	}
  	

  	/**
  	 * Reads two hex digits per byte, and an odd-length string has its last digit padded with F, so
  	 * "123" gives {0x12, 0x3F}. A non-hex character makes Integer.decode throw
  	 * NumberFormatException.
  	 */
  	public static byte[] getBytesByeString(String vStr) {
		byte[] ret ;
		int len = vStr.length()/2;
		
		if(vStr.length() % 2 == 1)
			ret = new byte[len+1];
		else 
			ret = new byte[len];
	
		
		int i;
        for(i=0; i<len; i++)
        	ret[i] = Integer.decode("0x"+vStr.substring(i*2, i*2+2)).byteValue();
        if(vStr.length() % 2 == 1)
        	ret[i] = Integer.decode("0x"+vStr.substring(i*2)+"F").byteValue();
		return ret;
	}
  	
  	/**
  	 * Only builds an instance and prints a message; no card is accessed.
  	 */
  	public static void main(String[] args) {
		psamRWCard rwCard = new psamRWCard();
		System.out.print("读写卡结束.....!");
	} 
  	
  	public boolean isConnectedToDevice()
	{
		// sendAndRecv closes the port after an exchange that completes or fails with an error, so
		// this usually returns false between operations.
		if(comPort != null)	return comPort.isConnectedToDevice();
		else	return false;
	}
}
