/*
 * Fetches a list of agreement PDFs from a server, downloads each one to a temporary directory, and
 * lets the user open and sign them before the signed result is sent back. GetPdf sends the
 * launching intent's "jsondata" extra to app_getPdf.do. It downloads every listed PDF and records
 * each PDF's signature slots (page and rectangle) in static collections keyed by the PDF's
 * position. The list rows open MuPDFActivity with request code 100, and that viewer can read the
 * selected slots through mSelectItem and GetInfo. commitDL then checks that every PDF was read and
 * every slot signed, and builds the upload JSON; PostTask sends it to app_saveSign.do. Every way
 * out of the screen (back, home key, cancel, success) hands a small JSON string to the caller
 * through setResult before finishing.
 */
package com.fenmevo.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmevo.pdf.MuPDFActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PdfList extends BaseActivity {
    /**
     * Only ever reset to empty in onCreate.
     */
    public static String mConfigJson = "";
    /**
     * Raw response body of app_getPdf.do from the latest fetch.
     */
    public static String mReceiveJson = "";
    /**
     * Index into mArrayPdf of the PDF most recently opened in the viewer; GetInfo and the viewer
     * depend on it being set before startActivityForResult.
     */
    public static int mSelectItem;
    /**
     * Key is the PDF's position i in the server's pdflist. The value is that PDF's signature slots
     * in server order. Only PDFs that came with both "page" and "rect" get an entry, so the keys
     * can be sparse.
     */
    public static SparseArray<ArrayList<SginInfo>> mArraySingInfo = new SparseArray<ArrayList<SginInfo>>();
    /**
     * Parallel to mArraySingInfo: same keys, one label per slot, built as "签名" plus the 1-based
     * slot number.
     */
    public static SparseArray<ArrayList<String>> mArraySingName = new SparseArray<ArrayList<String>>();
    /**
     * Appended only for PDFs that carry the keyword, so its positions need not match PDF indexes.
     */
    public static List<String> mArraySignKeyword = new ArrayList<String>();
    /**
     * Filled the same way as mArraySignKeyword, from "searchSealKeyword".
     */
    public static List<String> mArraySealKeyword = new ArrayList<String>();

    /**
     * A PDF is added only after its download succeeds, and any failed download aborts the whole
     * fetch. So after a successful fetch, position i here matches pdflist index i and the keys of
     * mArraySingInfo.
     */
    public static ArrayList<PdfListInfo> mArrayPdf = new ArrayList<>();
    /**
     * Set only while null, so the first instance created stays referenced here.
     */
    public static PdfList instance = null;
    private Button mSubmit;
    private Drawable drawable;
    private String jsonData;
    private String indata;
    /**
     * Default host:port from a system property. doInBackground overrides it with "aztServerPath"
     * from the request JSON, and then with the "IP" extra, which wins when both exist.
     */
    private String mHost = System.getProperty("azt.server", "203.0.113.1:18081");
    private String appId = "";
    private ListView mList;
    public JSONArray mArrListPic = new JSONArray();
    private String mMail;
    private LinearLayout mNomal;
    private LinearLayout mLoading;
    private TextView mLoadingTxt;
    private ImageAdapterDL mAdapterDL = null;
    private TextView mAction = null;
    /**
     * Lets onResume skip the refresh on its first call, which comes right after onCreate.
     */
    private boolean isFirst = true;
    /**
     * Holds the last fetch error text; reset to empty when a fetch succeeds.
     */
    private String mstrErrMsg = "";
    HomeKeyBroadCastReceiver receiver;

    Button mBtCancle;

    /**
     * Returns the first slot of the selected PDF; the caller must make sure that PDF has an entry
     * in mArraySingInfo.
     */
    public static SginInfo GetInfo() {
        return mArraySingInfo.get(mSelectItem).get(0);
    }

    /**
     * Request code for the combined storage and camera permission request.
     */
    private static final int CAMERA_OK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (instance == null) {
            instance = this;
        }
        // The collections are static and outlive any single activity, so each new screen starts
        // from fresh instances.
        mArraySealKeyword = new ArrayList<String>();
        mArrayPdf = new ArrayList<PdfListInfo>();

        mArraySingInfo = new SparseArray<ArrayList<SginInfo>>();
        mArraySingName = new SparseArray<ArrayList<String>>();
        mArraySignKeyword = new ArrayList<String>();

        Resources res = getResources();
        drawable = res.getDrawable(MResource.getIdByName(getApplicationContext(), "drawable", "azt_qzb"));
        receiver = new HomeKeyBroadCastReceiver();
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // Deletes the temp directory and recreates it just below, so PDFs from an earlier session
        // cannot be shown again.
        Util.DeleteFile(new File(Util.TmpFile));
        mConfigJson = "";
        mstrErrMsg = "";
        // Photos from a previous session are dropped before anything is counted against
        // mSystemLength.
        TakePicture.mPhotoList.clear();
        File f = new File(Util.TmpFile);
        if (!f.exists()) {
            f.mkdirs();
        }
        setContentView(MResource.getIdByName(getApplicationContext(), "layout", "azt_pdflist"));
        mAction = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "attion"));
        TextView title = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "title"));
        title.setText("协议单列表");
        mList = (ListView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "list"));

        mNomal = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "mNomal"));
        mLoading = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "mLoading"));
        mLoadingTxt = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "mLoadingTxt"));
        // Photo capture uses request code 0, which onActivityResult ignores. The list is refreshed
        // by onResume when TakePicture returns.
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PdfList.this, TakePicture.class);
                startActivityForResult(intent, 0);
            }
        });
        // Reports state 1 with a cancel reason to the caller.
        findViewById(MResource.getIdByName(getApplicationContext(), "id", "back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mstrErrMsg.equals(""))
                    mstrErrMsg = "用户取消签字";
                Intent temp = new Intent();
                temp.putExtra("jsondata", "{\"state\":1,\"reason\":\"用户取消签字\"}");
                setResult(RESULT_OK, temp);
                finish();
            }
        });
        mSubmit = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "bt2"));
        mSubmit.setText("提交");
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commitDL();
            }
        });
        // mSelectItem is set before the viewer starts so it can find this PDF's slots; the result
        // comes back through onActivityResult with code 100.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(PdfList.this, MuPDFActivity.class);
                intent.setAction(Intent.ACTION_VIEW);

                mSelectItem = position;
                intent.setData(Uri.fromFile(new File(mArrayPdf.get(position).mPath)));
                startActivityForResult(intent, 100);
            }
        });
        // The fetch needs both storage (the downloads) and camera (the photo step). Without both,
        // permission is requested and the fetch continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            new GetPdf().execute();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, CAMERA_OK);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_OK:
                // Indexes 0 and 1 follow the order of the permission array passed to
                // requestPermissions.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    new GetPdf().execute();
                else {
                    // If either permission is refused, the screen closes with a toast asking the
                    // user to grant them and retry.
                    finish();
                    Toast.makeText(this, "请打开权限后重试", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Three steps: onPreExecute clears shared state on the UI thread, doInBackground fetches and
     * downloads, and onPostExecute either shows the list or offers a retry. Results come back as
     * the string "OK" or as an error message.
     */
    class GetPdf extends AsyncTask<Void, String, String> {
        @Override
        protected void onPostExecute(String result) {
            // Any result other than the "OK" sentinel is shown to the user as an error text.
            if (result.equals("OK")) {
                mstrErrMsg = "";
                mAdapterDL = new ImageAdapterDL(PdfList.this);
                mList.setAdapter(mAdapterDL);
                mNomal.setVisibility(View.VISIBLE);
                mLoading.setVisibility(View.GONE);
                mAction.setVisibility(View.VISIBLE);
                mAction.setText("证件拍照");
            } else {
                mstrErrMsg = result;
                AlertDialog alert = null;
                AlertDialog.Builder builder = new AlertDialog.Builder(PdfList.this);
                builder.setMessage("系统异常:" + result);
                builder.setTitle("提示");
                // Retry starts a new task, whose onPreExecute clears whatever the failed run had
                // already added.
                builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertdialog, int which) {
                        new GetPdf().execute();
                        alertdialog.dismiss();
                    }
                });
                // Cancel returns state 1 to the caller, as the back key does.
                builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertdialog, int which) {
                        Intent temp = new Intent();
                        temp.putExtra("jsondata", "{\"state\":1,\"reason\":\"用户返回\"}");
                        setResult(RESULT_OK, temp);
                        finish();
                        alertdialog.dismiss();
                    }
                });

                alert = builder.create();
                alert.show();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Shows the current download step, including retry counts, in the loading view.
            mLoadingTxt.setText(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            mLoadingTxt.setText("协议单列表获取中...");
            new File(Util.TmpFile).mkdirs();
            // Clearing here keeps a retried fetch from adding duplicate PDFs or slots after a
            // partial failure.
            mArraySingName.clear();
            mArraySingInfo.clear();
            mArrayPdf.clear();
            mArraySignKeyword.clear();
            mArraySealKeyword.clear();
            TakePicture.mPhotoList.clear();
            super.onPreExecute();
        }

        protected String doInBackground(Void... unused) {
            try {
                // The same jsondata is both the request body and the source of host and appId.
                // indata keeps it for commitDL, which echoes it back as "datajson".
                if (getIntent() != null && getIntent().hasExtra("jsondata")) {
                    jsonData = getIntent().getStringExtra("jsondata");
                    indata=jsonData;
                    JSONObject json = new JSONObject(jsonData);
                    if (json.has("aztServerPath"))
                        mHost = json.getString("aztServerPath");
                    if (json.has("appId"))
                        appId = json.getString("appId");
                    if (getIntent().hasExtra("IP"))
                        mHost = getIntent().getStringExtra("IP");
                }
                // Response is expected as JSON with an optional "result" code, an optional "msg",
                // and "pdflist".
                mReceiveJson = NetHttp.NomalHttp("http://" + mHost + "/saferycom/app_getPdf.do", jsonData);
                Log.e("Azt_Log", mReceiveJson);
                JSONObject json = new JSONObject(mReceiveJson);
                Log.e("Azt_Log", json.toString());
                // Success is a missing "result" or a result of 0. Any other code returns the
                // server's "msg", or a generic system-error text when there is none.
                if (!json.has("result") || json.getInt("result") == 0) {
                    if (json.has("pdflist")) {
                        JSONArray Pdflist = json.getJSONArray("pdflist");
                        for (int i = 0; i < Pdflist.length(); i++) {
                            JSONObject objPdf = Pdflist.getJSONObject(i);
                            PdfListInfo mInfo = new PdfListInfo();
                            mInfo.mName = objPdf.getString("pdflistname");
                            // Each PDF is saved by its list index, for example index 2 goes to
                            // TmpFile/pdf2.pdf.
                            mInfo.mPath = Util.TmpFile + "/pdf" + i + ".pdf";
                            publishProgress("下载" + mInfo.mName);
                            boolean mState = false;
                            Log.d("URL", objPdf.getString("pdfurl"));
                            // Up to three attempts; each failure publishes its attempt number, for
                            // example "…重试2次" after the second.
                            for (int j = 1; j <= 3; j++) {
                                if (Util.DownLoadFile(objPdf.getString("pdfurl"), mInfo.mPath).equals("OK")) {
                                    mArrayPdf.add(mInfo);
                                    mState = true;
                                    break;
                                } else {
                                    publishProgress("下载" + mInfo.mName + "失败，重试" + j + "次");
                                }
                            }
                            // One PDF that fails all three attempts ends the fetch with a
                            // download-failed message naming it.
                            if (!mState)
                                return "下载" + mInfo.mName + "失败";
                            if (objPdf.has("searchkeyword")) {
                                mArraySignKeyword.add(objPdf.getString("searchkeyword"));
                            }
                            if (objPdf.has("searchSealKeyword")) {
                                mArraySealKeyword.add(objPdf.getString("searchSealKeyword"));
                            }
                            // Only one address is kept; a later PDF with "email" replaces an
                            // earlier one.
                            if (objPdf.has("email")) {
                                mMail = objPdf.getString("email");
                            }
                            // "page.signature" and "rect.signature" are parallel arrays by slot.
                            // The loop runs over the rect array, so the page array needs at least
                            // as many entries.
                            if (objPdf.has("page") && objPdf.has("rect")) {
                                JSONArray arrPage = objPdf.getJSONObject("page").getJSONArray("signature");
                                JSONArray arrRect = objPdf.getJSONObject("rect").getJSONArray("signature");
                                for (int k = 0; k < arrRect.length(); k++) {
                                    SginInfo mSignInfo = new SginInfo();
                                    // Server pages are 1-based and stored 0-based; for example
                                    // page 3 becomes mPage 2, and commitDL adds 1 back.
                                    mSignInfo.mPage = arrPage.getInt(k) - 1;
                                    mSignInfo.mIndex = i;
                                    mSignInfo.mSignName = "签名" + (k + 1);
                                    JSONArray rect = arrRect.getJSONArray(k);
                                    // The server gives [x, y, width, height], which is stored as
                                    // left/top/right/bottom. For example [100, 200, 50, 30]
                                    // becomes RectF(100, 200, 150, 230); commitDL converts it
                                    // back.
                                    mSignInfo.mRect = new RectF((float) rect.getDouble(0),
                                            (float) rect.getDouble(1),
                                            (float) (rect.getDouble(0) + rect.getDouble(2)),
                                            (float) (rect.getDouble(1) + rect.getDouble(3)));
                                    // The per-PDF lists are created on the first slot of each PDF,
                                    // so a PDF without slots never gets a key.
                                    ArrayList<SginInfo> infos = mArraySingInfo.get(mSignInfo.mIndex);
                                    ArrayList<String> names = mArraySingName.get(mSignInfo.mIndex);
                                    if (infos == null) {
                                        infos = new ArrayList<SginInfo>();
                                        mArraySingInfo.put(mSignInfo.mIndex, infos);
                                    }
                                    if (names == null) {
                                        names = new ArrayList<String>();
                                        mArraySingName.put(mSignInfo.mIndex, names);
                                    }
                                    infos.add(mSignInfo);
                                    names.add(mSignInfo.mSignName);
                                }
                            }
                        }
                    }
                } else {
                    if (json.has("msg"))
                        return json.getString("msg");
                    else
                        return "系统错误";
                }
                // Records how many photos already exist at load time; commitDL uploads only photos
                // from this index on.
                TakePicture.mSystemLength = TakePicture.mPhotoList.size();
                return "OK";
            } catch (Exception e) {
                // The exception text becomes the message in the retry dialog.
                return e.toString();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports state 1 to the caller, finishes, and still passes the key on to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent temp = new Intent();
            temp.putExtra("jsondata", "{\"state\":1,\"reason\":\"用户返回\"}");
            setResult(RESULT_OK, temp);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the upload JSON on the UI thread and checks it first. An unread PDF or an unsigned
     * slot shows a toast, hides the loading view, re-enables submit, and returns without posting.
     * Otherwise the JSON is stored in the json field for PostTask.
     */
    private void commitDL() {
        mSubmit.setEnabled(false);
        SetLoding("上传中");
        try {
            JSONObject json = new JSONObject();
            JSONArray list = new JSONArray();
            // Only photos added after the fetch (from mSystemLength on) are sent, each as Base64
            // PNG text.
            for (int i = TakePicture.mSystemLength; i < TakePicture.mPhotoList.size(); i++) {
                list.put(imgToBase64(TakePicture.mPhotoList.get(i)));
            }
            json.put("photolist", list);
            // 检查查看状态
            for (int i = 0; i < mArrayPdf.size(); i++) {
                if (!mArrayPdf.get(i).mSigned) {
                    ToastMsg(mArrayPdf.get(i).mName + "文件尚未阅读");
                    SetLodingHid();
                    mSubmit.setEnabled(true);
                    return;
                }
            }
            // The caller's original request is returned unchanged inside the upload as "datajson".
            JSONObject datajson = new JSONObject(indata);
            json.put("datajson", datajson);
            JSONArray sginlist = new JSONArray();
            // One entry per PDF that has slots, in ascending key order. "pdfindex" carries the
            // PDF's position because keys may skip PDFs without slots.
            for (int i = 0; i < mArraySingInfo.size(); i++) {
                JSONObject mSignResult = new JSONObject();
                mSignResult.put("pdfindex", mArraySingInfo.keyAt(i));
                ArrayList<SginInfo> mArrSgin = mArraySingInfo.get(mArraySingInfo.keyAt(i));
                int size = mArrSgin.size();
                JSONArray signature = new JSONArray();
                JSONArray sginRect = new JSONArray();
                JSONArray sginPage = new JSONArray();
                for (int j = 0; j < size; j++) {
                    JSONArray sgin = new JSONArray();
                    // A slot counts as unsigned while it has no signature bitmap; the toast names
                    // both the PDF and the slot.
                    if (mArrSgin.get(j).mSignPicBmp == null) {
                        ToastMsg(mArrayPdf.get(mArraySingInfo.keyAt(i)).mName + "文件" + mArrSgin.get(j).mSignName + "尚未签名");
                        SetLodingHid();
                        mSubmit.setEnabled(true);
                        return;
                    }
                    // Converts back to the server's 1-based page and [x, y, width, height], for
                    // example RectF(100, 200, 150, 230) becomes [100, 200, 50, 30].
                    sginPage.put(mArrSgin.get(j).mPage + 1);
                    signature.put(mArrSgin.get(j).base64);
                    sgin.put(mArrSgin.get(j).mRect.left);
                    sgin.put(mArrSgin.get(j).mRect.top);
                    sgin.put(mArrSgin.get(j).mRect.right - mArrSgin.get(j).mRect.left);
                    sgin.put(mArrSgin.get(j).mRect.bottom - mArrSgin.get(j).mRect.top);
                    sginRect.put(sgin);
                }
                mSignResult.put("page", sginPage);
                mSignResult.put("signature", signature);
                mSignResult.put("location", sginRect);
                sginlist.put(i, mSignResult);
            }
            json.put("picturelist", sginlist);
            json.put("email", mMail);
            json.put("appId", appId);
            // PostTask sends this field as the request body.
            this.json = json.toString();
        } catch (Exception e) {
            json = "";
        }
        new PostTask().execute();
    }

    /**
     * Request body for app_saveSign.do; PostTask overwrites it with the response text.
     */
    String json;

    /**
     * Posts the prepared JSON. Success, or the server's "order already exists" message, ends the
     * screen with state 0; any other result leaves the screen open for another try.
     */
    private class PostTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPostExecute(String result) {
            SetLodingHid();
            // The "该工单已存在" reply is handled like success, so a repeated submit still completes the
            // flow.
            if (result.equals("OK") || result.equals("该工单已存在")) {
                if (result.equals("OK"))
                    result = "提交成功";
                Toast.makeText(PdfList.this, result, Toast.LENGTH_SHORT).show();
                Intent temp = new Intent();
                temp.putExtra("jsondata", "{\"state\":0,\"reason\":\"业务受理完成\"}");
                setResult(RESULT_OK, temp);
                finish();
            } else {
                Log.e("nan", "上传失败:" + result);
                // Responses mentioning a socket exception are shown as a short network-error text.
                if (result.contains("java.net.SocketException")) {
                    result = "网络错误";
                }
                Toast.makeText(PdfList.this, "上传失败:" + result, Toast.LENGTH_SHORT).show();
            }
            // Submit is enabled again, which matters only when the screen stays open after a
            // failure.
            mSubmit.setEnabled(true);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                Log.e("nan", "app_saveSign.do: " + json.length() + " chars");
                // A "result" of 0 means success; otherwise the server's "msg" is returned. Any
                // exception, including a response that is not JSON, gives the generic
                // submit-failed text.
                json = NetHttp.NomalHttp("http://" + mHost + "/saferycom/app_saveSign.do", json);
                Log.e("nan", "result: " + json);
                JSONObject ret = new JSONObject(json);
                return (ret.getInt("result") == 0) ? "OK" : ret.getString("msg");

            } catch (Exception e) {
                return "提交失败";
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        try {
            // Clears the shared static state and removes the downloaded files. Exceptions are
            // swallowed so super.onDestroy always runs.
            mArrayPdf.clear();
            mArraySealKeyword.clear();
            mArraySignKeyword.clear();
            mArraySingInfo.clear();
            mArraySingName.clear();
            Util.DeleteFile(new File(Util.TmpFile));
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the viewer's request code 100 is handled. After it returns, a PDF is marked read
        // when one of its slots holds a base64 signature, and the refresh then removes that row's
        // marker icon. mSigned is never reset here.
        if (requestCode == 100) {
            for (int i = 0; i < mArrayPdf.size(); i++) {
                PdfListInfo mInfo = mArrayPdf.get(i);
                ArrayList<SginInfo> mArrSgin = mArraySingInfo.get(i);
                if (mArrSgin == null)
                    continue;
                for (int j = 0; j < mArrSgin.size(); j++) {
                    if (mArrSgin.get(j).base64 != "")
                        mInfo.mSigned = true;
                }
            }
            mAdapterDL.setRefresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Refreshes rows on every return to this screen except the first, for example after
            // TakePicture or after the viewer finishes.
            if (!isFirst) {
                if (mAdapterDL != null)
                    mAdapterDL.setRefresh();
            } else {
                isFirst = false;
            }
        } catch (Exception e) {
            // On failure the caller gets state 1 with a network message, but the screen is not
            // finished here.
            Intent temp = new Intent();
            temp.putExtra("jsondata", "{\"state\":1,\"reason\":\"无法加载，请优化您的网络环境！\"}");
            setResult(RESULT_OK, temp);
            e.printStackTrace();
        }
    }

    /**
     * Decodes the image file and re-encodes it as PNG; the quality value has no effect for PNG.
     * Base64.DEFAULT inserts line breaks in the output. Any failure returns null.
     */
    public static String imgToBase64(String localImg) {
        Bitmap bitmap = null;
        if (localImg != null && localImg.length() > 0) {
            bitmap = readBitmap(localImg);
        }
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            byte[] imgBytes = out.toByteArray();
            return Base64.encodeToString(imgBytes, Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * BitmapFactory.decodeFile itself returns null for a missing or undecodable file; the catch
     * turns any exception into null too.
     */
    private static Bitmap readBitmap(String imgPath) {
        try {
            return BitmapFactory.decodeFile(imgPath);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same PNG and Base64 encoding as imgToBase64 but from a bitmap in memory; a null bitmap gives
     * null.
     */
    public static String bitmapToBase64(Bitmap bitmap) {

        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Rows mirror mArrayPdf directly, and each row's item and id are just its position.
     */
    private class ImageAdapterDL extends BaseAdapter {
        private final Context mContext;

        public ImageAdapterDL(Context c) {
            mContext = c;
        }

        public void setRefresh() {
            notifyDataSetChanged();
        }

        public int getCount() {
            return mArrayPdf.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through the ViewHolderDL tag, so lookups by id happen only when a
         * row is first inflated.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater factory = ((Activity) mContext).getLayoutInflater();
            ViewHolderDL viewHolder;
            if (convertView == null) {
                convertView = factory.inflate(
                        MResource.getIdByName(getApplicationContext(), "layout", "azt_pdfitem"), null);
                viewHolder = new ViewHolderDL();
                viewHolder.mCheck = (CheckBox) convertView.findViewById(MResource.getIdByName(getApplicationContext(),
                        "id", "mCheck"));
                viewHolder.title = (TextView) convertView.findViewById(MResource.getIdByName(getApplicationContext(),
                        "id", "mTitle"));
                viewHolder.iv = (ImageView) convertView.findViewById(MResource.getIdByName(getApplicationContext(),
                        "id", "item_iv"));
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderDL) convertView.getTag();
            }
            viewHolder.title.setText(mArrayPdf.get(position).mName);
            viewHolder.mCheck.setChecked(mArrayPdf.get(position).mNeedPrint);
            // The marker drawable stays on a row until its PDF has been read.
            if (mArrayPdf.get(position).mSigned)
                viewHolder.iv.setImageDrawable(null);
            else
                viewHolder.iv.setImageDrawable(drawable);
            Log.e("Azt_Log",""+position+mArrayPdf.get(position).mSigned);
            // The print checkbox is hidden but still bound to mNeedPrint.
            viewHolder.mCheck.setVisibility(View.GONE);
            // The listener is replaced on every bind so a recycled row writes to its current
            // position.
            viewHolder.mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mArrayPdf.get(position).mNeedPrint = isChecked;
                }
            });
            // Tapping the title opens the viewer like a list-item click, and also passes the
            // position as "posi".
            viewHolder.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(PdfList.this, MuPDFActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    Log.e("Azt_position",""+position);
                    mSelectItem = position;
                    intent.putExtra("posi", position);
                    intent.setData(Uri.fromFile(new File(mArrayPdf.get(position).mPath)));
                    startActivityForResult(intent,100);
                }
            });
            return convertView;
        }
    }

    /**
     * Holds one row's views in the row's tag for reuse.
     */
    static class ViewHolderDL {
        TextView title;
        CheckBox mCheck;
        ImageView iv;
    }

    // The home key (ACTION_CLOSE_SYSTEM_DIALOGS with reason "homekey") leaves like the back key.
    class HomeKeyBroadCastReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Comparing from the constant side means a missing "reason" extra is simply ignored.
            if ("homekey".equals(intent.getStringExtra("reason"))) {
                Intent temp = new Intent();
                temp.putExtra("jsondata", "{\"state\":1,\"reason\":\"用户返回\"}");
                PdfList.this.setResult(RESULT_OK, temp);
                finish();
            }
        }
    }
}
