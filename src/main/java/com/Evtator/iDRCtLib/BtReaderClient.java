/*
 * Talks to a Bluetooth card reader over an RFCOMM socket. connectBt opens the socket and accepts
 * the reader only if a version query succeeds; readCert then sends a read command and returns the
 * reply in a result map. Two framings share the socket: fixed 64-byte frames with a two-byte
 * header and XOR check for the version query, and frames behind an 8-byte preamble with a
 * little-endian length for card reads. All I/O goes through sendData and recvData, which lock on
 * the client and report failures as negative codes. setCallBack must come before connectBt,
 * because connection broadcasts and disconnectBt call the callback without a null check.
 */
package com.Evtator.iDRCtLib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 蓝牙身份证读写器客户端
 * <p>可以使用该类来显示我们的读写器数据，做一个自己的蓝牙应用。<p/>
 * <p>请先使用connectBt接口进行连接，连接成后才能进行和读写器通信<p/>
 */

public class BtReaderClient {
	private static final String TAG = "BtReaderClient";
	/**
	 * Service UUID that connectBt opens the insecure RFCOMM socket to.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String SDK_VERSION = "1.2";
	
	private Context mContext;
	private BluetoothSocket mSocket;
	private BluetoothDevice mDevice;
	private InputStream mInStream;
	private OutputStream mOutStream;
	private IClientCallBack mCallBack;
	/**
	 * One map is cleared and refilled by each readCert call, so an earlier result held by a caller
	 * gets overwritten.
	 */
	private Map<String, Object> mIDCardInfo;
	
	private static final byte resultOk = (byte)0x90;
	/**
	 * Preamble that sendFrame puts before every card-read command and that recvFrame requires at
	 * the start of every reply.
	 */
	private static final byte packetHead[] = { 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55};
	
	/**
	 * Header of the 64-byte frames built by typeASendFrame and checked by typeARecvFrame.
	 */
	private static final byte typeAHead[] = {0x55,(byte)0xAA};
	
	private static final int reportSize = 64; // 上报数据最大包长度64
	/**
	 * With 10 ms sleeps between checks, one recvData wait is bounded to roughly 4 seconds.
	 */
	private static final int iMaxTimesToCheckData = 400;  // 最多检查次数，每次间隔10毫秒
	/**
	 * Written into byte 5 of the readCert command; setGetPhoto switches it between 0x44 and 0x04.
	 */
	private byte mMessage5 = (byte)0x44;  // 读证时返回含有照片的信息
	
	public BtReaderClient(Context context) {
		mContext = context;
		mIDCardInfo = new HashMap<String, Object>();
	}
	
