package cn.com.ralvivan.sdkdefault.mediator.io;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;

/**
 * Takes the exchange's messages on the BluetoothWorker's thread: progress and errors go on to the
 * caller's handler, errors end the wait (10002: state 1, 10003: state 2, 90000008: state -1), the card
 * goes into identityCard and the photo completes it (dataReady).
 */
class WorkHandler extends Handler {
    private final BluetoothWorker worker;

    WorkHandler(BluetoothWorker worker, Looper looper) {
        super(looper);
        this.worker = worker;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 30000003:
                copy((IdentityCard) msg.obj, worker.identityCard);
                if (worker.state == -2) {
                    worker.state = 0;
                }
                return;
            case 40000004:
                worker.identityCard.avatar = (byte[]) msg.obj;
                worker.dataReady = true;
                return;
            case 10002:
            case 10003:
            case 90000008:
                worker.closeChannel();
                worker.state = msg.what == 10002 ? 1 : msg.what == 10003 ? 2 : -1;
                break;
            case 20000002:
                break;
            default:
                return;
        }
        if (worker.callbackHandler != null) {
            worker.callbackHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
        }
    }

    static void copy(IdentityCard card, IdentityCardZ result) {
        result.name = card.name;
        result.sex = card.sex;
        result.ethnicity = card.ehtnic;
        result.birth = card.birthday;
        result.address = card.address;
        result.cardNo = card.number;
        result.authority = card.signedBy;
        result.period = card.startDate + "-" + card.endDate;
        result.dn = card.DN;
        result.SAMID = card.SAMID;
        result.originalBytes = card.originalBytes;
        result.originalString = card.originalString;
        result.checkcode = card.checkcode;
        result.Uuid = card.Uuid;
        result.TimeTag = card.TimeTag;
        result.SignStr = card.SignStr;
        result.picwlt = card.picwlt;
    }
}
