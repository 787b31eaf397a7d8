/*
 * Builds and parses the byte frames exchanged with a card reader through a CardReader connection.
 * Outgoing bodies are laid out, sometimes split into slots with gap bytes, AES-encrypted, and
 * given a header: headerPrefix, the reversed serial, then the cipher length in little-endian
 * order. Incoming data is read by readResponse, trimmed to the length in its first two bytes, then
 * decrypted, status-checked and unpacked by the extract, decrypt and parse helpers.
 * buildChunkedFrame and reassembleCard share one 65-byte slot layout, so a change to one must be
 * mirrored in the other. Every member is static; the only state is the constant tables plus the
 * mutable headerPrefix and defaultReadLength fields.
 */
package cn.com.ralvivan.sdkdefault.helper;

import android.graphics.Bitmap;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.common.util.ByteUtils;
import cn.com.ralvivan.sdkdefault.mediator.io.CardReader;
import cn.com.ralvivan.sdkdefault.mediator.io.Logger;

import com.senter.encryptjni.AESUtils;
import com.senter.encryptjni.RSAUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 二进制帧序列组装器：
 * 1. 指令帧的封包与分片
 * 2. AES/RSA 加解密后的帧拼接
 * 3. 应答帧拆包、校验和解析
 */

public final class SenterFrameCodec {

    /* ==================== 常量区 ==================== */
    // 固定前缀
    private static byte[] headerPrefix = {2, 0};
    public static final byte[] tagPrefix = {0x30, 0x10};
    // 4 种选择指令
    public static final byte[][] readCommands = new byte[][]{
            {0, -92, 0, 0, 2, 96, 17},
            {0, -92, 0, 0, 2, 96, 18},
            {0, -92, 0, 0, 2, 96, 19},
            {0, -92, 0, 0, 2, 96, 33},
    };
    // 4 组分块大小
    public static final int[] chunkSizes = {320, 256, 1024, 1024};

