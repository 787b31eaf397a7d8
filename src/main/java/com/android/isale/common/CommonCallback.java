/*
 * Turns a handler message carrying a Response into success or failure hooks. handleMessage maps
 * msg.what to a RequestEnum and casts msg.obj to Response, and onCallback branches on isSuccess.
 * The default hooks show a toast, or for code 8 broadcast a session-timeout intent; subclasses
 * override onSuccess or onFail to act on results.
 */
package com.android.isale.common;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.android.isale.constants.RequestEnum;
import com.valvanex.android.base.Response;

public class CommonCallback<T> implements Handler.Callback {
    private Context context;

    public CommonCallback(Context context) {
        this.context = context;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        RequestEnum requestEnum = RequestEnum.getUrlByAsyncId(msg.what);
        Response response = (Response) msg.obj;
        onCallback(requestEnum, response);
        // Returning false lets the Handler still run its own handleMessage after this callback.
        return false;
    }

    public void onCallback(RequestEnum requestEnum, Response response) {
        if (response.isSuccess()) {
            // The body is cast to T without a check, so a type mismatch only shows up where the
            // subclass uses data.
            onSuccess(requestEnum, response.getMsg(), (T) response.getBody());
        } else {
            onFail(requestEnum, response);
        }
    }

    public void onSuccess(RequestEnum requestEnum, String msg, T data) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public void onFail(RequestEnum requestEnum, Response errorRes) {
        switch (errorRes.getCode()) {
            case 8:
                // session expired
                Intent intent = new Intent("com.android.isale.EVENT_SESSION_TIMEOUT");
                context.sendBroadcast(intent);
                break;
            // Code -4 ends quietly, with no toast and no broadcast.
            case -4:
                break;
            default:
                Toast.makeText(context, errorRes.getMsg(), Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
