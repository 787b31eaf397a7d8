// Stand-in: the vendor's Bluetooth pairing helper, on Android's Bluetooth API (createBond and the
// PIN for the pairing request).
package com.privevel.bluetooth;

import android.bluetooth.BluetoothDevice;

public class BluetoothBond {
    public static boolean pair(BluetoothDevice device, String pin) {
        try {
            boolean started = device.createBond();
            if (started && pin != null) device.setPin(pin.getBytes());
            return started;
        } catch (SecurityException e) {
            return false;
        }
    }
}
