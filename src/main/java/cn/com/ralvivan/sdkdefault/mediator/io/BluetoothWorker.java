/*
 * Drives a Bluetooth card reader from a background HandlerThread. It connects and disconnects,
 * sends command frames, and checks each reply for failure. It also builds and AES-encrypts a
 * session request, decrypts incoming packets, reads SIM identifiers, writes a number and IMSI to a
 * card, and turns WLT photo data into PNG bytes. The methods share one mutable state: connection,
 * lastResult, state, dataReady, orderTimes and workHandler. The expected call order is connect
 * first, then initSession or startAndWait, which create aes and rsa before the session thread
 * runs. startAndWait polls state and dataReady through waitForCardInfo, which then returns the
 * card as a JSON string or a numeric code.
 */
package cn.com.ralvivan.sdkdefault.mediator.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.transport.ConnectionListener;
import cn.com.ralvivan.sdkdefault.common.util.ByteUtils;
import cn.com.ralvivan.sdkdefault.device.common.CardChannel;
import cn.com.ralvivan.sdkdefault.helper.SenterFrameCodec;
import cn.com.shptbm.idcr.DecodeWlt;

import com.senter.encryptjni.AESUtils;
import com.senter.encryptjni.RSAUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A worker thread that takes messages from the handler and does stuff with
 * them.
 */
final public class BluetoothWorker extends HandlerThread{
	/**
	 * This worker's own handler. It stays null until this thread's looper is ready.
	 */
	volatile Handler workHandler; // handler for commands from UI handler
	/**
	 * Set by connect. disconnect and startAndWait return early while it is null, so a successful
	 * connect call must come first.
	 */
	private BluetoothDevice remoteDevice;// 蓝牙设备
	/**
	 * Receives the connect codes 112/113, the disconnect codes 128/129 and the result codes
	 * 30000003/90000009. Each use in this class checks it for null first.
	 */
	Handler callbackHandler;// 回调传递事件的Handler
	Context context;// 需要资源
	private String jsonResult;
	byte[] responseBuffer;
	/**
	 * The same key is passed to aes both when buildSessionPacket encrypts the request and when
	 * decodePacket decrypts replies.
	 */
	byte[] aesKey = new byte[32];
	/**
	 * Sent in the session packet as a two-byte length prefix followed by these 9 bytes.
	 */
	byte[] serialNumber = new byte[9];
	byte[] ivBytes = new byte[16];
	CardChannel channel = null;

	/**
	 * Created lazily by initSession or startAndWait. Calls to buildSessionPacket or decodePacket
	 * before that find aes null.
	 */
	RSAUtils rsa = null;
	AESUtils aes = null;
	/**
	 * buildSessionPacket takes every byte except the last as the key field of the request.
	 */
	byte[] rootResponse;
	/**
	 * Overwritten by decodePacket whenever a split packet contains a type-five frame.
	 */
	String cardText = "";
	boolean initialized = false;
	/**
	 * Output of buildSessionPacket: an 8-byte header followed by the AES ciphertext.
	 */
	byte[] packetBuffer;

	boolean busy = false;
	boolean connected = false;
	IdentityCardZ identityCard = new IdentityCardZ();
	/**
	 * Polled by waitForCardInfo. initSession and startAndWait reset it to false before each read.
	 */
	boolean dataReady = false;
	/**
	 * Set to -2 when a read starts. waitForCardInfo treats 0 and 5 as success once dataReady is
	 * set, and ends early on 1, 2 or -1. savePhoto sets it to 5 when decoding fails.
	 */
	volatile int state = 0;// 执行状态

	/**
	 * Created by connect and set to null by disconnect. The write paths test it for null before
	 * writing.
	 */
	CardReader connection = null;
	/**
	 * Progress counter. sendOrderMessage posts twice its value to the work handler.
	 */
	volatile int orderTimes = 0;
	/**
	 * Preset to 248 before each write. When the connection is null the write is skipped, the value
	 * stays 248, and callers take that path as a failed write.
	 */
	int lastResult = 0x00;
	/**
	 * Static, so all workers share it. initSession and startAndWait reset it to 3.
	 */
	static int retryCount = 3;
	int status;

	String simSerial = "";
	String deviceId = "";
	byte[] sessionKey;
	String customSerial = "";
	String label;
	ConnectionListener listener = new DeviceResponseHandler(this);

	public BluetoothWorker(Handler handler, Context context) {//处理器，安卓上下文
		super("BlueTooth Handler", Process.THREAD_PRIORITY_BACKGROUND);
		this.callbackHandler = handler;
		this.context = context;
		// The thread starts here, but workHandler is set later on the new thread. A message sent
		// right after construction may find it null.
		this.start();// 启动线程
	}

	/**
	 * Static entry point so package classes can trigger the synchronized counter update.
	 */
	static void sendOrder(BluetoothWorker worker, boolean plusOne) {
		worker.sendOrderMessage(plusOne);
	}

