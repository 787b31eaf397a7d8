/*
 * Entry point for other apps. It reads the t_account and t_password extras and rejects empty
 * values with an alert. Otherwise it logs in through PersonalSupport with a loading dialog shown,
 * then opens IndexTabActivity on success. It finishes itself after bad input, on failure and on
 * success.
 */
package com.android.isale;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.android.isale.common.CommonCallback;
import com.android.isale.common.ShActivity;
import com.android.isale.constants.RequestEnum;
import com.android.isale.support.PersonalSupport;
import com.valvanex.android.base.Response;

import org.json.JSONObject;

/**
 * 第三方调用接口
 */
public class ThirdLoginActivity extends ShActivity {
    

    /**
     * Kept as a field, so the login helper stays referenced while the async request is running.
     */
    private PersonalSupport support;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent =getIntent();
        String password = intent.getStringExtra("t_password");
        String account = intent.getStringExtra("t_account");

       if(TextUtils.isEmpty(account) || TextUtils.isEmpty(password)){
           alert("参数错误");
           finish();
           return;
       }

        // The captcha strategy is fixed to USE_DEFAULT_CAPTCHA, because no captcha can be typed on
        // this screen.
        requestLogin(account, password, "USE_DEFAULT_CAPTCHA", null, "APP_V3");
    }

    private void requestLogin(final String account, final String password, final String captchaStrategy, final String captcha, final String appVersion) {
        showLoading("登录中...");
        support = new PersonalSupport(this, new Handler(new CommonCallback<JSONObject>(this){

            @Override
            public void onCallback(RequestEnum requestEnum, Response response) {
                // Dismisses the loading dialog before the base callback handles the response.
                ThirdLoginActivity.this.dismissLoading();
                super.onCallback(requestEnum, response);
            }

            @Override
            public void onSuccess(RequestEnum requestEnum, String message, JSONObject datas) {
                // Finishing first still lets the intent start, because the activity stays a valid
                // Context until it is destroyed.
                ThirdLoginActivity.this.finish();
                ThirdLoginActivity.this.startActivity(new Intent(ThirdLoginActivity.this, IndexTabActivity.class));
            }

            @Override
            public void onFail(RequestEnum requestEnum, Response response) {
                // The base failure handling runs first, then this screen closes.
                super.onFail(requestEnum, response);
                ThirdLoginActivity.this.finish();
            }
        }));
        support.asyncDoLogin(RequestEnum.LOGIN, account, password, captchaStrategy, 0);
    }
}
