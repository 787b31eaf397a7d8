/*
 * Splash screen: it shows its layout, waits MAX_WAIT milliseconds on a Handler, then opens
 * TestLoginActivity and finishes itself.
 */
package com.android.isale;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.android.isale.common.ShActivity;

public class StartActivity extends ShActivity {

    /**
     * Delay in milliseconds before the login router opens, so 1000 gives one second.
     */
    private int MAX_WAIT=1000;

    /**
     * Same handler that onDestroy clears, so any pending post can be cancelled.
     */
    private Handler mHideHandler=new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        initView(MAX_WAIT);

    }

    private void initView(int delayMillis){

        mHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showIndex();
            }
        },delayMillis);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash before the delay ends must not open the login screen afterwards.
        mHideHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void showIndex(){
        Intent intent=new Intent(this,TestLoginActivity.class);
        startActivity(intent);
        // Finishing keeps the splash off the back stack, so back from the login screen does not
        // return here.
        finish();
    }
}
