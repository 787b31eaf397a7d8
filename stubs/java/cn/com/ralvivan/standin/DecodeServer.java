// Stand-in for the cloud ID-card decode server (a server the SDK's readers talk to over TCP). It
// listens on 127.0.0.1 only (port 0 = any free port), runs the session of the reader protocol for
// each connection (RSA key frame, reader proof (phones reading by NFC, "NFC_..." readers, have none),
// card authentication through the app, the four card files, the card text and photo) and stops by itself after idleMillis without a connection.
// Frames: "02 00 | type(2) | length(4, LE) | AES-256/ECB body" (the key frame is RSA).
package cn.com.ralvivan.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DecodeServer implements AutoCloseable {
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC8mwulUD7b9sAh931JlkRr25ax/Wpqf63cNTzAnzi7vxUIC3b4K8V8d8T+1XIjsehCo3WIps4txEbunUXvIFiV3+v/pXOTT5AXrrt+TCjBucMbCMzJ9jup5ayG2omLg83Qm8k9F7gtCx58FvHCKywOOSA66fgvDNOin0cUumtSvwIDAQAB";
    static final byte[] VERIFY = {0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x30, 0x01, 0x32};

    public String samId = "05.01-20240101-0000000001";
    public byte[] readerKey = ReaderDevice.READER_KEY;
    public byte[] cardKey = ReaderDevice.CARD_KEY;
    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();

    public DecodeServer(int port, final long idleMillis) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout((int) idleMillis);
        Thread t = new Thread("decode-server") {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket s = server.accept();
                        Thread session = new Thread(() -> session(s), "decode-session");
                        session.setDaemon(true);
                        session.start();
                    }
                } catch (IOException e) {
                    close();
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Runs: java -cp <classes> cn.com.ralvivan.standin.DecodeServer [port] [idle seconds] */
    public static void main(String[] args) throws Exception {
        DecodeServer s = new DecodeServer(args.length > 0 ? Integer.parseInt(args[0]) : 7001,
                1000L * (args.length > 1 ? Integer.parseInt(args[1]) : 600));
        System.out.println("decode server on 127.0.0.1:" + s.getPort());
        while (!s.server.isClosed()) Thread.sleep(500);
    }

    private void session(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(20000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] token = new byte[9];
            byte[] key = new byte[32];
            random.nextBytes(token);
            random.nextBytes(key);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
            byte[] rsaBlock = rsa.doFinal(ReaderDevice.concat(token, key));
            out.write(ReaderDevice.concat(header(0x0120, rsaBlock.length), rsaBlock));

            // the session packet: header, SIM serial, IMEI, reader serial, token, reader proof, custom
            byte[] p = expect(in, key, 0x2002);
            int pos = 6;
            byte[][] field = new byte[6][];
            for (int i = 0; i < 6; i++) {
                int n = (p[pos] & 0xFF) | (p[pos + 1] & 0xFF) << 8;
                field[i] = Arrays.copyOfRange(p, pos + 2, pos + 2 + n);
                pos += 2 + n;
            }
            boolean ok = (p[0] & 0xFF) == 0xBB && (p[3] & 0xFF) == 0x96 && Arrays.equals(field[3], token)
                    && (Arrays.equals(field[4], ReaderDevice.mac(readerKey, token, 16))
                    || new String(field[2], StandardCharsets.US_ASCII).startsWith("NFC_"));
            send(out, key, 0x2003, new byte[]{(byte) (ok ? 1 : 0)});
            if (!ok) return;

            // REQB, ATTRIB, SELECT, READ 32 answers, then internal authentication of the card
            byte[] four = expect(in, key, 0x1000);
            byte[] dn = null;
            for (int at = 0; at + 2 <= four.length; ) {
                int n = (four[at] & 0xFF) | (four[at + 1] & 0xFF) << 8;
                if (n < 2) break;
                dn = Arrays.copyOfRange(four, at + 2, at + Math.min(n, 18));
                at += n;
            }
            byte[] challenge = new byte[8];
            random.nextBytes(challenge);
            sendApdu(out, key, ReaderDevice.concat(new byte[]{0, (byte) 0x88, 0, 0, 8}, challenge));
            byte[] answer = unpage(expect(in, key, 0x1001));
            if (dn == null || answer.length < 12 || !Arrays.equals(Arrays.copyOfRange(answer, 2, 10),
                    ReaderDevice.mac(cardKey, challenge, 8))) {
                // SAM error: AA AA AA 96 69 with status 41
                send(out, key, 0x1002, new byte[]{0, 13, 0, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0, 4, 0, 0, 0x41, 0x45});
                return;
            }
            sendApdu(out, key, new byte[]{0, (byte) 0x84, 0, 0, 8});
            byte[] rnd = unpage(expect(in, key, 0x1001));
            sendApdu(out, key, ReaderDevice.concat(new byte[]{0, (byte) 0x82, 0, 0, 8},
                    ReaderDevice.mac(cardKey, Arrays.copyOfRange(rnd, 2, 10), 8)));

            byte[] text = expect(in, key, 0x3002);
            send(out, key, 0x3003, new byte[]{1});
            expect(in, key, 0x3004);
            send(out, key, 0x3005, new byte[]{1});
            byte[] photo = expect(in, key, 0x3006);
            send(out, key, 0x3007, new byte[]{1});
            byte[] next = frame(in, key);
            if (type(next) == 0x3008) {
                send(out, key, 0x3009, new byte[]{1});
                next = frame(in, key);
            }
            if (type(next) != 0x3010 || !Arrays.equals(body(next), VERIFY)) return;
            send(out, key, 0x1005, samId.getBytes(StandardCharsets.US_ASCII));
            send(out, key, 0x3011, cardFrame(Arrays.copyOf(text, 256), Arrays.copyOf(photo, 1024)));
            in.read();
        } catch (Exception e) {
            // session over
        }
    }

    /** The SAM "read base message" answer in 65-byte reports, then the uuid/time/sign trailer. */
    private byte[] cardFrame(byte[] text, byte[] photo) {
        byte[] sam = ReaderDevice.concat(ReaderDevice.concat(new byte[]{0, 0, (byte) 0x90},
                ReaderDevice.concat(ReaderDevice.be16(text.length), ReaderDevice.be16(photo.length))),
                ReaderDevice.concat(ReaderDevice.concat(text, photo), new byte[1]));
        byte x = 0;
        for (byte b : sam) x ^= b;
        sam[sam.length - 1] = x;
        byte[] payload = ReaderDevice.concat(ReaderDevice.concat(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69},
                ReaderDevice.be16(sam.length)), sam);
        byte[] paged = ReaderDevice.concat(new byte[1], ReaderDevice.le16(payload.length + 2));
        for (int i = 0; i < payload.length; i++) {
            if (i >= 62 && (i - 62) % 64 == 0) paged = ReaderDevice.concat(paged, new byte[1]);
            paged = ReaderDevice.concat(paged, new byte[]{payload[i]});
        }
        byte[] uuid = UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII);
        byte[] time = String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.US_ASCII);
        byte[] sign = hex(ReaderDevice.mac(cardKey, ReaderDevice.concat(text, photo), 16)).getBytes(StandardCharsets.US_ASCII);
        byte[] trailer = new byte[]{(byte) 0xBB, (byte) 0xBB, (byte) 0xBB, (byte) 0xBB, (byte) 0xBB};
        for (byte[] f : new byte[][]{uuid, time, sign}) {
            trailer = ReaderDevice.concat(trailer, ReaderDevice.concat(ReaderDevice.le16(f.length), f));
        }
        return ReaderDevice.concat(paged, trailer);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    /** Drops the 00 in front of each 65-byte report and returns "LEN(2) | body". */
    private static byte[] unpage(byte[] paged) {
        byte[] out = new byte[0];
        for (int i = 0; i < paged.length; i++) {
            if (i % 65 != 0) out = ReaderDevice.concat(out, new byte[]{paged[i]});
        }
        int n = out.length < 2 ? 0 : (out[0] & 0xFF) | (out[1] & 0xFF) << 8;
        return Arrays.copyOf(out, Math.min(n, out.length));
    }

    private static byte[] header(int type, int length) {
        return new byte[]{2, 0, (byte) (type >> 8), (byte) type, (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)};
    }

    /** type is written as the app reads it: "1001" travels as 01 10. */
    private static int type(byte[] frame) {
        return (frame[3] & 0xFF) << 8 | (frame[2] & 0xFF);
    }

    private static byte[] body(byte[] frame) {
        return Arrays.copyOfRange(frame, 8, frame.length);
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"));
        return c.doFinal(data);
    }

    private static void send(OutputStream out, byte[] key, int type, byte[] plain) throws Exception {
        byte[] enc = aes(Cipher.ENCRYPT_MODE, key, plain);
        out.write(ReaderDevice.concat(header(((type & 0xFF) << 8) | (type >> 8), enc.length), enc));
        out.flush();
    }

    private static void sendApdu(OutputStream out, byte[] key, byte[] apdu) throws Exception {
        send(out, key, 0x1002, ReaderDevice.concat(new byte[]{0, (byte) (apdu.length + 2), 0}, apdu));
    }

    private static byte[] frame(DataInputStream in, byte[] key) throws Exception {
        byte[] head = new byte[8];
        in.readFully(head);
        byte[] enc = new byte[(head[4] & 0xFF) | (head[5] & 0xFF) << 8 | (head[6] & 0xFF) << 16];
        in.readFully(enc);
        return ReaderDevice.concat(head, aes(Cipher.DECRYPT_MODE, key, enc));
    }

    private static byte[] expect(DataInputStream in, byte[] key, int type) throws Exception {
        byte[] f = frame(in, key);
        if (type(f) != type) throw new IOException("unexpected frame " + Integer.toHexString(type(f)));
        return body(f);
    }
}
