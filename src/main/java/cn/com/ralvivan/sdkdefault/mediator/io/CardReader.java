package cn.com.ralvivan.sdkdefault.mediator.io;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth RFCOMM (SPP) link to the reader. write returns 248 on failure and 0 otherwise; read
 * waits up to READ_TIMEOUT ms for data and returns -1 on error or timeout.
 */
public class CardReader {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final long READ_TIMEOUT = 3000;
    private final BluetoothDevice device;
    private BluetoothSocket socket;
    private InputStream in;
    private OutputStream out;
    /** The card files FileChecker read, for getApdu. */
    byte[][] files = new byte[4][];

    public CardReader(BluetoothDevice device, Handler handler) {
        this.device = device;
    }

    public boolean open() {
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            in = socket.getInputStream();
            out = socket.getOutputStream();
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    public boolean close() {
        try {
            if (socket != null) {
                socket.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            socket = null;
            in = null;
            out = null;
        }
    }

    public int write(byte[] data) {
        try {
            out.write(data);
            out.flush();
            return 0;
        } catch (IOException | NullPointerException e) {
            return 248;
        }
    }

    public int read(byte[] buf) {
        try {
            long end = System.currentTimeMillis() + READ_TIMEOUT;
            while (in.available() <= 0) {
                if (System.currentTimeMillis() > end) {
                    return -1;
                }
                Thread.sleep(5);
            }
            return in.read(buf);
        } catch (IOException | InterruptedException | NullPointerException e) {
            return -1;
        }
    }

    public byte[] getApdu(int i) {
        return files[i];
    }
}
