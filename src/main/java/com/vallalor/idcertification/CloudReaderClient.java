/*
 * Runs one identity-card read from start to end over OTG, NFC or Bluetooth through the
 * CustomInterface client. CloudReadCert stores the auth parameters, then readCard collects reader
 * and phone details and calls auth. The login listener saves the token and server list and posts a
 * reader-specific message to mHandler, and the matching read method then works on a pool thread.
 * Results reach mreadCardListener, which stores the map and raises bGotResult, while CloudReadCert
 * sleeps in one-second steps until that flag is set or Constant.TIME_OUT passes. connect,
 * getStatus and disconnect dispatch on mConnectWay, which only the connect overloads set.
 */
package com.vallalor.idcertification;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.vallalor.idcertification.constant.Constant;
import com.vallalor.idcertification.custom.CustomInterface;
import com.vallalor.idcertification.custom.SunriseApi;
import com.vallalor.idcertification.entity.AuthInfo;
import com.vallalor.idcertification.entity.ReaderProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云联盟读卡服务控制类
 */
public class CloudReaderClient {
    private String TAG = "CloudReaderClient";
    private CustomInterface mClient;
    private Context mContext;
    /**
     * Message codes that start the Bluetooth, OTG and NFC reads; they differ from the dialog codes
     * 1 to 5, so each message matches only one of the two switches in mHandler.
     */
    private final int BT_TAC = 222;
    private final int OTG_TAC = 111;
    private final int NFC_TAC = 333;
    /**
     * Set to the most recently constructed instance and nulled by clear; being static, it is
     * shared by all instances.
     */
    private static CloudReaderClient cloudReaderClient;
    private ProgressDialog progressDialog;
    //Dialog种类
    private final int DIALOG_CONN = 1;
    private final int DIALOG_READ = 2;
    private final int DIALOG_CHECK = 3;
    private final int DIALOG_CERT = 4;
    private final int DIALOG_READ_DEVICEINFO = 5;
    /**
     * Written by the read callback from pool threads and read by the thread waiting in
     * CloudReadCert, hence volatile; the listener replaces the whole map instead of filling it.
     */
    private volatile Map<String, Object> mResultMap = new HashMap<String, Object>();
    private volatile boolean bGotResult = false;
    private ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * 1 for OTG and 2 for NFC, as set by connect; disconnect and getStatus dispatch on it, and the
     * Intent-based NFC read passes it on.
     */
    private int mConnectWay;
    /**
     * Filled from the comma-separated ip field of the auth response, together with mToken and
     * redisIp, and handed to every read call.
     */
    private List<String> mServerList;
    private String mToken;
    private Tag mTag;
    private String redisIp = null;
    private String busiSerial = null;
    private NfcAdapter nfcAdapter;
    /**
     * Progress marker reported as stepFlag on timeout: 1 while reading device info, 2 after auth
     * is requested, 3 once a read is started.
     */
    private int mStep = 0;
    private AuthInfo mAuthInfo = new AuthInfo();
    private String mErrorMsg;
    /**
     * connectWay of the current CloudReadCert call; the login listener uses it to choose which
     * read message to post.
     */
    private int mReaderType;
    private Intent mIntent;

