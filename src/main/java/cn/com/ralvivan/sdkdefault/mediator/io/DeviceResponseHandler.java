/*
 * Routes each frame that the device connection passes to onDataReceived. It relays commands
 * between the card reader connection and a network channel, and turns a large decoded frame into
 * an IdentityCard posted to the worker's handler. Frames are classified by header bytes: an
 * all-0xFF triple, a request frame, an RSA-wrapped frame (bytes 2–3 = 01 20) that sets up the
 * session key, and decoded frames dispatched on bytes 2, 3, 8, 11 and 12. All state is shared
 * through BluetoothWorker fields, so frame order matters: the RSA frame sets aesKey and
 * serialNumber, the 03 20 exchange sets ivBytes, and 05 10 sets cardText before card data is
 * assembled. A failed step usually writes idCardTemplate to the connection and posts 10002 or
 * 10003, while a successful relay posts 90000001.
 */
package cn.com.ralvivan.sdkdefault.mediator.io;

import android.os.Message;
import android.util.Base64;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.common.util.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.SenterFrameCodec;
import cn.com.ralvivan.sdkdefault.transport.ConnectionListener;

import java.util.Arrays;

/**
 * Implements the ConnectionListener callback for BluetoothWorker. It keeps no state besides the
 * worker reference and reads and writes the worker's fields directly.
 */
class DeviceResponseHandler implements ConnectionListener {
    /**
     * The handler records connection write results in this worker's lastResult and posts all of
     * its outcomes through the worker's workHandler.
     */
    private BluetoothWorker mediator;

    DeviceResponseHandler(BluetoothWorker mediator) {
        this.mediator = mediator;
    }

