/*
 * Wraps the native ist_jni identity-card and barcode reader in a lazily created singleton and
 * returns card fields as a JSON string. read asks the native side for the device type. "GZ" goes
 * to read_gz; "CB" devices first run the BoxManager connection step; after that, readIdCard loads
 * native state that the per-field getters read back. read_two retries read once, and getBase64 and
 * readBarCode expose other native outputs. Each JSON reply carries a "result" key, where "0" means
 * success.
 */
package com.valratra.pub;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.privevel.jni.ist_jni;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class IDCardModule {
	private static final String TAG = "IDCardModule";
	private static IDCardModule mIDCardModule = null;
	/**
	 * Shared native output buffer that every getBase64 call reuses; after each fill, only its
	 * first len bytes are meaningful.
	 */
	private static byte [] imgBase64 = new byte[53115];
	
	public static IDCardModule getInstance(){
		if(mIDCardModule == null){
			mIDCardModule = new IDCardModule();
		}
		return mIDCardModule;
	}
	
	/**
	 * Copies out only the filled prefix, so the next call cannot overwrite a returned array. For
	 * example, len 1200 gives a 1200-byte array, and len 0 or a negative len gives null.
	 */
	public byte[] getBase64(){
		int len = ist_jni.getIdcBase64( imgBase64 );
		if ( len > 0 ){
			byte [] copy = new byte[len];
			System.arraycopy(imgBase64, 0, copy, 0, len);
			return copy;
		}else
			return null;
	}

	public String readBarCode(){
		String returnStr = "";
		String whoami = null;
		try{
			Log.i(TAG, "start whoami");
			whoami = ist_jni.whoami();
			Log.i(TAG, "whoami: " + whoami);
			// Only "CB" devices read a barcode; any other type, or an exception in the outer try,
			// returns the empty string.
			if( "CB".equalsIgnoreCase( whoami )  ){	
				try{
					//蓝牙盒子模式
					if(!BoxManager.getInstance().doBluetoothLogic()){
						returnStr = "蓝牙连接失败！";
						return returnStr;
					}		
				}catch(Exception e){}
				returnStr = ist_jni.cbReadBarCode();
				if(returnStr == null){
					returnStr = "";
				}
			}
		}catch(Exception e){}
		return returnStr;
	}
	
	private IDCardModule(){
	}
	
	/**
	 * Creates the file first, then writes the bitmap as JPEG at quality 100. A failure to open the
	 * stream is printed and rethrown, but flush and close failures are only printed.
	 */
	public void saveMyBitmap(String bitName, Bitmap mBitmap) throws IOException {
		File f = new File(bitName);
		f.createNewFile();
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		}
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Builds the result from placeholder fields and an empty buffer; no card is read here.
	private String read_gz() throws Exception
	{
		byte[] recvbuf = new byte[ 51816 ];
		String[] idinfo = new String[12];
		
		for (int i = 0; i < idinfo.length; i++) {
			idinfo[i] = "i=" + i;
		}
		
		byte[] photoData = Base64.decode( recvbuf, Base64.DEFAULT);
		
		for (int i = 0; i < idinfo.length; i++) {
			Log.i("idinfo", idinfo[i] + "i = " + i);
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("result", "-1");
		String name = idinfo[0];
		String birth = idinfo[1];
		String nation = idinfo[2];
		String sex = idinfo[3];
		String address = idinfo[4];
		String idcard_number = idinfo[5];
		String issue = idinfo[6];
		String current_address = idinfo[7];
		String state = idinfo[8];
		
		jsonObject.put("name",idinfo[0]);
		// Sex comes from the parity of the 17th character of the number, e.g. digit 3 gives 男 and
		// 4 gives 女; birth is characters 7 to 14.
		String sex_code = idcard_number.substring(16, 17);
		if(Integer.valueOf(sex_code) % 2 == 1){
			jsonObject.put("sex","男");
		}else{
			jsonObject.put("sex","女");
		}
		jsonObject.put("nation",idinfo[2]);
		jsonObject.put("birth",idcard_number.substring(6, 14));
		jsonObject.put("address",idinfo[4]);
		jsonObject.put("idcard_number",idinfo[5]);
		jsonObject.put("issue",idinfo[6]);
		jsonObject.put("start_date","20060923");
		jsonObject.put("end_date","20260923");
		jsonObject.put("new_address","");
		saveMyBitmap("/sdcard/zp.jpg",BitmapFactory.decodeByteArray(photoData, 0, 38862));
		jsonObject.put("photo_path","/sdcard/zp.jpg");
		return jsonObject.toString();
	}

	/**
	 * Calls read up to twice and returns the first reply whose result is "0"; if neither succeeds,
	 * the second reply is returned.
	 */
	public String read_two(Context context) throws Exception
	{
		String returnStr = "";
		//最多读取两次，成功即返回
		for(int i = 0; i < 2; i++)
		{
			returnStr = read( context );
			JSONObject jsonObject = new JSONObject(returnStr);
			String result = jsonObject.getString( "result" );
			if( "0".equals( result ) )
			{
				return returnStr;
			}
		}
		
		return returnStr;
	}
	
	public String read(Context context) throws Exception {
		// A "GZ" device never reaches the native read below, and any failure in read_gz becomes a
		// reply holding only result "-1".
		if(ist_jni.whoami().equals("GZ")){
			try{
				return read_gz();
			}catch(Exception e){
				e.printStackTrace();
				return new JSONObject().put("result", "-1").toString();
			}
		}
		// Starts as failure, so every early return and the catch path report "-1" unless a more
		// specific code replaces it.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("result", "-1");
		
		try{
			Log.i(TAG, "start whoami");
			String whoami = ist_jni.whoami();
			Log.i(TAG, "whoami: " + whoami);
			if( "CB".equalsIgnoreCase( whoami )  ){
				try{
					//蓝牙盒子模式
					if(!BoxManager.getInstance().doBluetoothLogic()){
						jsonObject.put("result","-10");
						return jsonObject.toString();
					}
				}catch(Exception e){}
			}
		
			Log.i(TAG, "checkFile start");
			Log.i(TAG, "checkFile end, readIdCard ");
			// readIdCard must succeed before the getters below, which read the card it loaded. A
			// negative code is stored in result as a number and returned with no other fields.
			int readResult = ist_jni.readIdCard();
			if( readResult < 0 ){
				Log.d(TAG, "read result:" + readResult);
				jsonObject.put("result", readResult);
				return jsonObject.toString();
			}
			
			Log.i(TAG, "readIdCard end");
			
			// Each field arrives as UTF-16 little-endian bytes without a byte-order mark and is
			// trimmed.
			String name = new String( ist_jni.getIdName(),"UnicodeLittleUnmarked").trim();
			jsonObject.put("name", name);
			String sex = new String( ist_jni.getIdSex(),"UnicodeLittleUnmarked").trim();
			// Only "1" maps to 男; any other value, including an empty one, maps to 女.
			if ( sex.equals("1") ){
				jsonObject.put("sex", "男");
			}else{
				jsonObject.put("sex", "女");
			}
			String nation_code="";
			// A non-numeric nation value is logged and leaves nation as the empty string. A value
			// such as "01" is parsed to 1 and mapped by decodeNation.
			try{
				nation_code = decodeNation( Integer.valueOf(new String( ist_jni.getIdNation(),"UnicodeLittleUnmarked").trim()));
			}catch( Exception e ){
				Log.d(TAG, "getIdNation: " + ist_jni.getIdNation() , e );
				e.printStackTrace();
			}
			jsonObject.put("nation",nation_code);
			String birth = new String( ist_jni.getIdBirth(),"UnicodeLittleUnmarked").trim();
			jsonObject.put("birth", birth);
			String address = new String( ist_jni.getIdAddr(),"UnicodeLittleUnmarked").trim();
			jsonObject.put("address", address);
			String idcard_number = new String( ist_jni.getIdNbr(),"UnicodeLittleUnmarked").trim();
			jsonObject.put("idcard_number", idcard_number);
			String issue = new String( ist_jni.getIdGA(),"UnicodeLittleUnmarked").trim();
			jsonObject.put("issue", issue);
			String start_date = new String( ist_jni.getIdStart(),"UnicodeLittleUnmarked").trim();
			jsonObject.put("start_date", start_date);
			String end_date = new String ( ist_jni.getIdEnd(),"UnicodeLittleUnmarked").trim();
			jsonObject.put("end_date", end_date);
			String new_address = new String ( ist_jni.getIdNewAddr(),"UnicodeLittleUnmarked").trim();
			jsonObject.put("new_address",new_address);
			
			// Only the path is reported here, and it depends on the device type; this method does
			// not write the image file.
			if( "CB".equalsIgnoreCase( whoami )  ){
				jsonObject.put("photo_path","/sdcard/zp.bmp");
			}else{
				jsonObject.put("photo_path","/tmp/zp.bmp");
			}
			// Success is set before the box is closed, so an exception from the close is caught
			// below and turns result back into "-1".
			jsonObject.put("result", "0");
			
			//退出蓝牙盒子
			if( "CB".equalsIgnoreCase( whoami )  ){
				BoxManager.getInstance().doBluetoothLogicClose();
			}
			
		}catch(Exception e){
			// Fields already put stay in the reply; only result is reset.
			e.printStackTrace();
			jsonObject.put("result", "-1");
		}
		
		return jsonObject.toString();
	}
	
	/**
	 * Writes the whole array to the named file; any exception is printed and not passed to the
	 * caller.
	 */
	void writeBytesToFile( String name, byte[] data )
	{
		try{
			FileOutputStream fout = new FileOutputStream( name );
			fout.write( data, 0 , data.length );
			fout.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies an asset to outFileName in 1 KB chunks, but only when that file does not yet exist,
	 * so an existing file is never refreshed. A copy failure is printed, and the method returns
	 * without throwing.
	 */
	private void checkFile(Context context, String inFileName, String outFileName) throws Exception {
		File file = new File(outFileName);
		if (!file.exists()) {
			InputStream myInput = null;
			OutputStream myOutput = null;
			try {
				AssetManager assetManager = context.getAssets();
				myInput = assetManager.open(inFileName);
				myOutput = new FileOutputStream(file);

				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer, 0, buffer.length)) != -1) {
					myOutput.write(buffer, 0, length);
				}

			} catch (Exception e) {
				e.printStackTrace();
				return;
			} finally {
				try {
					if (myOutput != null) {
						myOutput.close();
					}
					if (myInput != null) {
						myInput.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Maps the numeric codes 1 to 56, 97 and 98 to names; any other code, including 0, yields the
	 * fallback message instead of throwing.
	 */
	private String decodeNation(int nationCode) {
		String nation = "";

		switch (nationCode) {
		case 1:
			nation = "汉";
			break;

		case 2:
			nation = "蒙古";
			break;

		case 3:
			nation = "回";
			break;

		case 4:
			nation = "藏";
			break;

		case 5:
			nation = "维吾尔";
			break;

		case 6:
			nation = "苗";
			break;

		case 7:
			nation = "彝";
			break;

		case 8:
			nation = "壮";
			break;

		case 9:
			nation = "布依";
			break;

		case 10:
			nation = "朝鲜";
			break;

		case 11:
			nation = "满";
			break;

		case 12:
			nation = "侗";
			break;

		case 13:
			nation = "瑶";
			break;

		case 14:
			nation = "白";
			break;

		case 15:
			nation = "土家";
			break;

		case 16:
			nation = "哈尼";
			break;

		case 17:
			nation = "哈萨克";
			break;

		case 18:
			nation = "傣";
			break;

		case 19:
			nation = "黎";
			break;

		case 20:
			nation = "傈僳";
			break;

		case 21:
			nation = "佤";
			break;

		case 22:
			nation = "畲";
			break;

		case 23:
			nation = "高山";
			break;

		case 24:
			nation = "拉祜";
			break;

		case 25:
			nation = "水";
			break;

		case 26:
			nation = "东乡";
			break;

		case 27:
			nation = "纳西";
			break;

		case 28:
			nation = "景颇";
			break;

		case 29:
			nation = "柯尔克孜";
			break;

		case 30:
			nation = "土";
			break;

		case 31:
			nation = "达斡尔";
			break;

		case 32:
			nation = "仫佬";
			break;

		case 33:
			nation = "羌";
			break;

		case 34:
			nation = "布朗";
			break;

		case 35:
			nation = "撒拉";
			break;

		case 36:
			nation = "毛南";
			break;

		case 37:
			nation = "仡佬";
			break;

		case 38:
			nation = "锡伯";
			break;

		case 39:
			nation = "阿昌";
			break;

		case 40:
			nation = "普米";
			break;

		case 41:
			nation = "塔吉克";
			break;

		case 42:
			nation = "怒";
			break;

		case 43:
			nation = "乌孜别克";
			break;

		case 44:
			nation = "俄罗斯";
			break;

		case 45:
			nation = "鄂温克";
			break;

		case 46:
			nation = "德昂";
			break;

		case 47:
			nation = "保安";
			break;

		case 48:
			nation = "裕固";
			break;

		case 49:
			nation = "京";
			break;

		case 50:
			nation = "塔塔尔";
			break;

		case 51:
			nation = "独龙";
			break;

		case 52:
			nation = "鄂伦春";
			break;

		case 53:
			nation = "赫哲";
			break;

		case 54:
			nation = "门巴";
			break;

		case 55:
			nation = "珞巴";
			break;

		case 56:
			nation = "基诺";
			break;

		case 97:
			nation = "其他";
			break;

		case 98:
			nation = "外国血统中国籍人士";
			break;

		default:
			nation = "不认识参数！请联系我们！";
		}

		return nation;
	}
}
