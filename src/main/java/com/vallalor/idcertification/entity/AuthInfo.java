/*
 * Plain mutable bean. Every field is a String that stays null until it is set, and nothing here
 * checks, formats or signs the values.
 */
package com.vallalor.idcertification.entity;

/**
 * What the auth request carries: the caller's app credentials and the reader/device info.
 */
public class AuthInfo {
    private String appId;
    private String nonce;
    private String timestamp;
    private String businessExt;
    private String signature;
    /**
     * Reader and device details go in as a single string, so any structure they have must be put
     * into text before they are set here.
     */
    private String cardReaderInfo;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getBusinessExt() {
        return businessExt;
    }

    public void setBusinessExt(String businessExt) {
        this.businessExt = businessExt;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getCardReaderInfo() {
        return cardReaderInfo;
    }

    public void setCardReaderInfo(String cardReaderInfo) {
        this.cardReaderInfo = cardReaderInfo;
    }
}