    /**
     * The checks run in a fixed order, and each recognised frame either returns early or falls
     * through to the shared card-data tail at the end. The RSA branch leaves decoded null, so only
     * frames that went through decodePacket can reach card parsing, and only when the decoded
     * frame is longer than 1024 bytes. A branch whose channel send returns false posts nothing and
     * falls through to that size check.
     */
    @Override
    public final void onDataReceived(byte[] data) {
        // Every frame advances the progress report (capped at 96) before any routing.
        BluetoothWorker.sendOrder(this.mediator, true);
        // A three-byte frame of 0xFF bytes (-1 as signed Java bytes) is answered with
        // idCardTemplate and message 10002. The length test comes first, so the three index reads
        // cannot go out of bounds.
        if (data.length == 3 && data[0] == -1 && data[1] == -1 && data[2] == -1) {
            Logger.log("SENTER.DEVICE_LOG", "ff ff ff ");
            if (this.mediator.connection != null) {
                // The write result is kept in lastResult, which later branches compare against
                // 248.
                this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
            }

            this.mediator.workHandler.sendEmptyMessage(10002);
            return;
        }

        // For a request frame the first six header bytes are dropped and the rest is posted as
        // message 40000004. A 10-byte frame, for instance, yields a 4-byte body copied from
        // indices 6 to 9.
        if (SenterFrameCodec.isRequestType(data)) {
            byte[] requestBody = Arrays.copyOfRange(data, 6, data.length);
            Message message = new Message();
            message.what = 40000004;
            message.obj = requestBody;
            this.mediator.workHandler.sendMessage(message);
            return;
        }

        byte[] decoded;
        // Bytes 2 and 3 equal to 01 20 mark a frame that is decrypted with the worker's rsa object
        // instead of decodePacket.
        if (data[2] == 1 && data[3] == 32) {
            byte[] rsaBlock = SenterFrameCodec.decryptRsaBlock(data, this.mediator.rsa);
            // A null block means the RSA step produced nothing, and this path posts 10003 instead
            // of 10002.
            if (rsaBlock == null) {
                if (this.mediator.connection != null) {
                    this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                }

                this.mediator.workHandler.sendEmptyMessage(10003);
                return;
            }

            // The decrypted block supplies the aesKey that each later frame-building and
            // encryptFrame call in this handler uses, so this frame has to be handled before any
            // relay branch below.
            this.mediator.aesKey = SenterFrameCodec.extractBodyAfterHeader(rsaBlock);
            this.mediator.serialNumber = SenterFrameCodec.extractHeader9(rsaBlock);
            // The poll request is built from the serialNumber just extracted.
            byte[] pollRequest = SenterFrameCodec.buildShortPollRequest(this.mediator.serialNumber);
            // Presetting lastResult to 248 makes a null connection take the same path as a write
            // that returned 248.
            this.mediator.lastResult = 248;
            if (this.mediator.connection != null) {
                this.mediator.lastResult = this.mediator.connection.write(pollRequest);
            }

            if (this.mediator.lastResult == 248) {
                if (this.mediator.connection != null) {
                    this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                }

                this.mediator.workHandler.sendEmptyMessage(10002);
                return;
            }

            // The reply is read from the same connection right after the poll request was written.
            byte[] serverRound = SenterFrameCodec.readResponse(this.mediator.connection);
            Logger.log("SENTER.DEVICE_LOG", "getServerRound:" + serverRound.length + " bytes");
            if (BluetoothWorker.checkFfResponse(this.mediator, serverRound)) {
                if (this.mediator.connection != null) {
                    this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                }

                this.mediator.workHandler.sendEmptyMessage(10002);
                return;
            }

            this.mediator.rootResponse = SenterFrameCodec.extractBodyFromHeader(serverRound);
            Logger.log("SENTER.DEVICE_LOG", "otgDeviceAES:" + (this.mediator.rootResponse != null
                    ? this.mediator.rootResponse.length + " bytes" : "null"));
            // A rootResponse whose last byte is zero ends the round with 10002, but unlike the
            // other failure paths here it does not write idCardTemplate.
            if (this.mediator.rootResponse != null && this.mediator.rootResponse[this.mediator.rootResponse.length - 1] == 0) {
                this.mediator.workHandler.sendEmptyMessage(10002);
                return;
            }

            // buildSessionPacket must succeed before mediator.packetBuffer is sent on the channel
            // in the next step, and a false return aborts before anything reaches the network.
            if (!BluetoothWorker.buildSessionPacket(this.mediator)) {
                if (this.mediator.connection != null) {
                    this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                }

                this.mediator.workHandler.sendEmptyMessage(10002);
                return;
            }

            if (this.mediator.channel.send(this.mediator.packetBuffer)) {
                if (this.mediator.connection != null) {
                    this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                }

                this.mediator.workHandler.sendEmptyMessage(90000001);
                return;
            }

            // A failed channel send lands here. The null value keeps the card-parsing tail from
            // running, so the method ends without writing or posting anything.
            decoded = null;
        } else {
            // Every frame other than the three kinds above is decoded by the worker, and all
            // branches below read header bytes of the decoded array, not of the raw frame.
            decoded = this.mediator.decodePacket(data);
            Logger.log("SENTER.DEVICE_LOG", "解密数据:" + ByteUtils.bytesToHex(decoded));
            // When checkStatus flags the decoded frame, the command extracted by declared length
            // is echoed to the connection instead of idCardTemplate. In this case lastResult is
            // not updated, and byte 18 of the decoded frame is boxed into the 10003 message.
            if (SenterFrameCodec.checkStatus(decoded)) {
                Logger.log("SENTER.STAGE_LOG", "sam error----");
                if (this.mediator.connection != null) {
                    this.mediator.connection.write(SenterFrameCodec.extractByDeclaredLength(decoded));
                }

                Message message = new Message();
                message.what = 10003;
                message.obj = decoded[18];
                this.mediator.workHandler.sendMessage(message);
                return;
            }

            // Frame 03 20 with byte 8 set to 1 runs four exchanges with the card in a fixed order:
            // cancel, authentication request, read-card command and select. Each command gets
            // prependLength and is written, and its reply is read and checked with checkFfResponse
            // before the next one starts. Any failed write or flagged reply aborts with 10002.
            if (decoded[2] == 3 && decoded[3] == 32 && decoded[8] == 1) {
                Logger.log("SENTER.DEVICE_LOG", "03 32");
                // As above, 248 is preset so a missing connection counts as a failed write.
                this.mediator.lastResult = 248;
                if (this.mediator.connection != null) {
                    this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.prependLength(SenterFrameCodec.cancelCommand));
                }

                if (this.mediator.lastResult == 248) {
                    if (this.mediator.connection != null) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                    }

                    this.mediator.workHandler.sendEmptyMessage(10002);
                    return;
                }

                byte[] cancelResponse = SenterFrameCodec.readResponse(this.mediator.connection);
                if (BluetoothWorker.checkFfResponse(this.mediator, cancelResponse)) {
                    if (this.mediator.connection != null) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                    }

                    this.mediator.workHandler.sendEmptyMessage(10002);
                    return;
                }

