// Stand-in for the vendor's cloud ID-card reading SDK behind CloudReaderClient. Device property and
// connect/disconnect come from the USB reader (VID/PID 0x096E/0x0603 or 0x10C4/0x8A1B), the bonded
// Bluetooth reader or the NFC adapter; auth posts the AuthInfo as JSON to Constant.AUTH_SERVER; the
// reads hand on to the project's own readers (NfcDeviceHandler for USB, BluetoothWorker for
// Bluetooth, IsoDepReader for NFC) against the first "host:port" of the servers the auth named.
package com.vallalor.idcertification.custom;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import cn.com.ralvivan.sdkdefault.device.common.CardChannel;
import cn.com.ralvivan.sdkdefault.mediator.io.BluetoothWorker;
import cn.com.ralvivan.sdkdefault.mediator.io.IsoDepReader;
import cn.com.ralvivan.sdkdefault.mediator.io.NfcDeviceHandler;

import com.vallalor.idcertification.constant.Constant;
import com.vallalor.idcertification.entity.AuthInfo;
import com.vallalor.idcertification.entity.ReaderProperty;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SunriseApi implements CustomInterface {
    private final Context context;
    private OnLogInListener logInListener;
    private NfcDeviceHandler otg;
    private boolean otgOpen;

    private SunriseApi(Context context) {
        this.context = context;
    }

    public static CustomInterface getSunriseApiInstance(Context context) {
        return new SunriseApi(context);
    }

    private static Map<String, Object> result(String flag, String errorMsg) {
        Map<String, Object> map = new HashMap<>();
        map.put("resultFlag", flag);
        map.put("errorMsg", errorMsg);
        return map;
    }

    private UsbDevice usbReader() {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice d : manager.getDeviceList().values()) {
            if ((d.getVendorId() == 0x096E && d.getProductId() == 0x0603) || (d.getVendorId() == 0x10C4 && d.getProductId() == 0x8A1B)) {
                return d;
            }
        }
        return null;
    }

    private BluetoothDevice bluetoothReader() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || adapter.getBondedDevices() == null || adapter.getBondedDevices().isEmpty()) {
            return null;
        }
        return adapter.getBondedDevices().iterator().next();
    }

    @Override
    public Map<String, Object> nfcConnect(int connectWay) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return adapter != null && adapter.isEnabled() ? result("0", "") : result("-1", "NFC不可用");
    }

    @Override
    public Map<String, Object> nfcConnect(NfcAdapter.ReaderCallback readerCallback) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null || !adapter.isEnabled() || !(context instanceof Activity)) {
            return result("-1", "NFC不可用");
        }
        adapter.enableReaderMode((Activity) context, readerCallback, NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        return result("0", "");
    }

    @Override
    public Map<String, Object> nfcDisconnect() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter != null && context instanceof Activity) {
            adapter.disableReaderMode((Activity) context);
        }
        return result("0", "");
    }

    @Override
    public synchronized Map<String, Object> usbConnect() {
        if (otg == null) {
            otg = new NfcDeviceHandler(null, context);
        }
        otgOpen = otg.openUsbDevice();
        return otgOpen ? result("0", "") : result("-1", usbReader() == null ? "未找到读卡器" : "无USB权限");
    }

    @Override
    public Map<String, Object> usbDisconnect() {
        otgOpen = false;
        return result("0", "");
    }

    @Override
    public Map<String, Object> usbCheckState() {
        Map<String, Object> map = result("0", "");
        map.put("status", usbReader() != null ? 0 : -1);
        return map;
    }

    @Override
    public void clear() {
        if (otg != null) {
            otg.quit();
            otg = null;
        }
    }

    private static void useServer(List<String> servers) {
        String[] hostPort = servers.get(0).split(":");
        CardChannel.serverHost = hostPort[0];
        CardChannel.serverPort = Integer.parseInt(hostPort[1]);
    }

    private static Map<String, Object> readResult(String card) {
        if (card != null && card.startsWith("{")) {
            Map<String, Object> map = result("0", "读卡成功");
            map.put("resultContent", card);
            return map;
        }
        Map<String, Object> map = result("-1", "读卡失败：" + card);
        map.put("resultContent", "");
        map.put("stepFlag", "3");
        return map;
    }

    @Override
    public synchronized Map<String, Object> usbReadCard(String token, List<String> servers, String redisIp, String busiSerial) {
        if (!otgOpen) {
            return readResult("-1");
        }
        useServer(servers);
        otg.setCustomData(busiSerial == null ? "" : busiSerial);
        otgOpen = false;
        return readResult(otg.startCardRead());
    }

    @Override
    public Map<String, Object> btReadCard(String token, List<String> servers, String redisIp, String busiSerial) {
        BluetoothDevice reader = bluetoothReader();
        if (reader == null) {
            return readResult("-1");
        }
        useServer(servers);
        BluetoothWorker worker = new BluetoothWorker(null, context);
        try {
            if (!worker.connect(reader.getAddress())) {
                return readResult("-1");
            }
            worker.setCustomSerial(busiSerial == null ? "" : busiSerial);
            return readResult(worker.startAndWait());
        } finally {
            worker.quit();
        }
    }

    @Override
    public Map<String, Object> nfcReadCard(String token, List<String> servers, Tag tag, String redisIp, String busiSerial) {
        IsoDep isoDep = tag == null ? null : IsoDep.get(tag);
        if (isoDep == null) {
            return readResult("-1");
        }
        useServer(servers);
        BluetoothWorker worker = new BluetoothWorker(null, context);
        try {
            worker.setCustomSerial(busiSerial == null ? "" : busiSerial);
            return readResult(new IsoDepReader(isoDep).read(worker));
        } finally {
            worker.quit();
        }
    }

    @Override
    public Map<String, Object> nfcReadCardByIntent(String token, List<String> servers, int connectWay, Intent intent,
                                                   String redisIp, String busiSerial) {
        return nfcReadCard(token, servers, intent == null ? null : (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG),
                redisIp, busiSerial);
    }

    @Override
    public ReaderProperty getDevicesProperty(int connectWay) throws Exception {
        ReaderProperty p = new ReaderProperty();
        p.readerType = connectWay;
        p.NetWork = "WIFI";
        if (connectWay == 1) {
            UsbDevice d = usbReader();
            if (d == null) throw new IllegalStateException("no USB reader");
            p.Name = d.getManufacturerName();
            p.Model = d.getProductName();
            p.SerialNumber = d.getDeviceName();
            p.Version = d.getVersion();
        } else if (connectWay == 3) {
            BluetoothDevice d = bluetoothReader();
            if (d == null) throw new IllegalStateException("no bonded Bluetooth reader");
            p.Name = d.getName();
            p.Model = d.getName();
            p.SerialNumber = d.getAddress();
        } else if (connectWay == 2) {
            if (NfcAdapter.getDefaultAdapter(context) == null) throw new IllegalStateException("no NFC");
            p.Name = "NFC";
            p.Model = android.os.Build.MODEL;
        } else {
            throw new IllegalArgumentException("connectWay " + connectWay);
        }
        return p;
    }

    @Override
    public void setOnLogInListener(OnLogInListener listener) {
        this.logInListener = listener;
    }

    @Override
    public void auth(AuthInfo authInfo) {
        Map<String, Object> map;
        try {
            JSONObject body = new JSONObject();
            body.put("appId", authInfo.getAppId());
            body.put("timestamp", authInfo.getTimestamp());
            body.put("nonce", authInfo.getNonce());
            body.put("businessExt", authInfo.getBusinessExt());
            body.put("signature", authInfo.getSignature());
            body.put("cardReaderInfo", authInfo.getCardReaderInfo());
            HttpURLConnection http = (HttpURLConnection) new URL(Constant.AUTH_SERVER).openConnection();
            http.setConnectTimeout(5000);
            http.setReadTimeout(10000);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = http.getResponseCode();
            String reply = read(code < 400 ? http.getInputStream() : http.getErrorStream());
            if (code == 200) {
                map = result("0", "");
                map.put("resultContent", reply);
            } else {
                map = result("-1", new JSONObject(reply).optString("errorMsg", "HTTP " + code));
            }
        } catch (Exception e) {
            map = result("-1", e.toString());
        }
        if (logInListener != null) {
            logInListener.onLoginFinish(map);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; in != null && (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
