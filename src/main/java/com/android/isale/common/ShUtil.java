/*
 * Static helpers shared across the app, most of them going through ShApplication.getInstance. It
 * covers a lazily opened database and the "common" SharedPreferences. It also tracks the current
 * user, held as a row id in preferences plus an object cached under NOW_USER. updateNowUser saves
 * and records the user, getNowUser reads the cache and falls back to the stored id, and
 * clearNowUser forgets the user and clears cookies. Module launching opens web pages in
 * WebActivity, or launches other apps or offers to download them, remembering download ids in
 * preferences.
 */
package com.android.isale.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.isale.WebActivity;
import com.android.isale.constants.Configs;
import com.android.isale.dao.LocalUserDao;
import com.android.isale.domain.LocalUserDomain;
import com.android.isale.domain.ModuleDomain;
import com.android.isale.widget.AlertDialogImpl;
import com.leaf.library.db.SmartDBHelper;
import com.leaf.library.util.AndroidUtil;
import com.leaf.library.util.CacheUtil;
import com.leaf.library.util.CommonUtil;
import com.leaf.library.util.IntentUtil;
import com.valvanex.android.base.BaseSupport;

import java.util.Date;

public abstract class ShUtil {
    private static final String TAG = "Common";
    /**
     * Created on the first getDbHelper call and reused afterwards.
     */
    private static SmartDBHelper dbHelper;

    public static Context getApplicationContext() {
        return getApplication().getApplicationContext();
    }

    public static SmartDBHelper getDbHelper() {
        if (dbHelper == null) {
            // Opens database file sale_help.db at version 1, with the models listed in
            // Configs.DB.MODELS.
            dbHelper = new SmartDBHelper(getApplicationContext(), "sale_help.db", null, 1, Configs.DB.MODELS);
        }
        return dbHelper;
    }

    public static String getNowTimeStr() {
        return CommonUtil.formateDateToString(new Date(), "yyyy-MM-dd HH:mm");
    }

    public static ShApplication getApplication() {
        return ShApplication.getInstance();
    }