	// 递增进度计数并通知工作线程
	private synchronized void sendOrderMessage(boolean plusOne) {
		// Each call adds 2, so the posted value rises by 4. For example, orderTimes 20 becomes 22
		// and the message carries 44.
		orderTimes += 2;
		Message msg = new Message();
		msg.what = 20000002;
		// Clamps the posted value below 100. orderTimes 50 becomes 52, 104 is greater than 100, so
		// it resets to 48 and the message carries 96.
		if (orderTimes << 1 > 100) {
			orderTimes = 48;
			Logger.log("SENTER.DEVICE_LOG", (String.format(">100 order_times= %d",
					orderTimes)));
		}
		// With plusOne, a doubled value of exactly 100 is also clamped. Starting from 48 the
		// counter reaches 50, and 100 becomes 96 instead of being posted as 100.
		if (plusOne) {
			if (orderTimes << 1 >= 100) {
				orderTimes = 48;
			}
		}

		msg.obj = orderTimes << 1;

		Logger.log("SENTER.DEVICE_LOG", (String.format(" order_times= %d",
				orderTimes)));

		// Needs onLooperPrepared to have set workHandler already.
		workHandler.sendMessage(msg);// 将命令消息发送给工作线程

	}

	// 参数未被使用，计数固定设为50
	static void resetOrderTimes(BluetoothWorker worker, int value) {
		// The next sendOrderMessage then takes it to 52, which clamps to 48, so the posted value
		// is 96.
		worker.orderTimes = 50;
	}

	static boolean checkFfResponse(BluetoothWorker worker, byte[] response) {
		return isFfResponse(response);
	}

	/**
	 * Matches only a reply of exactly three 0xFF bytes. Callers take a match as device failure and
	 * disconnect.
	 */
	private static boolean isFfResponse(byte[] aBytes) {
		if (3 == aBytes.length && (byte) 0xff == aBytes[0]
				&& (byte) 0xff == aBytes[1] && (byte) 0xff == aBytes[2]) {
			Logger.log("SENTER.DEVICE_LOG", "ff ff ff 1");
			return true;
		}
		return false;
	}