	/*
	     * 蓝牙状态改变监听
	     * */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ACL connect and disconnect broadcasts for any device go straight to the callback as
			// true or false.
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {// 连接外部设备
				mCallBack.onBtState(true);
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) { //外部设备断开连接
				mCallBack.onBtState(false);
			}
		}
	};
	
	/**
	 * 获取SDK版本号
	 * @return
	 */
	public static String getSDKVersion(){
		return SDK_VERSION;
	}
	
	/**
	 * 连接到蓝牙读写器
	 * <p>一定要在调用其它接口时先调用蓝牙连接成功后方可进行和读写器进行通信<p/>
	 * @param address
	 *            蓝牙读写器mac地址，格式为string，如FF:FF:FF:FF:FF:FF
	 * @return true 连接成功  false 连接失败
	 */
	public Boolean connectBt(String address) {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// disconnectBt unregisters this receiver.
		mContext.registerReceiver(mReceiver, filter);
		

		// 地址第4字节为0B时替换为0E
		if (address.substring(6, 8).equals("0B")) {
			// substring(6, 8) expects the colon-separated form, so a string shorter than 8
			// characters throws here.
			address = address.substring(0, 6) + "0E" + address.substring(8);
		}

		mDevice = btAdapter.getRemoteDevice(address);
		if (mDevice == null) {
			Log.e(TAG, "device is null");
			return false;
		}
		try {
			mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			Log.e(TAG, "create failed", e);
			return false;
		}
		try {
			mSocket.connect();
		} catch (IOException e) {
			Log.e(TAG, "connect failed", e);
			// disconnectBt closes the half-open socket, reports state false and unregisters the
			// receiver.
			disconnectBt();
			return false;
		}
		try {
			mInStream = mSocket.getInputStream();
			mOutStream = mSocket.getOutputStream();
		} catch (IOException e) {
			Log.e(TAG, "get stream failed", e);
			return false;
		}

		// 发送读取读写器版本指令
		byte[] hwVer = new byte[3];
		// Any negative code from the version query ends the connection; on success hwVer holds
		// three reply bytes.
		if (typeAReadVersion(hwVer) < 0) {
			disconnectBt();
			return false;
		}
		
		//控制设备类型
		if((hwVer[0] != 0x18) && (hwVer[0] != 0x19) && (hwVer[0] != 0x1A)){
			disconnectBt();
			return false;
		}

		return true;
	}
	
	/**
	 * 设置回调对象
	 * @param callBack 回调对象
	 */
	public void setCallBack(IClientCallBack callBack){
		this.mCallBack = callBack;
	}
	
	/**
	 * 断开蓝牙连接
	 * @return
	 */
	public Boolean disconnectBt() {
		try {
			if (mInStream != null) {
				mInStream.close();
			}
			if (mOutStream != null) {
				mOutStream.close();
			}
			if (mSocket != null) {
				mSocket.close();
			}
			// Null streams make later sendData and recvData return -1 instead of touching the
			// closed socket.
			mInStream = null;
			mOutStream = null;
			mSocket = null;
			
			mCallBack.onBtState(false);
			mContext.unregisterReceiver(mReceiver);
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
			mCallBack.onBtState(false);
			mContext.unregisterReceiver(mReceiver);
			return false;
		}
		return true;
	}
	
	/**
	 * Writes the whole array under the client lock and returns its length; -1 means not connected,
	 * -2 a write error.
	 */
	private int sendData(byte[] data) {
		synchronized (this) {
			if (mOutStream != null) {
				try {
					mOutStream.write(data);
				} catch (IOException e) {
					Log.e(TAG, "Exception during write", e);
					return -2;
				}
				return data.length;
			} else {
				return -1;
			}
		}
	}
	
	/**
	 * Polls available() every 10 ms, then does one read(), which may fill less than data. Returns
	 * that count, -1 when not connected, -2 on an I/O error, or -3 once the poll count passes the
	 * limit. Sharing the lock with sendData means a write waits while a read is polling.
	 */
	private int recvData(byte[] data) {
		synchronized (this) {
			if (mInStream != null) {
				int iCount = 0;
				while (true) {
					try {
						if (mInStream.available() > 0) {
							return mInStream.read(data); // 读取数据成功
						}
					} catch (IOException e) {
						Log.e(TAG, "Exception during read", e);
						return -2;
					}
					if (iCount++ > iMaxTimesToCheckData) {
						Log.e(TAG, "read timeout");
						return -3; // 查时间超时
					}
					SystemClock.sleep(10); // 等待10毫秒
				}
			} else {
				return -1;
			}
		}
	}
	
	/**
	 * XOR over the range; a run that already contains its own XOR byte gives 0, which
	 * typeARecvFrame relies on.
	 */
	private byte CalcCheckSum(byte[] data, int offset, int length) {
		byte sum = 0;
		for (int i = 0; i < length; i++) {
			sum ^= data[offset + i];
		}
		return sum;
	}
	
	//send command
	private int sendFrame(byte[] packet) {
		// Sends the preamble and the packet in one write; any sendData failure becomes -1.
		ByteBuffer bb = ByteBuffer.allocate(packetHead.length + packet.length);
		bb.put(packetHead, 0, packetHead.length);
		bb.put(packet, 0, packet.length);
		int nRet = sendData(bb.array());
		if (nRet < 0)
			return -1;
		return 0;
	}
	
	//read response
	private int recvFrame(byte[] recvData) {
		// Reads until the preamble, one skipped byte and the 16-bit length (11 bytes) have
		// arrived. After checking the preamble it keeps reading until dataLength + 12 bytes are
		// held. It then copies dataLength bytes from offset 11; for dataLength 100 it waits for
		// 112 bytes and returns bytes 11 to 110. Returns -1 on a read failure and -2 on overflow,
		// a bad preamble or a length that won't fit.
		ByteBuffer cardResBuf = ByteBuffer.allocate(recvData.length);
		byte tmpData[] = new byte[reportSize];
		int ret = 0;
		int recv_count = 0;
		// 先接收包头和长度字段
		do {
			if ((ret = recvData(tmpData)) < 0) {
				return -1;
			}
			if (ret > cardResBuf.capacity() - recv_count) {
				return -2;
			}
			System.arraycopy(tmpData, 0, cardResBuf.array(), recv_count, ret);
			recv_count += ret;
		} while (recv_count < packetHead.length + 3);
		byte packetHeadBuf[] = new byte[packetHead.length];
		cardResBuf.order(ByteOrder.LITTLE_ENDIAN);
		cardResBuf.get(packetHeadBuf, 0, packetHeadBuf.length);
		if (0 != ByteBuffer.wrap(packetHeadBuf).compareTo(
				ByteBuffer.wrap(packetHead))) {
			return -2;
		}
		cardResBuf.get();
		short dataLength = cardResBuf.getShort();
		// The frame is preamble, one byte, two length bytes, the data and one trailing byte, so
		// dataLength + 12 must fit.
		if (dataLength < 0 || dataLength + packetHead.length + 4 > cardResBuf.capacity()) {
			return -2;
		}
		// 接收剩余数据
		for (; recv_count < dataLength + packetHead.length + 4; recv_count += ret) {
			if ((ret = recvData(tmpData)) < 0) {
				return -1;
			}
			if (ret > cardResBuf.capacity() - recv_count) {
				return -2;
			}
			System.arraycopy(tmpData, 0, cardResBuf.array(), recv_count, ret);
		}
		cardResBuf.get(recvData, 0, dataLength);
		return dataLength;
	}
	
	
	/**
	 * 设置是否读取照片，true 读取;false不读取
	 * @param getPhoto
	 */
	public void setGetPhoto(boolean getPhoto){
		if(getPhoto){
			mMessage5 = 0x44;
		}
		else{
			mMessage5 = 0x04;
		}
	}
	
	/**
	 * 读取外部设备身份证格式的证件信息
	 * @return
	 */
	public Map<String, Object> readCert() {
		// Bytes sent after the preamble; byte 5 is replaced by mMessage5 on each call.
		final byte mesg[] = {(byte)0xa5, 0x05, 0x00, 0x00, 0x0a, 0x00, 0x00, 0x00, 0x06};
		mesg[5] = mMessage5;
		final int failed[] = {-1};
		mIDCardInfo.clear();
		byte[] recvData = new byte[4000];
		int status = sendFrame(mesg);
		if (status < 0) {
			mIDCardInfo.put("resultFlag", failed[0]);
			mIDCardInfo.put("errorMsg", "发送命令失败");
			mIDCardInfo.put("mac", mDevice.getAddress());
			mIDCardInfo.put("resultContent", "");
			return mIDCardInfo;
		}
		int readBytes = recvFrame(recvData);
		if (readBytes < 6) {
			mIDCardInfo.put("resultFlag", failed[0]);
			mIDCardInfo.put("errorMsg", "接收数据失败");
			mIDCardInfo.put("mac", mDevice.getAddress());
			mIDCardInfo.put("resultContent", "");
			return mIDCardInfo;
		}
		ByteBuffer recvBuf = ByteBuffer.wrap(recvData);
		recvBuf.get();
		recvBuf.get();
		recvBuf.get();
		// Payload index 3 is the status, and any nonzero value counts as a failed read.
		status = recvBuf.get();
		if (status != 0) {
			mIDCardInfo.put("resultFlag", failed[0]);
			mIDCardInfo.put("errorMsg", "读身份证失败");
			mIDCardInfo.put("mac", mDevice.getAddress());
			mIDCardInfo.put("resultContent", "");
			return mIDCardInfo;
		}
		// Content is the payload from index 4 without its last two bytes; for readBytes 1300 that
		// is 1294 bytes, indices 4 to 1297.
		byte content[] = new byte[readBytes - 6];
		recvBuf.get(content);
		
		// Success sets resultFlag 0 and Base64 content without line breaks; each failure sets -1
		// and an empty string.
		mIDCardInfo.put("resultFlag", 0);
		mIDCardInfo.put("errorMsg", "读身份证成功");
		mIDCardInfo.put("mac", mDevice.getAddress());
		mIDCardInfo.put("resultContent", Base64.encodeToString(content, Base64.NO_WRAP));
		return mIDCardInfo;
	}
	
	/**
	 * Fills a 64-byte frame with the header, the first packet[0] bytes of packet, and the XOR of
	 * everything before it; the rest stays zero. For the 4-byte version command the check byte
	 * lands at index 6. The frame counts as sent only if sendData reports all 64 bytes.
	 */
	private int typeASendFrame(byte[] packet) {
	    /* 打包要发送的数据 */
		ByteBuffer bb = ByteBuffer.allocate(64);
		bb.put(typeAHead);
		bb.put(packet, 0, packet[0]);
		bb.put(CalcCheckSum(bb.array(), 0, typeAHead.length + packet[0]));
		int ret = sendData(bb.array());
		if (ret < reportSize) {
			return -1;
		}
		return 0;
	}

	/**
	 * Takes one read of up to 64 bytes, checks the header, reads the length at index 2, and
	 * requires the XOR of header, length and data to be 0 before copying. Returns -2 on a read
	 * failure, -3 for a bad header or length, and -4 for a checksum mismatch.
	 */
	private int typeARecvFrame(byte[] packet) {
	    /* 解包报文数据 */
		ByteBuffer recvbuf = ByteBuffer.allocate(reportSize);
		int readBytes = recvData(recvbuf.array());
		if (readBytes < 0) {
			return -2;
		}
		/* 校验报文头 */
		byte typeAHeadRcv[] = new byte[typeAHead.length];
		recvbuf.get(typeAHeadRcv, 0, typeAHeadRcv.length);
		if (0 != ByteBuffer.wrap(typeAHeadRcv).compareTo(
				ByteBuffer.wrap(typeAHead))) {
			return -3;
		}
		// get() is signed, so a length above 127 comes out negative and is rejected.
		int dataLength = recvbuf.get();
		if (dataLength < 0 || dataLength > recvbuf.remaining() || dataLength > packet.length) {
			return -3;
		}
		if (0 != CalcCheckSum(recvbuf.array(), 0, typeAHead.length + 1
				+ dataLength)) {
			return -4; // checksum error
		}
		recvbuf.get(packet, 0, dataLength);
		return 0;
	}
	
	/**
	 * 读版本号
	 * @param version
	 * @return
	 */
	private int typeAReadVersion(byte[] version) {
	    // The leading 4 is the count typeASendFrame uses to decide how much of mesg to send.
	    final byte mesg[] = {4, 0x30,(byte)0xFF, (byte)0xFF};
	   
		byte[] reply = new byte[reportSize];
		int status = typeASendFrame(mesg);
		if (status < 0) {
			return -1;
		}
		status = typeARecvFrame(reply);
		if (status < 0) {
			return status;
		}
		// The reply must echo 0x30 and then 0xFF; the three bytes after them become the version.
		// -1 means the send failed; receive errors pass through unchanged.
		if ((reply[0] != 0x30) || (reply[1] != (byte)0xFF))
			return -5;
		System.arraycopy(reply, 2, version, 0, 3);
		return 0;
	}
}
