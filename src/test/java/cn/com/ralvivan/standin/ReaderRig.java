package cn.com.ralvivan.standin;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.io.IOException;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Puts the reader stand-in at the far end of Robolectric's Bluetooth socket and USB connection.
 * Tests name the shadows below in @Config(shadows = ...).
 */
public class ReaderRig {
    public static final String MAC = "00:11:22:33:44:55";
    static ReaderDevice usbReader;

    /** SystemClock.sleep really waits, so the SDK's polling loops time out as on a device. */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Insecure RFCOMM sockets are the same shadowed socket as secure ones. */
    @Implements(BluetoothDevice.class)
    public static class Rfcomm extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    /** Bulk transfers go to the reader stand-in (OUT) or come from it (IN). */
    @Implements(UsbDeviceConnection.class)
    public static class UsbLink {
        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            return true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return endpoint.getDirection() == UsbConstants.USB_DIR_IN ? usbReader.usbIn(buffer, length)
                    : usbReader.usbOut(buffer, length);
        }

        @Implementation
        protected void close() {
        }
    }

    /** IsoDep.transceive reaches the reader stand-in's resident card. */
    @Implements(IsoDep.class)
    public static class CardOnTag extends ShadowIsoDep {
        @Implementation
        protected byte[] transceive(byte[] data) throws IOException {
            return usbReader.nfc(data);
        }
    }

    /** An NFC tag (ISO-DEP) for the card of the reader stand-in. */
    public static Tag tag(ReaderDevice reader) {
        usbReader = reader;
        return Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
    }

    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PRIVILEGED_PHONE_STATE);
        return app;
    }

    /** The reader answers on the SPP socket of the device with address MAC. */
    public static BluetoothSocket bluetooth(ReaderDevice reader) throws IOException {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket shadow = shadowOf(socket);
        shadow.setOutputStream(reader.bluetooth(shadow.getInputStreamFeeder()));
        return socket;
    }

    /** Plugs the reader in as a USB device (VID 0x096E, PID 0x0603) with or without permission. */
    public static UsbDevice usb(Context context, ReaderDevice reader, boolean permitted) {
        usbReader = reader;
        UsbInterface intf = new UsbInterface(0, 0, "hid", 3, 0, 0);
        intf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 3, 64, 1), new UsbEndpoint(0x02, 3, 64, 1)});
        UsbConfiguration config = new UsbConfiguration(1, "reader", 0, 50);
        config.setInterfaces(new Parcelable[]{intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x096E, 0x0603, 0, 0, 0, "maker",
                reader.serial, "1.0", new UsbConfiguration[]{config}, "1", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }
}
