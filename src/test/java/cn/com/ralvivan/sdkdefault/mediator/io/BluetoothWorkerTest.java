/*
 * Drives BluetoothWorker end to end over the ReaderRig RFCOMM shadow, against a ReaderDevice and a
 * DecodeServer on localhost, with a freshly connected worker for each test. startAndWait returns
 * card JSON on success or the code strings "-1", "1" or "2". initCard and readCardId cover SIM
 * writing and reading. Some tests set worker fields such as aes, state and listener directly, to
 * drive frame handling without a reader session.
 */
package cn.com.ralvivan.sdkdefault.mediator.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;

import cn.com.ralvivan.sdkdefault.common.util.ByteUtils;
import cn.com.ralvivan.sdkdefault.device.common.CardChannel;
import cn.com.ralvivan.standin.DecodeServer;
import cn.com.ralvivan.standin.ReaderDevice;
import cn.com.ralvivan.standin.ReaderRig;

import com.senter.encryptjni.AESUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class,
        shadows = {ReaderRig.RealSleep.class, ReaderRig.Rfcomm.class})
public class BluetoothWorkerTest {
    // Tests change this before reading to choose how the reader answers, through readerKey,
    // cardKey, cardPresent and imsi.
    private final ReaderDevice reader = new ReaderDevice();
    private DecodeServer server;
    private BluetoothWorker worker;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and getPort reports which one was chosen.
        server = new DecodeServer(0, 30000);
        // These are static fields, set before the worker is built, so its decode traffic goes to
        // this server; every worker in the process shares them.
        CardChannel.serverHost = "127.0.0.1";
        CardChannel.serverPort = server.getPort();
        // Callbacks run on their own HandlerThread, not on the test thread.
        HandlerThread callbacks = new HandlerThread("callbacks");
        callbacks.start();
        worker = new BluetoothWorker(new Handler(callbacks.getLooper()), ReaderRig.app());
        // The reader is bound through ReaderRig before connect, which must then succeed for any
        // test to run.
        ReaderRig.bluetooth(reader);
        assertTrue(worker.connect(ReaderRig.MAC));
    }

    @After
    public void tearDown() {
        server.close();
        worker.quit();
    }

    @Test
    public void readsIdCardThroughDecodeServer() throws Exception {
        JSONObject card = new JSONObject(worker.startAndWait());
        // name and authority are compared after trim, so surrounding spaces do not matter.
        assertEquals("张三", card.getString("name").trim());
        assertEquals("男", card.getString("sex"));
        assertEquals("汉", card.getString("ethnicity"));
        assertEquals("19900101", card.getString("birth"));
        assertEquals("110101199001011234", card.getString("cardNo"));
        assertEquals("北京市公安局东城分局", card.getString("authority").trim());
        assertEquals("20200101-20400101", card.getString("period"));
        assertEquals("30313233343536373839414243444546", card.getString("dn"));
        assertEquals(server.samId, card.getString("SAMID"));
        // 36 characters is the length of a UUID written with hyphens.
        assertEquals(36, card.getString("Uuid").length());
        assertEquals(1024, card.getJSONArray("picwlt").length());
        // the photo is the decoded WLT: pixel k is gray wlt[k]
        JSONArray avatar = card.getJSONArray("avatar");
        // avatar is a JSON array of byte values, turned back into bytes and decoded as an image.
        byte[] png = new byte[avatar.length()];
        for (int i = 0; i < png.length; i++) png[i] = (byte) avatar.getInt(i);
        Bitmap photo = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(102, photo.getWidth());
        // With width 102, pixel (1,2) is index 2*102+1 = 205. The & 0xFF keeps the lowest ARGB
        // byte, which equals the gray level.
        assertEquals(reader.wlt[205] & 0xFF, photo.getPixel(1, 2) & 0xFF);
    }

    @Test
    public void secondWorkerLeavesTheFirstOnesRead() throws Exception {
        // This second worker has no handler, and looperRuns waits until its looper is running; the
        // first worker must still read its card.
        BluetoothWorker other = new BluetoothWorker(null, ReaderRig.app());
        looperRuns(other);
        assertEquals("110101199001011234", new JSONObject(worker.startAndWait()).getString("cardNo"));
        other.quit();
    }

    @Test
    public void sessionPacketIsNotLogged() {
        // The fields are set directly so a session packet can be built without a reader session.
        worker.aes = new AESUtils();
        worker.simSerial = "89860012345678901234";
        worker.rootResponse = new byte[]{1, 2, 3};
        assertTrue(BluetoothWorker.buildSessionPacket(worker));
        // Every log line Robolectric captured is checked, and none may contain the hex of the SIM
        // serial's bytes.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(ByteUtils.bytesToHex(worker.simSerial.getBytes())));
        }
    }

    @Test
    public void serverFrameAfterDisconnectEndsAsReaderError() throws Exception {
        // Disconnects first, then feeds server frames straight into the listener as if they had
        // arrived.
        worker.disconnect();
        worker.aes = new AESUtils();
        looperRuns(worker);
        // 02 10 frames asking to relay (00 88), challenge (00 84) or authenticate (00 82)
        for (int status : new int[]{0x88, 0x84, 0x82}) {
            // state is reset to -2 before each frame, so the wait below sees only the change
            // caused by that frame.
            worker.state = -2;
            // The plain body is four zero bytes and then the status byte. It is encrypted under
            // the worker's aesKey behind the header 2, 0, 2, 0x10 and a 4-byte length.
            byte[] plain = {0, 0, 0, 0, (byte) status};
            byte[] enc = worker.aes.encrypt(worker.aesKey, plain, plain.length);
            worker.listener.onDataReceived(ByteUtils.concat(ByteUtils.concat(new byte[]{2, 0, 2, 0x10},
                    ByteUtils.intToBytes(enc.length)), enc));
            // Polls up to 100 times at 20 ms, about two seconds, for state 1.
            for (int i = 0; i < 100 && worker.state != 1; i++) Thread.sleep(20);
            assertEquals(1, worker.state);
        }
    }

    @Test
    public void writesBlankSim() {
        // The IMSI record expected below is a length byte 08 followed by nibble-swapped pairs that
        // read 9 and then the 15 IMSI digits; for example, 0x21 holds "12".
        assertTrue(worker.initCard("460001234567890", "+8613800138000"));
        // The leading plus gives 91 before the swapped SMSC digits, F pads the thirteenth digit,
        // and FF fills the rest of the record.
        assertTrue(ReaderDeviceProbe.hex(reader.smsRecord).endsWith("0891683108108300F0FFFFFFFFFFFF"));
        assertEquals("084906002143658709", ReaderDeviceProbe.hex(reader.imsi));
    }

    @Test
    public void tellsBlankSimAndGivesIccid() {
        byte[] uid = new byte[20];
        // 0 marks a blank SIM, and uid receives the ICCID as 20 ASCII characters.
        assertEquals(0, worker.readCardId(uid));
        assertEquals(reader.iccid, new String(uid, StandardCharsets.US_ASCII));
    }

    @Test
    public void provisionedSimIsNotBlank() {
        reader.imsi = new byte[]{0x08, 0x49, 0x06, 0x10, 0x32, 0x54, 0x76, (byte) 0x98, 0x09};
        // Any other IMSI makes readCardId return 1, meaning the SIM is not blank.
        assertEquals(1, worker.readCardId(new byte[20]));
    }

    @Test
    public void serverRefusesUnknownReader() {
        reader.readerKey = "another reader".getBytes();
        // "-1" is returned when the server does not know the reader's key.
        assertEquals("-1", worker.startAndWait());
    }

    @Test
    public void cardFailingAuthenticationIsSamError() {
        reader.cardKey = "forged card".getBytes();
        // A card that fails authentication gives "2".
        assertEquals("2", worker.startAndWait());
    }

    @Test
    public void noCardOnReaderIsReaderError() {
        reader.cardPresent = false;
        // With no card on the reader, the read gives "1".
        assertEquals("1", worker.startAndWait());
    }

    @Test
    public void noDecodeServer() {
        // With the server closed before the read, the result is "2", the same code as a failed
        // card authentication.
        server.close();
        assertEquals("2", worker.startAndWait());
    }

    @Test
    public void writtenSimRefusesImsiWrite() {
        // a SIM that is already written refuses the IMSI write
        reader.imsi = new byte[9];
        assertFalse(worker.initCard("460001234567890", "13800138000"));
    }

    // Posts a countdown to the thread's looper and blocks until it runs, so the thread is known to
    // be handling messages; it has no timeout.
    private static void looperRuns(HandlerThread thread) throws InterruptedException {
        CountDownLatch ready = new CountDownLatch(1);
        new Handler(thread.getLooper()).post(ready::countDown);
        ready.await();
    }

    static class ReaderDeviceProbe {
        static String hex(byte[] b) {
            StringBuilder sb = new StringBuilder();
            // For a byte argument, %02X prints the unsigned value, so -1 becomes "FF".
            for (byte x : b) sb.append(String.format("%02X", x));
            return sb.toString();
        }
    }
}
