/*
 * Reacts to the result of a FirUtil update check. When an update is needed it shows a dialog that
 * cannot be dismissed by back or outside touch, and whose confirm button downloads the new APK.
 * When none is needed it can show a toast. The two constructor flags decide whether a cancel
 * button is added and whether the no-update toast appears.
 */
package com.android.isale.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.android.isale.R;
import com.leaf.library.fir.FirUtil;
import com.leaf.library.util.AndroidUtil;

public class CommonTestUpdateListener implements FirUtil.TestUpdateListener {
    /**
     * When false, no negative button is added, so with setCancelable(false) the confirm button is
     * the only way out of the dialog.
     */
    private boolean cancle;
    private boolean showNoNeedMsg;

    public CommonTestUpdateListener(boolean cancle, boolean showNoNeedMsg) {
        this.cancle = cancle;
        this.showNoNeedMsg = showNoNeedMsg;
    }

    private AlertDialog.Builder createConfirmDialog(final Context context, final String browserUrl, String upInfo) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("更新提示").setCancelable(false).setMessage(upInfo)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startUpdate(context, browserUrl);
                    }
                });
        if (cancle) {
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        return builder;
    }

    private void startUpdate(Context context, String browserUrl) {
        String appName = context.getString(R.string.app_name);
        String title = appName + "更新";
        // The download is named after the app label, e.g. label X gives title "X更新" and file
        // "X.apk".
        long id = AndroidUtil.downloadFile(context, browserUrl, title, appName + ".apk");
        // Records the title under "ATTACHMENT_FILE" plus the download id, e.g. id 42 gives key
        // ATTACHMENT_FILE42. ShUtil.startUpdate uses the same prefix but stores the file name.
        ShUtil.getCommonSp().edit().putString("ATTACHMENT_FILE" + id, title).commit();
        Toast.makeText(context, "开始更新", Toast.LENGTH_LONG).show();
    }

    @Override
    public void showNeedUpdate(Context context, String browserUrl, String upInfo) {
        createConfirmDialog(context, browserUrl, upInfo).show();
    }

    @Override
    public void showNoNeedUpdate(Context context) {
        if (showNoNeedMsg) {
            Toast.makeText(context, "没有更新", Toast.LENGTH_LONG).show();
        }
    }
}
