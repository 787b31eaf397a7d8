/*
 * Asks the fir service for the latest published version of an app and compares it with the
 * installed one. init stores the app id and token in static fields, which testUpdate later formats
 * into the request URL. The HTTP call and JSON parsing run on an AsyncTask background thread. The
 * comparison and the listener callbacks run in onPostExecute on the main thread.
 */
package com.leaf.library.fir;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.leaf.library.http.HttpHelper;
import com.leaf.library.util.AndroidUtil;
import com.leaf.library.util.JSONUtil;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

public class FirUtil {
    /**
     * Shared by every later testUpdate call until init is called again.
     */
    private static String appid;
    private static String token;

    public static void init(String _appid, String _token) {
        appid = _appid;
        token = _token;
    }

    /**
     * Test need update
     */
    public static void testUpdate(final Context context, final TestUpdateListener testUpdateListener) {
        // The context and listener are captured by the task and held until onPostExecute has run.
        new AsyncTask<Void, Void, FirVersion>() {
            @Override
            protected FirVersion doInBackground(Void... params) {
                // init must run first; unset values are formatted into the URL as the text null.
                // The fir host is a setting (system property fir.host); runs point it at this machine.
                String url = String.format(System.getProperty("fir.host", "https://fir.im") + "/api/v2/app/version/%s?token=%s", appid, token);
                HttpHelper httpHelper = HttpHelper.getInstance();
                HttpRequestBase httpRequestBase = HttpHelper.createGetRequest(url, null, null);
                String result = "";
                try {
                    result = httpHelper.executeRequest(httpRequestBase);
                    Log.i("fir update result", result);
                    // Any failure, whether network, JSON or bean mapping, lands in the catch and
                    // yields null.
                    return JSONUtil.toBean(new JSONObject(result), FirVersion.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(FirVersion firVersion) {
                // A null result means the check failed; neither listener method is called, so the
                // caller gets no answer.
                if (firVersion != null) {
                    int versionCode = AndroidUtil.getVersionCode(context);
                    String versionName = AndroidUtil.getVersionName(context);
                    // Newer remote version code means an update is offered. Example: installed
                    // code 5 "1.2", remote code 5 "1.3" offers an update through the equal-code
                    // branch because the names differ. A lower remote code reports no update.
                    if (firVersion.getVersion() > versionCode) {
                        Log.i("info", "need update");
                        if (testUpdateListener != null) {
                            testUpdateListener.showNeedUpdate(context, firVersion.getInstallUrl(), firVersion.getChangelog());
                        }
                    } else if (firVersion.getVersion() == versionCode) {
                        if (!versionName.equals(firVersion.getVersionShort())) {
                            Log.i("info", "need update");
                            if (testUpdateListener != null) {
                                testUpdateListener.showNeedUpdate(context, firVersion.getInstallUrl(), firVersion.getChangelog());
                            }
                        } else {
                            Log.i("info", "not need update");
                            if (testUpdateListener != null) {
                                testUpdateListener.showNoNeedUpdate(context);
                            }
                        }
                    } else {
                        Log.i("info", "not need update");
                        if (testUpdateListener != null) {
                            testUpdateListener.showNoNeedUpdate(context);
                        }
                    }
                }
            }
        }.execute();
    }

    public interface TestUpdateListener {
        void showNeedUpdate(Context context, String installUrl, String changeLog);

        void showNoNeedUpdate(Context context);
    }
}