    /**
     * 构造函数
     *
     * @param context
     */
    public CloudReaderClient(Context context) {
        this.mContext = context;

        mClient = SunriseApi.getSunriseApiInstance(mContext);
        // Any earlier instance is replaced in the static field.
        cloudReaderClient = this;
        Properties dataProperty = new Properties();
        progressDialog = new ProgressDialog(mContext);
        // Both values are static in Constant, so constructing a client changes them for every
        // instance; TIME_OUT is in milliseconds, since CloudReadCert compares it with
        // System.currentTimeMillis differences.
        if (Constant.RELEASE) {
            try {
                // Only an IOException is caught; after one, AUTH_SERVER and TIME_OUT keep the
                // values they already had.
                dataProperty.load(getClass().getResourceAsStream(
                        "/IDCertification.properties"));
                Constant.AUTH_SERVER = dataProperty.get("AUTH_SERVER").toString();
                Constant.TIME_OUT = Long.parseLong(dataProperty.get("TIME_OUT").toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Constant.AUTH_SERVER = "http://203.0.113.10:4001/api/v1/auth";
            Constant.TIME_OUT = 30 * 1000;
        }
    }

    /**
     * Created without a Looper argument, so it handles messages on the Looper of the thread that
     * constructs the client; dialog updates and read starts both run there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(
                final android.os.Message msg) {
            switch (msg.what) {
                case DIALOG_CONN:
                    mDialogShow("连接设备...");
                    break;
                case DIALOG_READ:
                    mDialogShow("读取中...");
                    break;
                case DIALOG_CHECK:
                    mDialogShow("检查设备...");
                    break;
                case DIALOG_CERT:
                    mDialogShow("安全认证中...");
                    break;
                case DIALOG_READ_DEVICEINFO:
                    mDialogShow("读取设备信息...");
                    break;
            }
            // Starts the read chosen by the login listener; for NFC, bNewNFC selects the
            // Intent-based read set up by the Intent overload of CloudReadCert, otherwise the
            // stored Tag is used.
            switch (msg.what) {
                case OTG_TAC:
                    otgReadCard();
                    break;
                case BT_TAC:
                    btReadCard();
                    break;
                case NFC_TAC:
                    if (bNewNFC) {
                        nfcReadCard(mIntent);
                    } else
                        nfcReadCard(mTag);
                    break;
            }
        }

        ;

        /**
         * dialog显示
         *
         * @param txt 提示文案
         */
        private void mDialogShow(String txt) {
            // Skipped after clear, which nulls progressDialog, or when Constant.DIALOG_ISSHOW is
            // false.
            if (Constant.DIALOG_ISSHOW && progressDialog != null) {
                progressDialog.setTitle(txt);
                progressDialog.show();
            }
        }
    };


    /**
     * 连接读卡设备（NFC）
     *
     * @param connectway 读卡方式
     * @return 连接结果
     */
    public Map<String, Object> connect(int connectway) {
        mConnectWay = connectway;
        // Unlike the two-argument overload, this passes any connectway to nfcConnect, 1 included.
        return mClient.nfcConnect(connectway);
    }

    public Map<String, Object> connect(int connectway, NfcAdapter.ReaderCallback readerCallback) {
        Map<String, Object> map = new HashMap<>();
        mConnectWay = connectway;
        // Example: connectway 3 falls into the else branch and gets resultFlag -1 without touching
        // the device, though mConnectWay is still set to 3.
        if (connectway == 2) {
            map = mClient.nfcConnect(readerCallback);
        } else if (connectway == 1) {
            map = mClient.usbConnect();
        } else {
            map.put("resultFlag", -1);
            map.put("errorMsg", "读卡方式应为 1 - OTG; 2 - NFC.");
        }
        return map;
    }

    /**
     * 关闭读卡器 资源释放
     *
     * @return
     */
    public Map<String, Object> disconnect() {
        Map<String, Object> map = new HashMap<>();
        // With no earlier connect call mConnectWay is 0, which takes the error branch.
        if (mConnectWay == 1) {
            map = mClient.usbDisconnect();
        } else if (mConnectWay == 2) {
            map = mClient.nfcDisconnect();
        } else {
            mErrorMsg = "读卡方式错误： " + mConnectWay
                    + "读卡方式应为 1 - OTG; 2 - NFC.";
            map.put("resultFlag", -1);
            map.put("errorMsg", mErrorMsg);
        }
        return map;
    }

    /**
     * 检查读卡设备状态
     *
     * @return 包含 resultFlag、errorMsg、status 的结果
     */
    public Map<String, Object> getStatus() {
        Map<String, Object> map = new HashMap<>();
        if (mConnectWay == 1) {
            map = mClient.usbCheckState();
        } else if (mConnectWay == 2) {
            // For NFC the state is checked locally instead of through mClient, and the adapter is
            // kept in the nfcAdapter field.
            nfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
            int status;
            String errorMsg = "";
            if (nfcAdapter == null) {
                status = -1;
                errorMsg = "不支持NFC";
            } else if (!nfcAdapter.isEnabled()) {
                status = -1;
                errorMsg = "NFC未开启";
            } else {
                status = 0;
            }
            // resultFlag is 0 even when NFC is missing or off; the caller must read status (0
            // ready, -1 not) and errorMsg.
            map.put("resultFlag", 0);
            map.put("errorMsg", errorMsg);
            map.put("status", status);
        } else {
            mErrorMsg = "读卡方式错误： " + mConnectWay + "读卡方式应为 1 - OTG; 2 - NFC.";
            map.put("resultFlag", -1);
            map.put("errorMsg", mErrorMsg);
            map.put("status", -1);
        }
        return map;
    }


    /**
     * 读卡方法（不指定Tag）
     */
    public Map<String, Object> CloudReadCert(String appId, String timestamp, String nonce,
                                             String businessExt, String signature, int connectWay) {
        // Clearing mTag first means an NFC read through this overload uses a null Tag.
        mTag = null;
        return CloudReadCert(appId, timestamp, nonce, businessExt, signature, connectWay, mTag);
    }

    /**
     * 读卡方法
     *
     * @param appId         注册编号
     * @param timestamp     请求时间
     * @param nonce         随机数
     * @param businessExt   业务扩展参数
     * @param signature     签名
     * @param connectWay    读卡方式：//1 - OTG; 2 - NFC; 3 - Bluetooth
     * @param tag           NFC标签
     */

    public Map<String, Object> CloudReadCert(String appId, String timestamp, String nonce,
                                             String businessExt, String signature, int connectWay, Tag tag) {
        // busiSerial is only overwritten when businessExt is valid JSON holding that key;
        // otherwise the field keeps its current value and that is what the read receives.
        try {
            JSONObject jsonObject = new JSONObject(businessExt);
            if (jsonObject.has("busiSerial"))
                busiSerial = jsonObject.getString("busiSerial");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAuthInfo.setAppId(appId);
        mAuthInfo.setNonce(nonce);
        mAuthInfo.setTimestamp(timestamp);
        mAuthInfo.setBusinessExt(businessExt);
        mAuthInfo.setSignature(signature);
        // The listener field is static, so registering here makes this instance's
        // mreadCardListener the one every read path reports to.
        setOnReadCardListener(mreadCardListener);
        if (connectWay == 2) {
            mTag = tag;
        }

        // A read that ended after an earlier call timed out must not count for this call.
        bGotResult = false;
        // readCard runs on this thread: it reads device info and starts auth, and only a failure
        // in the device-info step reports back before it returns.
        readCard(mAuthInfo, connectWay);

        // Polls once per second, so the wait can overrun TIME_OUT by up to a second; with 30000 ms
        // a read that never reports returns after about 30 to 31 seconds. The loop blocks this
        // thread, so it must not be the thread whose Looper mHandler uses, or the read messages
        // posted there would wait until the loop ends.
        long start = System.currentTimeMillis();
        while (!bGotResult) {
            if (System.currentTimeMillis() - start < Constant.TIME_OUT) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                mResultMap.put("resultFlag", -1);
                // stepFlag carries mStep as a String, showing which stage (1 device info, 2 auth,
                // 3 read) had been reached.
                mResultMap.put("stepFlag", mStep + "");
                mResultMap.put("errorMsg", "超时");
                mResultMap.put("resultContent", "");
                break;
            }
        }
        try {
            if (progressDialog != null)
                progressDialog.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset after the result is taken, so the flag is false between calls.
        bGotResult = false;
        return mResultMap;
    }
    /**
     * Same flow as the Tag overload, but for NFC it stores the Intent and sets bNewNFC, so
     * mHandler reads through nfcReadCardByIntent.
     */
    public Map<String, Object> CloudReadCert(String appId, String timestamp, String nonce,
                                                      String businessExt, String signature, int connectWay, Intent intent) {
        try {
            JSONObject jsonObject = new JSONObject(businessExt);
            if (jsonObject.has("busiSerial"))
                busiSerial = jsonObject.getString("busiSerial");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAuthInfo.setAppId(appId);
        mAuthInfo.setNonce(nonce);
        mAuthInfo.setTimestamp(timestamp);
        mAuthInfo.setBusinessExt(businessExt);
        mAuthInfo.setSignature(signature);
        setOnReadCardListener(mreadCardListener);
        if (connectWay == 2) {
            bNewNFC = true;
            mIntent = intent;
        }

        bGotResult = false;
        readCard(mAuthInfo, connectWay);

        long start = System.currentTimeMillis();
        while (!bGotResult) {
            if (System.currentTimeMillis() - start < Constant.TIME_OUT) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                mResultMap.put("resultFlag", -1);
                mResultMap.put("stepFlag", mStep + "");
                mResultMap.put("errorMsg", "超时");
                mResultMap.put("resultContent", "");
                break;
            }
        }
        try {
            if (progressDialog != null)
                progressDialog.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        bGotResult = false;
        return mResultMap;
    }
    /**
     * 清除资源
     */
    public void clear() {
        // Both transports are closed whatever mConnectWay is, before mClient itself is cleared.
        mClient.usbDisconnect();
        mClient.nfcDisconnect();
        mClient.clear();
        // Every later dialog call in this class checks for null, so handler messages and read
        // threads that still run after clear skip the dialog.
        if (progressDialog != null) {
            progressDialog = null;
        }

        cloudReaderClient = null;
    }

    /**
     * 回调事件 返回读卡结果
     */
    private OnReadCardListener mreadCardListener = new OnReadCardListener() {
        @Override
        public void onReadFinish(Map<String, Object> result) {
            mResultMap = result;
            // resultFlag goes through toString, so both the Integer and String forms used in this
            // class parse; a successful read is tagged stepFlag "4".
            if(Integer.valueOf(result.get("resultFlag").toString())==0){
                result.put("stepFlag","4");
            }
            // set last, so the waiting caller sees the whole result
            bGotResult = true;
        }
    };

    /**
     * 读卡接口回调
     */
    private interface OnReadCardListener {
        void onReadFinish(Map<String, Object> result);
    }

    /**
     * Static, so shared by all instances; setOnReadCardListener writes it through an instance
     * reference.
     */
    private static OnReadCardListener readCardListener;

    private void setOnReadCardListener(OnReadCardListener readCardListener) {
        this.readCardListener = readCardListener;
    }

    /**
     * OTG读卡线程
     */
    private void otgReadCard() {
        // Runs on mHandler's thread; the device work itself goes to the pool.
        mStep = 3;
        mHandler.sendEmptyMessage(DIALOG_CHECK);
        // 检查并连接读卡设备
        pool.execute(new Runnable() {
            public void run() {
                try {
                    // Pool threads are reused, and a second Looper.prepare on the same thread
                    // throws, so the exception is caught and ignored.
                    Looper.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Map<String, Object> map = mClient.usbCheckState();
                mHandler.sendEmptyMessage(DIALOG_CONN);
                map = mClient.usbConnect();
                // 判断连接是否成功
                if (map.get("resultFlag").equals("0")) {
                    mHandler.sendEmptyMessage(DIALOG_READ);
                    // OTG读卡
                    map = mClient.usbReadCard(mToken, mServerList, redisIp, busiSerial);
                    if (readCardListener != null) {
                        readCardListener.onReadFinish(map);
                    }
                } else {
                    if (progressDialog != null)
                        progressDialog.cancel();
                    if (readCardListener != null) {
                        map = new HashMap<String, Object>();
                        map.put("resultFlag", -1);
                        map.put("errorMsg", "连接设备失败！");
                        map.put("stepFlag", "3");
                        readCardListener.onReadFinish(map);
                    }
                    return;
                }
                if (progressDialog != null)
                    progressDialog.cancel();
            }
        });

    }

    /**
     * 蓝牙读卡线程
     */
    private void btReadCard() {
        // Bluetooth has no check or connect step here; the read call itself receives the token,
        // servers, redisIp and busiSerial.
        mStep = 3;
        pool.execute(new Runnable() {
            public void run() {
                try {
                    Looper.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(DIALOG_READ);
                Map<String, Object> map = mClient.btReadCard(mToken, mServerList, redisIp, busiSerial);
                if (readCardListener != null) {
                    readCardListener.onReadFinish(map);
                }
                if (progressDialog != null)
                    progressDialog.cancel();
            }
        });
    }

    /**
     * NFC读卡线程（Tag）
     *
     * @param tag NFC标签
     */
    void nfcReadCard(final Tag tag) {
        mStep = 3;
        mHandler.sendEmptyMessage(DIALOG_READ);
        pool.execute(new Runnable() {
            public void run() {
                Map<String, Object> map = mClient.nfcReadCard(mToken, mServerList, tag, redisIp, busiSerial);
                // A null map reports nothing, so the waiting CloudReadCert returns only through
                // its timeout.
                if (map != null && readCardListener != null) {
                    readCardListener.onReadFinish(map);
                }
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }
        });
    }
    void nfcReadCard(final Intent intent) {
        mStep = 3;
        mHandler.sendEmptyMessage(DIALOG_READ);
        pool.execute(new Runnable() {
            public void run() {
                // Unlike the Tag read, this also passes mConnectWay along with the Intent.
                Map<String, Object> map = mClient.nfcReadCardByIntent(mToken, mServerList, mConnectWay,intent, redisIp, busiSerial);
                if (map != null && readCardListener != null) {
                    readCardListener.onReadFinish(map);
                }
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }
        });
    }

    /**
     * Receives mClient's auth result; on success it stores the session data and posts the read
     * message, so the read itself starts on mHandler's thread.
     */
    private CustomInterface.OnLogInListener onLogInListener = new CustomInterface.OnLogInListener() {
        @Override
        public void onLoginFinish(Map<String, Object> logResult) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // A result without resultFlag reports nothing, leaving CloudReadCert to time out.
            if (logResult.containsKey("resultFlag")) {
                // resultFlag is cast to String here, so the auth result must carry it as a String.
                if (Integer.parseInt((String) logResult.get("resultFlag")) == 0) {
                    String authResult = logResult.get("resultContent").toString();
                    try {
                        JSONObject jsonObject = new JSONObject(authResult);
                        mToken = jsonObject.getString("token");
                        if (jsonObject.has("redisIp"))
                            redisIp = jsonObject.getString("redisIp");
                        String iplist = jsonObject.getString("ip");
                        mServerList = new ArrayList<String>();
                        // Example: an ip value of "a,b" gives mServerList [a, b]. A missing token
                        // or ip throws JSONException, which is only printed; fields not yet
                        // reached keep their earlier values and the read is still posted.
                        String[] ip = iplist.split(",");
                        for (int i = 0; i < ip.length; i++) {
                            mServerList.add(ip[i]);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // mReaderType comes from readCard; any value other than 1, 2 or 3 posts
                    // nothing, leaving CloudReadCert to time out.
                    switch (mReaderType) {
                        case 1:
                            mHandler.sendEmptyMessage(OTG_TAC);
                            break;
                        case 2:
                            mHandler.sendEmptyMessage(NFC_TAC);
                            break;
                        case 3:
                            mHandler.sendEmptyMessage(BT_TAC);
                            break;
                        default:
                            break;
                    }
                } else {
                    Map<String, Object> map = new HashMap<String, Object>();
                    // stepFlag is the Integer 2 here, unlike the String values used on the other
                    // paths.
                    map.put("stepFlag", 2);
                    map.put("resultFlag", -1);
                    map.put("errorMsg", "auth failed," + logResult.get("errorMsg").toString());
                    readCardListener.onReadFinish(map);
                }

            }
        }
    };
    /**
     * Set only by the Intent overload of CloudReadCert; when true, NFC reads use mIntent instead
     * of mTag.
     */
    private boolean bNewNFC = false;

    /**
     * 云盾鉴权方法
     *
     * @param authInfo 鉴权参数类
     */
    private void readCard(final AuthInfo authInfo, int connectWay) {
        mStep = 1;
        // Stored before auth because the login listener needs it to choose the read path.
        mReaderType = connectWay;
        try {
            mHandler.sendEmptyMessage(DIALOG_READ_DEVICEINFO);
            // Any exception in this block, including a null property or getDeviceId failing
            // without phone-state permission, lands in the catch.
            ReaderProperty readerProperty = mClient.getDevicesProperty(connectWay);
            JSONObject cardReaderInfo = new JSONObject();
            cardReaderInfo.put("cardReaderManufacturerName", readerProperty.Name);
            cardReaderInfo.put("cardReaderModel", readerProperty.Model);
            cardReaderInfo.put("cardReaderMac", readerProperty.SerialNumber);
            cardReaderInfo.put("cardReaderVersion", readerProperty.Version);
            cardReaderInfo.put("cardReaderProductionTime", readerProperty.Date);
            cardReaderInfo.put("networkType", readerProperty.NetWork);
            cardReaderInfo.put("connectWay", readerProperty.readerType);
            cardReaderInfo.put("SDKVersion", Constant.SDKVersion);
            cardReaderInfo.put("terminalType", "Android");
            cardReaderInfo.put("osType", android.os.Build.VERSION.RELEASE);
            cardReaderInfo.put("deviceModel", android.os.Build.MODEL);
            TelephonyManager phoneManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = phoneManager.getDeviceId();
            cardReaderInfo.put("deviceSerial", imei);
            authInfo.setCardReaderInfo(cardReaderInfo.toString());
        } catch (Exception e) {
            if (progressDialog != null)
                progressDialog.cancel();
            e.printStackTrace();
            mErrorMsg = "读取设备信息失败：" + e.toString();
            Log.e(TAG, mErrorMsg);
            Map<String, Object> map = new HashMap<>();
            map.put("stepFlag", "1");
            map.put("resultFlag", "-1");
            map.put("errorMsg", mErrorMsg);
            // Reported synchronously, so the wait loop in CloudReadCert finds bGotResult already
            // true and returns at once; resultFlag is the String "-1" here.
            readCardListener.onReadFinish(map);
            return;
        }
        if (progressDialog != null)
            progressDialog.cancel();
        // Registered before auth because the auth result comes back through this listener.
        mClient.setOnLogInListener(onLogInListener);
        mHandler.sendEmptyMessage(DIALOG_CERT);
        mClient.auth(authInfo);
        // mStep becomes 2 only after auth returns.
        mStep = 2;

    }

    /**
     * 判断网络是否可用
     *
     * @return true可用；false不可用
     */
    private boolean isNetworkAvailable() {
        // Returns true when any network reported by getAllNetworkInfo is CONNECTED; a missing
        // manager or a null or empty list gives false.
        ConnectivityManager connectivity = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null && info.length > 0) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }
}
