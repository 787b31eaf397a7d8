package cn.com.ralvivan.sdkdefault.mediator.io;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.ralvivan.model.IdentityCard;

/**
 * WorkHandler for the USB-OTG reader: results into identityCard, resultState and dataReady,
 * progress and errors on to the caller's handler.
 */
class MessageHandler extends Handler {
    private final NfcDeviceHandler handler;

    MessageHandler(NfcDeviceHandler handler, Looper looper) {
        super(looper);
        this.handler = handler;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 30000003:
                WorkHandler.copy((IdentityCard) msg.obj, handler.identityCard);
                if (handler.resultState == -2) {
                    handler.resultState = 0;
                }
                return;
            case 40000004:
                handler.identityCard.avatar = (byte[]) msg.obj;
                handler.dataReady = true;
                return;
            case 10002:
            case 10003:
            case 90000008:
                handler.closeChannel();
                handler.resultState = msg.what == 10002 ? 1 : msg.what == 10003 ? 2 : -1;
                break;
            case 20000002:
                break;
            default:
                return;
        }
        if (handler.callbackHandler != null) {
            handler.callbackHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
        }
    }
}