	/**
	 * 读取蓝牙设备序列号，组装并加密会话请求包，结果存入packetBuffer
	 */
	static boolean buildSessionPacket(BluetoothWorker worker) {
		String sim = worker.simSerial;
		boolean built = true;
		// A null or empty SIM serial returns false without touching the connection. initSession
		// and startAndWait fill in a fallback, so this normally holds.
		if (sim == null || sim.length() <= 0) {
			built = false;
		} else {
			worker.lastResult = 248;
			worker.lastResult = worker.connection.write(SenterFrameCodec.deviceSelect);
			if (worker.lastResult == 248) {
				return false;
			}
			// The first two bytes of the reply, read as a short, give the end index of the serial
			// inside the same reply.
			byte[] response = SenterFrameCodec.readResponse(worker.connection);
			if (isFfResponse(response)) {
				return false;
			}
			Logger.log("SENTER.DEVICE_LOG", "getblueserial:" + ByteUtils.bytesToHex(response));
			if (response.length < 2) {
				return false;
			}
			int blueSerialEnd = ByteUtils.shortBytesToInt(new byte[]{response[0], response[1]});
			// An end index below 2 would make copyOfRange(response, 2, end) throw, so the method
			// stops here. An end beyond the reply length is zero-padded by Arrays.copyOfRange.
			if (blueSerialEnd < 2) {
				return false;
			}
			// The whole reply, length bytes included, is uppercased and searched for model
			// markers. A reply containing "710B " sets 80, otherwise 250. The static field changes
			// the read length for every later read.
			String model = new String(response).toUpperCase();
			// 710A/710B型号使用较小的值
			SenterFrameCodec.defaultReadLength = !model.contains("710__") && !model.contains("710_B")
					&& !model.contains("710B_") && !model.contains("710A_") && !model.contains("710_A")
					&& !model.contains("710 B") && !model.contains("710B ") ? 250 : 80;
			// If bytes 0–1 decode to 12, bytes 2 through 11 are taken, a 10-byte serial.
			byte[] blueSerial = Arrays.copyOfRange(response, 2, blueSerialEnd);
			byte[] blueSerialLength = ByteUtils.shortToBytes(blueSerial.length);
			byte[] serialLength = ByteUtils.shortToBytes(worker.serialNumber.length);
			byte[] key = worker.rootResponse;
			// rootResponse (the reader's token answer) must be set before this call. Its last byte must be nonzero, and that
			// byte is left out of the key field below.
			if (key != null && key[key.length - 1] == 0) {
				return false;
			}
			byte[] simBytes = worker.simSerial.getBytes();
			byte[] header = {-69, -69, -69, -106, 105, -69};
			// getDeviceId can return null, and a fixed fallback keeps the device field non-empty.
			if (worker.deviceId == null) {
				worker.deviceId = "865166026465685";
			}
			byte[] deviceBytes = worker.deviceId.getBytes();
			// Every variable field uses the same layout: a two-byte length from shortToBytes, then
			// the bytes.
			byte[] simField = ByteUtils.concat(ByteUtils.shortToBytes(simBytes.length), simBytes);
			byte[] deviceField = ByteUtils.concat(ByteUtils.shortToBytes(deviceBytes.length), deviceBytes);
			byte[] blueSerialField = ByteUtils.concat(blueSerialLength, blueSerial);
			byte[] fullKey = worker.rootResponse;
			byte[] keyBytes = Arrays.copyOfRange(fullKey, 0, fullKey.length - 1);
			byte[] keyLength = ByteUtils.shortToBytes(keyBytes.length);
			byte[] trailer = {55, 1};
			byte[] serialField = ByteUtils.concat(serialLength, worker.serialNumber);
			byte[] keyField = ByteUtils.concat(keyLength, keyBytes);
			byte[] custom = {-69, -69, -69, -69, -69, -69, -69, -69, -69, -69};
			// When no custom serial was set, a fixed 10-byte filler is sent in its place.
			if (worker.customSerial.length() > 0) {
				custom = worker.customSerial.getBytes();
			}
			byte[] customField = ByteUtils.concat(ByteUtils.shortToBytes(custom.length), custom);
			// Field order is header, SIM, device id, reader serial, serial number, key, custom,
			// then trailer. decodePacket on the device side depends on this order.
			byte[] payload = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(
					ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(header, simField), deviceField),
							blueSerialField), serialField), keyField), customField), trailer);
			Logger.log("SENTER.DEVICE_LOG",
					"sendbyte5:" + String.format("%d", payload.length));
			byte[] encrypted = worker.aes.encrypt(worker.aesKey, payload, payload.length);
			byte[] encryptedLength = ByteUtils.intToBytes(encrypted.length);
			// Packet layout: bytes 0–3 are a fixed header, bytes 4–7 hold the ciphertext length
			// from intToBytes, and the ciphertext starts at byte 8. A 48-byte ciphertext gives a
			// 56-byte packet. decodePacket reads the same layout.
			worker.packetBuffer = new byte[encrypted.length + 8];
			byte[] packet = worker.packetBuffer;
			packet[0] = 2;
			packet[1] = 0;
			packet[2] = 2;
			packet[3] = 32;
			Logger.log("SENTER.DEVICE_LOG", "AESccidLength:" + ByteUtils.bytesToHex(encryptedLength));
			System.arraycopy(encryptedLength, 0, worker.packetBuffer, 4, encryptedLength.length);
			System.arraycopy(encrypted, 0, worker.packetBuffer, 8, encrypted.length);
		}
		// Reaching the end means packetBuffer was rebuilt. Every early exit returns false and
		// leaves it unchanged.
		return built;
	}

	/**
	 * 将WLT照片数据解码为位图并发送给工作线程，解码出错时发送空白数据
	 */
	static void savePhoto(BluetoothWorker worker, byte[] wlt) {
		// Null data or data under 1024 bytes is ignored, and nothing is posted.
		if (wlt != null && wlt.length >= 1024) {
			File wltFile = worker.context.getFileStreamPath("image.wlt");
			File bmpFile = worker.context.getFileStreamPath("image.bmp");
			String wltPath = wltFile.getAbsolutePath();
			String bmpPath = bmpFile.getAbsolutePath();
			FileOutputStream stream = null;
			DecodeWlt decoder = new DecodeWlt();
			try {
				// The WLT bytes are written to image.wlt in the app's private files directory. The
				// decoder works by path and writes image.bmp next to it.
				stream = new FileOutputStream(wltPath);
				stream.write(wlt);
				stream.close();
				int result = decoder.Wlt2Bmp(wltPath, bmpPath);
				System.out.println("result=" + result);
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.i("result", "" + result);
				// Only a positive decoder result posts the PNG bytes under 40000004. Any other
				// result posts nothing, but the temporary files are still removed.
				if (result > 0) {
					Message message = new Message();
					message.what = 40000004;
					message.obj = SenterFrameCodec.bitmapToPng(BitmapFactory.decodeFile(bmpPath));
					worker.workHandler.sendMessage(message);
				}
				// Both temporary files are deleted after each call, so the next decode never reads
				// a stale bitmap.
				File tempWlt = new File(wltPath);
				if (tempWlt.isFile() && tempWlt.exists()) {
					if (tempWlt.delete()) {
						Logger.log("SENTER.DEVICE_LOG", "删除成功");
					} else {
						Logger.log("SENTER.DEVICE_LOG", "删除失败");
					}
				}
				File tempBmp = new File(bmpPath);
				if (tempBmp.isFile() && tempBmp.exists()) {
					if (tempBmp.delete()) {
						Logger.log("SENTER.DEVICE_LOG", "删除成功photo");
					} else {
						Logger.log("SENTER.DEVICE_LOG", "删除失败");
					}
				}
			} catch (Exception e) {
				// Any exception, including one from writing, decoding or posting, sets state 5 and
				// posts 1024 blank bytes under the same message code. waitForCardInfo treats state
				// 5 like 0, so the read still completes.
				worker.state = 5;
				byte[] blank = new byte[1024];
				Arrays.fill(blank, (byte) 0);
				Message message = new Message();
				message.what = 40000004;
				message.obj = blank;
				if (worker.workHandler != null) {
					worker.workHandler.sendMessage(message);
				}
			} finally {
				// On success the stream was already closed inside the try. This close covers the
				// failure paths.
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * 启动初始化线程
	 */
	final synchronized void startSession() {
		// Each call creates and starts a new InitThread bound to this worker.
		InitThread sessionThread = new InitThread(this);
		sessionThread.start();
	}

	/**
	 * 关闭Channel，但没有Disconnect
	 */
	final synchronized void closeChannel() {// 关闭通道
		// A failing close is only printed. The field is cleared either way, so later calls see
		// null.
		try {
			if (null != this.channel) {
				this.channel.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.channel = null;
	}

	/**
	 * Returns 0 after a non-failure reply, which is only logged. On a failed write or an all-0xFF
	 * reply it returns -1 after disconnecting.
	 */
	private int sendRootCommand() {// 发送根命令
		final byte[] command = SenterFrameCodec
				.buildRequest(SenterFrameCodec.selectMasterFile);// 用SenterFrameCodec生成逻辑命令
		byte[] response;
		lastResult = 248;
		if (this.connection != null)
			lastResult = connection.write(command);// 向CARD中写入数据
		// Each failure path in this class writes idCardTemplate before disconnecting.
		if (lastResult == 248) {
			if (this.connection != null)
				lastResult = this.connection
						.write(SenterFrameCodec.idCardTemplate);
			this.disconnect();
			return -1;
		}
		response = SenterFrameCodec.readResponse(this.connection);// 读入响应字节
		Logger.log("SENTER.DEVICE_LOG", "getsendroot:" + ByteUtils.bytesToHex(response));
		if (isFfResponse(response)) {
			if (this.connection != null)
				lastResult = this.connection
						.write(SenterFrameCodec.idCardTemplate);
			this.disconnect();
			return -1;
		}
		return 0;
	}

	// 不做任何操作
	static void noOp(BluetoothWorker worker) {
	}

	public void setStatus(int status) {// 设置状态
		this.status = status;

	}

	public boolean disconnect() {// 断开连接
		Logger.log("SENTER.DEVICE_LOG", "d1");
		// Without a prior connect it returns false and posts no callback.
		if (this.remoteDevice == null) {// 远程设备为空，即没有蓝牙连接
			return false;
		}
		Logger.log("SENTER.DEVICE_LOG", "d1-1");
		boolean disconnected = false;// 未断开

		if (this.connection != null) {
			disconnected = this.connection.close();
		}
		Logger.log("SENTER.DEVICE_LOG", "d2");

		// 断开连接或没有连接成功时，向UI返回相应信息
		if (disconnected) {
			if (this.callbackHandler != null)
				this.callbackHandler.obtainMessage(
						128,
						this.remoteDevice.getName()).sendToTarget();
		} else {
			if (this.callbackHandler != null)
				this.callbackHandler.obtainMessage(
						129,
						this.remoteDevice.getName()).sendToTarget();
		}
		// Cleared whether or not the close succeeded, so later writes skip the connection and
		// leave lastResult at 248.
		this.connection = null;// 连接为空
		return disconnected;
	}

	public boolean connect(String remote) {// 先连接，在安卓中调用它来进行连接
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();// 系统API，获取默认蓝牙适配器
		// Android's getRemoteDevice throws IllegalArgumentException for a malformed address.
		this.remoteDevice = adapter.getRemoteDevice(remote);// 获取远程设备
		if (this.remoteDevice == null)
			return false;
		// The connection is opened synchronously. The result is posted as 112 on success or 113 on
		// failure.
		this.connection = new CardReader(this.remoteDevice,
				this.callbackHandler);
		boolean connected = connection.open();// 返回连接成功或失败
		if (connected) {
			Logger.log("SENTER.NFC_CARD_LOG", "open blue ok2");
			if (this.callbackHandler != null)
				this.callbackHandler.obtainMessage(
						112,
						this.remoteDevice.getName()).sendToTarget();
		} else {
			Logger.log("SENTER.NFC_CARD_LOG", "open blue failed");
			if (this.callbackHandler != null)
				this.callbackHandler.obtainMessage(
						113,
						this.remoteDevice.getName()).sendToTarget();
		}
		return connected;
	}

	public boolean initCard(String cardNumber, String telePhoneNumber) {
		// Builds prefix, digits and a trailing F, then swaps the two characters of each pair. For
		// "12345", the string "80198612345F" becomes "0891682143F5". iLen rounds down, so with an
		// odd total length the last character is not carried over.
		telePhoneNumber = "80198" + "6"+ telePhoneNumber.replace("+86", "") + "F";
		int iLen = telePhoneNumber.length() / 2 ;
		String strTemp = "";
		for (int i = 0; i < iLen; i++) {
			strTemp += telePhoneNumber.substring(1,2) + telePhoneNumber.substring(0,1);
			telePhoneNumber = telePhoneNumber.substring(2, telePhoneNumber.length()) ;

		}
		telePhoneNumber = strTemp;
		// Each step after a "!" is hex command, flag, ",,", expected reply. "9FXX" means only the
		// first status byte must be 9F. Any other value must match exactly.
		final String strComm = "!A0A40000023F00,S,,9FXX"// 执行命令字符串
				+ "!A0A40000027F10,S,,9FXX" + "!A0A40000026F42,S,,9FXX"
				+ "!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF"
				+ telePhoneNumber + "FFFFFFFFFFFF,S,,9000";// 写号码命令，电话号码格式改变
		// The string starts with "!", so element 0 is empty and the loop starts at 1.
		String[] arrComm = strComm.split("!"); // 分割字符串

		for (int i = 1; i < arrComm.length; i++) {// 循环执行脚本命令

			String strModel = arrComm[i];
			String strReturn = "";
			String strCommand = "";
			String strValue = "";

			// Text after ",," is the expected reply. A step without ",," is a script error:
			// disconnect and return false.
			int iIndex = strModel.indexOf(",,");

			if (-1 != iIndex)// 找到逗号
			{
				strValue = strModel.substring(iIndex + 2);// 截取字符
				strValue = strValue.trim();// 去掉字符串两端空格
				strCommand = strModel.substring(0, iIndex);

				// Only the hex before the first comma is sent. The flag between that comma and
				// ",," is dropped.
				int iIndex1 = strCommand.indexOf(",");

				if (-1 != iIndex1) {

					strCommand = strCommand.substring(0, iIndex1);

					// Two hex characters make one byte, so the command must have an even length.
					byte[] bSendCommand = new byte[strCommand.length() / 2];
					int bytePos = 0;
					for (int hexPos = 0; hexPos < strCommand.length();) {

						bSendCommand[bytePos] = (byte) Integer.parseInt(
								strCommand.substring(hexPos, hexPos + 2), 16);
						hexPos += 2;
						bytePos++;
					}
					Logger.log("SENTER.DEVICE_LOG",
							"bsendzhiling:" + ByteUtils.bytesToHex(bSendCommand));

					final byte[] command = SenterFrameCodec
							.buildRequest(bSendCommand);// 调用SenterFrameCodec，逻辑命令
					byte[] response;
					lastResult = 248;
					if (this.connection != null)
						lastResult = connection.write(command);
					if (lastResult == 248) {
						if (this.connection != null)
							lastResult = this.connection
									.write(SenterFrameCodec.idCardTemplate);
						this.disconnect();
						return false;
					}
					response = SenterFrameCodec.trimAndLogResponse(SenterFrameCodec.readResponse(this.connection));// 调用逻辑命令类，返回一个字节数组
					if (isFfResponse(response)) {
						if (this.connection != null)
							lastResult = this.connection
									.write(SenterFrameCodec.idCardTemplate);
						this.disconnect();
						return false;
					}

					String strT = "";
					// Reply bytes from index 2 onward become lowercase hex. The first two bytes
					// are left out of the comparison.
					for (int pos = 2; pos < response.length; pos++) {
						String s = String
								.format("%02x", response[pos]);
						strT += s;
					}

					// strT contains no spaces, so the split and join only trim it. A lowercase
					// string still equals an expected reply made only of digits, such as "9000".
					if (!"9FXX".equals(strValue)) {
						String[] parts = strT.split(" ");
						strT = "";
						for (int j = 0; j < parts.length; j++) {
							strT += parts[j];
							strT = strT.trim();
						}

						if (!strT.equals(strValue)) {
							this.disconnect();
							return false; // 验证、修改PIN码等操作错误，停止更新
						}
					} else {

						// Needs at least one byte after index 2. Uppercasing lets "9f" match.
						strT = strT.substring(0, 2);

						if (!"9F".equals(strT.toUpperCase())) {
							this.disconnect();
							return false; // 读数据、写数据等操作错误，停止更新
						}
					}
				} else {
					Log.d("", "写卡脚本格式解析脚本命令错误！");
					this.disconnect();
					return false;
				}

			} else {
				Log.d("", "写卡脚本格式解析返回字符错误！");
				this.disconnect();
				return false; // 格式解析错误，直接停止更新
			}
		}
		// After the "809" prefix each character pair is swapped. "123456789012345" becomes
		// "081932547698103254". The prefixed string must have an even length, so cardNumber needs
		// an odd length.
		cardNumber = "809" + cardNumber;// 写卡号命令，逆序--》顺序
		String cmdIMSI = "";
		for (int pos = 0; pos < cardNumber.length();) {
			String strIMSI = cardNumber.substring(pos, pos + 2);
			cmdIMSI = cmdIMSI + strIMSI.substring(1, 2)
					+ strIMSI.substring(0, 1);
			pos = pos + 2;
		}

		// The command header is followed by the swapped digits, repeated twice.
		cmdIMSI = "A0F4000012" + cmdIMSI + cmdIMSI;
		Logger.log("SENTER.DEVICE_LOG", "IMSI String:" + cmdIMSI);

		byte[] bSendCommand = new byte[cmdIMSI.length() / 2];
		int bytePos = 0;
		for (int hexPos = 0; hexPos < cmdIMSI.length();) {
			bSendCommand[bytePos] = (byte) Integer.parseInt(
					cmdIMSI.substring(hexPos, hexPos + 2), 16);
			hexPos += 2;
			bytePos++;
		}
		Logger.log("SENTER.DEVICE_LOG", "IMSI bsendzhiling:"
				+ ByteUtils.bytesToHex(bSendCommand));

		final byte[] command = SenterFrameCodec.buildRequest(bSendCommand);
		byte[] response;
		lastResult = 248;
		if (this.connection != null)
			lastResult = connection.write(command);
		if (lastResult == 248) {
			if (this.connection != null)
				lastResult = this.connection
						.write(SenterFrameCodec.idCardTemplate);
			this.disconnect();
			return false;
		}
		response = SenterFrameCodec.trimAndLogResponse(SenterFrameCodec.readResponse(this.connection));
		if (isFfResponse(response)) {
			if (this.connection != null)
				lastResult = this.connection
						.write(SenterFrameCodec.idCardTemplate);
			this.disconnect();
			return false;
		}
		String strT = "";
		for (int pos = 2; pos < response.length; pos++) {
			String s = String.format("%02x",
					response[pos]);
			strT += s;
		}
		// Success only if the reply after the first two bytes is exactly "9000". The connection is
		// closed either way.
		boolean ok = strT.equals("9000");
		this.disconnect();
		if (ok == false) {
			return false;
		}
		return true;
	}

	/**
	 * 解包数据包
	 *
	 * @param packet 收到的数据包
	 * @return 解密后的数据包，长度不足时返回null
	 */
	public byte[] decodePacket(byte[] packet) {
		byte[] arrTimes = new byte[4]; // 内容长度
		byte[] arrHeadPacket = new byte[8]; // 包头
		int iContentLength = 0;

		// Anything shorter than the 8-byte header returns null.
		if (packet == null || packet.length < 8) {
			return null;
		}

		arrTimes[0] = packet[4];
		arrTimes[1] = packet[5];
		arrTimes[2] = packet[6];
		arrTimes[3] = packet[7];

		// Bytes 4–7 hold the content length, in the layout buildSessionPacket writes.
		iContentLength = ByteUtils.bytesToInt(arrTimes);

		// A negative length or one longer than the bytes present returns null.
		if (iContentLength < 0 || iContentLength > packet.length - 8) {
			return null;
		}

		System.arraycopy(packet, 0, arrHeadPacket, 0, 8);

		// One whole frame: the content is decrypted, the header's length is replaced by the
		// plaintext length, and the header and plaintext are returned together.
		if (packet.length == (8 + iContentLength)) {
			byte[] arrData = new byte[iContentLength];
			System.arraycopy(packet, 8, arrData, 0, iContentLength);

			byte[] arrPostData = aes
					.decrypt(aesKey, arrData, arrData.length);
			byte[] lengthBytes = ByteUtils.intToBytes(arrPostData.length);
			System.arraycopy(lengthBytes, 0, arrHeadPacket, 4, lengthBytes.length);

			return ByteUtils.concat(arrHeadPacket, arrPostData);
		}

		byte[] firstPacket = null;
		byte[] secondPacket = null;
		// Two frames joined: the split falls at 8 plus the first length, and each part is
		// decrypted. A type-five frame's text goes to cardText. The first frame is returned unless
		// it is type five, else the second; when both are, cardText holds the second's text.
		if ((8 + iContentLength) < packet.length) {

			firstPacket = Arrays.copyOfRange(packet, 0, 8 + iContentLength);
			secondPacket = Arrays.copyOfRange(packet, 8 + iContentLength,
					packet.length);

			firstPacket = SenterFrameCodec.decryptFrame(firstPacket, aes, aesKey);

			secondPacket = SenterFrameCodec
					.decryptFrame(secondPacket, aes, aesKey);


			if (SenterFrameCodec.isTypeFive(firstPacket))
				cardText = SenterFrameCodec.decodeText(firstPacket);
			if (SenterFrameCodec.isTypeFive(secondPacket))
				cardText = SenterFrameCodec.decodeText(secondPacket);


			if (!SenterFrameCodec.isTypeFive(firstPacket)) {
				return firstPacket;
			}

			return secondPacket;
		}

		return null;

	}

	/**
	 * 读取ICCID
	 *
	 * @param aUid 接收ICCID的缓冲区
	 * @return 0为SIM卡成功，1为IP卡，-1为失败
	 */
	public int readCardId(byte[] aUid) {

		// 判断卡类型
		byte[] response = null;
		String uid = "";

		// Every ICCID command is sent in order, but only the last reply is decoded.
		for (int i = 0; i < SenterFrameCodec.readIccidCommands.length; i++) {

			final byte[] command = SenterFrameCodec
					.buildRequest(SenterFrameCodec.readIccidCommands[i]);
			lastResult = 248;
			if (this.connection != null)
				lastResult = connection.write(command);// 向CARD中写入数据
			if (lastResult == 248) {
				if (this.connection != null)
					lastResult = this.connection
							.write(SenterFrameCodec.idCardTemplate);
				this.disconnect();
				return -1;
			}
			response = SenterFrameCodec.readResponse(this.connection);// 读入响应字节
			if (isFfResponse(response)) {
				if (this.connection != null)
					lastResult = this.connection
							.write(SenterFrameCodec.idCardTemplate);
				this.disconnect();
				return -1;
			}
		}

		uid = SenterFrameCodec.decodeCcidHex(response);

		// An empty ICCID, or one containing eight zeros in a row, counts as failure.
		if (uid.indexOf("00000000") >= 0 || 0 == uid.length()) {
			if (this.connection != null)
				lastResult = this.connection
						.write(SenterFrameCodec.idCardTemplate);
			this.disconnect();
			return -1;
		}

		byte[] bCcid = uid.getBytes();
		// aUid must be at least as long as the ICCID text, or arraycopy throws.
		System.arraycopy(bCcid, 0, aUid, 0, bCcid.length);// ICCID复制给aUid
		Logger.log("SENTER.DEVICE_LOG", "iccid ascii:" + ByteUtils.bytesToHex(bCcid));

		// 先判断是否为SIM卡或者IP卡
		boolean b4IpCard = true;// 默认为IP卡

		response = null;
		for (int i = 0; i < SenterFrameCodec.readImsiCommands.length; i++) {
			final byte[] command = SenterFrameCodec
					.buildRequest(SenterFrameCodec.readImsiCommands[i]);
			lastResult = 248;
			if (this.connection != null)
				lastResult = connection.write(command);
			if (lastResult == 248) {
				if (this.connection != null)
					lastResult = this.connection
							.write(SenterFrameCodec.idCardTemplate);
				this.disconnect();
				return -1;
			}
			response = SenterFrameCodec.trimAndLogResponse(SenterFrameCodec.readResponse(this.connection));// 读入响应字节
			if (isFfResponse(response)) {
				if (this.connection != null)
					lastResult = this.connection
							.write(SenterFrameCodec.idCardTemplate);
				this.disconnect();
				return -1;
			}
		}
		String strT = "";
		for (int pos = 2; pos < response.length; pos++) {
			String s = String.format("%02x",
					response[pos]);
			strT += s;
		}


		// 22 hex characters are 9 data bytes plus a 2-byte status. All-0xFF data with status 9000
		// leads to the USIM IMSI commands and marks the card as SIM.
		if (strT.length() == 22) {
			String uidStr = strT.substring(0, 18);
			String resAtr = strT.substring(18, 22);

			if ("FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(uidStr)
					&& "9000".equalsIgnoreCase(resAtr)) {

				for (int i = 0; i < SenterFrameCodec.readUsimImsiCommands.length; i++) {
					final byte[] command = SenterFrameCodec
							.buildRequest(SenterFrameCodec.readUsimImsiCommands[i]);
					lastResult = 248;
					if (this.connection != null)
						lastResult = connection.write(command);
					if (lastResult == 248) {
						if (this.connection != null)
							lastResult = this.connection
									.write(SenterFrameCodec.idCardTemplate);
						this.disconnect();
						return -1;
					}
					response = SenterFrameCodec.trimAndLogResponse(SenterFrameCodec.readResponse(this.connection));// 读入响应字节
					if (isFfResponse(response)) {
						if (this.connection != null)
							lastResult = this.connection
									.write(SenterFrameCodec.idCardTemplate);
						this.disconnect();
						return -1;
					}
				}

				b4IpCard = false;// 为SIM卡

			}
		}

		// The IP-card path returns 1 whatever sendRootCommand returns.
		if (b4IpCard) {

			sendRootCommand();

			this.disconnect();
			return 1;
		} else {// 发送给SIM卡

			sendRootCommand();


			// This rechecks the last readUsimImsiCommands reply. sendRootCommand keeps its own reply local, so
			// its reply is not what gets parsed here.
			strT = "";
			for (int pos = 2; pos < response.length; pos++) {
				String s = String.format("%02x",
						response[pos]);
				strT += s;
			}


			// The SIM path returns 0 only if that reply is 22 characters, with all-0xFF data and
			// status 9000.
			if (strT.length() != 22) {
				this.disconnect();
				return -1;
			} else {
				String uidStr = strT.substring(0, 18);
				String resAtr = strT.substring(18, 22);
				if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(uidStr)) {
					this.disconnect();
					return -1;
				}
				boolean ok = "9000".equalsIgnoreCase(resAtr);
				this.disconnect();
				if (ok == false) {
					return -1;
				}
			}
		}

		return 0;
	}

	/**
	 * 初始化解析和解密模块
	 */
	public void initSession() {
		this.dataReady = false;
		this.state = -2;

		if (this.rsa == null)
			this.rsa = new RSAUtils();
		if (this.aes == null)
			this.aes = new AESUtils();

		this.orderTimes = 1;
		retryCount = 3;
		this.initialized = false;
		this.busy = false;
		this.connected = false;
		TelephonyManager tm = (TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE);
		simSerial = tm.getSimSerialNumber();// android系统获取SIM序列号
		// An empty or null SIM serial is replaced by a fixed value, so buildSessionPacket never
		// skips on it.
		if (null == simSerial || simSerial.length() <= 0) {
			simSerial = "8986009615159A606708";
		}

		deviceId = tm.getDeviceId(); // 获取设备号

		this.startSession();// 启动初始化线程

	}
	public void setLabel(String label){
		this.label = label;
	}

	/**
	 * Same setup as initSession, but it returns "-1" before any setup when connect has not run. It
	 * then blocks the caller for up to about 30 seconds.
	 */
	public String startAndWait() {
		this.dataReady = false;
		this.state = -2;
		if (this.remoteDevice == null) {
			return "-1";
		}
		if (this.rsa == null)
			this.rsa = new RSAUtils();
		if (this.aes == null)
			this.aes = new AESUtils();

		this.orderTimes = 1;
		retryCount = 3;
		this.initialized = false;
		this.busy = false;
		this.connected = false;
		TelephonyManager tm = (TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE);
		simSerial = tm.getSimSerialNumber();// android系统获取SIM序列号
		if (null == simSerial || simSerial.length() <= 0) {
			simSerial = "8986009615159A606708";
		}

		deviceId = tm.getDeviceId(); // 获取设备号
		Logger.log("SENTER.DEVICE_LOG", "MEID: " + deviceId);

		this.startSession();// 启动初始化线程

		return waitForCardInfo();// 等待并返回读卡结果
	}

	public void setCustomSerial(String serial) {
		customSerial = serial;
	}

	/**
	 * 获取文件目录信息（照片）
	 *
	 * @return 应用文件目录的绝对路径
	 */
	public String getFilesPath() {
		return this.context.getApplicationContext().getFilesDir()
				.getAbsolutePath();
	}

	/**
	 * 等待直到读到数据。返回值为String，为读卡结果
	 */
	public String waitForCardInfo() {
		String strRet = "0";
		int waitTimes = 0;
		// Polls every 250 ms. After 121 sleeps, about 30 seconds, it gives up with "3".
		while (true) {
			if (this.dataReady) {// 处理解密完成
				Logger.log("SENTER.STAGE_LOG", " iStateRet: " + state);
				// States 0 and 5 go on to build JSON. Any other state with dataReady set is
				// returned as its number in text.
				if (state == 0x00) {
					strRet = "0";
				} else if (state == 0x05) {
					strRet = "0";
				} else {
					strRet = String.format("%d", this.state);
					return strRet;
				}

				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("address", identityCard.address);

					JSONArray jsonarray = new JSONArray();
					// Bytes go into the JSON arrays as signed numbers, so 0xFF becomes -1.
					for (byte b : identityCard.avatar) {
						jsonarray.put(b);
					}
					jsonObject.put("avatar", jsonarray);
					jsonObject.put("birth", identityCard.birth);
					jsonObject.put("cardNo", identityCard.cardNo);
					jsonObject.put("dn", identityCard.dn);
					jsonObject.put("ethnicity", identityCard.ethnicity);
					jsonObject.put("name", identityCard.name);
					jsonObject.put("period", identityCard.period);
					jsonObject.put("SAMID", identityCard.SAMID);
					jsonObject.put("sex", identityCard.sex);
					jsonObject.put("authority", identityCard.authority);
					JSONArray jsonarrayoya = new JSONArray();
					if (identityCard.originalBytes != null) {
						for (byte b : identityCard.originalBytes) {
							jsonarrayoya.put(b);
						}
					}
					jsonObject.put("originalBytes", jsonarrayoya);
					jsonObject.put("originalString", identityCard.originalString);
					jsonObject.put("checkcode", identityCard.checkcode);
					jsonObject.put("Uuid", identityCard.Uuid);
					jsonObject.put("TimeTag", identityCard.TimeTag);
					jsonObject.put("SignStr", identityCard.SignStr);

					JSONArray jsonarraypicwlt = new JSONArray();
					if (identityCard.picwlt != null) {
						for (byte b : identityCard.picwlt) {
							jsonarraypicwlt.put(b);
						}
					}
					jsonObject.put("picwlt", jsonarraypicwlt);

					jsonResult = jsonObject.toString();
				} catch (JSONException e) {
					// A JSON failure returns the code "4" instead of card data.
					strRet = "4";// 读卡失败
					Logger.log("SENTER.STAGE_LOG", jsonResult);
					return strRet;
				}

				// Posts 30000003 when JSON exists and 90000009 otherwise. The JSON string itself
				// is returned, and callers tell it apart from the short numeric codes.
				if (jsonResult != null && jsonResult.length() >= 2) {// 判断结果

					if (this.callbackHandler != null)
						this.callbackHandler
								.sendEmptyMessage(30000003);
				} else {
					if (this.callbackHandler != null)
						this.callbackHandler
								.sendEmptyMessage(90000009);
				}

				return jsonResult;
			}
			SystemClock.sleep(250);
			// States 1, 2 or -1 end the wait early, even without dataReady.
			if ((this.state == 1) || (this.state == 2) || (this.state == -1)) {
				strRet = String.format("%d", this.state);
				return strRet;
			}

			if (++waitTimes > 120) {
				strRet = String.format("%d", 3);
				return strRet;
			}
		}
	}

	public int getStatus() {
		return status;
	}
	
	public String getLabel(){
		return label;
	}


	@Override
	protected void onLooperPrepared() {// 线程的Looper准备好后创建工作Handler
		super.onLooperPrepared();
		// Runs on this thread once its looper exists, and sets this worker's handler.
		workHandler = new WorkHandler(this, getLooper());
	}
}
