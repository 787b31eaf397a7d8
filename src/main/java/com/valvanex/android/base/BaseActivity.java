/*
 * Adds a reusable loading dialog and a short toast helper to activities. getLoadingDialog builds
 * the dialog on first use and keeps it, so later showLoading calls only reset its flags and text,
 * and onDestroy dismisses and drops it.
 */
package com.valvanex.android.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.leaf.library.widget.LoadingDialog;

public class BaseActivity extends FragmentActivity implements DialogInterface.OnDismissListener {

    private LoadingDialog loading;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onDestroy() {
        // A dialog that is still showing is dismissed before the activity is torn down, and
        // nulling the field means no later call touches the old dialog.
        if (loading != null) {
            if (loading.isShowing())
                loading.dismiss();
            loading = null;
        }
        super.onDestroy();
    }

    private LoadingDialog getLoadingDialog() {
        if (loading == null) {
            loading = new LoadingDialog(this);
            // Dismiss callbacks land in this activity's onDismiss, which is empty unless a
            // subclass overrides it.
            loading.setOnDismissListener(this);
        }
        return loading;
    }

    protected void alert(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showLoading() {
        showLoading("加载中...");
    }

    public void showLoading(String msg) {
        showLoading(msg, false, true);
    }

    public void showLoading(String msg, boolean touchCancle, boolean backToCancle) {
        LoadingDialog dialog = getLoadingDialog();
        dialog.setCancelable(touchCancle);
        dialog.setBackToCancle(backToCancle);
        dialog.setProgressText(msg);
        dialog.show();
    }

    public void dismissLoading() {
        // Does nothing when no dialog was ever created.
        if (loading != null) {
            loading.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }
}
