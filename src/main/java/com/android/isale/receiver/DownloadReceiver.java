/*
 * Launches the package installer for completed downloads that the app recorded in its common
 * preferences, using the local URI looked up from the download manager. Any broadcast other than
 * download completion opens the system list of downloads.
 */
package com.android.isale.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.android.isale.common.ShUtil;
import com.leaf.library.util.IntentUtil;

public class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 当前的Action是下载完成的Action
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            // A missing extra gives id 0. The installer opens only when the preference key
            // ATTACHMENT_FILE plus this id exists, so downloads not recorded there are ignored.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (ShUtil.getCommonSp().contains("ATTACHMENT_FILE" + id)) {
                String localUrl = getLocalUrl(id);
                if (!TextUtils.isEmpty(localUrl)) {
                    // 打开安装界面
                    context.startActivity(IntentUtil.getInstallIntent(localUrl));
                }
            }
        } else { // 其他情况跳转到下载列表界面
            Intent i = new Intent();
            i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
            // A receiver's context is not an activity, so starting an activity from it needs a new
            // task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /**
     * 获取安装包路径
     */
    private String getLocalUrl(long id){
        DownloadManager.Query query=new DownloadManager.Query();   //用于查询下载信息
        query.setFilterById(id);
        DownloadManager mDownloadManager = (DownloadManager) ShUtil.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = mDownloadManager.query(query);
        try {
            // moveToFirst is false when no row matches the id, and null is returned. The finally
            // block closes the cursor on both paths.
            if(c.moveToFirst()){  // 有可能出现查询不出来的情况
                return c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            }
            return null;
        } finally {
            c.close();
        }
    }

}
