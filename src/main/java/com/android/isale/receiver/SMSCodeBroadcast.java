package com.android.isale.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receiver type of LoginActivity's SMS check-code field (nothing registers it). */
public class SMSCodeBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