    public static SharedPreferences getCommonSp() {
        return getApplication().getSharedPreferences("common", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no id is stored (the -1 default), when no row matches, or when the row's
     * account is empty. A user that is found is cached, so later calls skip the database.
     */
    public static LocalUserDomain getNowUser() {
        LocalUserDomain cache = (LocalUserDomain) CacheUtil.getCache("NOW_USER");
        if (cache == null) {
            int id = getCommonSp().getInt("NOW_USER_ID", -1);
            if (id == -1) {
                return null;
            }
            cache = new LocalUserDao().get(id);
            if (cache == null || TextUtils.isEmpty(cache.getAccount())) {
                return null;
            }
            CacheUtil.putCache("NOW_USER", cache);
        }
        return cache;
    }

    /**
     * Inserts the user when findLocalUserDomain finds no match, and reads it back to learn its id.
     * Otherwise it copies the existing id and overwrites that row, nulls included. Returns true
     * when the user has an id after this, and only then saves the id and caches the object.
     */
    public static boolean updateNowUser(LocalUserDomain user) {
        LocalUserDao dao = new LocalUserDao();
        LocalUserDomain oldUser = dao.findLocalUserDomain(user);
        if (oldUser == null) {
            long rowId = dao.insert(user);
            if (rowId > 0) {
                LocalUserDomain userDomain = dao.findLocalUserDomain(user);
                if (userDomain != null) {
                    user.setId(userDomain.getId());
                }
            }
        }else {
            user.setId(oldUser.getId());
            dao.updateWithNull(user);
        }
        Integer id = user.getId();
        if (id != null) {
            getCommonSp().edit().putInt("NOW_USER_ID", id).commit();
            CacheUtil.putCache("NOW_USER", user);
            return true;
        }
        return false;
    }

    public static void clearNowUser(boolean isRemove) {
        if (isRemove) {
            // Must run before the stored id is removed below, because getNowUser falls back to
            // that id.
            LocalUserDomain nowUser = getNowUser();
            if (nowUser != null) {
                new LocalUserDao().delete(nowUser.getId());
            }
        }
        getCommonSp().edit().remove("NOW_USER_ID").commit();
        CacheUtil.clearCache("NOW_USER");
        BaseSupport.clearCookie();
    }

    public static LocalUserDomain getLastUser() {
        return new LocalUserDao().getLastUser();
    }

    public static void showMsg(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Any exception from the lookup, including an unknown package, leaves packageInfo null and
     * returns false.
     */
    public static boolean isAppExist(String package_name) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(package_name, 0);
        } catch (Exception e) {

        }
        return packageInfo != null;
    }

    /**
     * The module type picks the action. Type 1 opens the url in WebActivity, and type 0 does the
     * same only for a non-empty url. Type 3 launches the installed app or asks to download it,
     * while type 2 and any other value leave success false. Exceptions are logged and count as
     * failure, which shows the upgrade toast.
     */
    public static boolean lanuchModule(Context context, ModuleDomain module) {
        boolean success = false;
        try {
            int type = module.getType();
            switch (type){
                case 1:
                    String url = module.getUrl();
                    // Relative paths get the server prefix, e.g. "/a.html" becomes
                    // Configs.SERVER_URL + "/a.html". A null url throws here, and that is caught
                    // as a failure.
                    if(!url.startsWith("http://") && !url.startsWith("https://")){
                        url = Configs.SERVER_URL + url;
                    }
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("WEBVIEW_URL", url);
                    intent.putExtra("WEBVIEW_TITLE", module.getCname());
                    context.startActivity(intent);
                    success = true;
                    break;
                case 2:
                    break;
                case 3:
                    String package_name = module.getPackage_name();
                    if (isAppExist(package_name)) {
                        context.startActivity(IntentUtil.getLaunchAppIntent(package_name, module.getActivity_name()));
                    } else {
                        final String latestUrl = module.getAndriod_url();
                        final String title = module.getCname();
                        final String fileName = module.getName() + ".apk";
                        // The context must be a FragmentActivity, or the cast throws and the
                        // launch counts as failed.
                        new AlertDialogImpl.Builder((FragmentActivity) context, true).setContent("确认下载 " + title + "？")
                                .setPositive("确定", new AlertDialogImpl.DialogBtnClick() {
                                    @Override
                                    public void onClick(AlertDialogImpl dialog) {
                                        dialog.dismiss();
                                        startUpdate(latestUrl, fileName, title);
                                    }
                                })
                                .show();
                    }
                    // Counts as success whether the app was launched or only the download dialog
                    // was shown.
                    success = true;
                    break;
                case 0:
                    // Reuses the url and intent variables declared in case 1, which is legal
                    // because all cases of a switch share one scope.
                    url = module.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        if(!url.startsWith("http://") && !url.startsWith("https://")){
                            url = Configs.SERVER_URL + url;
                        }
                        intent = new Intent(context, WebActivity.class);
                        intent.putExtra("WEBVIEW_URL", url);
                        intent.putExtra("WEBVIEW_TITLE", module.getCname());
                        context.startActivity(intent);
                        success = true;
                    }
                    break;
            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage(), e);
        }
        if (!success) {
            ShUtil.showMsg("启动失败,请升级app到最新版本");
        }
        return success;
    }

    /**
     * Downloads through the application context and stores fileName under "ATTACHMENT_FILE" plus
     * the download id, e.g. id 7 gives key ATTACHMENT_FILE7.
     */
    public static void startUpdate(String latestUrl, String fileName, String title) {
        Context context = getApplicationContext();
        long id = AndroidUtil.downloadFile(context, latestUrl, title, fileName);
        getCommonSp().edit().putString("ATTACHMENT_FILE" + id, fileName).commit();
        Toast.makeText(context, "开始下载", Toast.LENGTH_LONG).show();
    }

    /**
     * Unlike lanuchModule, this passes the url as given with no server prefix. An empty or null
     * url returns false without starting anything.
     */
    public static boolean showWebView(Context context, String url, String title) {
        if(!TextUtils.isEmpty(url)){
            Intent intent = new Intent(context, WebActivity.class);
            Bundle extras = new Bundle();
            extras.putString("WEBVIEW_URL", url);
            extras.putString("WEBVIEW_TITLE", title);
            intent.putExtras(extras);
            context.startActivity(intent);
            return true;
        }else{
            return false;
        }
    }
}
