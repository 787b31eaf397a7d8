package cn.com.ralvivan.sdkdefault.mediator.io;

import android.nfc.tech.IsoDep;
import android.os.Build;

import cn.com.ralvivan.sdkdefault.common.util.ByteUtils;

import java.io.IOException;
import java.util.Arrays;

/**
 * The phone's own NFC as the reader of a BluetoothWorker's decode-server exchange: card APDUs go
 * to the ID card through IsoDep; the contactless REQB/ATTRIB steps, the reader model and the token
 * answer come from the tag and the phone. A reply waits for read like one from the Bluetooth reader.
 */
public class IsoDepReader extends CardReader {
    private final IsoDep isoDep;
    private byte[] reply;

    public IsoDepReader(IsoDep isoDep) {
        super(null, null);
        this.isoDep = isoDep;
    }

    /** Reads the card on the tag through the worker's exchange; the result is as waitForCardInfo's. */
    public String read(BluetoothWorker worker) {
        if (!open()) {
            return "-1";
        }
        worker.connection = this;
        worker.initSession();
        String result = worker.waitForCardInfo();
        close();
        return result;
    }

    @Override
    public boolean open() {
        try {
            isoDep.connect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean close() {
        try {
            isoDep.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public int write(byte[] frame) {
        byte[] body = Arrays.copyOfRange(frame, 2, frame.length);
        byte[] id = isoDep.getTag().getId();
        byte[] answer;
        if (body.length > 7 && body[0] == -86 && body[3] == -106 && body[4] == 105) {
            // reader commands: only the token poll (02) has an answer, the tag's id
            answer = body[7] == 2 ? ByteUtils.concat(id, new byte[]{1}) : null;
        } else if (Arrays.equals(body, new byte[]{8, 0})) {
            answer = ("NFC_" + Build.MODEL).getBytes();
        } else if (body[0] == 0x05) {
            answer = ByteUtils.concat(ByteUtils.concat(new byte[]{0x50}, Arrays.copyOf(id, 4)), new byte[7]);
        } else if (body[0] == 0x1D) {
            answer = new byte[]{0x08};
        } else {
            try {
                answer = isoDep.transceive(body);
            } catch (IOException e) {
                return 248;
            }
        }
        reply = answer == null ? null : ByteUtils.concat(ByteUtils.shortToBytes(answer.length + 2), answer);
        return 0;
    }

    @Override
    public int read(byte[] buf) {
        if (reply == null) {
            return -1;
        }
        int n = Math.min(buf.length, reply.length);
        System.arraycopy(reply, 0, buf, 0, n);
        reply = null;
        return n;
    }
}
