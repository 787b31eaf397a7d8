// Stand-in: the vendor's Bluetooth link to the "CB" box, written on Android's Bluetooth API: an
// RFCOMM serial-port (SPP) socket to a paired device, with the states none, connecting, connected.
// The box protocol ran inside the vendor library and is unknown; the ist_jni stand-in only needs the
// link state. The link counts as lost when the socket closes or Bluetooth is turned off.
package com.privevel.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class BluetoothControler {
    private static final String TAG = "BluetoothControler";
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static boolean isCbInitBlue = false;
    public static int CONNECT_TYPE = 0;

    private static BluetoothDevice device;
    private static BluetoothSocket socket;
    private static int state = 0;

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** null or "" gives the last used device, else the first paired one; a MAC gives that device (paired or not). */
    public static BluetoothDevice getPairedDevice(String address) {
        BluetoothAdapter a = adapter();
        if (a == null) return null;
        if (address == null || address.isEmpty()) {
            if (device != null) return device;
            for (BluetoothDevice d : a.getBondedDevices()) return d;
            return null;
        }
        for (BluetoothDevice d : a.getBondedDevices()) if (d.getAddress().equalsIgnoreCase(address)) return d;
        return BluetoothAdapter.checkBluetoothAddress(address) ? a.getRemoteDevice(address) : null;
    }

    public static BluetoothDevice getDevice() {
        return device;
    }

    public static synchronized boolean connect(BluetoothDevice d) {
        if (d == null) return false;
        close();
        BluetoothAdapter a = adapter();
        if (a == null || !a.isEnabled()) return false;
        state = 1;
        try {
            a.cancelDiscovery();
            BluetoothSocket s = d.createRfcommSocketToServiceRecord(SPP);
            s.connect();
            socket = s;
            device = d;
            state = 2;
            return true;
        } catch (IOException | SecurityException e) {
            Log.d(TAG, "connect " + d.getAddress(), e);
            state = 0;
            return false;
        }
    }

    public static boolean reConnect() {
        return connect(device);
    }

    public static synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        socket = null;
        state = 0;
    }

    public static void setConnectType(int type) {
        CONNECT_TYPE = type;
    }

    public static synchronized int getState() {
        if (state == 2) {
            BluetoothAdapter a = adapter();
            if (socket == null || !socket.isConnected() || a == null || !a.isEnabled()) state = 0;
        }
        return state;
    }
}
