/*
 * Downloads an APK over HTTP into the app's files directory and hands it to the system installer,
 * or installs straight from a local directory when the url starts with /. downAndIntall runs on
 * the caller's thread, shows a spinner, then fetches the file on a new thread. Results come back
 * through the handler, which hides the spinner and either starts the install or shows a dialog.
 * The failure dialog's confirm button calls downAndIntall again with the same arguments, so
 * retries reuse the ProgressDialog held in pBar.
 */
package com.nordato.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 下载并安装
 *
 */
public class InstallActivity {
    private final static String TAG = "Intall";
    public boolean isDebug = false;
    private Activity optActivity = null;
    /**
     * All dialog work is posted here, so it should belong to the thread that owns optActivity's
     * UI.
     */
    private Handler handler;

    public InstallActivity(Activity optActivity, Handler handler) {
        init(optActivity);
        this.handler = handler;
    }

    private void init(Activity activity) {
        this.optActivity = activity;
    }


    /**
     * Created on the first download and reused afterwards; the posted runnables cancel it.
     */
    ProgressDialog pBar;

    public void downAndIntall(final String url, final String saveApkName) {
        try {

            // A leading / marks a local directory holding saveApkName, which is installed at once
            // with no network check and no spinner.
            if (url.startsWith("/")) {
                install(url, saveApkName);
                return;
            }

            //无网络连接弹出提示
            if (!NetworkTool.isNetworkAvailable(optActivity)) {
                networkNotAvailableShow();
                return;
            }

            if (pBar == null) {
                pBar = new ProgressDialog(optActivity);
            }
            pBar.setTitle("正在下载");
            pBar.setMessage("请稍候...");
            pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pBar.show();
            new Thread() {
                @Override
                public void run() {
                    HttpClient client = new DefaultHttpClient();
                    HttpParams params = client.getParams();
                    // 1800 * 1000 ms is 30 minutes to connect; 3600 * 1000 ms is one hour of read
                    // silence before a timeout.
                    HttpConnectionParams.setConnectionTimeout(params, 1800 * 1000);
                    HttpConnectionParams.setSoTimeout(params, 3600 * 1000);

                    Log.d(TAG, "down file start :" + url);
                    long start = (new Date()).getTime();

                    HttpGet get = new HttpGet(url);
                    FileOutputStream fos = null;
                    InputStream is = null;
                    try {
                        HttpResponse response = client.execute(get);
                        // an error page is no APK: it fails the download instead of being installed
                        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            throw new Exception("HTTP " + response.getStatusLine());
                        }
                        HttpEntity entity = response.getEntity();
                        entity.getContentLength();
                        is = entity.getContent();

                        long end = (new Date()).getTime();
                        Log.d(TAG, "down file getContent end, time(millisecond):" + (end - start));
                        if (is != null) {
                            // kept in the app's own folder, where no other app can replace it
                            File file = new File(optActivity.getFilesDir(), saveApkName);
                            fos = new FileOutputStream(file);
                            // Copied in 100 KB chunks, writing only the len bytes each read
                            // returned.
                            byte[] buf = new byte[1024 * 100];
                            int len = 0;
                            while ((len = is.read(buf)) != -1) {
                                Log.d(TAG, "read buf:" + buf.length);
                                fos.write(buf, 0, len);
                            }

                        }

                        // If the entity had no stream, fos is still null here and this call
                        // throws, which takes the failure path.
                        fos.flush();
                        // readable (not writable) by the installer, which opens it by its path
                        new File(optActivity.getFilesDir(), saveApkName).setReadable(true, false);
                        end = (new Date()).getTime();
                        Log.d(TAG, "write file end,time(millisecond):" + (end - start));
                        // FileOutputStream does not buffer, so the bytes are already in the file
                        // when the install is posted, even though the stream is closed later in
                        // finally.
                        down(saveApkName);
                    } catch (Exception ex) {
                        // Reached for network errors, non-200 status and write failures alike; the
                        // dialog offers a retry.
                        downAdnInstallFailShow(url, saveApkName);
                        long end = (new Date()).getTime();
                        Log.d(TAG, "down file error, time(millisecond):" + (end - start), ex);
                    } finally {
                        try {
                            if (fos != null) fos.close();
                            if (is != null) is.close();
                            // Aborting the request releases its connection whatever the outcome;
                            // errors while closing are ignored.
                            get.abort();
                        } catch (Exception ef) {
                        }
                    }
                }
            }.start();
        } catch (Exception e) {
            // Only failures before the thread starts land here, such as a null url.
            e.printStackTrace();
        }
    }

    void down(final String saveApkName) {
        handler.post(new Runnable() {
            public void run() {
                // Runs on the handler's thread, so the spinner is dismissed before the installer
                // screen opens.
                pBar.cancel();
                install(saveApkName);
            }
        });
    }

    void install(String fileName) {
        // Uses the same directory the download wrote to.
        install(optActivity.getFilesDir().toString(), fileName);
    }

    public void install(String finalFileDic, String fileName) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);

        File file = new File(finalFileDic, fileName);
        String type = getMIMEType(file);
        intent.setDataAndType(Uri.fromFile(file), type);
        Settings.Secure.getInt(optActivity.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        optActivity.startActivity(intent);
    }


    private String getMIMEType(File f) {
        String type = "";
        // The extension is the text after the last dot, lowercased; with no dot, lastIndexOf gives
        // -1 and the whole name is compared.
        String fName = f.getName();
        /* 取得扩展名 */
        String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
                .toLowerCase();

        /* 依扩展名的类型决定MimeType */
        if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") || end.equals("xmf")
                || end.equals("ogg") || end.equals("wav")) {
            type = "audio";
        } else if (end.equals("3gp") || end.equals("mp4")) {
            type = "video";
        } else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg")
                || end.equals("bmp")) {
            type = "image";
        } else if (end.equals("apk")) {
            type = "application/vnd.android.package-archive";
        } else {
            type = "*";
        }

        /* 非apk文件使用通配子类型 */
        if (end.equals("apk")) {
        } else {
            type += "/*";
        }
        return type;
    }

    private void networkNotAvailableShow() {
        handler.post(new Runnable() {
            public void run() {
                if (pBar != null)
                    pBar.cancel();
                StringBuffer sb = new StringBuffer();
                sb.append("没有可以使用的网络，请连接网络后再试！");
                // The OK button only closes the dialog.
                AlertDialog dlg = new AlertDialog.Builder(optActivity)
                        .setTitle("网络未连接").setMessage(sb.toString())
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                dlg.show();
            }
        });
    }

    private void downAdnInstallFailShow(final String url, final String saveApkName) {
        handler.post(new Runnable() {
            public void run() {
                if (pBar != null)
                    pBar.cancel();
                StringBuffer sb = new StringBuffer();
                sb.append("下载失败，请重试！");
                AlertDialog dlg = new AlertDialog.Builder(optActivity)
                        .setTitle("下载失败了").setMessage(sb.toString())
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Retries with the original url and file name, which shows the
                                // spinner again; Cancel just closes the dialog.
                                downAndIntall(url, saveApkName);
                            }
                        })
                        .setNegativeButton("取消", null).create();
                dlg.show();
            }
        });
    }
}
