/*
 * Reads and writes the "MACHINE" string in the private "common" preferences through
 * ShApplication.mContext, which must be set before either call.
 */
package com.valvanex.android.util;

import android.content.Context;

import com.android.isale.common.ShApplication;

/** The chosen ID-card reader make, kept in the preferences; "" until one is chosen. */
public class HcUtils {

    private static final String SP_NAME = "common";
    private static final String KEY_MACHINE = "MACHINE";

    public static String getMachine() {
        return ShApplication.mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .getString(KEY_MACHINE, "");
    }

    public static void saveMachine(String machine) {
        // commit writes synchronously, so a getMachine call right after this one returns the new
        // value.
        ShApplication.mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_MACHINE, machine).commit();
    }
}
