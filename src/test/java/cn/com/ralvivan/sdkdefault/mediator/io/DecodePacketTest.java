/*
 * Checks BluetoothWorker.decodePacket on two encrypted frames joined in one buffer. The first
 * frame, of type 0x1005, is consumed and its text is kept in cardText, while the second is
 * returned decoded. A frame cut one byte short gives null.
 */
package cn.com.ralvivan.sdkdefault.mediator.io;

import cn.com.ralvivan.sdkdefault.common.util.ByteUtils;
import cn.com.ralvivan.standin.ReaderRig;

import com.senter.encryptjni.AESUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DecodePacketTest {
    private final AESUtils aes = new AESUtils();

    /**
     * Builds a frame as 2, 0, then the type low byte first, then the ciphertext length from
     * intToBytes, then AES ciphertext under the worker's aesKey.
     */
    private byte[] frame(BluetoothWorker worker, int type, byte[] plain) {
        byte[] enc = aes.encrypt(worker.aesKey, plain, plain.length);
        return ByteUtils.concat(ByteUtils.concat(new byte[]{2, 0, (byte) type, (byte) (type >> 8)}, ByteUtils.intToBytes(enc.length)), enc);
    }

    @Test
    public void gluedFramesKeepSamIdAndReturnTheOther() {
        BluetoothWorker worker = new BluetoothWorker(null, ReaderRig.app());
        worker.aes = aes;
        byte[] one = frame(worker, 0x1005, "SAM-1".getBytes());
        byte[] two = frame(worker, 0x3003, new byte[]{1});
        byte[] decoded = worker.decodePacket(ByteUtils.concat(one, two));
        // The returned frame keeps the 0x3003 header, but its length field now gives the plain
        // body length, 1, as 1, 0, 0, 0, followed by the decrypted byte 1.
        assertArrayEquals(new byte[]{2, 0, 3, 0x30, 1, 0, 0, 0, 1}, decoded);
        assertEquals("SAM-1", worker.cardText);
        assertNull(worker.decodePacket(java.util.Arrays.copyOf(two, two.length - 1)));
        worker.quit();
    }
}
