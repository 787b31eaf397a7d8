/*
 * Drives a USB card reader from its own background thread: it finds the reader, opens an
 * AES-protected session, exchanges command frames and turns the decoded card record into JSON. The
 * constructor starts the thread, and workHandler exists only after onLooperPrepared. startCardRead
 * resets the session flags, reads the phone's SIM serial and device id, reopens the link, starts
 * an InitThread2 worker, then blocks in awaitResult. awaitResult polls dataReady and resultState,
 * which code outside this class sets through this instance. buildAppInfoPacket and unpackResponse
 * share sessionKey, so one builds frames that the other can read. runCardScript and
 * readIdentityCard each send fixed command sequences and close the USB link on every return path.
 */
package cn.com.ralvivan.sdkdefault.mediator.io;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.com.ralvivan.mediator.OTGCardReader;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.transport.ConnectionListener;
import cn.com.ralvivan.sdkdefault.common.util.ByteUtils;
import cn.com.ralvivan.sdkdefault.device.common.CardChannel;
import cn.com.ralvivan.sdkdefault.core.transport.ConnectionState;
import cn.com.ralvivan.sdkdefault.helper.SenterFrameCodec;
import cn.com.shptbm.idcr.DecodeWlt;

import com.senter.encryptjni.AESUtils;
import com.senter.encryptjni.RSAUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NfcDeviceHandler extends HandlerThread {
    /**
     * Static, so it is shared by every instance; startCardRead and resetSession set it back to 3.
     */
    static int retryLimit = 3;
    /**
     * This instance's own handler. It stays null until onLooperPrepared runs on the new thread.
     */
    volatile Handler workHandler;
    /**
     * Created during field initialisation, so ReaderCallback receives this instance before the
     * constructor body has run.
     */
    ConnectionListener listener = new ReaderCallback(this);
    int statusCode;
    /**
     * Key passed to aesUtils both when encrypting outbound packets and when decrypting replies in
     * unpackResponse.
     */
    byte[] sessionKey = new byte[32];
    /**
     * Sent with a two-byte length prefix inside the app-info packet.
     */
    byte[] terminalId = new byte[9];
    byte[] cipherIv = new byte[16];
    /**
     * Replaced by each successful buildAppInfoPacket; a call that returns false leaves the
     * previous packet in place.
     */
    byte[] outboundPacket;
    /**
     * Its last byte is treated as a flag: zero aborts buildAppInfoPacket, and every byte before it
     * becomes the packet body.
     */
    byte[] lastResponse;
    byte[] scratchBuffer;
    byte[] pendingBytes;
    UsbTransport connection;
    CardChannel channel;
    RSAUtils rsaUtils;
    AESUtils aesUtils;
    String serverMessage;
    /**
     * Cleared by startCardRead; awaitResult builds its result only once this is true.
     */
    boolean dataReady;
    boolean cardReady;
    boolean sessionReady;
    boolean tokenReady;
    IdentityCardZ identityCard;
    /**
     * Volatile because other threads write it while awaitResult polls it. It starts at -2 during a
     * read, 0 means card data is ready, 1, 2 and -1 end the wait early, and decodePhoto sets 5 on
     * failure.
     */
    volatile int resultState;
    /**
     * Progress counter used by sendOrderMessage; startCardRead and resetSession set it to 1.
     */
    volatile int orderTimes;
    String simSerial;
    String deviceImei;
    String customData;
    String deviceLabel;
    Context context;
    private String resultJson;
    Handler callbackHandler;

    public NfcDeviceHandler(Handler handler, Context context) {
        super("NFCDevice Handler", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        this.connection = null;
        this.channel = null;
        this.rsaUtils = null;
        this.aesUtils = null;
        this.serverMessage = "";
        this.sessionReady = false;
        this.tokenReady = false;
        this.cardReady = false;
        this.identityCard = new IdentityCardZ();
        this.dataReady = false;
        this.resultState = 0;
        this.orderTimes = 0;
        this.simSerial = "";
        this.deviceImei = "";
        this.customData = "";
        this.callbackHandler = handler;
        this.context = context;
        // Starting the thread last means the fields are set before the looper runs, but
        // workHandler is still null until onLooperPrepared has run on the new thread.
        start();
    }

    // Advances the progress counter and posts the next poll message; the progress sent is twice the counter.
    synchronized void sendOrderMessage(boolean limitProgress) {
        // Example: at 49 the counter becomes 51, 102 is over 100, so it drops to 48 and the
        // message carries 96.
        this.orderTimes += 2;
        Message msg = new Message();
        msg.what = 20000002;
        if (this.orderTimes << 1 > 100) {
            this.orderTimes = 48;
            Logger.log("SENTER.DEVICE_LOG", String.format(">100 order_times= %d", this.orderTimes));
        }
        // With limitProgress the sent value never reaches 100: a counter of 50 gives exactly 100,
        // which is cut back to 48.
        if (limitProgress && this.orderTimes << 1 >= 100) {
            this.orderTimes = 48;
        }
        // The progress travels as a boxed Integer in msg.obj.
        msg.obj = this.orderTimes << 1;
        Logger.log("SENTER.DEVICE_LOG", String.format(" order_times= %d", this.orderTimes));
        // Throws if called before onLooperPrepared has created workHandler.
        workHandler.sendMessage(msg);
    }

    // Writes the WLT photo data to a file, decodes it to a bitmap and posts the result.
    void decodePhoto(byte[] wltData) {
        // Null data or data under 1024 bytes is ignored: no message is posted and resultState is
        // untouched.
        if (wltData != null && wltData.length >= 1024) {
            // Fixed names in the app's private files directory, so each call overwrites the files
            // of the previous one.
            File wltFile = this.context.getFileStreamPath("image.wlt");
            File bmpFile = this.context.getFileStreamPath("image.bmp");
            String wltPath = wltFile.getAbsolutePath();
            String bmpPath = bmpFile.getAbsolutePath();
            FileOutputStream stream = null;
            DecodeWlt decoder = new DecodeWlt();
            try {
                stream = new FileOutputStream(wltPath);
                stream.write(wltData);
                // Closed before decoding so the decoder reads the complete file; the second close
                // in finally is then harmless.
                stream.close();
                int result = decoder.Wlt2Bmp(wltPath, bmpPath);
                System.out.println("result=" + result);
                try {
                    // Waits one second before the bitmap file is read.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i("result", "" + result);
                // Only a positive decoder result posts the PNG; otherwise nothing is posted and
                // resultState stays as it was.
                if (result > 0) {
                    Message msg = new Message();
                    msg.what = 40000004;
                    msg.obj = SenterFrameCodec.bitmapToPng(BitmapFactory.decodeFile(bmpPath));
                    workHandler.sendMessage(msg);
                }
                // Both temporary files are deleted whether or not decoding succeeded; a failed
                // delete is only logged.
                File wlt = new File(wltPath);
                if (wlt.isFile() && wlt.exists()) {
                    if (wlt.delete()) {
                        Logger.log("SENTER.DEVICE_LOG", "删除成功");
                    } else {
                        Logger.log("SENTER.DEVICE_LOG", "删除失败");
                    }
                }
                File bmp = new File(bmpPath);
                if (bmp.isFile() && bmp.exists()) {
                    if (bmp.delete()) {
                        Logger.log("SENTER.DEVICE_LOG", "删除成功photo");
                    } else {
                        Logger.log("SENTER.DEVICE_LOG", "删除失败");
                    }
                }
            } catch (Exception e) {
                // Any exception in writing, decoding or encoding sets resultState to 5 and posts a
                // 1024-byte zero-filled array in place of the photo.
                this.resultState = 5;
                byte[] blank = new byte[1024];
                Arrays.fill(blank, (byte) 0);
                Message msg = new Message();
                msg.what = 40000004;
                msg.obj = blank;
                if (workHandler != null) {
                    workHandler.sendMessage(msg);
                }
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    // Builds the encrypted app-info packet (header, SIM serial, IMEI, reader name, terminal id, response body, custom data).
    boolean buildAppInfoPacket() {
        String serial = this.simSerial;
        boolean ok = true;
        // An empty or missing SIM serial returns false before any field is built.
        if (serial == null || serial.length() <= 0) {
            ok = false;
        } else {
            // Needs a live connection, which openUsbDevice provides.
            String deviceName = this.connection.getDeviceName();
            byte[] nameBytes = deviceName.getBytes();
            byte[] nameLen = ByteUtils.shortToBytes(nameBytes.length);
            byte[] terminalIdLen = ByteUtils.shortToBytes(this.terminalId.length);
            byte[] response = this.lastResponse;
            if (response != null && response[response.length - 1] == 0) {
                return false;
            }
            Logger.log("SENTER.STAGE_LOG", deviceName);
            String upperName = deviceName.toUpperCase();
            // Readers whose upper-cased name contains one of these markers read the card files in
            // pieces of 80 bytes. All others read 250.
            SenterFrameCodec.defaultReadLength = !upperName.contains("710__") && !upperName.contains("710_B")
                    && !upperName.contains("710B_") && !upperName.contains("710A_") && !upperName.contains("710_A")
                    && !upperName.contains("710 B") && !upperName.contains("710B ") ? 250 : 80;
            byte[] simBytes = this.simSerial.getBytes();
            byte[] header = {-69, -69, -69, -106, 105, -69};
            if (this.deviceImei == null) {
                this.deviceImei = "865166026465685";
            }
            byte[] imeiBytes = this.deviceImei.getBytes();
            // Each variable field is a two-byte length from shortToBytes followed by the bytes; a
            // 20-character serial gives the length 20 and then 20 bytes.
            byte[] simField = ByteUtils.concat(ByteUtils.shortToBytes(simBytes.length), simBytes);
            byte[] imeiField = ByteUtils.concat(ByteUtils.shortToBytes(imeiBytes.length), imeiBytes);
            byte[] last = this.lastResponse;
            // The flag byte is dropped: a 10-byte response gives a 9-byte body.
            byte[] body = Arrays.copyOfRange(last, 0, last.length - 1);
            byte[] bodyLen = ByteUtils.shortToBytes(body.length);
            byte[] trailer = {55, 1};
            byte[] nameField = ByteUtils.concat(nameLen, nameBytes);
            byte[] terminalField = ByteUtils.concat(terminalIdLen, this.terminalId);
            byte[] bodyField = ByteUtils.concat(bodyLen, body);
            // Ten filler bytes stand in for the custom field while customData is empty.
            byte[] custom = {-69, -69, -69, -69, -69, -69, -69, -69, -69, -69};
            if (this.customData.length() > 0) {
                custom = this.customData.getBytes();
            }
            byte[] customField = ByteUtils.concat(ByteUtils.shortToBytes(custom.length), custom);
            // Field order is header, SIM serial, IMEI, reader name, terminal id, response body,
            // custom data, trailer.
            byte[] plain = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(header,
                    simField), imeiField), nameField), terminalField), bodyField), customField), trailer);
            byte[] encrypted = this.aesUtils.encrypt(this.sessionKey, plain, plain.length);
            byte[] encryptedLen = ByteUtils.intToBytes(encrypted.length);
            // Outer frame is four fixed bytes, a four-byte ciphertext length, then the ciphertext;
            // a 48-byte ciphertext gives a 56-byte packet, the layout unpackResponse reads back.
            this.outboundPacket = new byte[encrypted.length + 8];
            byte[] packet = this.outboundPacket;
            packet[0] = 2;
            packet[1] = 0;
            packet[2] = 2;
            packet[3] = 32;
            System.arraycopy(encryptedLen, 0, packet, 4, encryptedLen.length);
            System.arraycopy(encrypted, 0, this.outboundPacket, 8, encrypted.length);
        }
        return ok;
    }

    /**
     * Requires connection to be non-null; the worker starts only after open has returned.
     */
    final void reconnectLink() {
        this.connection.open();
        startWorker();
    }

    /**
     * channel is cleared even when close throws, so a repeated call does nothing.
     */
    final synchronized void closeChannel() {
        try {
            Logger.log("SENTER.STAGE_LOG", "关闭sockt");
            if (this.channel != null) {
                this.channel.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.channel = null;
    }

    /**
     * Any failure is only logged, and connection is cleared regardless. The reader must be found again
     * with openUsbDevice before the next exchange. A repeat call after connection is already null
     * throws inside the try and is likewise only logged.
     */
    final void closeUsbLink() {
        try {
            this.connection.closeConnection();
            this.connection.release();
        } catch (Exception e) {
            Logger.log("SENTER.STAGE_LOG", "关闭网络资源失效");
        }
        this.connection = null;
    }

    private synchronized void startWorker() {
        // Each call starts a new worker thread; nothing checks whether one is already running.
        new InitThread2(this).start();
    }

    /**
     * Sends one select command and discards the reply. The return value is always 0 and callers
     * ignore it.
     */
    private int pollDeviceState() {
        byte[] request = SenterFrameCodec.buildRequest(SenterFrameCodec.selectMasterFile);
        SenterFrameCodec.trimAndLogResponse(this.connection.transceive(request));
        // A transport that reports CLOSE has its link released here, so connection may be null
        // afterwards.
        if (this.connection.getState() == ConnectionState.CLOSE) {
            closeUsbLink();
        }
        return 0;
    }

    public final void setStatusCode(int code) {
        this.statusCode = code;
    }

    public final void onReaderStatus(OTGCardReader.READER_STATUS status) {
    }

    public final void setDeviceLabel(String label) {
        this.deviceLabel = label;
    }

    /**
     * Returns true only when a matching reader is found and permission is already granted. connection
     * is replaced only on that path.
     */
    public final synchronized boolean openUsbDevice() {
        UsbDevice[] arrUsbDevices;
        // Without a USB service there is no reader to find.
        UsbManager usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return false;
        }
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList != null) {
            arrUsbDevices = deviceList.values().toArray(new UsbDevice[0]);
        } else {
            arrUsbDevices = null;
        }
        if (arrUsbDevices == null) {
            return false;
        }
        UsbDevice targetDevice = null;
        for (UsbDevice device : arrUsbDevices) {
            // The first device matching either vendor/product pair is used and the search stops.
            if ((device.getVendorId() == 2414 && device.getProductId() == 1539) || (device.getVendorId() == 4292 && device.getProductId() == 35355)) {
                targetDevice = device;
                break;
            }
        }
        if (targetDevice == null) {
            return false;
        }
        if (!usbManager.hasPermission(targetDevice)) {
            // The request result arrives as a broadcast later; this call still returns false, so
            // the caller must try again once permission is granted.
            PendingIntent permintent = PendingIntent.getBroadcast(this.context, 0, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), 0);
            usbManager.requestPermission(targetDevice, permintent);
            return false;
        } else if (!usbManager.hasPermission(targetDevice)) {
            return false;
        } else {
            // Any earlier UsbTransport held in connection is replaced without being closed here.
            this.connection = new UsbTransport(usbManager, targetDevice);
            return true;
        }
    }

    public final boolean runCardScript(String imsi, String loginTel) {
        // The number is the fixed prefix, the login number without "+86", and a trailing F.
        String number = "801986" + loginTel.replace("+86", "") + "F";
        String swapped = "";
        // Characters are swapped in pairs, so "1234" becomes "2143"; with an odd length the last
        // character is dropped.
        int pairCount = number.length() / 2;
        for (int i = 0; i < pairCount; i++) {
            swapped += number.substring(1, 2) + number.substring(0, 1);
            number = number.substring(2);
        }
        // Entries are separated by "!" and each has the form command,S,,expected reply.
        String script = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF" + swapped + "FFFFFFFFFFFF,S,,9000";
        String[] entries = script.split("!");
        // Starts at 1 because the text before the first "!" is empty.
        for (int i = 1; i < entries.length; i++) {
            String entry = entries[i];
            // Entries without ",," or without a comma in the command part close the link and fail
            // the whole script.
            int expectedAt = entry.indexOf(",,");
            if (-1 == expectedAt) {
                Log.d("", "写卡脚本格式解析返回字符错误！");
                closeUsbLink();
                return false;
            }
            String expected = entry.substring(expectedAt + 2).trim();
            String commandPart = entry.substring(0, expectedAt);
            int commaAt = commandPart.indexOf(",");
            if (-1 == commaAt) {
                Log.d("", "写卡脚本格式解析脚本命令错误！");
                closeUsbLink();
                return false;
            }
            String commandHex = commandPart.substring(0, commaAt);
            int leng = commandHex.length() / 2;
            byte[] bsendzhiling = new byte[leng];
            int bytepos = 0;
            // Two hex characters become one byte; "3F00" gives the bytes 0x3F and 0x00.
            for (int hexPos = 0; hexPos < commandHex.length(); hexPos += 2) {
                bsendzhiling[bytepos] = (byte) Integer.parseInt(commandHex.substring(hexPos, hexPos + 2), 16);
                bytepos++;
            }
            Logger.log("SENTER.DEVICE_LOG", "bsendzhiling:" + ByteUtils.bytesToHex(bsendzhiling));
            byte[] request = SenterFrameCodec.buildRequest(bsendzhiling);
            byte[] reply = SenterFrameCodec.trimAndLogResponse(this.connection.transceive(request));
            Logger.log("SENTER.DEVICE_LOG", "get:" + ByteUtils.bytesToHex(reply));
            if (this.connection.getState() == ConnectionState.CLOSE) {
                closeUsbLink();
                return false;
            }
            String replyHex = "";
            // The first two reply bytes are skipped and the rest is written as lower-case hex.
            for (int pos = 2; pos < reply.length; pos++) {
                replyHex += String.format("%02x", reply[pos]);
            }
            SystemClock.sleep(20L);
            Logger.log("SENTER.DEVICE_LOG", "str8:" + replyHex);
            // For "9FXX" only the first reply byte must be 9F; bytes 9F 22 give "9f22", whose head
            // upper-cases to "9F".
            if ("9FXX".equals(expected)) {
                String head = replyHex.substring(0, 2).toUpperCase();
                if (!"9F".equals(head)) {
                    closeUsbLink();
                    return false;
                }
            } else {
                // Otherwise the hex text must equal the expected reply exactly, which is
                // case-sensitive.
                String[] parts = replyHex.split(" ");
                String joined = "";
                for (int j = 0; j < parts.length; j++) {
                    joined = (joined + parts[j]).trim();
                }
                if (!joined.equals(expected)) {
                    closeUsbLink();
                    return false;
                }
            }
        }
        // The IMSI gets the same pair swap after a fixed prefix: a 15-digit IMSI gives 18
        // characters and 9 swapped pairs.
        String imsiDigits = "809" + imsi;
        String swappedImsi = "";
        int i = 0;
        while (i < imsiDigits.length()) {
            String pair = imsiDigits.substring(i, i + 2);
            String first = pair.substring(0, 1);
            String second = pair.substring(1, 2);
            swappedImsi += second;
            swappedImsi += first;
            i += 2;
        }
        // The swapped IMSI appears twice after a fixed command prefix.
        String imsiCommand = "A0F4000012" + swappedImsi + swappedImsi;
        Logger.log("SENTER.DEVICE_LOG", "IMSI String:" + imsiCommand);
        int leng = imsiCommand.length() / 2;
        byte[] bsendzhiling = new byte[leng];
        int bytepos = 0;
        for (int hexPos = 0; hexPos < imsiCommand.length(); hexPos += 2) {
            bsendzhiling[bytepos] = (byte) Integer.parseInt(imsiCommand.substring(hexPos, hexPos + 2), 16);
            bytepos++;
        }
        Logger.log("SENTER.DEVICE_LOG", "IMSI bsendzhiling:" + ByteUtils.bytesToHex(bsendzhiling));
        byte[] request = SenterFrameCodec.buildRequest(bsendzhiling);
        byte[] reply = SenterFrameCodec.trimAndLogResponse(this.connection.transceive(request));
        Logger.log("SENTER.DEVICE_LOG", "get:" + ByteUtils.bytesToHex(reply));
        if (this.connection.getState() == ConnectionState.CLOSE) {
            closeUsbLink();
            return false;
        }
        String replyHex = "";
        for (int pos = 2; pos < reply.length; pos++) {
            replyHex += String.format("%02x", reply[pos]);
        }
        SystemClock.sleep(20L);
        Logger.log("SENTER.DEVICE_LOG", "str8:" + replyHex);
        // Success only if the reply after its first two bytes is exactly "9000"; the link is
        // closed in either case.
        boolean ok = replyHex.equals("9000");
        closeUsbLink();
        if (!ok) {
            return false;
        }
        return true;
    }

    public final byte[] unpackResponse(byte[] incomingData) {
        byte[] replyBuffer = null;
        // Bytes 4 to 7 hold the body length, so input shorter than 8 bytes throws.
        byte[] checkLen = {incomingData[4], incomingData[5], incomingData[6], incomingData[7]};
        int frameBodyLen = ByteUtils.bytesToInt(checkLen);
        byte[] heads = new byte[8];
        System.arraycopy(incomingData, 0, heads, 0, heads.length);
        // Exact fit: a declared length of 32 with 40 bytes of input decrypts the 32-byte body, and
        // the header's length field is rewritten with the plaintext length.
        if (frameBodyLen + 8 == incomingData.length) {
            byte[] realData = new byte[frameBodyLen];
            System.arraycopy(incomingData, 8, realData, 0, realData.length);
            byte[] decrypted = this.aesUtils.decrypt(this.sessionKey, realData, realData.length);
            byte[] plainLength = ByteUtils.intToBytes(decrypted.length);
            System.arraycopy(plainLength, 0, heads, 4, plainLength.length);
            replyBuffer = ByteUtils.concat(heads, decrypted);
        } else if (frameBodyLen + 8 < incomingData.length) {
            // Two frames arrived together: decrypt both and keep the message text of either.
            byte[] partA = Arrays.copyOfRange(incomingData, 0, frameBodyLen + 8);
            // The second frame is everything after the first frame's header and body.
            byte[] partB = Arrays.copyOfRange(incomingData, frameBodyLen + 8, incomingData.length);
            byte[] plainA = SenterFrameCodec.decryptFrame(partA, this.aesUtils, this.sessionKey);
            byte[] plainB = SenterFrameCodec.decryptFrame(partB, this.aesUtils, this.sessionKey);
            if (SenterFrameCodec.isTypeFive(plainA)) {
                this.serverMessage = SenterFrameCodec.decodeText(plainA);
            }
            if (SenterFrameCodec.isTypeFive(plainB)) {
                this.serverMessage = SenterFrameCodec.decodeText(plainB);
            }
            // The first frame that is not type five is returned, else the second frame.
            replyBuffer = !SenterFrameCodec.isTypeFive(plainA) ? plainA : plainB;
        }
        // Null when the input is shorter than its header plus the declared length.
        return replyBuffer;
    }

    /**
     * Returns -1 on a closed link, a rejected ICCID or a failed fallback read; 0 when both IMSI
     * reads are blank with status 9000; 1 when the first IMSI record is not blank. The ICCID bytes
     * are copied to the start of saveTo, which must hold them.
     */
    public final int readIdentityCard(byte[] saveTo) {
        byte[] imsiReply = null;
        byte[] iccidReply = null;
        int iccidIndex = 0;
        while (true) {
            // Only the reply to the last command in readIccidCommands is kept and decoded.
            if (iccidIndex >= SenterFrameCodec.readIccidCommands.length) {
                break;
            }
            byte[] request = SenterFrameCodec.buildRequest(SenterFrameCodec.readIccidCommands[iccidIndex]);
            iccidReply = SenterFrameCodec.trimAndLogResponse(this.connection.transceive(request));
            if (this.connection.getState() == ConnectionState.CLOSE) {
                closeUsbLink();
                return -1;
            }
            iccidIndex++;
        }
        String iccid = SenterFrameCodec.decodeCcidHex(iccidReply);
        // An ICCID that is empty or contains eight zeros in a row is rejected.
        if (iccid.indexOf("00000000") < 0 && iccid.length() != 0) {
            System.arraycopy(iccid.getBytes(), 0, saveTo, 0, iccid.getBytes().length);
            int imsiIndex = 0;
            while (true) {
                if (imsiIndex >= SenterFrameCodec.readImsiCommands.length) {
                    break;
                }
                byte[] request = SenterFrameCodec.buildRequest(SenterFrameCodec.readImsiCommands[imsiIndex]);
                imsiReply = SenterFrameCodec.trimAndLogResponse(this.connection.transceive(request));
                if (this.connection.getState() == ConnectionState.CLOSE) {
                    closeUsbLink();
                    return -1;
                }
                imsiIndex++;
            }
            String imsiHex = "";
            for (int pos = 2; pos < imsiReply.length; pos++) {
                imsiHex += String.format("%02x", imsiReply[pos]);
            }
            // 22 hex characters are 9 data bytes plus a 2-byte status; nine FF bytes then 90 00
            // mean a blank record.
            if (imsiHex.length() == 22) {
                String fillHex = imsiHex.substring(0, 18);
                String statusHex = imsiHex.substring(18, 22);
                if ("FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(fillHex) && "9000".equalsIgnoreCase(statusHex)) {
                    // A blank record triggers a second read with readUsimImsiCommands, followed by
                    // pollDeviceState.
                    int usimIndex = 0;
                    while (true) {
                        if (usimIndex <= SenterFrameCodec.readUsimImsiCommands.length - 1) {
                            byte[] request = SenterFrameCodec.buildRequest(SenterFrameCodec.readUsimImsiCommands[usimIndex]);
                            imsiReply = SenterFrameCodec.trimAndLogResponse(this.connection.transceive(request));
                            if (this.connection.getState() == ConnectionState.CLOSE) {
                                closeUsbLink();
                                return -1;
                            }
                            usimIndex++;
                        } else {
                            pollDeviceState();
                            break;
                        }
                    }
                    String usimHex = "";
                    for (int pos = 2; pos < imsiReply.length; pos++) {
                        usimHex += String.format("%02x", imsiReply[pos]);
                    }
                    // The fallback reply must also be 9 data bytes plus status, all FF with 9000,
                    // to return 0.
                    if (usimHex.length() != 22) {
                        closeUsbLink();
                        return -1;
                    }
                    String usimFillHex = usimHex.substring(0, 18);
                    String usimStatusHex = usimHex.substring(18, 22);
                    if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(usimFillHex)) {
                        closeUsbLink();
                        return -1;
                    } else if ("9000".equalsIgnoreCase(usimStatusHex)) {
                        closeUsbLink();
                        return 0;
                    } else {
                        closeUsbLink();
                        return -1;
                    }
                }
            }
            // Reached when the first IMSI reply is not a blank record with 9000.
            pollDeviceState();
            closeUsbLink();
            return 1;
        }
        closeUsbLink();
        return -1;
    }

    /**
     * Blocks in awaitResult, up to about 30 seconds, so call it off the main thread.
     */
    public final String startCardRead() {
        this.dataReady = false;
        // Set to -2 so that a stale 1, 2 or -1 from an earlier read does not end the new wait at
        // once.
        this.resultState = -2;
        if (this.rsaUtils == null) {
            this.rsaUtils = new RSAUtils();
        }
        if (this.aesUtils == null) {
            this.aesUtils = new AESUtils();
        }
        this.orderTimes = 1;
        retryLimit = 3;
        this.sessionReady = false;
        this.tokenReady = false;
        this.cardReady = false;
        this.simSerial = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        // Without a readable SIM serial a fixed serial is used, so buildAppInfoPacket still has
        // one.
        if (this.simSerial == null || this.simSerial.length() <= 0) {
            this.simSerial = "8986009615159A606708";
        }
        this.deviceImei = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        reconnectLink();
        return awaitResult();
    }

    public final void setCustomData(String data) {
        this.customData = data;
    }

    /**
     * Same setup as startCardRead, but dataReady and resultState are kept and nothing waits for
     * the result.
     */
    public final void resetSession() {
        if (this.rsaUtils == null) {
            this.rsaUtils = new RSAUtils();
        }
        if (this.aesUtils == null) {
            this.aesUtils = new AESUtils();
        }
        this.orderTimes = 1;
        retryLimit = 3;
        this.sessionReady = false;
        this.tokenReady = false;
        this.cardReady = false;
        this.simSerial = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        if (this.simSerial == null || this.simSerial.length() <= 0) {
            this.simSerial = "8986009615159A606708";
        }
        this.deviceImei = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        reconnectLink();
    }

    public final int getStatusCode() {
        return this.statusCode;
    }

    public final String getDeviceLabel() {
        return this.deviceLabel;
    }

    public final String getFilesDirPath() {
        return this.context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    /**
     * Returns the JSON text on success, the nonzero resultState as text, "4" on a JSON error, or
     * "3" after 121 waits of 250 ms, about 30 seconds.
     */
    public final String awaitResult() {
        int tryTimes = 0;
        do {
            if (this.dataReady) {
                Logger.log("SENTER.STAGE_LOG", " iStateRet: " + this.resultState);
                // A finished read with a nonzero state returns that code instead of card data.
                if (this.resultState != 0) {
                    return String.format("%d", this.resultState);
                }
                JSONObject jso = new JSONObject();
                try {
                    jso.put("address", this.identityCard.address);
                    JSONArray avatarArray = new JSONArray();
                    int j = 0;
                    // Null byte arrays give empty JSON arrays instead of failing.
                    if (this.identityCard.avatar != null) {
                        int count = this.identityCard.avatar.length;
                        for (int i = 0; i < count; i++) {
                            avatarArray.put(this.identityCard.avatar[i]);
                        }
                    }
                    jso.put("avatar", avatarArray);
                    jso.put("birth", this.identityCard.birth);
                    jso.put("cardNo", this.identityCard.cardNo);
                    jso.put("dn", this.identityCard.dn);
                    jso.put("ethnicity", this.identityCard.ethnicity);
                    jso.put("name", this.identityCard.name);
                    jso.put("period", this.identityCard.period);
                    jso.put("SAMID", this.identityCard.SAMID);
                    jso.put("sex", this.identityCard.sex);
                    jso.put("authority", this.identityCard.authority);
                    JSONArray originalArray = new JSONArray();
                    if (this.identityCard.originalBytes != null) {
                        int count = this.identityCard.originalBytes.length;
                        for (int i = 0; i < count; i++) {
                            originalArray.put(this.identityCard.originalBytes[i]);
                        }
                    }
                    jso.put("originalBytes", originalArray);
                    jso.put("originalString", this.identityCard.originalString);
                    jso.put("checkcode", this.identityCard.checkcode);
                    jso.put("Uuid", this.identityCard.Uuid);
                    jso.put("TimeTag", this.identityCard.TimeTag);
                    jso.put("SignStr", this.identityCard.SignStr);
                    JSONArray picwltArray = new JSONArray();
                    if (this.identityCard.picwlt != null) {
                        int count = this.identityCard.picwlt.length;
                        while (j < count) {
                            picwltArray.put(this.identityCard.picwlt[j]);
                            j++;
                        }
                    }
                    jso.put("picwlt", picwltArray);
                    this.resultJson = jso.toString();
                    if (this.resultJson != null && this.resultJson.length() >= 2) {
                        // Whoever created this instance is told through callbackHandler that the
                        // JSON is ready.
                        if (this.callbackHandler != null) {
                            this.callbackHandler.sendEmptyMessage(30000003);
                        }
                    } else if (this.callbackHandler != null) {
                        this.callbackHandler.sendEmptyMessage(90000009);
                    }
                    return this.resultJson;
                } catch (JSONException e) {
                    Logger.log("test", e.toString());
                    Logger.log("SENTER.STAGE_LOG", this.resultJson);
                    return "4";
                }
            } else {
                SystemClock.sleep(250L);
                Logger.log("SENTER.STAGE_LOG", " iStateRet: " + this.resultState);
                // Only 1, 2 and -1 end the wait early; other values keep polling until dataReady
                // is set or time runs out.
                if (this.resultState == 1 || this.resultState == 2 || this.resultState == -1) {
                    return String.format("%d", this.resultState);
                }
                tryTimes++;
            }
        } while (tryTimes <= 120);
        return String.format("%d", 3);
    }

    @Override // android.os.HandlerThread
    protected final void onLooperPrepared() {
        super.onLooperPrepared();
        // Created on this thread, so every message posted through workHandler is handled by
        // MessageHandler on this thread's looper.
        workHandler = new MessageHandler(this, getLooper());
    }
}
