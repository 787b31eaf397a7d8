/*
 * Turns a version-check result into UI. An empty URL means the installed version is current, and
 * the toast for that shows at most once per listener instance, tracked by hasShowTips. Any other
 * URL opens a dialog whose update button hands that URL to a viewer activity. A failed check shows
 * a toast every time.
 */
package com.android.isale.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class MobileUpdateListener implements MobileUpdateUtil.updateListener{
    private boolean hasShowTips = false ;
    @Override
    public void updateSuccess(final Context context, final String url) {
        if (url.equals("")){
            if (!hasShowTips) {
                Toast.makeText(context,"已是最新版，不需要升级",Toast.LENGTH_LONG).show();
                hasShowTips = true ;
            }
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("提示：有新版更新");

            builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                }
            });
            // A touch outside the dialog does not dismiss it, and only the update button is
            // offered.
            builder.show().setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void updateFail(Context context) {
        Toast.makeText(context,"版本获取失败",Toast.LENGTH_LONG).show();
    }
}
