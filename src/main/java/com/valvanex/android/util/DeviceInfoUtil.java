package com.valvanex.android.util;

import android.os.Build;

import com.android.isale.common.ShApplication;
import com.leaf.library.util.AndroidUtil;

/** Device serial and app version, sent with the login. */
public class DeviceInfoUtil {

    /**
     * The device serial; where the platform denies it (API 29+ or no READ_PHONE_STATE) the
     * build's own serial value, which is then "unknown".
     */
    @SuppressWarnings("deprecation")
    public static String getSerial() {
        String serial = null;
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                serial = Build.getSerial();
            } catch (SecurityException e) {
                serial = null;
            }
        }
        if (serial == null || serial.length() == 0) {
            serial = Build.SERIAL;
        }
        return serial == null ? Build.UNKNOWN : serial;
    }

    public static String getVersionName() {
        return AndroidUtil.getVersionName(ShApplication.mContext);
    }
}
