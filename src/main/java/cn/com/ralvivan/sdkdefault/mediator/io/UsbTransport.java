package cn.com.ralvivan.sdkdefault.mediator.io;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import cn.com.ralvivan.sdkdefault.core.transport.ConnectionState;

import java.util.Arrays;

/**
 * USB host link to the OTG reader. A frame ("LEN(2, LE) | body") goes out in 64-byte reports and
 * the reply comes back the same way; a failed transfer closes the link (getState() == CLOSE).
 */
public class UsbTransport {
    private static final int REPORT = 64;
    private static final int TIMEOUT = 3000;
    private final UsbManager manager;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;
    private ConnectionState state = ConnectionState.CLOSE;
    /** The card files FileChecker read. */
    byte[][] files = new byte[4][];

    public UsbTransport(UsbManager manager, UsbDevice device) {
        this.manager = manager;
        this.device = device;
        open();
    }

    public boolean open() {
        if (state == ConnectionState.OPEN) {
            return true;
        }
        if (device.getInterfaceCount() == 0) {
            return false;
        }
        usbInterface = device.getInterface(0);
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                in = ep;
            } else {
                out = ep;
            }
        }
        connection = manager.openDevice(device);
        if (connection == null || in == null || out == null || !connection.claimInterface(usbInterface, true)) {
            return false;
        }
        state = ConnectionState.OPEN;
        return true;
    }

    public String getDeviceName() {
        String name = device.getProductName();
        return name != null ? name : device.getDeviceName();
    }

    public byte[] transceive(byte[] frame) {
        if (state != ConnectionState.OPEN) {
            return null;
        }
        for (int off = 0; off < frame.length; off += REPORT) {
            byte[] report = Arrays.copyOf(Arrays.copyOfRange(frame, off, Math.min(frame.length, off + REPORT)), REPORT);
            if (connection.bulkTransfer(out, report, REPORT, TIMEOUT) < 0) {
                closeConnection();
                return null;
            }
        }
        byte[] reply = new byte[0];
        do {
            byte[] report = new byte[REPORT];
            if (connection.bulkTransfer(in, report, REPORT, TIMEOUT) <= 0) {
                closeConnection();
                return null;
            }
            reply = cn.com.ralvivan.sdkdefault.common.util.ByteUtils.concat(reply, report);
        } while (reply.length < ((reply[0] & 0xFF) | (reply[1] & 0xFF) << 8));
        return reply;
    }

    public ConnectionState getState() {
        return state;
    }

    public void closeConnection() {
        state = ConnectionState.CLOSE;
        if (connection != null) {
            connection.releaseInterface(usbInterface);
        }
    }

    public void release() {
        if (connection != null) {
            connection.close();
        }
        connection = null;
    }

    public byte[] getApdu(int i) {
        return files[i];
    }
}
