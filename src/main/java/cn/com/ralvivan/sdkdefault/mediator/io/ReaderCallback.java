package cn.com.ralvivan.sdkdefault.mediator.io;

import android.os.Message;
import android.util.Base64;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.common.util.ByteUtils;
import cn.com.ralvivan.sdkdefault.core.transport.ConnectionState;
import cn.com.ralvivan.sdkdefault.helper.SenterFrameCodec;
import cn.com.ralvivan.sdkdefault.transport.ConnectionListener;

import java.util.Arrays;

/**
 * The USB-OTG twin of DeviceResponseHandler: takes the decode server's frames for a
 * NfcDeviceHandler, relays the card commands to the reader over UsbTransport and answers the server,
 * then posts the card (30000003) and its photo (40000004). Failures post 10002 (reader/card),
 * 10003 (server/SAM) or 90000008 (refused).
 */
class ReaderCallback implements ConnectionListener {
    private final NfcDeviceHandler handler;

    ReaderCallback(NfcDeviceHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onDataReceived(byte[] data) {
        handler.sendOrderMessage(true);
        if (SenterFrameCodec.isRequestType(data)) {
            post(40000004, Arrays.copyOfRange(data, 6, data.length));
            return;
        }
        if (data[2] == 1 && data[3] == 32) {
            byte[] rsaBlock = SenterFrameCodec.decryptRsaBlock(data, handler.rsaUtils);
            if (rsaBlock == null) {
                post(10003, null);
                return;
            }
            handler.sessionKey = SenterFrameCodec.extractBodyAfterHeader(rsaBlock);
            handler.terminalId = SenterFrameCodec.extractHeader9(rsaBlock);
            byte[] proof = transfer(SenterFrameCodec.buildShortPollRequest(handler.terminalId));
            if (proof == null) {
                post(10002, null);
                return;
            }
            handler.lastResponse = SenterFrameCodec.extractBodyFromHeader(proof);
            if (!handler.buildAppInfoPacket()) {
                post(10002, null);
                return;
            }
            send(handler.outboundPacket);
            return;
        }
        byte[] decoded = handler.unpackResponse(data);
        if (decoded == null) {
            post(10003, null);
            return;
        }
        if (SenterFrameCodec.checkStatus(decoded)) {
            post(10003, Byte.valueOf(decoded[18]));
            return;
        }
        if (is(decoded, 3, 32) && decoded[8] == 1) {
            byte[] replies = null;
            byte[] reply = null;
            for (byte[] command : new byte[][]{SenterFrameCodec.cancelCommand, SenterFrameCodec.authRequest,
                    SenterFrameCodec.readCardCommand, SenterFrameCodec.selectCommand}) {
                reply = transfer(SenterFrameCodec.prependLength(command));
                if (reply == null) {
                    post(10002, "card error");
                    return;
                }
                replies = ByteUtils.concat(replies, reply);
            }
            handler.cipherIv = SenterFrameCodec.extractSerialField(reply);
            send(SenterFrameCodec.buildHeaderedFrame("1000", replies, handler.sessionKey, handler.aesUtils));
        } else if (is(decoded, 2, 16)) {
            if (decoded[11] == 0 && (decoded[12] == -120 || decoded[12] == -124)) {
                byte[] reply = transfer(decoded[12] == -124 ? SenterFrameCodec.resetCommand
                        : SenterFrameCodec.extractByDeclaredLength(decoded));
                if (reply == null) {
                    post(10002, null);
                    return;
                }
                send(SenterFrameCodec.buildEncryptedPacket("1001", reply, handler.sessionKey, handler.aesUtils));
            } else if (decoded[11] == 0 && decoded[12] == -126) {
                byte[] reply = transfer(SenterFrameCodec.extractByDeclaredLength(decoded));
                handler.tokenReady = reply != null && reply.length >= 4 && reply[reply.length - 2] == (byte) 0x90
                        && reply[reply.length - 1] == 0 && new FileChecker(handler.connection).check();
                if (!handler.tokenReady) {
                    post(10002, null);
                    return;
                }
                send(SenterFrameCodec.buildHeaderedFrame("3002", handler.connection.getApdu(0), handler.sessionKey, handler.aesUtils));
            }
        } else if (is(decoded, 3, 48)) {
            send(SenterFrameCodec.buildHeaderedFrame("3004", handler.connection.getApdu(1), handler.sessionKey, handler.aesUtils));
        } else if (is(decoded, 5, 48)) {
            send(SenterFrameCodec.buildHeaderedFrame("3006", handler.connection.getApdu(2), handler.sessionKey, handler.aesUtils));
        } else if (is(decoded, 7, 48) && SenterFrameCodec.hasNonZeroPrefix(handler.connection.getApdu(3))) {
            send(SenterFrameCodec.buildHeaderedFrame("3008", handler.connection.getApdu(3), handler.sessionKey, handler.aesUtils));
        } else if (is(decoded, 7, 48) || is(decoded, 9, 48)) {
            handler.cardReady = true;
            send(SenterFrameCodec.encryptFrame(handler.aesUtils, handler.sessionKey, SenterFrameCodec.tagPrefix, SenterFrameCodec.verifyCommand));
        } else if (is(decoded, 3, 32) && decoded[8] == 0) {
            post(90000008, null);
        } else {
            if (is(decoded, 5, 16)) {
                handler.serverMessage = SenterFrameCodec.decodeText(decoded);
            }
            if (decoded.length > 1024) {
                readCard(decoded);
            }
        }
    }

    /** The card text, photo and trailer of the server's last frame. */
    private void readCard(byte[] decoded) {
        handler.orderTimes = 50;
        handler.sendOrderMessage(false);
        byte[] cardData = SenterFrameCodec.reassembleCard(SenterFrameCodec.extractEncryptedPayload(decoded));
        int textLength = cardData.length < 14 ? 0 : ((cardData[10] & 0xFF) << 8) + (cardData[11] & 0xFF);
        int photoLength = cardData.length < 14 ? 0 : ((cardData[12] & 0xFF) << 8) + (cardData[13] & 0xFF);
        if (cardData.length < 14 || cardData.length < 14 + textLength + photoLength) {
            post(10002, null);
            return;
        }
        byte[] text = Arrays.copyOfRange(cardData, 14, 14 + textLength);
        IdentityCard card = SenterFrameCodec.parseIdentityCard(cardData);
        card.DN = ByteUtils.toText(handler.cipherIv);
        card.SAMID = handler.serverMessage;
        card.originalBytes = text;
        card.originalString = Base64.encodeToString(text, Base64.NO_WRAP);
        handler.closeChannel();
        card.picwlt = Arrays.copyOfRange(cardData, 14 + textLength, 14 + textLength + photoLength);
        card.checkcode = card.Uuid = card.TimeTag = card.SignStr = "";
        int at = 14 + textLength + photoLength + 1;
        if (marker(cardData, at, -86) && cardData.length >= at + 37) {
            card.checkcode = new String(Arrays.copyOfRange(cardData, at + 5, at + 37));
        } else if (marker(cardData, at, -69)) {
            String[] fields = new String[3];
            for (int i = 0, p = at + 5; i < 3 && p + 2 <= cardData.length; i++) {
                int n = ByteUtils.bytesToInt(new byte[]{cardData[p], cardData[p + 1]});
                fields[i] = new String(Arrays.copyOfRange(cardData, p + 2, Math.min(cardData.length, p + 2 + n)));
                p += 2 + n;
            }
            card.Uuid = fields[0];
            card.TimeTag = fields[1];
            card.SignStr = fields[2];
        }
        post(30000003, card);
        handler.decodePhoto(card.picwlt);
        handler.closeUsbLink();
    }

    private static boolean marker(byte[] data, int at, int b) {
        if (data.length < at + 5) {
            return false;
        }
        for (int i = at; i < at + 5; i++) {
            if (data[i] != b) {
                return false;
            }
        }
        return true;
    }

    private static boolean is(byte[] decoded, int a, int b) {
        return decoded[2] == a && decoded[3] == b;
    }

    /** The reader's reply trimmed to its length, or null when the USB link failed. */
    private byte[] transfer(byte[] frame) {
        byte[] reply = SenterFrameCodec.trimAndLogResponse(handler.connection.transceive(frame));
        return handler.connection.getState() == ConnectionState.CLOSE ? null : reply;
    }

    private void send(byte[] packet) {
        if (handler.channel != null && handler.channel.send(packet)) {
            post(90000001, null);
        } else {
            post(10003, null);
        }
    }

    private void post(int what, Object obj) {
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        handler.workHandler.sendMessage(message);
    }
}
