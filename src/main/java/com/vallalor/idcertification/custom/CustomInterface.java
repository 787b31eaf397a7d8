/*
 * Contract for the cloud reading SDK: connect a reader by NFC (by a connect mode or with a
 * ReaderCallback) or by USB, read a card over USB, Bluetooth or NFC, then disconnect. Each read
 * takes a token, a server list, redisIp and busiSerial, and returns a result map. auth returns
 * nothing; OnLogInListener, set through setOnLogInListener, receives a result map in
 * onLoginFinish.
 */
package com.vallalor.idcertification.custom;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.vallalor.idcertification.entity.AuthInfo;
import com.vallalor.idcertification.entity.ReaderProperty;

import java.util.List;
import java.util.Map;

/**
 * The cloud reading SDK behind CloudReaderClient. Maps carry resultFlag ("0" / 0 on success),
 * errorMsg and, for reads, resultContent.
 */
public interface CustomInterface {
    Map<String, Object> nfcConnect(int connectWay);

    Map<String, Object> nfcConnect(NfcAdapter.ReaderCallback readerCallback);

    Map<String, Object> nfcDisconnect();

    Map<String, Object> usbConnect();

    Map<String, Object> usbDisconnect();

    Map<String, Object> usbCheckState();

    void clear();

    Map<String, Object> usbReadCard(String token, List<String> servers, String redisIp, String busiSerial);

    Map<String, Object> btReadCard(String token, List<String> servers, String redisIp, String busiSerial);

    /**
     * Takes a Tag that was already discovered, while nfcReadCardByIntent takes the Intent and a
     * connect mode instead.
     */
    Map<String, Object> nfcReadCard(String token, List<String> servers, Tag tag, String redisIp, String busiSerial);

    Map<String, Object> nfcReadCardByIntent(String token, List<String> servers, int connectWay, Intent intent,
                                            String redisIp, String busiSerial);

    /**
     * Unlike the map-returning calls, this reports failure by throwing.
     */
    ReaderProperty getDevicesProperty(int connectWay) throws Exception;

    void setOnLogInListener(OnLogInListener listener);

    void auth(AuthInfo authInfo);

    interface OnLogInListener {
        void onLoginFinish(Map<String, Object> logResult);
    }
}