                this.mediator.lastResult = 248;
                if (this.mediator.connection != null) {
                    this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.prependLength(SenterFrameCodec.authRequest));
                }

                if (this.mediator.lastResult == 248) {
                    if (this.mediator.connection != null) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                    }

                    this.mediator.workHandler.sendEmptyMessage(10002);
                    return;
                }

                byte[] authResponse = SenterFrameCodec.readResponse(this.mediator.connection);
                if (BluetoothWorker.checkFfResponse(this.mediator, authResponse)) {
                    if (this.mediator.connection != null) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                    }

                    this.mediator.workHandler.sendEmptyMessage(10002);
                    return;
                }

                this.mediator.lastResult = 248;
                if (this.mediator.connection != null) {
                    this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.prependLength(SenterFrameCodec.readCardCommand));
                }

                if (this.mediator.lastResult == 248) {
                    if (this.mediator.connection != null) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                    }

                    this.mediator.workHandler.sendEmptyMessage(10002);
                    return;
                }

                byte[] readCardResponse = SenterFrameCodec.readResponse(this.mediator.connection);
                if (BluetoothWorker.checkFfResponse(this.mediator, readCardResponse)) {
                    if (this.mediator.connection != null) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                    }

                    this.mediator.workHandler.sendEmptyMessage(10002);
                    return;
                }

                this.mediator.lastResult = 248;
                if (this.mediator.connection != null) {
                    this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.prependLength(SenterFrameCodec.selectCommand));
                }

                if (this.mediator.lastResult == 248) {
                    if (this.mediator.connection != null) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                    }

                    this.mediator.workHandler.sendEmptyMessage(10002);
                    return;
                }

                byte[] selectResponse = SenterFrameCodec.readResponse(this.mediator.connection);
                if (BluetoothWorker.checkFfResponse(this.mediator, selectResponse)) {
                    this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                    this.mediator.workHandler.sendEmptyMessage(10002);
                    return;
                }

                // The null check runs only after all four exchanges, so a single missing reply
                // discards the whole round and posts 10002 carrying the text "card error".
                if (cancelResponse == null || authResponse == null || readCardResponse == null || selectResponse == null) {
                    if (this.mediator.connection != null) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                    }

                    Message message = new Message();
                    message.what = 10002;
                    message.obj = "card error";
                    this.mediator.workHandler.sendMessage(message);
                    return;
                }

                // The ivBytes taken from the select reply are later turned into the card's DN
                // field during card assembly.
                this.mediator.ivBytes = SenterFrameCodec.extractSerialField(selectResponse);
                byte[] cancelBody = SenterFrameCodec.trimToDeclaredLength(cancelResponse);
                byte[] authBody = SenterFrameCodec.trimToDeclaredLength(authResponse);
                byte[] readCardBody = SenterFrameCodec.trimToDeclaredLength(readCardResponse);
                byte[] selectBody = SenterFrameCodec.trimToDeclaredLength(selectResponse);
                // The four trimmed replies are concatenated in send order (cancel, auth,
                // read-card, select) and wrapped under tag "1000" with the session key. Changing
                // the order changes the packet the channel receives.
                byte[] packet = SenterFrameCodec.buildHeaderedFrame("1000",
                        ByteUtils.concat(ByteUtils.concat(cancelBody, authBody), ByteUtils.concat(readCardBody, selectBody)),
                        this.mediator.aesKey, this.mediator.aes);
                // A false send skips the success message and falls through to the size check at
                // the end of the method.
                if (this.mediator.channel.send(packet)) {
                    this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                    this.mediator.workHandler.sendEmptyMessage(90000001);
                    return;
                }
            } else if (decoded[2] == 2 && decoded[3] == 16) {
                Logger.log("SENTER.DEVICE_LOG", String.format("%02x,%02x", decoded[11], decoded[12]));
                // Bytes 11 and 12 carry a status. 00 88 relays a command and forwards the card's
                // answer. 00 84 sends resetCommand (a framed GET CHALLENGE). 00 82 runs the file check. Any other status
                // falls through with nothing sent.
                if (decoded[11] == 0 && decoded[12] == -120) {
                    // Timing pairs like this log whole milliseconds followed by the leftover
                    // nanoseconds, so 2,500,000 ns elapsed is logged as "2ms :500000".
                    long transmitStart = System.nanoTime();
                    this.mediator.lastResult = 248;
                    if (this.mediator.connection != null) {
                        // For status 00 88, the command carried inside the decoded frame is cut to
                        // its declared length and relayed to the card over the connection.
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.extractByDeclaredLength(decoded));
                    }

                    long transmitEnd = System.nanoTime();
                    Logger.log("蓝牙操作时间", (transmitEnd - transmitStart) / 1000000L + "ms :" + (transmitEnd - transmitStart) % 1000000L);
                    if (this.mediator.lastResult == 248) {
                        if (this.mediator.connection != null) {
                            this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                        }

                        this.mediator.workHandler.sendEmptyMessage(10002);
                        return;
                    }

                    // checkFfResponse is consulted before the null check below. Both outcomes
                    // write idCardTemplate and post 10002, and the null case adds "card error" as
                    // the message object.
                    byte[] cardResponse = SenterFrameCodec.readResponse(this.mediator.connection);
                    if (BluetoothWorker.checkFfResponse(this.mediator, cardResponse)) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                        this.mediator.workHandler.sendEmptyMessage(10002);
                        return;
                    }

                    if (cardResponse == null) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                        Message message = new Message();
                        message.what = 10002;
                        message.obj = "card error";
                        this.mediator.workHandler.sendMessage(message);
                        return;
                    }

                    // The card's reply, trimmed to its declared length, goes back to the network
                    // under tag "1001".
                    byte[] packet = SenterFrameCodec.buildEncryptedPacket("1001", SenterFrameCodec.trimToDeclaredLength(cardResponse), this.mediator.aesKey, this.mediator.aes);
                    long sendStart = System.nanoTime();
                    // Without a channel the round ends with 10003 rather than 10002.
                    if (this.mediator.channel == null) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                        this.mediator.workHandler.sendEmptyMessage(10003);
                        return;
                    }

                    boolean sent = this.mediator.channel.send(packet);
                    long sendEnd = System.nanoTime();
                    Logger.log("网络操作时间", (sendEnd - sendStart) / 1000000L + "ms :" + (sendEnd - sendStart) % 1000000L);
                    if (sent) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                        this.mediator.workHandler.sendEmptyMessage(90000001);
                        return;
                    }
                } else if (decoded[11] == 0 && decoded[12] == -124) {
                    // resetCommand is sent as it stands, without prependLength.
                    this.mediator.lastResult = 248;
                    if (this.mediator.connection != null) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.resetCommand);
                    }

                    if (this.mediator.lastResult == 248) {
                        if (this.mediator.connection != null) {
                            this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                        }

                        this.mediator.workHandler.sendEmptyMessage(10002);
                        return;
                    }

                    // Status 00 84 reads the card's reply to resetCommand and relays it the same
                    // way as the 00 88 case, trimmed and wrapped under tag "1001".
                    byte[] cardResponse = SenterFrameCodec.readResponse(this.mediator.connection);
                    if (BluetoothWorker.checkFfResponse(this.mediator, cardResponse)) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                        this.mediator.workHandler.sendEmptyMessage(10002);
                        return;
                    }

                    // A null reply skips the relay entirely: nothing is posted, and control
                    // reaches the size check at the end of the method.
                    if (cardResponse != null) {
                        byte[] packet = SenterFrameCodec.buildEncryptedPacket("1001", SenterFrameCodec.trimToDeclaredLength(cardResponse), this.mediator.aesKey, this.mediator.aes);
                        if (this.mediator.channel == null) {
                            this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                            this.mediator.workHandler.sendEmptyMessage(10003);
                            return;
                        }

                        if (this.mediator.channel.send(packet)) {
                            if (this.mediator.connection != null) {
                                this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                            }

                            this.mediator.workHandler.sendEmptyMessage(90000001);
                            return;
                        }
                    }
                } else if (decoded[11] == 0 && decoded[12] == -126) {
                    // defaults to a 0x90 status when the card was already read
                    byte[] fileResponse = new byte[3];
                    // With busy already true, the card exchange below is skipped and fileResponse
                    // keeps these preset bytes 0x90 0x00 0x00. The FileChecker step is skipped as
                    // well, because it requires busy to be false.
                    fileResponse[0] = -112;
                    if (!this.mediator.busy) {
                        this.mediator.lastResult = 248;
                        if (this.mediator.connection != null) {
                            this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.extractByDeclaredLength(decoded));
                        }

                        if (this.mediator.lastResult == 248) {
                            if (this.mediator.connection != null) {
                                this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                            }

                            this.mediator.workHandler.sendEmptyMessage(10002);
                            return;
                        }

                        fileResponse = SenterFrameCodec.readResponse(this.mediator.connection);
                        if (BluetoothWorker.checkFfResponse(this.mediator, fileResponse)) {
                            this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                            this.mediator.workHandler.sendEmptyMessage(10002);
                            return;
                        }
                    }

                    // FileChecker runs only when the card's reply in hex contains "900000" and no
                    // earlier check succeeded. Its boolean result is stored in busy, and an
                    // exception forces busy to false. Because busy lives on the worker, a
                    // successful check persists across later 00 82 frames.
                    if (ByteUtils.bytesToHex(fileResponse).indexOf("900000") >= 0 && !this.mediator.busy) {
                        try {
                            this.mediator.busy = (new FileChecker(this.mediator.connection)).check();
                        } catch (Exception e) {
                            e.printStackTrace();
                            this.mediator.busy = false;
                            Logger.log("SENTER.DEVICE_LOG", "err call");
                        }

                        Logger.log("SENTER.DEVICE_LOG", "读文件结果:" + this.mediator.busy);
                    }

                    // If busy is still false at this point, the file check did not pass, and the
                    // round ends with 10002.
                    if (!this.mediator.busy) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                        this.mediator.workHandler.sendEmptyMessage(10002);
                        return;
                    }

                    // Once a 07 30 or 09 30 frame has set connected, a 00 82 frame sends nothing
                    // here and falls through. Otherwise the stored APDU at index 0 goes out under
                    // tag "3002", and an exception from getApdu or packet building ends the round
                    // with 10002.
                    if (!this.mediator.connected) {
                        try {
                            byte[] packet = SenterFrameCodec.buildHeaderedFrame("3002", this.mediator.connection.getApdu(0), this.mediator.aesKey, this.mediator.aes);
                            if (this.mediator.channel.send(packet)) {
                                this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                                this.mediator.workHandler.sendEmptyMessage(90000001);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (this.mediator.connection != null) {
                                this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                            }

                            this.mediator.workHandler.sendEmptyMessage(10002);
                            return;
                        }
                    }
                }
            } else if (decoded[2] == 3 && decoded[3] == 48) {
                Logger.log("SENTER.DEVICE_LOG", "6011");

                // Frames 03 30, 05 30 and 07 30 each forward the next stored APDU (indices 1, 2
                // and 3) under tags "3004", "3006" and "3008". They continue the index-0 "3002"
                // send made for status 00 82.
                try {
                    byte[] packet = SenterFrameCodec.buildHeaderedFrame("3004", this.mediator.connection.getApdu(1), this.mediator.aesKey, this.mediator.aes);
                    if (this.mediator.channel.send(packet)) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                        this.mediator.workHandler.sendEmptyMessage(90000001);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (this.mediator.connection != null) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                    }

                    this.mediator.workHandler.sendEmptyMessage(10002);
                    return;
                }
            } else if (decoded[2] == 5 && decoded[3] == 48) {
                Logger.log("SENTER.DEVICE_LOG", "6012");

                try {
                    // This step differs from the 03 30 step only in index and tag, and it
                    // null-checks the connection before writing idCardTemplate.
                    byte[] packet = SenterFrameCodec.buildHeaderedFrame("3006", this.mediator.connection.getApdu(2), this.mediator.aesKey, this.mediator.aes);
                    if (this.mediator.channel.send(packet)) {
                        if (this.mediator.connection != null) {
                            this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                        }

                        this.mediator.workHandler.sendEmptyMessage(90000001);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (this.mediator.connection != null) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                    }

                    this.mediator.workHandler.sendEmptyMessage(10002);
                    return;
                }
            } else if (decoded[2] == 7 && decoded[3] == 48) {
                Logger.log("SENTER.DEVICE_LOG", "6013");

                try {
                    byte[] apdu = this.mediator.connection.getApdu(3);
                    // The fourth APDU is sent only when hasNonZeroPrefix accepts it, and a
                    // successful send here posts 90000001 without writing idCardTemplate.
                    if (SenterFrameCodec.hasNonZeroPrefix(apdu)) {
                        byte[] packet = SenterFrameCodec.buildHeaderedFrame("3008", apdu, this.mediator.aesKey, this.mediator.aes);
                        if (this.mediator.channel.send(packet)) {
                            this.mediator.workHandler.sendEmptyMessage(90000001);
                            return;
                        }
                    } else {
                        // Otherwise connected is set, which makes later 00 82 frames skip the
                        // "3002" send. The verifyCommand frame, encrypted with the session key, is
                        // stored in responseBuffer and sent.
                        this.mediator.connected = true;
                        this.mediator.responseBuffer = SenterFrameCodec.encryptFrame(this.mediator.aes, this.mediator.aesKey, SenterFrameCodec.tagPrefix, SenterFrameCodec.verifyCommand);
                        // With no channel this path still posts 90000001, unlike the relay
                        // branches above, which post 10003.
                        if (this.mediator.channel == null) {
                            this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                            this.mediator.workHandler.sendEmptyMessage(90000001);
                            return;
                        }

                        if (this.mediator.channel.send(this.mediator.responseBuffer)) {
                            this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                            this.mediator.workHandler.sendEmptyMessage(90000001);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (this.mediator.connection != null) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                    }

                    this.mediator.workHandler.sendEmptyMessage(10002);
                    return;
                }
            } else if (decoded[2] == 9 && decoded[3] == 48) {
                Logger.log("SENTER.DEVICE_LOG", "6021");
                // Frame 09 30 repeats the zero-prefix case of 07 30: it sets connected and sends
                // the encrypted verifyCommand frame kept in responseBuffer.
                this.mediator.connected = true;
                this.mediator.responseBuffer = SenterFrameCodec.encryptFrame(this.mediator.aes, this.mediator.aesKey, SenterFrameCodec.tagPrefix, SenterFrameCodec.verifyCommand);
                if (this.mediator.channel.send(this.mediator.responseBuffer)) {
                    if (this.mediator.connection != null) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                    }

                    this.mediator.workHandler.sendEmptyMessage(90000001);
                    return;
                }
            } else {
                // Frame 03 20 with byte 8 equal to 0 posts 90000008 before writing idCardTemplate,
                // which is the reverse of the order used elsewhere.
                if (decoded[2] == 3 && decoded[3] == 32 && decoded[8] == 0) {
                    this.mediator.workHandler.sendEmptyMessage(90000008);
                    if (this.mediator.connection != null) {
                        this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
                    }

                    return;
                }

                // Frame 05 10 stores decoded text in cardText without returning. That text becomes
                // the card's SAMID when card data is assembled, so this frame must arrive before
                // the large data frame.
                if (decoded[2] == 5 && decoded[3] == 16) {
                    this.mediator.cardText = SenterFrameCodec.decodeText(decoded);
                }
            }
        }

        // Only a decoded frame longer than 1024 bytes is treated as card data. Shorter frames that
        // fell through end here with nothing more done.
        if (decoded != null && decoded.length > 1024) {
            long decodeStart = System.nanoTime();
            // orderTimes is reset with 50 before the final progress report is sent below.
            BluetoothWorker.resetOrderTimes(this.mediator, 50);
            Logger.log("SENTER.DEVICE_LOG", String.format("isImageResult order_times= %d", this.mediator.orderTimes));
            // The last progress report (96) goes out before the data is validated.
            BluetoothWorker.sendOrder(this.mediator, false);
            // The encrypted payload is pulled out and reassembled. Fewer than 14 bytes cannot hold
            // the header whose bytes 10 to 13 give the two lengths, so such data is rejected.
            byte[] cardData = SenterFrameCodec.reassembleCard(SenterFrameCodec.extractEncryptedPayload(decoded));
            if (cardData == null || cardData.length < 14) {
                rejectCardData();
                return;
            }

            // text and photo lengths are stored big-endian at offsets 10 and 12
            int textLength = ((cardData[10] & 0xFF) << 8) + (cardData[11] & 0xFF);
            int photoLength = ((cardData[12] & 0xFF) << 8) + (cardData[13] & 0xFF);
            // Both regions are checked before any copy. For example, bytes 10–11 of 01 00 give a
            // textLength of 256 and bytes 12–13 of 04 00 give a photoLength of 1024. The text then
            // occupies bytes 14–269 and the photo bytes 270–1293, so cardData needs at least 1294
            // bytes.
            if (!isInRange(cardData, 14, textLength) || !isInRange(cardData, textLength + 14, photoLength)) {
                rejectCardData();
                return;
            }

            byte[] textBytes = new byte[textLength];
            System.arraycopy(cardData, 14, textBytes, 0, textLength);
            // parseIdentityCard reads the whole buffer, and then DN, SAMID and the raw text fields
            // are set from worker state and the copied text.
            IdentityCard card = SenterFrameCodec.parseIdentityCard(cardData);
            card.DN = ByteUtils.toText(this.mediator.ivBytes);
            card.SAMID = this.mediator.cardText;
            card.originalBytes = textBytes;
            card.originalString = Base64.encodeToString(textBytes, Base64.NO_WRAP);
            // The channel is closed before the optional trailer is parsed, so a trailer that fails
            // a range check is rejected after the channel is already closed.
            this.mediator.closeChannel();
            byte[] photoBytes = new byte[photoLength];
            int photoOffset = textLength + 14;
            System.arraycopy(cardData, photoOffset, photoBytes, 0, photoLength);
            byte[] photoHeader = new byte[2];
            photoHeader[1] = 32;
            ByteUtils.concat(ByteUtils.concat(photoHeader, ByteUtils.intToBytes(photoLength)), photoBytes);
            // offset points just past the photo. The marker run is tested at offset+1 to offset+5,
            // so the byte at offset itself is never checked. In the example above offset is 1294,
            // the markers sit at 1295–1299 and the trailer starts at 1300.
            int offset = photoOffset + photoLength;
            int length = cardData.length;
            int markerOffset = offset + 1;
            // Data ending at or before index offset+1 gets empty strings for all four trailer
            // fields. Data that is longer but matches neither marker run leaves those fields
            // unassigned here.
            if (length > markerOffset) {
                // five 0xAA bytes precede a checksum, five 0xBB bytes precede uuid, time tag and signature
                if (length > offset + 5 && cardData[markerOffset] == -86 && cardData[offset + 2] == -86 && cardData[offset + 3] == -86 && cardData[offset + 4] == -86
                        && cardData[offset + 5] == -86) {
                    byte[] checksum = new byte[32];
                    offset += 6;
                    // The checksum is a fixed 32 bytes after the markers, so in the example it
                    // needs bytes 1300–1331 and a cardData of at least 1332 bytes.
                    if (!isInRange(cardData, offset, 32)) {
                        rejectCardData();
                        return;
                    }

                    System.arraycopy(cardData, offset, checksum, 0, 32);
                    Logger.log("SENTER.DEVICE_LOG", "checksum:" + ByteUtils.bytesToHex(checksum));
                    // new String uses the platform default charset, here and for the uuid, time
                    // tag and signature below.
                    card.checkcode = new String(checksum);
                    Logger.log("SENTER.DEVICE_LOG", new String(checksum));
                } else if (length > offset + 5 && cardData[markerOffset] == -69 && cardData[offset + 2] == -69 && cardData[offset + 3] == -69 && cardData[offset + 4] == -69
                        && cardData[offset + 5] == -69) {
                    // The 0xBB trailer is a chain of three fields, each a two-byte length read
                    // with bytesToInt followed by that many bytes. Every length pair and every
                    // body is range-checked before it is read, and each offset is derived from the
                    // end of the previous field.
                    if (!isInRange(cardData, offset + 6, 2)) {
                        rejectCardData();
                        return;
                    }

                    int uuidLength = ByteUtils.bytesToInt(new byte[]{cardData[offset + 6], cardData[offset + 7]});
                    int uuidOffset = offset + 8;
                    if (!isInRange(cardData, uuidOffset, uuidLength)) {
                        rejectCardData();
                        return;
                    }

                    byte[] uuid = new byte[uuidLength];
                    System.arraycopy(cardData, uuidOffset, uuid, 0, uuidLength);
                    Logger.log("SENTER.DEVICE_LOG", "buuid:" + ByteUtils.bytesToHex(uuid));
                    Logger.log("SENTER.DEVICE_LOG", new String(uuid));
                    card.Uuid = new String(uuid);
                    int timeTagLengthOffset = uuidOffset + uuidLength;
                    if (!isInRange(cardData, timeTagLengthOffset, 2)) {
                        rejectCardData();
                        return;
                    }

                    int timeTagLength = ByteUtils.bytesToInt(new byte[]{cardData[timeTagLengthOffset], cardData[timeTagLengthOffset + 1]});
                    int timeTagOffset = timeTagLengthOffset + 2;
                    if (!isInRange(cardData, timeTagOffset, timeTagLength)) {
                        rejectCardData();
                        return;
                    }

                    byte[] timeTag = new byte[timeTagLength];
                    System.arraycopy(cardData, timeTagOffset, timeTag, 0, timeTagLength);
                    Logger.log("SENTER.DEVICE_LOG", "btimetag:" + ByteUtils.bytesToHex(timeTag));
                    Logger.log("SENTER.DEVICE_LOG", new String(timeTag));
                    card.TimeTag = new String(timeTag);
                    int signLengthOffset = timeTagOffset + timeTagLength;
                    if (!isInRange(cardData, signLengthOffset, 2)) {
                        rejectCardData();
                        return;
                    }

                    int signLength = ByteUtils.bytesToInt(new byte[]{cardData[signLengthOffset], cardData[signLengthOffset + 1]});
                    // The signature is the last field read, and any bytes after it are ignored.
                    if (!isInRange(cardData, signLengthOffset + 2, signLength)) {
                        rejectCardData();
                        return;
                    }

                    byte[] signStr = new byte[signLength];
                    System.arraycopy(cardData, signLengthOffset + 2, signStr, 0, signLength);
                    Logger.log("SENTER.DEVICE_LOG", "bsignstr:" + ByteUtils.bytesToHex(signStr));
                    Logger.log("SENTER.DEVICE_LOG", new String(signStr));
                    card.SignStr = new String(signStr);
                }
            } else {
                card.checkcode = "";
                card.Uuid = "";
                card.TimeTag = "";
                card.SignStr = "";
            }

            // The photo bytes are attached and the card is posted as message 30000003.
            card.picwlt = photoBytes;
            Message message = new Message();
            message.what = 30000003;
            message.obj = card;
            this.mediator.workHandler.sendMessage(message);
            // The card is posted before savePhoto decodes the photo bytes.
            BluetoothWorker.savePhoto(this.mediator, photoBytes);
            // Decode time is measured from the size check through photo saving.
            long decodeEnd = System.nanoTime();
            Logger.log("解码时间", (decodeEnd - decodeStart) / 1000000L + "ms :" + (decodeEnd - decodeStart) % 1000000L);
            Logger.log("SENTER.DEVICE_LOG", ">1024");
            if (this.mediator.connection != null) {
                // resetCommand is sent first, then the worker disconnects.
                this.mediator.connection.write(SenterFrameCodec.resetCommand);
            }

            BluetoothWorker.noOp(this.mediator);
            this.mediator.disconnect();
        }
    }

    /**
     * Returns true when the range from offset to offset+length lies inside data. Comparing length
     * with data.length minus offset, instead of adding offset and length, avoids int overflow.
     * With a 100-byte array, offset 90 with length 10 passes, length 11 fails, and offset 100 with
     * length 0 passes as an empty range.
     */
    private static boolean isInRange(byte[] data, int offset, int length) {
        return offset >= 0 && length >= 0 && offset <= data.length && length <= data.length - offset;
    }

    /**
     * Shared failure path for malformed card data: it writes idCardTemplate when a connection
     * exists and posts a bare 10002 with no message object. The final progress report has already
     * gone out by the time this runs.
     */
    private void rejectCardData() {
        if (this.mediator.connection != null) {
            this.mediator.lastResult = this.mediator.connection.write(SenterFrameCodec.idCardTemplate);
        }

        this.mediator.workHandler.sendEmptyMessage(10002);
    }
}
