/*
 * Asks the version server for this app's latest build and reports the result through
 * updateListener. init must run first so the request carries the bundle id; otherwise
 * String.format inserts "null". checkUpdate fetches and parses the JSON on a background thread. It
 * then compares versions and calls the listener on the UI thread in onPostExecute.
 */
package com.android.isale.update;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.isale.constants.Configs;
import com.leaf.library.http.HttpHelper;
import com.leaf.library.util.AndroidUtil;
import com.leaf.library.util.JSONUtil;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

public class MobileUpdateUtil {

    /**
     * Static and shared by every checkUpdate call; set once through init.
     */
    private static String bundleId;

    public static void init(String id){
        bundleId = id ;
    }

    /** Version server; runs and tests point it at this machine with the system property isale.update.host. */
    private static final String URL = System.getProperty("isale.update.host", Configs.SERVER_URL)
            + "/terminalServer/szf/checkVersion?appver=&ptype=0&bundleId=%s";

    public static void checkUpdate(final Context context, final updateListener listener) {
        new AsyncTask<Void, Void, MobileVersion>() {
            @Override
            protected void onPostExecute(MobileVersion mobileVersion) {
                if (mobileVersion != null) {
                    String currentVersion = AndroidUtil.getVersionName(context);
                    // An exact string match with the installed version name is reported as success
                    // with an empty URL, which the listener reads as up to date. Any difference,
                    // older or newer, passes the download URL.
                    if (mobileVersion.getVersion().equals(currentVersion)) {
                        listener.updateSuccess(context, "");
                    } else {
                        listener.updateSuccess(context, mobileVersion.getUrl());
                    }
                } else {
                    listener.updateFail(context);
                }
                super.onPostExecute(mobileVersion);
            }

            @Override
            protected MobileVersion doInBackground(Void... params) {

                String url = String.format(URL , bundleId);
                HttpHelper httpHelper = HttpHelper.getInstance();
                HttpRequestBase request = HttpHelper.createGetRequest(url, null, null);
                try {
                    String result = httpHelper.executeRequest(request);
                    Log.i("移+ update result",result);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    // Only code 0 yields a version. Any other code, a network error or malformed
                    // JSON falls through to null, which onPostExecute reports as updateFail.
                    if (code == 0) {
                        JSONObject bodyObject = jsonObject.getJSONObject("body");
                        return JSONUtil.toBean(bodyObject, MobileVersion.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    public interface updateListener {
        public void updateSuccess(Context context, String url);

        public void updateFail(Context context);
    }
}