    public static final byte[] statusRequest = {-128, -80, 0, 0, 0x50}; // 状态请求指令
    public static final byte[] infoCommand = {15, 0, 0x50, 0, 0, 0, 0, -47, 0x03, 0, -127, 0, 0x70, -64, 0};
    public static final byte[] deviceSelect = {0x04, 0, 0x08, 0};          // 设备选择指令（固定 4 字节）
    public static final byte[] cancelCommand = {0x05, 0, 0};          // 取消/复位指令
    public static final byte[] authRequest = {0x1D, 0, 0, 0, 0, 0, 0x08, 0x01, 0x08}; // 认证请求
    public static final byte[] readCardCommand = {0, -92, 0, 0, 0x02, 0x60, 0x02};     // 读卡指令
    public static final byte[] selectCommand = {-128, -80, 0, 0, 0x20};         // 长度 0x20 的选择指令
    public static final byte[] resetCommand = {0x07, 0x00, 0x00, -124, 0x00, 0x00, 0x08}; // 重置指令
    public static final byte[] writeCommandA = {
            0x0E, 0x00,
            (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69,
            0x05, 0x00, 0x00, 0x00,
            (byte) 0x90, 0x00, 0x00
    }; // 写指令 A
    /**
     * Differs from writeCommandA only at index 9 (0x03 instead of 0x00) and index 11 (0xFF instead
     * of 0x90).
     */
    public static final byte[] writeCommandB = {
            0x0E, 0x00,
            (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69,
            0x05, 0x00, 0x03, 0x00, (byte) 0xFF, 0x00, 0x00
    }; // 写指令 B
    public static final byte[] verifyCommand = {
            0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69,
            0x00, 0x03, 0x30, 0x01, 0x32
    }; // 校验指令
    // 64 字节帧模板，前 13 字节为设备命令通用头，其余为 0
    public static final byte[] chunkTemplate = {
            0x0D, 0x00,
            (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69,
            0x00, 0x04, 0x00, 0x00, 0x41, 0x45,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    public static final byte[] idCardTemplate = {
            0x0D, 0x00,
            (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69,
            0x00, 0x04, 0x00, 0x00, 0x41, 0x45
    }; // 通用头（与 chunkTemplate 前 13 字节相同）
    /**
     * A mutable static with no final modifier, so reassigning it changes the value every later
     * reader of the field sees.
     */
    public static int defaultReadLength = 80;
    // 选择 3F00 → 2FE2 后读取 10 字节
    public static final byte[][] readIccidCommands = new byte[][]{
            {-96, -92, 0, 0, 2, 63, 0},
            {-96, -92, 0, 0, 2, 47, -30},
            {-96, -80, 0, 0, 10},
    };
    // 选择 3F00 → 7F20 → 6F07 后读取 9 字节
    public static final byte[][] readImsiCommands = new byte[][]{
            {-96, -92, 0, 0, 2, 63, 0},
            {-96, -92, 0, 0, 2, 127, 32},
            {-96, -92, 0, 0, 2, 111, 7},
            {-96, -80, 0, 0, 9},
    };
    // 选择 3F00 → 7FF0，取 22 字节应答，再选择 6F07 后读取 9 字节
    public static final byte[][] readUsimImsiCommands = new byte[][]{
            {-96, -92, 0, 0, 2, 63, 0},
            {-96, -92, 0, 0, 2, 127, -16},
            {-96, -64, 0, 0, 22},
            {-96, -92, 0, 0, 2, 111, 7},
            {-96, -80, 0, 0, 9},
    };
    // 选择 3F00
    public static final byte[] selectMasterFile = {-96, -92, 0, 0, 2, 63, 0};

    /* ==================== 公共对外方法 ==================== */

    /** Bitmap → PNG byte[] */
    public static byte[] bitmapToPng(Bitmap bitmap) {
        // Stays null when bitmap is null, so a missing bitmap gives null rather than an empty
        // array.
        byte[] photo = null;
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality argument 90; the compressed bytes
            // collect in memory in the stream.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
            photo = stream.toByteArray();
            // A failing close is only logged; the bytes already taken by toByteArray are still
            // returned.
            try {
                stream.close();
            } catch (Exception e) {
                Logger.log("SENTER.DEVICE_LOG", "close error");
            }
        }
        return photo;
    }

    /**
     * 读取蓝牙返回的**完整逻辑帧**（首包之后最多追加读取 11 次）。
     *
     * @param connection 蓝牙连接句柄
     * @return 拼接好的完整 byte[]；失败返回 {-1,-1,-1}
     */
    public static byte[] readResponse(CardReader connection) {
        int dataLen = 0;
        int firstRead = 0;
        // firstPacket is reused for every read, while chunk collects the frame and is returned at
        // its full 1600 bytes, so callers must use the length in its first two bytes rather than
        // the array length.
        byte[] firstPacket = new byte[1600];
        byte[] chunk = new byte[1600];
        // These are the same three -1 bytes that isNoCardResponse tests for, so one check there
        // catches every failure path below.
        byte[] failed = new byte[]{-1, -1, -1};   // 失败返回
        firstRead = connection.read(firstPacket);
        if (firstRead == -1) {
            return failed;
        }
        // The first two bytes give the total frame length, counting themselves. The first read
        // must not already exceed it, and it must fit in 1600 bytes: declared 200 with 120 bytes
        // read passes, declared 100 with 120 bytes read fails.
        int declared = getLengthField(firstPacket);
        if (firstRead < 0 || declared < firstRead || declared > chunk.length) {
            return failed;
        }

        // trimToDeclaredLength keeps the first declared bytes, so dataLen equals declared; copying
        // firstRead bytes out of it stays in bounds because declared >= firstRead was just
        // checked.
        byte[] trimmed = trimToDeclaredLength(firstPacket);
        dataLen = getLengthField(trimmed);
        int total = firstRead;
        System.arraycopy(trimmed, 0, chunk, 0, firstRead);

        int retries = 0;
        // Loops until the byte count exactly equals dataLen; with declared 200 and 120 first
        // bytes, one further 80-byte read ends it. A read that overshoots does not end the loop,
        // which then runs until a read fails the bounds check or the retry cap is hit.
        while (total != dataLen) {
            int len = connection.read(firstPacket);
            // A zero, negative or too large read fails the whole frame; the upper bound keeps the
            // arraycopy below inside chunk.
            if (len <= 0 || len > chunk.length - total) {
                return failed;
            }
            System.arraycopy(firstPacket, 0, chunk, total, len);
            total += len;
            // The pre-increment caps this at 11 extra reads; on breaking out, the possibly
            // incomplete chunk is still returned rather than the failure value.
            if (++retries > 10) {
                break;
            }
        }
        return chunk;
    }

    /** 构造加密帧：AES 加密指定数据再拼 header */
    public static byte[] encryptFrame(AESUtils aes, byte[] key,
                                      byte[] srcType, byte[] srcPayload) {
        // Encrypts the whole payload, then writes an 8-byte header: 2, 0, the two srcType bytes
        // swapped, and the cipher length from ByteUtils.intToBytes from offset 4. That is where
        // decryptFrame and extractEncryptedPayload read it back.
        byte[] cipher = aes.encrypt(key, srcPayload, srcPayload.length);
        int dataLen = cipher.length;
        byte[] out = new byte[dataLen + 8];
        out[0] = 2;
        out[1] = 0;
        out[2] = srcType[1];
        out[3] = srcType[0];
        byte[] lenBytes = ByteUtils.intToBytes(dataLen);
        System.arraycopy(lenBytes, 0, out, 4, lenBytes.length);
        System.arraycopy(cipher, 0, out, 8, cipher.length);
        return out;
    }

    /**
     * 把明文 plain 按 64 字节分页，AES 加密后拼接帧头。
     *
     * @param serialHex 序列号（十六进制字符串）
     * @param plain     待加密明文
     * @param aesKey AES 密钥
     * @param aes       加密器
     * @return 帧头 + 密文
     */
    public static byte[] buildEncryptedPacket(String serialHex,
                                              byte[] plain,
                                              byte[] aesKey,
                                              AESUtils aes) {
        // Null returns null. Otherwise the first two bytes of plain give how many bytes to keep,
        // those two included, and plain is cut to that length; a count larger than plain.length
        // makes arraycopy throw.
        if (plain == null) {
            return null;
        }
        byte[] sn = new byte[]{plain[0], plain[1]};
        int cnt = ByteUtils.shortBytesToInt(sn);
        byte[] tmp = new byte[cnt];
        System.arraycopy(plain, 0, tmp, 0, cnt);
        plain = tmp;

        byte[] serial = ByteUtils.hexToBytes(serialHex);
        // Serial bytes go into the header in reverse order, so hex "0A1B" is written as 0x1B,
        // 0x0A.
        ArrayUtils.reverse(serial);
        // Each 64-byte page costs one extra byte: index 0 stays zero and one zero byte follows
        // every page. For example, 100 plain bytes give pageCnt 2 and a 102-byte chunk with data
        // at 1–64 and 66–101, and index 65 zero.
        int pageCnt = (int) Math.ceil(1.0D * plain.length / 64);
        byte[] chunk = new byte[plain.length + pageCnt];
        int page = 0;
        int off = 0;
        // 写入位置从 1 开始，每页之后空出 1 字节
        int pos = 1;

        outer:
        while (page < pageCnt) {
            int inPage = 0;

            while (inPage < 64) {
                // Stops as soon as the input runs out; the last data byte always lands on the
                // final index of chunk, so the array is exactly full.
                if (off == plain.length) {
                    break outer;
                }
                chunk[pos] = plain[off];
                ++inPage;
                ++pos;
                ++off;
            }
            ++page;
            ++pos;
        }

        // Only the AES call is timed; the log shows whole milliseconds followed by the leftover
        // nanoseconds.
        long startTime = System.nanoTime(); // 获取开始时间
        byte[] enData = aes.encrypt(aesKey, chunk, chunk.length);
        long endTime = System.nanoTime(); // 获取结束时间
        Logger.log("加密时间", (endTime - startTime) / 1000000 + "ms :" + (endTime - startTime) % 1000000);
        // The cipher length is stored as a 4-byte little-endian int after the reversed serial,
        // with headerPrefix in front: frame = {2, 0} + serial + length + cipher. A 112-byte cipher
        // gives the length bytes 112, 0, 0, 0.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(enData.length);
        byte[] header16 = ByteUtils.concat(serial, new byte[]{buffer.array()[0], buffer.array()[1], buffer.array()[2], buffer.array()[3]});
        byte[] frameHeader = ByteUtils.concat(headerPrefix, header16);
        return ByteUtils.concat(frameHeader, enData);
    }
    /**
     * 从帧中提取载荷。
     *
     * 规则：
     * 1. 丢弃前 11 字节  header
     * 2. 按第 9、10 字节声明的长度减 2 截取
     *
     * @param cipherText 帧数据
     * @return 载荷
     */
    public static byte[] extractPayload(byte[] cipherText) {
        // Frames of 19 bytes or fewer return null. Bytes 9–10 hold a length that counts
        // themselves, so length minus 2 payload bytes are taken from index 11; declared 30 yields
        // bytes 11–38. Copying past the end pads with zeros, and a declared value below 2 makes
        // copyOfRange throw.
        if (cipherText == null || cipherText.length <= 19) {
            return null;
        }
        return Arrays.copyOfRange(cipherText, 11, 11 + (ByteUtils.shortBytesToInt(new byte[]{cipherText[9], cipherText[10]})-2));
    }
    /**
     * 从 offset 起取最多 62 字节，填充成以 {64, 0} 开头的 64 字节块
     */
    public static byte[] chunkAt(byte[] data, int offset) {
        // Produces one 64-byte slot: the marker 64, 0, then up to 62 data bytes, zero-padded. For
        // example, 100 bytes at offset 62 copy the last 38 and leave 24 zeros. An offset past
        // data.length makes end negative, so only the two marker bytes and zeros come back.
        byte[] chunk = new byte[64];
        Arrays.fill(chunk, (byte) 0);
        int end = data.length - offset >= 62 ? 62 : data.length - offset;
        chunk[0] = 64;
        chunk[1] = 0;
        for (int i = 0; i < end; i++) {
            chunk[i + 2] = data[offset + i];
        }
        return chunk;
    }
    /** 解密帧：提取密文→AES 解 */
    public static byte[] decryptFrame(byte[] frame, AESUtils aes, byte[] key) {
        // Reads the cipher length at bytes 4–7 and decrypts exactly that many bytes from offset 8.
        // It then rewrites the length field with the plaintext length, so the returned header
        // describes the decrypted body; bytes past the declared length are dropped.
        byte[] plain = null;
        int len = ByteUtils.bytesToInt(new byte[]{frame[4], frame[5], frame[6], frame[7]});
        byte[] header = new byte[8];
        System.arraycopy(frame, 0, header, 0, 8);
        // A non-positive or oversized length skips decryption; plain stays null and is passed to
        // concat as null.
        if (len > 0 && len <= frame.length - 8) {
            byte[] cipher = new byte[len];
            System.arraycopy(frame, 8, cipher, 0, len);
            plain = aes.decrypt(key, cipher, cipher.length);
            len = plain.length;
            byte[] lenBytes = ByteUtils.intToBytes(len);
            System.arraycopy(lenBytes, 0, header, 4, lenBytes.length);
        }
        return ByteUtils.concat(header, plain);
    }
    /** RSA 解密：取 41 字节明文 */
    public static byte[] decryptRsaBlock(byte[] frame, RSAUtils rsa) {
        // Starts as 41 zero bytes. Any frame without type 1, 32 at bytes 2–3, or with a length
        // field out of range, gets all zeros rather than null; only frames under 100 bytes return
        // null.
        byte[] res = new byte[41];
        if (frame.length < 100) {
            return null;
        }
        // 判断是否为类型 0x0120 的 RSA 数据
        if (frame[2] == 1 && frame[3] == 32) {
            int len = ByteUtils.bytesToInt(new byte[]{frame[4], frame[5], frame[6], frame[7]});
            if (len > 0 && len <= frame.length - 8) {
                byte[] cipher = new byte[len];
                System.arraycopy(frame, 8, cipher, 0, len);
                byte[] plain = rsa.decryptByPrivateKey(cipher,
                        cipher.length);
                // A plaintext of any length other than 41 is replaced by zeros, so callers cannot
                // tell a wrong-length decrypt from a real zero block.
                if (plain.length != 41) {
                    Arrays.fill(res, (byte) 0);   // 长度不符时全 0
                } else {
                    System.arraycopy(plain, 0, res, 0, plain.length);
                }
            } else {
                Arrays.fill(res, (byte) 0);
            }
        }
        return res;
    }

    /**
     * 不分页，直接加密 plain 并拼接帧头
     */
    public static byte[] buildHeaderedFrame(String serialHex,
                                            byte[] plain,
                                            byte[] aesKey,
                                            AESUtils aes) {
        // Uses the same header layout as buildEncryptedPacket, {2, 0} + reversed serial +
        // little-endian cipher length. But plain is encrypted as given: it is not cut to a length
        // read from its first bytes and not split into 64-byte pages.
        if (plain == null) {
            return null;
        }

        byte[] serial = ByteUtils.hexToBytes(serialHex);
        ArrayUtils.reverse(serial);
        byte[] enData = aes.encrypt(aesKey, plain, plain.length);
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(enData.length);
        byte[] header16 = ByteUtils.concat(serial, new byte[]{buffer.array()[0], buffer.array()[1], buffer.array()[2], buffer.array()[3]});
        byte[] frameHeader = ByteUtils.concat(headerPrefix, header16);
        return ByteUtils.concat(frameHeader, enData);
    }

    /**
     * Takes the 64 bytes from index 9. A frame shorter than 73 bytes is zero-padded by
     * copyOfRange, and one shorter than 9 makes it throw.
     */
    public static byte[] sliceCommandBody(byte[] frame) {
        return Arrays.copyOfRange(frame, 9, 9 + 64);
    }
    public static byte[] buildLoggedFrame(String serialHex, byte[] commandBody, byte[] aesKey, AESUtils aes) {
        // Builds the same unpaged frame as buildHeaderedFrame, logging in hex the input with its
        // length, the cipher and the header.
        if (commandBody == null) {
            return null;
        }
        Logger.log("SENTER.DEVICE_LOG","分包之前的原始数据:"+ByteUtils.bytesToHex(commandBody)+String.format("%d", commandBody.length));
        byte[] serial = ByteUtils.hexToBytes(serialHex);
        ArrayUtils.reverse(serial);
        byte[] enData = aes.encrypt(aesKey, commandBody, commandBody.length);
        Logger.log("SENTER.DEVICE_LOG","加密之后:"+ByteUtils.bytesToHex(enData));
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(enData.length);
        byte[] header16 = ByteUtils.concat(serial, buffer.array());
        byte[] frameHeader = ByteUtils.concat(headerPrefix, header16);
        Logger.log("SENTER.DEVICE_LOG","分包之后frameheader:"+ByteUtils.bytesToHex(frameHeader));
        return ByteUtils.concat(frameHeader, enData);
    }
    public static byte[] extractByDeclaredLength(byte[] cipherText) {
        // Unlike extractPayload, the copy starts at the length field itself and the length is not
        // reduced by 2, so the result includes bytes 9–10; declared 20 returns bytes 9–28.
        return Arrays.copyOfRange(cipherText, 9, 9 + (ByteUtils.shortBytesToInt(new byte[]{cipherText[9], cipherText[10]})));
    }

    public static byte[] prependLength(byte[] bodyFrame) {
        // Prefixes a 2-byte little-endian total that counts itself, so a 10-byte body becomes {12,
        // 0, ...body}. Totals above 32767 wrap when cast to short.
        byte[] framed = new byte[bodyFrame.length+2];
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) (bodyFrame.length+2));
        framed[0] = buffer.array()[0];
        framed[1] = buffer.array()[1];
        System.arraycopy(bodyFrame, 0, framed,2, bodyFrame.length);
        return framed;
    }
    public static byte[] buildChunkedFrame(String serialHex, byte[] payload, byte[] aesKey, AESUtils aes) {
        if (payload == null) {
            return null;
        }
        // Lays the payload into 65-byte slots, the layout reassembleCard takes apart. Slot 0 is a
        // zero byte, the little-endian length payload+2, then 62 data bytes; every later slot is a
        // zero byte, then 64 data bytes.
        byte[] serial = ByteUtils.hexToBytes(serialHex);
        ArrayUtils.reverse(serial);
        // The slot count is the payload plus 3 leading bytes, divided by 65 and rounded up, and
        // the array gains one gap byte per slot. Example: 100 bytes give ceil(103/65) = 2 slots, a
        // 104-byte array and the length field 102, written {102, 0}.
        int logicalLen = (int) Math.ceil( 1.0D * (payload.length+2+1) / 65);
        logicalLen = payload.length+2 + logicalLen;
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // logicalLen minus the slot count is simply payload.length + 2: the payload plus its two
        // length bytes.
        buffer.putShort((short) (logicalLen-(int) Math.ceil( 1.0D * (payload.length+2+1) / 65)));
        byte[] dataLen = buffer.array();
        byte[] plain = new byte[logicalLen];
        plain[1] = dataLen[0];
        plain[2] = dataLen[1];
        int packetCount = (int) Math.ceil(1.0D * (payload.length+2 + 1) / 65);
        int src = 0;
        int dst = 3;

        // 首包 62 字节，其后每包 64 字节，包之间空出 1 字节
        outer:
        for (int i = 0; i < packetCount; ++i) {
            int j = 0;
            int max;
            if (i == 0) {
                max = 62;
                while (j < max) {
                    if (src == payload.length) {
                        break outer;
                    }
                    plain[dst] = payload[src];
                    ++j;
                    ++src;
                    ++dst;
                }
            } else {
                max = 64;
                while (j < max) {
                    if (src == payload.length) {
                        break outer;
                    }
                    plain[dst] = payload[src];
                    ++j;
                    ++src;
                    ++dst;
                }
            }
            // The skipped index stays zero and becomes the leading gap byte of the next slot.
            ++dst;
        }

        // The header built next matches the other builders; both the header and the unencrypted
        // slot layout are logged in hex.
        byte[] enData = aes.encrypt(aesKey, plain, plain.length);
        buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(enData.length);
        byte[] header16 = ByteUtils.concat(serial, buffer.array());
        byte[] frameHeader = ByteUtils.concat(headerPrefix, header16);
        Logger.log("SENTER.DEVICE_LOG","分包之后frameheader:"+ByteUtils.bytesToHex(frameHeader));
        Logger.log("SENTER.DEVICE_LOG","分包之后:"+ByteUtils.bytesToHex(plain));
        return ByteUtils.concat(frameHeader, enData);
    }
    public static int getLengthField(byte[] cipherText) {
        // Null and empty both give 0; a 1-byte array reaches the read of index 1 and throws.
        if( cipherText == null){
            return 0;
        }else if(cipherText.length == 0){
            return 0;
        }
        return ByteUtils.shortBytesToInt(new byte[]{cipherText[0], cipherText[1]});
    }
    public static byte[] trimToDeclaredLength(byte[] firstPacket) {
        if(firstPacket == null)
            return null;
        // The declared length is clamped to 0..firstPacket.length, so a value larger than the
        // array returns the whole array: declared 500 on a 300-byte packet copies 300 bytes.
        int realLen = ByteUtils.shortBytesToInt(new byte[]{firstPacket[0], firstPacket[1]});
        realLen = Math.max(0, Math.min(realLen, firstPacket.length));
        byte[] trimmed = new byte[realLen];
        System.arraycopy(firstPacket, 0, trimmed, 0, realLen);
        return trimmed;
    }

    public static byte[] padFrame(byte[] body) {
        Logger.log("SENTER.DEVICE_LOG","填充前:"+ByteUtils.bytesToHex(body));
        // Always returns 64 bytes: the little-endian body.length + 2, the body, then zeros, so a
        // 10-byte body starts {12, 0}. A body over 62 bytes makes arraycopy throw.
        byte[] plain = new byte[64];
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) (body.length+2));
        byte[] dataLen = buffer.array();
        plain[0] = dataLen[0];
        plain[1] = dataLen[1];
        System.arraycopy(body, 0, plain, 2, body.length);
        Logger.log("SENTER.DEVICE_LOG","填充后:"+ByteUtils.bytesToHex(plain));
        return plain;
    }
    /**
     * 检查应答帧状态
     * AA 类：resp[20] 为 0x9F/0x90 时返回 false，其余返回 true
     * 已知业务码（0x0120 等）：记录日志后返回 false
     */
    public static boolean checkStatus(byte[] resp) {
        // Null responses and responses of at most 3 bytes skip every check and reach the final
        // return true.
        boolean ret = false;
        if (resp != null && resp.length > 3) {
            // 1. AA 类普通回包
            if (resp.length > 19) {
                if (resp[11] == -86
                        && resp[12] == -86
                        && resp[13] == -86
                        && resp[14] == -106
                        && resp[15] == 105) {
                    // A 20-byte response has no byte 20 and counts as true; longer ones are false
                    // only when byte 20 is 0x9F or 0x90.
                    if (resp.length > 20) {
                        ret = (resp[20] == -97       // 0x9F
                                || resp[20] == -112) // 0x90
                                ? false : true;
                    } else {
                        ret = true;
                    }
                    return ret;
                } else {
                    // Without the marker, the type at bytes 2–3 decides. A listed type is logged
                    // by name, but ret is still false, so every path here returns false.
                    String msg = null;
                    if (resp[2] == 1 && resp[3] == 32) {
                        msg = "0120";
                    } else if (resp[2] == 5 && resp[3] == 16) {
                        msg = "0510";
                    } else if (resp[2] == 3 && resp[3] == 32) {
                        msg = "0320";
                    } else if (resp[2] == 3 && resp[3] == 48) {
                        msg = "0330";
                    } else if (resp[2] == 5 && resp[3] == 48) {
                        msg = "0530";
                    } else if (resp[2] == 7 && resp[3] == 48) {
                        msg = "0730";
                    } else if (resp[2] == 9 && resp[3] == 48) {
                        msg = "0930";
                    } else {
                        return false;
                    }
                    Logger.log("SENTER.DEVICE_LOG", msg);
                    return ret;
                }
            } else {
                // 2. 短回包（长度不超过 19）
                String msg = null;
                if (resp[2] == 1 && resp[3] == 32) {
                    msg = "0120-";
                } else if (resp[2] == 3 && resp[3] == 32) {
                    msg = "0320-";
                } else if (resp[2] == 3 && resp[3] == 48) {
                    msg = "0330-";
                } else if (resp[2] == 5 && resp[3] == 48) {
                    msg = "0530-";
                } else if (resp[2] == 7 && resp[3] == 48) {
                    msg = "0730-";
                } else if (resp[2] == 9 && resp[3] == 48) {
                    msg = "0930-";
                } else {
                    return false;
                }
                Logger.log("SENTER.DEVICE_LOG", msg);
                return ret;
            }
        }
                return true;


    }
    /** 判断帧前两字节是否为 0x01 0x20 */
    public static boolean isRequestType(byte[] resp) {
        // Tests offsets 0 and 1, not bytes 2–3 where checkStatus and decryptRsaBlock look for the
        // same 1, 32 pair; an array shorter than 2 throws.
        return resp[0] == 1 && resp[1] == 32;
    }
    /**
     * 拆读卡逻辑： byte[1]/byte[2] 转成 short 指明“卡内容总长度”
     * 连续 5 个 0xAA 或 0xBB 为结束标记
     */
    public static byte[] reassembleCard(byte[] body) {
        // Reads the signed little-endian length from bytes 1–2, where buildChunkedFrame writes it.
        // The output holds len - 2 bytes, so len below 2 gives a negative size and throws.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(body[1]);
        buffer.put(body[2]);
        int len = buffer.getShort(0);
        // 扫描结束标记，未找到时为 0
        int end;
        // Scans from index len for five 0xAA or five 0xBB bytes. If none starts before body.length
        // - 4, end becomes 0 and the whole body is treated as slots.
        for (end = len; ; ++end) {
            if (end + 4 >= body.length) {
                end = 0;
                break;
            }
            if ((body[end] == -86 && body[end + 1] == -86
                    && body[end + 2] == -86 && body[end + 3] == -86 && body[end + 4] == -86)
                    || (body[end] == -69 && body[end + 1] == -69
                    && body[end + 2] == -69 && body[end + 3] == -69 && body[end + 4] == -69)) {
                break;
            }
        }
        // The slot count is the covered length divided by 65 and rounded up, so 104 bytes give 2.
        int cardLenRound1 = end != 0 ? end : body.length;
        int packetCount = cardLenRound1 / 65;
        if (cardLenRound1 % 65 > 0) {
            packetCount++;
        }
        Logger.log("SENTER.DEVICE_LOG", "card_length:"+String.format("%d", len) +
                "chunk_data:"+String.format("%d", body.length)+
                "index:"+String.format("%d", packetCount));
        // Undoes buildChunkedFrame: from index 3, take 62 bytes, skip one gap byte, then take 64
        // per slot, stopping once len - 2 bytes are copied. For len 102 in a 104-byte body, this
        // copies 3–64 and 66–103 into a 100-byte array.
        int offset = len - 2;
        byte[] chunk = new byte[offset];
        int dst = 0;
        int src = 3;

        for (int i = 0; i < packetCount; ++i) {
            int j = 0;
            int max;
            if (i == 0) {
                max = 62;
                while (j < max && dst != offset) {
                    chunk[dst] = body[src];
                    ++j;
                    ++dst;
                    ++src;
                }
            } else {
                max = 64;
                while (j < max && dst != offset) {
                    chunk[dst] = body[src];
                    ++j;
                    ++dst;
                    ++src;
                }
            }
            ++src;
        }
        // When a marker was found, the bytes from the marker to the end of the body are appended
        // after the payload, as long as end plus the slot count is still short of body.length.
        if( cardLenRound1 != 0 && packetCount+cardLenRound1 < body.length){
            byte[] remains = Arrays.copyOfRange(body,cardLenRound1,body.length);
            chunk =  ByteUtils.concat(chunk,remains);
        }

        return chunk;
    }
    /**
     * 去掉 2 字节长度头，按声明长度返回内容。
     *
     * @param resp 硬件返回的完整帧
     * @return 长度头之后的数据
     */
    public static byte[] extractBodyFromHeader(byte[] resp) {
        if (resp == null && resp.length > 8) {
            return null;
        }
        // The declared length counts the two header bytes, so the slice runs from 2 up to, but not
        // including, that index. A frame from prependLength of a 10-byte body gives back those 10
        // bytes.
        return Arrays.copyOfRange(resp, 2, ByteUtils.shortBytesToInt(new byte[]{resp[0], resp[1]}));
    }

