package cn.com.ralvivan.sdkdefault.device.common;

import cn.com.ralvivan.sdkdefault.common.util.ByteUtils;
import cn.com.ralvivan.sdkdefault.transport.ConnectionListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP link to the cloud decode server. Frames are "02 00 | type(2) | length(4, LE) | body"; the
 * reader thread hands each whole frame to the listener.
 */
public class CardChannel {
    /** The decode server; the system properties reader.server.host / reader.server.port set it. */
    public static volatile String serverHost = System.getProperty("reader.server.host", "127.0.0.1");
    public static volatile int serverPort = Integer.getInteger("reader.server.port", 7001);

    private final String host;
    private final int port;
    private final ConnectionListener listener;
    private Socket socket;
    private OutputStream out;

    public CardChannel(String host, int port, ConnectionListener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    public boolean connect() {
        final DataInputStream in;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 5000);
            out = socket.getOutputStream();
            in = new DataInputStream(socket.getInputStream());
        } catch (IOException e) {
            return false;
        }
        Thread reader = new Thread("CardChannel") {
            @Override
            public void run() {
                try {
                    while (true) {
                        byte[] head = new byte[8];
                        in.readFully(head);
                        byte[] body = new byte[ByteUtils.bytesToInt(new byte[]{head[4], head[5], head[6], head[7]})];
                        in.readFully(body);
                        listener.onDataReceived(ByteUtils.concat(head, body));
                    }
                } catch (IOException e) {
                    // closed by either side
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    public synchronized boolean send(byte[] frame) {
        if (frame == null || out == null) {
            return false;
        }
        try {
            out.write(frame);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
