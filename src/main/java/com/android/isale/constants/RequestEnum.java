package com.android.isale.constants;

import com.valvanex.android.base.BaseSupport;

/**
 * The app server's calls; the ordinal is the async id (Message.what) of a request.
 */
public enum RequestEnum implements BaseSupport.AsyncActionIdMaker {
    LOGIN("/user/login"),
    EXIT("/user/logout"),
    QUERYCRM("/user/queryCrm"),
    GET_VERIFICATIONCODE("/user/getVerificationCode");

    private final String path;

    RequestEnum(String path) {
        this.path = path;
    }

    public String getUrl() {
        return Configs.SERVER_URL + path;
    }

    @Override
    public int obtainAsyncId() {
        return ordinal();
    }

    public static RequestEnum getUrlByAsyncId(int asyncId) {
        return values()[asyncId];
    }
}
