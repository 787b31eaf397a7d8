/*
 * Prints a fee receipt on a printer driven through the native ist_jni calls, behind a singleton
 * created lazily. printBJ checks the Bluetooth link through BoxManager and strips line breaks from
 * the fields. It then sets font and spacing, positions the paper from the stored black-mark
 * record, and sends two text blocks of space-padded lines. Printer return codes are mapped to the
 * documented error codes by doRet, and the finally block clears the black-mark write flag and
 * closes the Bluetooth logic on every exit, including the early -9 return. The column helpers
 * measure widths in GBK bytes, so a Chinese character counts as two.
 */
package com.valratra.custom;

import android.util.Log;

import com.privevel.jni.ist_jni;
import com.valratra.pub.BoxManager;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class PrinterCustom {
	private static final String TAG = "PrinterCustom";
	private static final boolean D = true;
	/**
	 * Every byte-width calculation uses this encoding; an unsupported name makes getBytes throw,
	 * which printBJ turns into -1.
	 */
	private String charset = "GBK";
	/**
	 * Byte width of the item-name column; the amount column gets the remaining 40 - 26 = 14 bytes.
	 */
	private static int keyMaxLen = 26;
	private static PrinterCustom printer;

	private PrinterCustom() {
	}

	public static PrinterCustom getInstance() {
		if (printer == null) {
			printer = new PrinterCustom();
		}
		return printer;
	}

	/**
	 * 使用默认收款单位打印票据
	 * 
	 * @param tag
	 *            商户名称
	 * @param taxNo
	 *            纳税人识别号
	 * @param hmCharge
	 *            收费项目与金额
	 * @param totalCharge
	 *            金额合计大写
	 * @param billDate
	 *            收费日期,如：2012-05-11
	 * @param chargeCompany
	 *            缴费单位(个人)
	 * @param printCompany
	 *            打印编号
	 * @param fangweima
	 *            防伪码
	 * @param shuikongzhuang
	 *            税控装置号
	 * @return 错误代号。0：成功，-2：无纸，-1：打印异常，-3：未找到黑标，-9：蓝牙断开
	 */
	public int printBJ(String tag, String taxNo, LinkedHashMap<String, String> hmCharge,
			String totalCharge, String billDate, String chargeCompany,
			String printCompany, String fangweima, String shuikongzhuang) {
		return printBJ(tag, "示例收款单位", taxNo, hmCharge, totalCharge,
				billDate, chargeCompany, printCompany, fangweima, shuikongzhuang);
	}

	/**
	 * 打印票据
	 * 
	 * @param tag
	 *            商户名称
	 * @param payee
	 *            收款单位(地区)
	 * @param taxNo
	 *            纳税人识别号
	 * @param hmCharge
	 *            收费项目与金额
	 * @param totalCharge
	 *            金额合计大写
	 * @param billDate
	 *            收费日期,如：2012-05-11
	 * @param chargeCompany
	 *            缴费单位(个人)
	 * @param printCompany
	 *            打印编号
	 * @param fangweima
	 *            防伪码
	 * @param shuikongzhuang
	 *            税控装置号
	 * @return 错误代号。0：成功，-2：无纸，-1：打印异常，-3：未找到黑标，-9：蓝牙断开
	 */
	public int printBJ(String tag, String payee, String taxNo,
			LinkedHashMap<String, String> hmCharge, String totalCharge,
			String billDate, String chargeCompany, String printCompany,
			String fangweima, String shuikongzhuang) {
		// Holds the latest printer result; the finally block and doRet both read it.
		int ret = 0;
		try {
			Log.d(TAG, "tag: " + tag);
			Log.d(TAG, "payee: " + payee);
			Log.d(TAG, "taxNo: " + taxNo);
			Log.d(TAG, "hmCharge: " + hmCharge);
			Log.d(TAG, "totalCharge: " + totalCharge);
			Log.d(TAG, "billDate: " + billDate);
			Log.d(TAG, "chargeCompany: " + chargeCompany);
			Log.d(TAG, "printNo: " + printCompany);
			Log.d(TAG, "taxControlNo: " + fangweima);
			Log.d(TAG, "taxDeviceNo: " + shuikongzhuang);
			// Returns -9 directly, without doRet; the finally block still runs and closes the
			// Bluetooth logic.
			if (!BoxManager.getInstance().doBluetoothLogic()) {
				// 主机蓝牙不可用
				return -9;
			}

			// A null field throws NullPointerException here, which the catch turns into -1; payee
			// and billDate are not filtered.
			tag = checkParameter(tag);
			taxNo = checkParameter(taxNo);
			totalCharge = checkParameter(totalCharge);
			chargeCompany = checkParameter(chargeCompany);
			printCompany = checkParameter(printCompany);
			fangweima = checkParameter(fangweima);
			shuikongzhuang = checkParameter(shuikongzhuang);

			// 字体系数
			ist_jni.cbPrtSetFontSize(1);
			// 中
			ist_jni.cbPrtSetFontSize(17);
			// 字符间距&行距
			ist_jni.cbPrtSetSpacing(5, 0, 0);

			// 定义黑标存储数组区域
			int[] arrYouXiao = new int[1];
			// Single-element arrays act as out-parameters filled by cbPrtReadBlackVal.
			int[] arrVal = new int[1];
			// 读取笔记记录（读取记录的黑标对应的页、有效性等信息）
			Log.d(TAG,"cbPrtReadBlackVal ,ret: "+ ist_jni.cbPrtReadBlackVal(arrYouXiao, arrVal)+";arrYouXiao:"+arrYouXiao[0]+",arrVal:"+arrVal[0]);
			// 先清空，再计算黑标位置
			ist_jni.cbPrtWriteBlackMark(1);
			// 票据打印起始位置
			int py = 34;
			// 0=有效，1=无效
			boolean isGo2Black = false;
            
			//黑标是否有效 && 黑标记录对应的黑标位置<=票据打印位置
			if ((arrYouXiao[0] == 0) && (py >= arrVal[0] / 3)) {
				// 走纸走到开始黑标位置
				if ((arrVal[0] / 3) == py) {
				} else {
					// 发送走纸数据
					ret = ist_jni.cbPrtFeed(py - (arrVal[0] / 3));
					Log.d(TAG, "cbPrtFeed ret: " + ret + ";走纸距离: " + (py - (arrVal[0] / 3)));
				}
			} else {
				isGo2Black = true;
			}

			// Example: a valid record with arrVal 60 gives row 20, so 34 - 20 = 14 lines were fed
			// above; with arrVal 120 (row 40 > 34) or an invalid record, the paper goes to the
			// next black mark and then feeds 34.
			if (isGo2Black) {                       
				// 两张走纸数据
				ret = ist_jni.cbPrtGotoBlack(2);
				Log.d(TAG, "cbPrtGotoBlack,black to next ,ret: " + ret);
				ret = ist_jni.cbPrtFeed(py);
				Log.d(TAG, "cbPrtFeed ret: " + ret + ";走纸距离: " + py);
			}

			// The first block has three indented header lines, a blank line, then up to 9 item
			// lines.
			StringBuilder sb = new StringBuilder();
			sb.append(getSpace(12) + taxNo + "\r\n");
			sb.append(getSpace(10) + payee + "\r\n");
			sb.append(getSpace(14) + chargeCompany + "\r\n");
			// 已输出的行数
			int count = 0;
			// 已输出的收费项目数
			int itemCount = 0;
			sb.append(" \r\n");
			// Items print in insertion order, and any item after the ninth is dropped.
			for (Iterator<String> it = hmCharge.keySet().iterator(); it
					.hasNext() && itemCount < 9;) {
				String mKey = it.next();
				String mVal = hmCharge.get(mKey);
				mKey = checkParameter(mKey);
				mVal = checkParameter(mVal);
				// A 15-character Chinese name is 30 bytes, so subStr keeps 13 characters on one
				// line and the other 2 go on the next line with the amount; count rises twice for
				// such an item.
				if (mKey.getBytes(charset).length > keyMaxLen) {// 超长
					String keyStr1 = subStr(mKey, keyMaxLen);
					String keyStr2 = mKey.substring(keyStr1.length());
					count++;
					sb.append(getKeyPrintStr(keyStr1));
					sb.append("\r\n");
					sb.append(getKeyPrintStr(keyStr2) + getValPrintStr(mVal)+ "\r\n");
				} else {
					sb.append(getKeyPrintStr(mKey) + getValPrintStr(mVal)+ "\r\n");
				}
				count++;
				itemCount++;
			}
			// Blank lines fill the block to 9 lines, so the footer lands at a fixed height unless
			// split names push the count past 9.
			for (int i = count; i < 9; i++) {
				sb.append(" \r\n");
			}
			ret = printString(sb.toString());
			Log.d(TAG, "printString1 ret: " + ret);
			if (ret != 0) {
				return doRet(ret);
			}
			
			// Feeds 2 lines between the item block and the footer.
			ist_jni.cbPrtFeed(2);

			ret = printString(getSpace(12) + totalCharge + "\r\n"
					+ getSpace(12) + printCompany + "\r\n" + getSpace(16)
					+ fangweima + "\r\n" + getSpace(12) + shuikongzhuang
					+ "\r\n" + getSpace(15) + billDate + "\r\n" + " \r\n");
			Log.d(TAG, "printString2 ret: " + ret);
			if (ret != 0) {
				return doRet(ret);
			} else {
				// 走纸5
				ist_jni.cbPrtFeed(5);
			}
		} catch (Exception e) {
			// Any exception, such as a null field or encoding failure, becomes -1.
			Log.d(TAG, "打印异常： ", e);
			ret = -1;
		} finally {
			// Clears the black-mark write flag that was set to 1 before positioning.
			ist_jni.cbPrtWriteBlackMark(0);
			String whoami = ist_jni.whoami();
			// On a "CB" device over Bluetooth that is no longer connected, any negative result is
			// reported as -9.
			if ((ret < 0) && ("CB".equalsIgnoreCase(whoami))) {
				if ((BoxManager.getInstance().getConnectType() == BoxManager.TYPE_BLUETOOTH)
						&& (BoxManager.STATE_CONNECTED != BoxManager.getInstance().getBluetoothConnectState())) {
					ret = -9;
				}
			}
			BoxManager.getInstance().doBluetoothLogicClose();
		}
		return doRet(ret);
	}

	/**
	 * 逐条打印
	 * 
	 * @param s
	 * @param p
	 * @param tag
	 *            标签
	 * @return 错误代号。0：成功，-3：未找到黑标，其它：打印返回值
	 */
	private int print(String s, int p, String tag) {
		// Prints s, then reports -3 if the black-mark line count is within p * 18, for example 36
		// when p is 2; a p below 1 counts as 1.
		int ret;
		ret = printString(s);
		if (p < 1) {
			p = 1;
		}
		Log.d(TAG, "printString,tag: " + tag + " ;ret: " + ret);
		if (ret == 0) {
			boolean isNew = isFindNewBlackLine((p * 18));
			if (isNew) {
				ret = -3;
			}
		}
		return ret;
	}

	/**
	 * 返回值代码说明 0 成功 -1 其它 -2 无纸 -3 无黑标 -9 蓝牙断开
	 * 
	 * @param ret
	 *            错误代码
	 * @return 修正后错误代码
	 */
	private int doRet(int ret) {
		if (D) {
			Log.d(TAG, "return before ret: " + ret);
		}
		// 返回值代码说明 0 成功 -1 其它 -2 无纸 -3 无黑标
		if ((ret != 0) && (ret != -3)) {
			// Mapping: 0 and -3 pass unchanged; a negative code with Bluetooth disconnected
			// becomes -9; -2 stays; printer code 1 becomes -2 (no paper); anything else, such as 5
			// or -4, becomes -1.
			if ((ret < 0)
					&& (BoxManager.getInstance().getConnectType() == BoxManager.TYPE_BLUETOOTH)
					&& (BoxManager.STATE_CONNECTED != BoxManager.getInstance()
							.getBluetoothConnectState())) {
				ret = -9;
			} else if (ret != -2) {
				if (ret == 1) {
					ret = -2;
				} else {
					ret = -1;
				}
			}
		}
		if (D) {
			Log.d(TAG, "return ret: " + ret);
		}
		return ret;
	}

	/**
	 * 缴费项目两条一打
	 * 
	 * @param s
	 * @param tag
	 * @return 错误代号。0：成功，负数：失败
	 */
	private int batchPrint(String s, String tag) {
		int ret = -1;
		String[] items = s.split("\r\n");
		int mLen = items.length;
		// More than two lines are printed in pairs with p = 2, for example 3 lines as [0,1] then
		// [2], stopping at the first negative result, -3 included.
		if (mLen > 2) {
			for (int i = 0, mCount = 1; i < items.length; i += 2, mCount++) {
				StringBuilder sb = new StringBuilder();
				sb.append(items[i]);
				sb.append("\r\n");
				if ((i + 1) < items.length) {
					sb.append(items[i + 1]);
					sb.append("\r\n");
				}
				ret = print(sb.toString(), 2, tag + "[" + mCount + "]");
				if (ret < 0) {
					break;
				}
			}
		} else {
			ret = print(s, 1, tag);
		}
		return ret;
	}

	private boolean isFindNewBlackLine(int p) {
		boolean ret = false;
		// A negative count means the printer gave no reading, so the result is false.
		int blackLines = ist_jni.cbPrtGetBlackLines();
		if (blackLines >= 0) {
			ret = blackLines <= p;
		}
		Log.d(TAG, "isFindNewBlackLine, l:" + blackLines + " ;p: " + p + " ;ret: " + ret);
		return ret;
	}

	private int initByBlack() {
		int ret = 0;
		int mLine = ist_jni.cbPrtGetBlackLines();
		// Row is lines / 3, aimed at row 44: 90 lines gives row 30, so it feeds 14; past row 44 it
		// moves to the next black mark; under 3 lines it does nothing and returns 0.
		if (mLine >= 3) {
			int markRow = mLine / 3;
			Log.d(TAG, "cbPrtGetBlackLines ,ret: " + mLine);
			if (markRow > 44) {
				// 走到下一个黑标
				Log.d(TAG, "black to next ,ret: " + ist_jni.cbPrtGotoBlack(2));
				ist_jni.cbPrtGotoBlack(0);
			} else if (markRow < 44) {
				ret = ist_jni.cbPrtFeed(44 - markRow);
				Log.d(TAG, "cbPrtFeed ret: " + ret + ",zou lines: " + (44 - markRow));
			}
		}
		return ret;
	}

	private String getKeyPrintStr(String key) throws Exception {
		// Padding pushes the key past 26 bytes so subStr trims it to 26, or to 25 when a
		// double-byte character would straddle the cut.
		key = key + "                                 ";
		return subStr(key, keyMaxLen);
	}
	
	private String getValPrintStr(String val) throws Exception {
		int valLen = val.getBytes(charset).length;
		int amount = 40 - keyMaxLen;
		if (valLen < amount) {
			// With 14 bytes available, "1300.00" (7 bytes) gets 14 - 7 - 3 = 4 leading spaces; 12
			// or 13 bytes get none, and values of 14 or more bytes are returned as they are.
			valLen = amount - valLen - ((valLen > (amount - 3)) ? (amount - valLen) : 3);
			return "                                  ".substring(0,valLen) + val;
		} else {
			return val;
		}
	}
	
	private void print() {
		LinkedHashMap<String, String> hmCharge = new LinkedHashMap<String, String>();
		hmCharge.put("测试项目:", "1300.00");
		hmCharge.put("我来测试下换行1234567测试", "0.00");
		hmCharge.put("合计:", "1300.00");
		// Sample call with fixed data; the second key is 25 GBK bytes, so it stays on one line.
		printBJ("CB1", "123456789012345678", hmCharge, "壹仟叁佰元整",
				 "2012-08-20", "个人", "123456789012345678",
				"fangweimaabcdefg", "shuikongzhuang");
	}
	
	private int printString(String s) {
		// The native call receives this object as well as the text.
		return ist_jni.printString(this, s);
	}
	
	/**
	 * The patterns act as regular expressions, and CR, LF and CRLF are all removed.
	 */
	private String checkParameter(String s) {
		s = s.replaceAll("\r\n", "");
		s = s.replaceAll("\r", "");
		s = s.replaceAll("\n", "");
		return s;
	}

	private String[] checkParameter(String[] arr) {
		// A null array comes back as null, while a null element throws; the result is a new array.
		if (arr == null) {
			return arr;
		}
		String[] res = new String[arr.length];
		for (int i = 0; i < arr.length; i++) {
			String s = arr[i];
			s = s.replaceAll("\r\n", "");
			s = s.replaceAll("\r", "");
			s = s.replaceAll("\n", "");
			res[i] = s;
		}
		return res;
	}

	private String getSpace(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(" ");
		}
		return sb.toString();
	}

	private String subStr(String str, int maxBytes) throws Exception {
		if (str == null || maxBytes < 0 || str.equals("")) {
			return "";
		}
		int mLen = str.getBytes(charset).length;
		// A string shorter than maxBytes returns whole; one exactly maxBytes long goes through the
		// byte copy.
		if (mLen < maxBytes) {
			return str;
		}
		byte[] prefixBytes = new byte[maxBytes];
		byte[] strBytes = str.getBytes(charset);
		for (int i = 0; i < maxBytes; i++) {
			prefixBytes[i] = strBytes[i];
		}
		String prefix = new String(prefixBytes, charset);
		// If the cut split a double-byte character, the decoded prefix is no longer a prefix of
		// str, so it retries one byte shorter: "测试A" cut at 3 bytes fails and the retry at 2 gives
		// "测".
		if (str.startsWith(prefix)) {
		} else {
			prefix = subStr(str, maxBytes - 1);
		}
		return prefix;
	}
}