    public static byte[] extractSerialField(byte[] resp) {
        if (resp == null && resp.length > 8) {
            return null;
        }
        // A fixed 16-byte slice at 2–17; shorter inputs are zero-padded by copyOfRange.
        return Arrays.copyOfRange(resp, 2,18);
    }

    public static byte[] extractHeader16(byte[] resp) {
        if (resp == null && resp.length > 8) {
            return null;
        }
        // The first 16 bytes, zero-padded if the input is shorter.
        return Arrays.copyOfRange(resp, 0,16);
    }
    public static byte[] trimAndLogResponse(byte[] resp) {
        if(resp == null){
            return null;
        }
        // Does the same clamped trim as trimToDeclaredLength, then logs the result in hex with its
        // length.
        int realLen = ByteUtils.shortBytesToInt(new byte[]{resp[0],resp[1]});
        realLen = Math.max(0, Math.min(realLen, resp.length));
        byte[] chunk = new byte[realLen];
        System.arraycopy(resp,0,chunk,0,realLen);
        Logger.log("写卡返回,去0: ", ByteUtils.bytesToHex(chunk) + String.format("total_length=%d",realLen));
        return chunk;
    }
    /**
     * 解析身份证属性
     */
    public static IdentityCard parseIdentityCard(byte[] body) {
        // Reads fixed UTF-16LE fields, two bytes per character: name 14–43, sex 44–45, nation
        // 46–49, birthday 50–65, address 66–135, number 136–171, signedBy 172–201, start date
        // 202–217, end date 218–233. So body needs at least 234 bytes, and strings are not
        // trimmed.
        IdentityCard identityCard = new IdentityCard();
        byte[] byte_name = new byte[30];
        for (int i = 0; i < 30; i++) {
            byte_name[i] = body[i + 14];
        }
        String name = "";
        try {
            name = new String(byte_name, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        identityCard.name = name;
        byte[] byte_sex = new byte[2];
        for (int i = 0; i < 2; i++) {
            byte_sex[i] = body[i + 44];
        }
        String sex = "";
        try {
            sex = new String(byte_sex, "UTF-16LE");
            // A sex digit of 1 maps to 男 and any other number to 女. A non-numeric character throws
            // NumberFormatException, which the catch for UnsupportedEncodingException does not
            // handle.
            if (Integer.parseInt(sex) == 1) {
                sex = "男";
            } else {
                sex = "女";
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        identityCard.sex = sex;

        byte[] byte_nation = new byte[4];
        for (int i = 0; i < 4; i++) {
            byte_nation[i] = body[i + 46];
        }
        String nation = "";
        try {
            nation = new String(byte_nation, "UTF-16LE");
            // The two characters are parsed as a number, so "01" selects case 1 and unlisted codes
            // leave an empty string. The labels 01–07 are octal literals but equal their decimal
            // values.
            switch (Integer.parseInt(nation)) {
                case 01:
                    nation = "汉";
                    break;
                case 02:
                    nation = "蒙古";
                    break;
                case 03:
                    nation = "回";
                    break;
                case 04:
                    nation = "藏";
                    break;
                case 05:
                    nation = "维吾尔";
                    break;
                case 06:
                    nation = "苗";
                    break;
                case 07:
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
                    nation = "";
                    break;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        identityCard.ehtnic = nation;
        byte[] byte_birthday = new byte[16];
        for (int i = 0; i < 16; i++) {
            byte_birthday[i] = body[i + 50];
        }
        String birthday = "";
        try {
            birthday = new String(byte_birthday, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        identityCard.birthday = birthday;
        byte[] byte_address = new byte[70];
        for (int i = 0; i < 70; i++) {
            byte_address[i] = body[i + 66];
        }
        String address = "";
        try {
            address = new String(byte_address, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        identityCard.address = address;
        byte[] byte_idcard = new byte[36];
        for (int i = 0; i < 36; i++) {
            byte_idcard[i] = body[i + 136];
        }
        String id_card = "";
        try {
            id_card = new String(byte_idcard, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        identityCard.number = id_card;
        byte[] byte_licence = new byte[30];
        for (int i = 0; i < 30; i++) {
            byte_licence[i] = body[i + 172];
        }
        String licence = "";
        try {
            licence = new String(byte_licence, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        identityCard.signedBy = licence;
        byte[] byte_effectivedate = new byte[16];
        for (int i = 0; i < 16; i++) {
            byte_effectivedate[i] = body[i + 202];
        }
        String effectivedate = "";
        try {
            effectivedate = new String(byte_effectivedate, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        identityCard.startDate = effectivedate;
        byte[] byte_timelimit = new byte[16];
        for (int i = 0; i < 16; i++) {
            byte_timelimit[i] = body[i + 218];
        }
        String timelimit = "";
        try {
            timelimit = new String(byte_timelimit, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        identityCard.endDate = timelimit;
        return identityCard;
    }
    /**
     * 从硬件回包里提取**密文帧**（去掉前 8 字节结构头后的载荷）。
     *
     * @param resp 硬件返回的完整回包
     * @return 纯密文载荷；声明长度不大于 0 或超出回包长度时返回 null
     */
    public static byte[] extractEncryptedPayload(byte[] resp) {
        byte[] body = null;
        // Uses the same offsets as decryptFrame: the length at bytes 4–7, the data from index 8.
        // Bytes past the declared length are dropped.
        int len = ByteUtils.bytesToInt(new byte[]{resp[4], resp[5], resp[6], resp[7]});
        if (len > 0 && len <= resp.length - 8) {
            body = new byte[len];
            System.arraycopy(resp, 8, body, 0, len);
        }
        return body;
    }
    public static boolean isTypeFive(byte[] body) {
        // Reads bytes 2–3 without a length check, so arrays shorter than 4 throw.
        return body[2] == 5 && body[3] == 16;
    }
    /**
     * 若包是 Type=0x0510，把第 8 字节起的内容当**字符串**读出来
     */
    public static String decodeText(byte[] body) {
        String msg = "";
        // Uses the same 5, 16 test as isTypeFive. The text is decoded with the platform default
        // charset, and any other type gives an empty string.
        if (body[2] == 5 && body[3] == 16) {
            byte[] textBytes = Arrays.copyOfRange(body, 8, body.length);
            msg = new String(textBytes);
        }
        return msg;
    }
    public static byte[] extractHeader9(byte[] bccid) {
        // With extractBodyAfterHeader, splits an array at index 9 so that every byte lands in
        // exactly one of the two results.
        return Arrays.copyOfRange(bccid,0, 9);
    }

    public static byte[] extractBodyAfterHeader(byte[] bccid) {
        // Throws when bccid is shorter than 9 bytes.
        return Arrays.copyOfRange(bccid,9,bccid.length);
    }

    public static byte[] buildShortPollRequest(byte[] token) {
        // Fills a fixed 22-byte layout: 22 at byte 0, the five-byte marker at 2–6, set values at
        // bytes 8, 9 and 11, and the first 9 token bytes at 12–20, with byte 21 left zero. The
        // token must have at least 9 bytes.
        byte[] resp = new byte[22];
        resp[0] = 22;
        resp[2] = -86;
        resp[3] = -86;
        resp[4] = -86;
        resp[5] = -106;
        resp[6] = 105;
        resp[8] = 13;
        resp[9] = 2;
        resp[11] = -1;
        System.arraycopy(token, 0, resp, 12, 9);
        return resp;
    }

    public static byte[] buildLongPollRequest(byte[] token) {
        // Has the same 22 filled bytes as buildShortPollRequest, including the 22 at byte 0, but
        // zero-padded to 64.
        byte[] resp = new byte[64];
        resp[0] = 22;
        resp[2] = -86;
        resp[3] = -86;
        resp[4] = -86;
        resp[5] = -106;
        resp[6] = 105;
        resp[8] = 13;
        resp[9] = 2;
        resp[11] = -1;
        System.arraycopy(token, 0, resp, 12, 9);
        return resp;
    }
    public static boolean hasNonZeroPrefix(byte[] blob) {
        // Scans exactly the first 160 bytes; a shorter array that is all zero up to its end
        // throws.
        for (int i = 0; i < 160; ++i) {
            if (blob[i] != 0) {
                return true;
            }
        }
        return false;
    }
    public static boolean isNoCardResponse(byte[] resp) {
        // Matches only the three-byte failure value returned by readResponse.
        return resp.length == 3 && resp[0] == -1 && resp[1] == -1 && resp[2] == -1;
    }
    public static String decodeCcidHex(byte[] bccid) {
        // cardLen counts from the start of bccid. The data is bytes 2 to cardLen - 3, and the last
        // two declared bytes must be 0x90, 0x00, or an empty string is returned.
        int cardLen = ByteUtils.shortBytesToInt(new byte[]{bccid[0], bccid[1]});
        byte[] ccid = Arrays.copyOfRange(bccid, 2, cardLen - 2);
        Logger.log("SENTER.DEVICE_LOG","bccid:" + ByteUtils.bytesToHex(ccid));
        String strCCID = "";
        if (bccid[cardLen - 2] == -112 && bccid[cardLen - 1] == 0) {
            // 每字节高低半字节互换
            for (int i = 0; i < ccid.length; ++i) {
                String hex = String.format("%02X", ccid[i]);
                String high = hex.substring(0, 1);
                String low = hex.substring(1, 2);
                strCCID += low;
                strCCID += high;
            }
        }
        Logger.log("SENTER.DEVICE_LOG","strCCID:" + strCCID);
        return strCCID;
    }
    public static byte[] buildRequest(byte[] data) {
        // Builds inside-out: body = {6, 0, -1} + data + one zero byte, then a 2-byte body length,
        // the marker in front, and finally shortToBytes of the total length. Five data bytes give
        // a 9-byte body, 16 bytes after the marker, and an 18-byte frame whose prefix holds 18.
        byte[] marker = new byte[]{-86, -86, -86, -106, 105};
        byte[] header = new byte[3];
        header[0] = 6;
        header[2] = -1;
        byte[] body = new byte[1];
        body = ByteUtils.concat(ByteUtils.concat(header, data), body);
        byte[] lenBytes = ByteUtils.shortToBytes(body.length);
        byte[] frame = ByteUtils.concat(lenBytes, body);
        // Swapping the two bytes gives the inner length the opposite byte order from the outer
        // prefix added below.
        frame[0] = lenBytes[1];
        frame[1] = lenBytes[0];
        frame = ByteUtils.concat(marker, frame);
        frame = ByteUtils.concat(ByteUtils.shortToBytes(frame.length + 2), frame);
        Logger.log("SENTER.DEVICE_LOG","请求:" + ByteUtils.bytesToHex(frame));
        return frame;
    }
}
