// Stand-in: the terminal's GPIO lines and its power MCU ("192") behind ist_jni. GPIO values are
// kept in a map; pin 0 carries MCU commands (0..15 charge-current level, 17 battery init, 33 raw
// voltage, 34 discharge current, 35 charge current, 36 charge state, 37 default current, 0xFF/0xF1
// camera power on/off). Battery values come from this machine's power-supply files
// (ist.power_supply, default /sys/class/power_supply): status, voltage_now, current_now; with no
// battery there the MCU answers -1.
package com.privevel.jni;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class PowerMcu {
    static final Map<Integer, Integer> gpio = new HashMap<>();
    static int chargeLevel = -1;
    static boolean cameraPower, batteryInit;

    static File battery() {
        File[] all = new File(System.getProperty("ist.power_supply", "/sys/class/power_supply")).listFiles();
        if (all == null) return null;
        for (File f : all)
            if ("Battery".equalsIgnoreCase(read(f, "type")) && read(f, "status") != null) return f;
        return null;
    }

    static String read(File dir, String name) {
        try {
            return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.US_ASCII).trim();
        } catch (Exception e) {
            return null;
        }
    }

    /** Charging 0, Full 1, Not charging 2, Discharging 4; -1 with no battery. */
    static int chargeState() {
        File b = battery();
        if (b == null) return -1;
        switch (read(b, "status")) {
            case "Charging": return 0;
            case "Full": return 1;
            case "Discharging": return 4;
            default: return 2;
        }
    }

    static long number(String name) {
        File b = battery();
        String v = b == null ? null : read(b, name);
        try {
            return v == null ? Long.MIN_VALUE : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
    }

    /** Battery millivolts over 1.1, as the MCU reports them; -1 with no reading. */
    static int rawVoltage() {
        long uv = number("voltage_now");
        return uv == Long.MIN_VALUE ? -1 : (int) Math.round(uv / 1000 / 1.1);
    }

    static int current(int whenState) {
        long ua = number("current_now");
        if (ua == Long.MIN_VALUE) return -1;
        return chargeState() == whenState ? (int) Math.abs(ua / 1000) : 0;
    }

    static int readAdc() {
        long uv = number("voltage_now");
        return uv == Long.MIN_VALUE ? -1 : (int) (uv / 10000 * 77.56 / 100);
    }

    static synchronized int setGpio(int pin, int value) {
        if (pin != 0) {
            gpio.put(pin, value);
            return 0;
        }
        if (value >= 0 && value <= 15) { chargeLevel = value; return 0; }
        switch (value) {
            case 17: batteryInit = true; return battery() == null ? -1 : 0;
            case 33: return rawVoltage();
            case 34: return current(4);
            case 35: return current(0);
            case 36: return chargeState();
            case 37: chargeLevel = -1; return 0;
            case 0xFF: cameraPower = true; return 0;
            case 0xF1: cameraPower = false; return 0;
            default: return -1;
        }
    }

    static synchronized int getGpio(int pin) {
        if (pin == 12) return chargeState() == 1 ? 1 : 0;
        if (pin == 35) return chargeState() == 4 ? 0 : 1;
        Integer v = gpio.get(pin);
        return v == null ? 0 : v;
    }
}
