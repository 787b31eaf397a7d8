/*
 * Runs the login screen in two modes held in loginType: 0 uses an account and a password, and 1
 * uses an 11-digit phone number that a CRM query turns into a work code. Both modes need a
 * verification code. getCheckCode requests one and, on success, starts a 60-second countdown in
 * the bound TimerService, which showTimerThread polls every second to relabel and lock the code
 * button. doLogin checks the fields for the current mode, then requestLogin sends them with the
 * password and code Base64-encoded and finishes with RESULT_OK on success. Each request replaces
 * the shared support field, which onDismiss uses to cancel pending tasks.
 */
package com.android.isale;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.isale.common.CommonCallback;
import com.android.isale.common.ShActivity;
import com.android.isale.common.ShUtil;
import com.android.isale.constants.Configs;
import com.android.isale.constants.RequestEnum;
import com.android.isale.domain.LocalUserDomain;
import com.android.isale.receiver.SMSCodeBroadcast;
import com.android.isale.service.TimerService;
import com.android.isale.support.PersonalSupport;
import com.android.isale.widget.AlertListDialog;
import com.android.isale.widget.DialogItemClick;
import com.leaf.library.http.HttpHelper;
import com.valvanex.android.base.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ShActivity implements View.OnClickListener {

    private EditText accountEditText;
    private EditText accountPhoneEditText;
    private EditText passwordEditText;
    private EditText checkCodeText;
    private Button getCheckCodeBtn;
    /**
     * Last logged-in user from ShUtil, read before initView so the account field can be
     * pre-filled; null leaves the field empty.
     */
    private LocalUserDomain lastUser;

    /**
     * Replaced by every request method, so onDismiss cancels tasks only on the most recently
     * created PersonalSupport.
     */
    private PersonalSupport support;
    private SMSCodeBroadcast mReceiver;
    /**
     * Created when the activity is built on the main thread, so showTimerThread and its button
     * updates run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Null until onServiceConnected and again after a disconnect; getCheckCode starts the
     * countdown only while it is non-null.
     */
    private TimerService timerService;
    private LinearLayout layoutAccount;//账户登录页面
    private LinearLayout layoutAccountPhone;//短信登录页面
    private LinearLayout layoutPassword;//密码登录页面
    private TextView loginTypeChange;//登录方式切换按钮

    /**
     * 0 by default (account and password); 1 means SMS login by work code. It is toggled by
     * loginTypeChange and also sent to the server in asyncDoLogin.
     */
    private int loginType;//登录类型

    /**
     * Reposts itself every 1000 ms before each tick; it stops only when showTimmer removes it after
     * the timer goes negative, when the service disconnects, or in onDestroy.
     */
    private Runnable showTimerThread = new Runnable() {

        @Override
        public void run() {
            mHandler.postDelayed(showTimerThread, 1000);
            showTimmer();
        }
    };

    private ServiceConnection serviceConnection  = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            timerService = ((TimerService.ServiceBinder) binder).getService();
            // A countdown already running in the service, such as one started before this activity
            // was created, is shown at once instead of waiting for a new code request.
            if (timerService.getTimer() >= 0) {
                mHandler.post(showTimerThread);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Polling must stop here because showTimmer would otherwise read the service field
            // that is set to null on the next line.
            mHandler.removeCallbacks(showTimerThread);
            timerService = null;
        }
    };

    /**
     * Reads the seconds left from the service on each tick. With 60 the button reads "60s" and
     * ignores clicks; once the service reports a negative value, polling is removed and the button
     * gets its original text and becomes clickable again.
     */
    private void showTimmer() {
        int timer = timerService.getTimer();
        if (timer < 0) {
            mHandler.removeCallbacks(showTimerThread);
            getCheckCodeBtn.setText(R.string.get_check_code_text);
            getCheckCodeBtn.setClickable(true);
        } else {
            getCheckCodeBtn.setText(timer + "s");
            getCheckCodeBtn.setClickable(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastUser=ShUtil.getLastUser();
        setContentView(R.layout.activity_login);
        setCommonCustomerActionBar(false);
        initView();
    }

    private void initView() {
        layoutAccount = (LinearLayout) findViewById(R.id.layout_account);
        layoutAccountPhone = (LinearLayout)findViewById(R.id.layout_accountPhone);
        layoutPassword = (LinearLayout)findViewById(R.id.layout_password);
        findViewById(R.id.login_btn).setOnClickListener(this);
        // Final so the account watcher below can show or hide it.
        final View deleteBtn = findViewById(R.id.clean);
        deleteBtn.setOnClickListener(this);
        accountEditText = (EditText) findViewById(R.id.account);
        if(lastUser != null){
            accountEditText.setText(lastUser.getAccount());
        }
        ImageView accountIcon = (ImageView) findViewById(R.id.pic_account);
        // The clear button is visible only while the account field holds text; super then swaps
        // the icon.
        accountEditText.addTextChangedListener(new SimpleTextWatcher(accountIcon, R.drawable.login_icon_user,
                R.drawable.login_icon_user_on){
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    deleteBtn.setVisibility(View.VISIBLE);
                }else{
                    deleteBtn.setVisibility(View.GONE);
                }
                super.afterTextChanged(editable);
            }
        });

        accountPhoneEditText = (EditText) findViewById(R.id.accountPhone);
        // Shares the account icon. A query fires each time the length becomes exactly 11, so
        // deleting the last digit and typing it again sends a new CRM query.
        accountPhoneEditText.addTextChangedListener(new SimpleTextWatcher(accountIcon, R.drawable.login_icon_user,
                R.drawable.login_icon_user_on){
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                if (editable.length() == 11) {
                    Log.e("11", editable.toString());
                    queryCRM(editable.toString());
                }
            }
        });
        ImageView passwordIcon = (ImageView) findViewById(R.id.pic_pw);
        passwordEditText = (EditText) findViewById(R.id.pw);
        passwordEditText.addTextChangedListener(new SimpleTextWatcher(passwordIcon, R.drawable.login_icon_password,
                R.drawable.login_icon_password_on));
        findViewById(R.id.reset_pw).setOnClickListener(this);
        ImageView checkIcon = (ImageView) findViewById(R.id.pic_check);
        checkCodeText = (EditText) findViewById(R.id.check);
        checkCodeText.addTextChangedListener(new SimpleTextWatcher(checkIcon, R.drawable.login_icon_auth,
                R.drawable.login_icon_auth_on));
        getCheckCodeBtn = (Button) findViewById(R.id.check_btn);
        getCheckCodeBtn.setOnClickListener(this);
        // BIND_AUTO_CREATE creates the service for the countdown; a service that is only bound
        // stops when unbound, which is why a successful code request also calls startService.
        bindService(new Intent(this, TimerService.class), serviceConnection, BIND_AUTO_CREATE);
        //登录方式切换按钮初始化
        loginTypeChange = (TextView)findViewById(R.id.loginTypeChange);
        // Mode 0 shows the account and password layouts, and mode 1 shows only the phone layout;
        // the check-code field stays visible in both.
        loginTypeChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(loginType==1){
                    loginType=0;
                    loginTypeChange.setText(getResources().getString(R.string.sms_login));
                    layoutAccount.setVisibility(View.VISIBLE);
                    layoutAccountPhone.setVisibility(View.GONE);
                    layoutPassword.setVisibility(View.VISIBLE);
                }else{
                    loginType=1;
                    loginTypeChange.setText(getResources().getString(R.string.account_login));
                    layoutAccount.setVisibility(View.GONE);
                    layoutAccountPhone.setVisibility(View.VISIBLE);
                    layoutPassword.setVisibility(View.GONE);

                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        if(mReceiver != null){
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
        unbindService(serviceConnection);
        mHandler.removeCallbacks(showTimerThread);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_btn:
                doLogin();
                break;
            case R.id.clean:
                accountEditText.setText("");
                break;
            case R.id.check_btn:
                getCheckCode();
                break;
            case R.id.reset_pw:
                // Opens the reset-password page with request code 1, which onActivityResult
                // matches to ask the user to log in again.
                Intent in = new Intent(this, WebActivity.class);
                in.putExtra("WEBVIEW_URL", Configs.SERVER_URL + "/user/resetPassword");
                startActivityForResult(in, 1);
                break;
            default:
                break;
        }

    }

    /**
     * Account used in SMS mode. queryCRM sets it directly for one entry or through the dialog for
     * several, and until then getCheckCode and doLogin stop at the empty-account alert.
     */
    private String workCode;

    private void queryCRM(String account) {

        // onCallback hides the "获取工号" loading dialog before handing the response on to
        // CommonCallback.
        support = new PersonalSupport(this, new Handler(new CommonCallback<JSONObject>(this) {

            @Override
            public void onCallback(RequestEnum requestEnum, Response response) {
                dismissLoading();
                super.onCallback(requestEnum, response);
            }

            @Override
            public void onSuccess(RequestEnum requestEnum, String msg, JSONObject entity) {
                try {
                    // A missing or non-array crmlist throws JSONException, which is only printed,
                    // so workCode keeps its previous value.
                    JSONArray crmlist = entity.getJSONArray("crmlist");
                    if (crmlist != null) {
                        // With several work codes, workCode stays unset until the user picks
                        // one from the dialog.
                        if (crmlist.length() > 1) {
                            final List<String> list = new ArrayList<String>();
                            for (int i = 0; i < crmlist.length(); i++) {
                                list.add(crmlist.get(i).toString());
                            }
                            AlertListDialog dialog = new AlertListDialog(LoginActivity.this, list, new DialogItemClick() {
                                @Override
                                public void onClick(int position) {
                                    workCode = list.get(position);
                                }
                            });
                            dialog.show();
                        } else if (crmlist.length() == 1) {
                            // A single work code is used without asking the user.
                            workCode = crmlist.get(0).toString();
                        } else {
                            // An empty list shows the server's showErrorMessage and leaves
                            // workCode unchanged.
                            Toast.makeText(LoginActivity.this, entity.getString("showErrorMessage"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(LoginActivity.this, entity.getString("showErrorMessage"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
        showLoading("获取工号...");
        support.asyncQueryCRM(RequestEnum.QUERYCRM, account);
    }

    /**
     * In SMS mode only workCode is checked and no password is read; in account mode both typed
     * fields must be non-empty.
     */
    private void getCheckCode() {
        String account="";
        String password= "";
        if(loginType==1){
            account=workCode;
            if (TextUtils.isEmpty(account)) {
                alert("帐号为空");
                return;
            }
        }else{
            account=  accountEditText.getText().toString();
            password= passwordEditText.getText().toString();
            if (TextUtils.isEmpty(account)) {
                alert("帐号为空");
                return;
            }
            if (TextUtils.isEmpty(password)) {
                alert("密码为空");
                return;
            }
        }

        showLoading("获取验证码中...");
        support = new PersonalSupport(this, new Handler(new CommonCallback<JSONObject>(this) {

            @Override
            public void onCallback(RequestEnum requestEnum, Response response) {
                dismissLoading();
                // The server message is shown for every response, success or not.
                alert(response.getMsg());
                super.onCallback(requestEnum, response);
            }

            @Override
            public void onSuccess(RequestEnum requestEnum, String msg, JSONObject entity) {
                if (timerService != null) {
                    // startService keeps the countdown running in the service after this activity
                    // unbinds; removing before posting keeps a single polling runnable queued, so
                    // repeated successes do not speed up the ticks.
                    startService(new Intent(LoginActivity.this, TimerService.class));
                    timerService.startTimmer(60);
                    mHandler.removeCallbacks(showTimerThread);
                    mHandler.post(showTimerThread);
                }
            }
        }));
        //短信登录
        if(loginType==1){
            // The work code is sent as both login_code and loginId, with type PHONE_LOGIN and no
            // password.
            support.doAsyncPost(RequestEnum.GET_VERIFICATIONCODE, HttpHelper.createParams("login_code", account,"loginId", account,
                    "type", "PHONE_LOGIN"));
        }else{
            // Account mode sends the Base64 password with type random_code.
            support.doAsyncPost(RequestEnum.GET_VERIFICATIONCODE, HttpHelper.createParams("login_code", account, "password",
                    getBaseString(password), "type", "random_code"));

        }
    }

    /**
     * Uses the same per-mode checks as getCheckCode and also requires a check code; in SMS mode
     * the password passed on stays empty.
     */
    private void doLogin() {
        String account="";
        String password="";
        String checkCode  = checkCodeText.getText().toString();
        if(loginType==1){
            account=workCode;
            if (TextUtils.isEmpty(account)) {
                alert("帐号为空");
                return;
            }
        }else{
            account    = accountEditText.getText().toString();
            password= passwordEditText.getText().toString();
            if (TextUtils.isEmpty(account)) {
                alert("帐号为空");
                return;
            }
            if (TextUtils.isEmpty(password)) {
                alert("密码为空");
                return;
            }
        }
        if (TextUtils.isEmpty(checkCode)) {
            alert("请先获取验证码");
            return;
        }
        requestLogin(account, password, checkCode);
    }

    private void requestLogin(String account, String password, String checkCode) {
        showLoading("登录中...");
        support = new PersonalSupport(this, new Handler(new CommonCallback<JSONObject>(this) {

            @Override
            public void onCallback(RequestEnum requestEnum, Response response) {
                dismissLoading();
                super.onCallback(requestEnum, response);
            }

            @Override
            public void onSuccess(RequestEnum requestEnum, String msg, JSONObject entity) {
                // The caller receives RESULT_OK and this screen closes; failures leave it open
                // after CommonCallback handles the response.
                setResult(RESULT_OK);
                finish();
            }
        }));
        // Both password and check code are Base64-encoded, and loginType tells the server which
        // mode was used.
        support.asyncDoLogin(RequestEnum.LOGIN, account, getBaseString(password), getBaseString(checkCode), loginType);//密码Base64编码
    }

    /**
     * getBytes uses the platform default charset, and Base64.DEFAULT wraps long output and ends it
     * with a newline, so "abc" becomes "YWJj\n".
     */
    private String getBaseString(String str) {
        return Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissing a dialog, such as the loading one, cancels the pending tasks of the latest
        // support.
        if (support != null) {
            support.cancleAllTasks();
        }
        super.onDismiss(dialog);
    }

    protected boolean isFirstLogin;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes only from the reset-password launch; on RESULT_OK the user is told
        // to log in again.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            alert("请从新登录");
        }
    }


    /**
     * 检查签字APP是否已安装，未安装时提示下载
     *
     */
    private void isInstallApp(){
        if (!checkApkExist(this, "com.example.signclient")) {
            //dialog框显示
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示：");
            builder.setMessage("请先下载安装“签字APP”");
            // The positive button opens the download page through ACTION_VIEW, so a browser or
            // another app handling the link shows it.
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example:8002/terminalServer/file/scanQRCodeToDownload.do?id=app_icon&client_id=99"));
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // setCanceledOnTouchOutside(false) leaves only the two buttons and back to close the
            // dialog.
            builder.show().setCanceledOnTouchOutside(false);
        }
    }

    /**
     * 检查签字APP是否存在
     */
    public boolean checkApkExist(Context context, String packageName) {
        // A null or empty name returns false without asking PackageManager.
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            // getApplicationInfo throws NameNotFoundException when no package has this name;
            // GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept.
            context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Shows greenImg while the field has text and grayImg when it is empty; subclasses that
     * override afterTextChanged call super to keep the icon in step.
     */
    private static class SimpleTextWatcher implements TextWatcher {
        private ImageView imgIcon;
        private int grayImg;
        private int greenImg;

        public SimpleTextWatcher(ImageView imgIcon, int grayImg, int greenImg) {
            this.imgIcon = imgIcon;
            this.grayImg = grayImg;
            this.greenImg = greenImg;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                imgIcon.setImageResource(greenImg);
            } else {
                imgIcon.setImageResource(grayImg);
            }
        }
    }

}
