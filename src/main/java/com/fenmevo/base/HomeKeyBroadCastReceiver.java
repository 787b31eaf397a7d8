package com.fenmevo.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by PdfList for ACTION_CLOSE_SYSTEM_DIALOGS: the home key ends the signing session the
 * way the other leave paths do.
 */
public class HomeKeyBroadCastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("homekey".equals(intent.getStringExtra("reason")) && context instanceof Activity) {
			Intent temp = new Intent();
			temp.putExtra("jsondata", "{\"state\":1,\"reason\":\"用户返回\"}");
			((Activity) context).setResult(Activity.RESULT_OK, temp);
			((Activity) context).finish();
		}
	}
}
