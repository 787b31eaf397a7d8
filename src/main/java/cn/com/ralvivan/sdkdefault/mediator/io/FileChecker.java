package cn.com.ralvivan.sdkdefault.mediator.io;

import cn.com.ralvivan.sdkdefault.core.transport.ConnectionState;
import cn.com.ralvivan.sdkdefault.helper.SenterFrameCodec;

/**
 * Reads the four card files (SELECT 6011/6012/6013/6021, then READ BINARY in pieces of
 * defaultReadLength) once the card has accepted the server, and stores them in the reader for
 * getApdu.
 */
class FileChecker {
    private CardReader reader;
    private UsbTransport usb;

    FileChecker(CardReader reader) {
        this.reader = reader;
    }

    FileChecker(UsbTransport usb) {
        this.usb = usb;
    }

    boolean check() {
        byte[][] files = new byte[4][];
        for (int i = 0; i < 4; i++) {
            if (!endsOk(transfer(SenterFrameCodec.prependLength(SenterFrameCodec.readCommands[i])))) {
                return false;
            }
            files[i] = new byte[SenterFrameCodec.chunkSizes[i]];
            for (int off = 0; off < files[i].length; ) {
                int le = Math.min(SenterFrameCodec.defaultReadLength, files[i].length - off);
                byte[] cmd = SenterFrameCodec.statusRequest.clone();
                cmd[2] = (byte) (off >> 8);
                cmd[3] = (byte) off;
                cmd[4] = (byte) le;
                byte[] reply = transfer(SenterFrameCodec.prependLength(cmd));
                if (!endsOk(reply) || reply.length != le + 4) {
                    return false;
                }
                System.arraycopy(reply, 2, files[i], off, le);
                off += le;
            }
        }
        if (reader != null) {
            reader.files = files;
        } else {
            usb.files = files;
        }
        return true;
    }

    /** The reply trimmed to its declared length, or null when the reader failed. */
    private byte[] transfer(byte[] frame) {
        if (reader != null) {
            if (reader.write(frame) == 248) {
                return null;
            }
            byte[] reply = SenterFrameCodec.readResponse(reader);
            return SenterFrameCodec.isNoCardResponse(reply) ? null : SenterFrameCodec.trimToDeclaredLength(reply);
        }
        byte[] reply = SenterFrameCodec.trimAndLogResponse(usb.transceive(frame));
        return usb.getState() == ConnectionState.CLOSE ? null : reply;
    }

    private static boolean endsOk(byte[] reply) {
        return reply != null && reply.length >= 4 && reply[reply.length - 2] == (byte) 0x90 && reply[reply.length - 1] == 0;
    }
}
