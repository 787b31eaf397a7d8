/*
 * Runs as a bound service. A client binds, gets the instance from ServiceBinder, calls startTimmer
 * and then polls getTimer. Each tick runs on the main looper, decrements the count and reposts
 * itself while the count is at zero or above; once the count drops below zero, the service stops
 * itself.
 */
package com.android.isale.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Counts the check-code wait down once a second; getTimer is the seconds left, negative when no
 * countdown runs.
 */
public class TimerService extends Service {

    private final ServiceBinder binder = new ServiceBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int timer = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // From startTimmer(3), the ticks leave 2, 1, 0 and then -1; the last tick stops the
            // service four seconds after the start.
            timer--;
            if (timer >= 0) {
                handler.postDelayed(this, 1000);
            } else {
                stopSelf();
            }
        }
    };

    public class ServiceBinder extends Binder {
        public TimerService getService() {
            return TimerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public int getTimer() {
        return timer;
    }

    public void startTimmer(int seconds) {
        // Cancelling the pending tick first stops a restart from running two chains at once, which
        // would count down twice a second.
        handler.removeCallbacks(tick);
        timer = seconds;
        handler.postDelayed(tick, 1000);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        // Reset so that getTimer reports that no countdown is running once the service is
        // destroyed.
        timer = -1;
        super.onDestroy();
    }
}
