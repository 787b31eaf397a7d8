/*
 * Checks SenterFrameCodec's static helpers on fixed byte arrays without a device. It covers
 * request framing, length prefixes, encrypted paged packets, status checks, payload extraction,
 * card reassembly, RSA frame length checks and ICCID decoding, including how null and short input
 * are handled.
 */
package cn.com.ralvivan.sdkdefault.helper;

import cn.com.ralvivan.sdkdefault.common.util.ByteUtils;

import com.senter.encryptjni.AESUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SenterFrameCodecTest {
    private final AESUtils aes = new AESUtils();
    /**
     * The same key is given to buildEncryptedPacket and to the decrypt call below, so the round
     * trip only needs both sides to match.
     */
    private final byte[] key = new byte[32];

    @Test
    public void simApduGoesInSamEnvelope() {
        assertEquals("1400AAAAAA9669000B0600FFA0A40000023F0000",
                ByteUtils.bytesToHex(SenterFrameCodec.buildRequest(SenterFrameCodec.selectMasterFile)));
    }

    @Test
    public void framesDeclareTheirOwnLength() {
        // The first two bytes of each frame, read by shortBytesToInt, must equal the whole frame's
        // length.
        assertEquals(SenterFrameCodec.resetCommand.length, ByteUtils.shortBytesToInt(SenterFrameCodec.resetCommand));
        assertEquals(SenterFrameCodec.idCardTemplate.length, ByteUtils.shortBytesToInt(SenterFrameCodec.idCardTemplate));
        assertEquals("070080B0000020", ByteUtils.bytesToHex(SenterFrameCodec.prependLength(SenterFrameCodec.selectCommand)));
    }

    @Test
    public void pagedPacketKeepsEveryByte() {
        byte[] reply = new byte[70];
        reply[0] = 70;
        reply[69] = 0x5A;
        byte[] packet = SenterFrameCodec.buildEncryptedPacket("1001", reply, key, aes);
        // The packet starts with 2, 0 and then type "1001" as bytes 01 10, low byte first. The
        // ciphertext starts at offset 8.
        assertArrayEquals(new byte[]{2, 0, 1, 0x10}, Arrays.copyOf(packet, 4));
        byte[] paged = aes.decrypt(key, Arrays.copyOfRange(packet, 8, packet.length), packet.length - 8);
        // The 70-byte reply comes back as 72 bytes. Bytes 0 and 65 read 0, and the trailing 0x5A
        // has moved to index 71, so nothing at the end is lost.
        assertEquals(72, paged.length);
        assertEquals(0, paged[0]);
        assertEquals(0, paged[65]);
        assertEquals(0x5A, paged[71]);
    }

    @Test
    public void fingerprintCountsWhenAnyEarlyByteIsSet() {
        byte[] file = new byte[1024];
        // An all-zero 1024-byte file counts as no fingerprint, and setting only byte 3 is enough
        // to count.
        assertFalse(SenterFrameCodec.hasNonZeroPrefix(file));
        file[3] = 1;
        assertTrue(SenterFrameCodec.hasNonZeroPrefix(file));
    }

    @Test
    public void samStatusDecidesErrors() {
        byte[] frame = new byte[24];
        // The five marker bytes sit at offsets 11 to 15 and the status byte at offset 20.
        // checkStatus returns true, meaning an error, for 0x41 and false for 0x90.
        System.arraycopy(new byte[]{-86, -86, -86, -106, 105}, 0, frame, 11, 5);
        frame[20] = 0x41;
        assertTrue(SenterFrameCodec.checkStatus(frame));
        frame[20] = (byte) 0x90;
        assertFalse(SenterFrameCodec.checkStatus(frame));
    }

    @Test
    public void missingOrShortFramesAreRejected() {
        // Null and a 3-byte frame both count as errors, and extractPayload returns null for null
        // input and for a 12-byte frame.
        assertTrue(SenterFrameCodec.checkStatus(null));
        assertTrue(SenterFrameCodec.checkStatus(new byte[]{-1, -1, -1}));
        assertNull(SenterFrameCodec.extractPayload(null));
        assertNull(SenterFrameCodec.extractPayload(new byte[12]));
    }

    @Test
    public void markerByteNearTheEndIsNoMarker() {
        byte[] body = new byte[70];
        body[1] = 10;
        Arrays.fill(body, 66, 70, (byte) 0xAA);
        // The 0xAA bytes fill offsets 66 to 69, inside the last four bytes, and are not read as a
        // marker; the rebuilt card is 8 bytes.
        assertEquals(8, SenterFrameCodec.reassembleCard(body).length);
    }

    @Test
    public void shortRsaFrameIsRejected() {
        // A frame with header 2, 0, 1, 32, a length of 4 and four payload bytes is too short, and
        // gives null rather than an exception even with a null key.
        assertNull(SenterFrameCodec.decryptRsaBlock(new byte[]{2, 0, 1, 32, 4, 0, 0, 0, 1, 2, 3, 4}, null));
    }

    @Test
    public void iccidDigitsAreNibbleSwapped() {
        byte[] reply = {14, 0, (byte) 0x98, 0x68, 0, 0x21, 0x43, 0x65, (byte) 0x87, 0x09, 0x21, 0x43, (byte) 0x90, 0};
        // After the length bytes 14, 0, each of the next ten bytes is read with its nibbles
        // swapped: 0x98 gives "89", 0x68 gives "86", 0x00 gives "00", and so on to 0x43, which
        // gives "34". The final 0x90, 0 are not part of the digits.
        assertEquals("89860012345678901234", SenterFrameCodec.decodeCcidHex(reply));
    }
}
