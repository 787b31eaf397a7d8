/*
 * Checks a drawn unlock pattern against the one stored for a local user and reports the outcome to
 * the caller through activity results. The "from" extra picks the mode. From settings, it verifies
 * the current user and returns RESULT_OK on a match. From login, it verifies the last user and, on
 * a match, performs a network login with that user's saved account and password. Wrong patterns
 * count down from five tries, after which the screen closes. The forget link returns RESULT_FORGET
 * after confirmation.
 */
package com.android.isale;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.isale.common.CommonCallback;
import com.android.isale.common.ShActivity;
import com.android.isale.common.ShUtil;
import com.android.isale.constants.RequestEnum;
import com.android.isale.domain.LocalUserDomain;
import com.android.isale.support.PersonalSupport;
import com.android.isale.widget.AlertDialogImpl;
import com.android.isale.widget.LockPatternView;
import com.valvanex.android.base.Response;
import com.valvanex.android.util.VibratorUtil;

import java.util.List;

import org.json.JSONObject;

public class LockActivity extends ShActivity implements LockPatternView.OnPatternListener,
		View.OnClickListener {

	private LockPatternView lockPatternView;
	private List<LockPatternView.Cell> lockPattern;

	private TextView notice1;
	private TextView notice2;

	private static final String TAG = "LockActivity";
	public static final String LOCK = "lock";
	public static final String LOCK_KEY = "lock_key";
	public static final String HANDPASS_TYPE_PARAM = "HANDPASS_TYPE_PARAM";

	/**
	 * Decremented on each mismatch. With the default of 5, the first four wrong patterns show 4,
	 * 3, 2 and 1 tries remaining, and the fifth closes the screen.
	 */
	private int triesLeft = 5; // 允许输入数字锁错误次数，默认5次

	/**
	 * Holds the "from" extra, or TYPE_LOGIN when it is absent. It decides which user is checked
	 * and what a match or exhausted tries do.
	 */
	private int checkFrom = 0;

	private LocalUserDomain checkUser;

	public static final int TYPE_LOGIN = 0;
	public static final int TYPE_SETTING = 1;

	/**
	 * Result codes read by the launching screen. They are kept apart from RESULT_OK (-1) and
	 * RESULT_CANCELED (0).
	 */
	public static final int RESULT_WRONG = -3;
	public static final int RESULT_FORGET = -2;
	public static final int RESULT_PASSWORD_CHANGE = -4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock);
		checkFrom = getIntent().getIntExtra("from", TYPE_LOGIN);
		View forgetTextView = findViewById(R.id.textview_forget);
		// Any other "from" value leaves checkUser null, which leaves lockPattern null below and
		// closes the screen at once.
		switch (checkFrom) {
		
		// 从设置手势密码页进入手势校验页
		case TYPE_SETTING:
			setCommonCustomerActionBar(true);
			checkUser = ShUtil.getNowUser();
			//如果从设置手势密码进入校验永远为最新一个用户
			forgetTextView.setVisibility(View.GONE);
			break;
			
		// 从登陆页面进入手势校验页
		case TYPE_LOGIN:
			setCommonCustomerActionBar(false);
			checkUser = ShUtil.getLastUser();
			// 从登录页进入手势校验页显示【忘记手势】
			forgetTextView.setVisibility(View.VISIBLE);
			forgetTextView.setOnClickListener(this);
			break;
		}

		if (checkUser != null) {
			if (!TextUtils.isEmpty(checkUser.getHandPass())) {
				String password = checkUser.getHandPass();
				if (!TextUtils.isEmpty(password)) {
					lockPattern = LockPatternView.stringToPattern(password);
				}
			}
		}
		// Without a stored pattern there is nothing to verify, so the activity finishes before any
		// view is wired. The return leaves the listener and notice fields unset.
		if (lockPattern == null) {
			finish();
			return;
		}
		lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
		lockPatternView.setOnPatternListener(this);

		notice1 = (TextView) findViewById(R.id.textview_notice1);
		notice2 = (TextView) findViewById(R.id.textview_notice2);
		notice2.setVisibility(View.GONE);

		ImageView imageView = (ImageView) findViewById(R.id.imageView_head);

		imageView.setImageResource(R.drawable.empty_user);

	}

	@Override
	public void onClick(View v) {
		/**
		 * 跳转至登录页重新登录
		 */
		new AlertDialogImpl.Builder(this, true)
				.setContent(getString(R.string.confirm_logout_msg_from_handpass))
				.setPositive("重新登录", new AlertDialogImpl.DialogBtnClick() {
					@Override
					public void onClick(AlertDialogImpl dialog) {
						setResult(RESULT_FORGET);
						finish();
					}
				}).show();
	}

	/**
	 * 跳转至登录页重新登录
	 */
	protected void startLogin() {
		Intent intent = new Intent(this, LoginActivity.class).putExtra(
				"isForget", true);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 拦截返回按钮
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPatternStart() {
		Log.d(TAG, "onPatternStart");
	}

	@Override
	public void onPatternCleared() {
		Log.d(TAG, "onPatternCleared");
	}

	@Override
	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		Log.d(TAG, "onPatternCellAdded");
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		Log.d(TAG, "onPatternDetected");
		// List equality compares the cells pairwise in drawing order, so the same cells drawn in
		// another order do not match.
		if (pattern.equals(lockPattern)) {
			switch (checkFrom) {
			case TYPE_SETTING:
				setResult(RESULT_OK);
				finish();
				break;

			case TYPE_LOGIN:
				doLogin();
				break;
			}
		} else {
			lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			//延迟重置，更好的展示用户输入点的错误状态
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					lockPatternView.clearPattern();
				}
			}, 1500);
			
			// Exhaustion is checked right after the decrement, so the red remaining-tries notice
			// is never shown with zero.
			--triesLeft;
			if (triesLeft == 0) {
				switch (checkFrom) {
				// Settings mode finishes without setting a result, so the caller receives
				// RESULT_CANCELED.
				case TYPE_SETTING:
					Toast.makeText(this, "您已输错5次，修改或关闭手势密码。",
							Toast.LENGTH_SHORT).show();
					finish();
					break;
					
				case TYPE_LOGIN:
					// 从登录页唤醒
					setResult(RESULT_WRONG);
					finish();
					break;
				}
				return;
			}
			notice1.setVisibility(View.GONE);
			notice2.setText("密码错误，还可以输入" + String.valueOf(triesLeft) + "次");
			notice2.setTextColor(getResources().getColor(
					R.color.notice_text_red));

			Animation shakeAnim = AnimationUtils.loadAnimation(this,
					R.anim.shake);
			notice2.startAnimation(shakeAnim);
			VibratorUtil.Vibrate(this, 500);
			notice2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 登录请求，失败信息显示分类，便于对【网络异常】做出相应处理，其他信息全部显示返回到登录页
	 */
	private void doLogin() {
		// The loading indicator opened here is dismissed in onCallback before the response is
		// handed to the base callback.
		showLoading("登录中...");
		PersonalSupport personalSupport = new PersonalSupport(this,
				new Handler(new CommonCallback<JSONObject>(this) {
					@Override
					public void onCallback(RequestEnum requestId,
							Response response) {
						dismissLoading();
						super.onCallback(requestId, response);
					}

					@Override
					public void onSuccess(RequestEnum requestId,
							String nowTime, JSONObject object) {
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void onFail(RequestEnum requestId, Response response) {
						// Negative codes get a cancel/retry dialog, and retry calls doLogin again
						// with the same stored credentials. Any other failure is shown as a toast
						// and returned as RESULT_PASSWORD_CHANGE.
						if (response.getCode() < 0) {
							new AlertDialogImpl.Builder(LockActivity.this, true)
									.setContent(response.getMsg())
									.setNegative("取消", new AlertDialogImpl.DialogBtnClick() {
										@Override
										public void onClick(
												AlertDialogImpl dialog) {
											finish();
										}
									})
									.setPositive("重试", new AlertDialogImpl.DialogBtnClick() {
										@Override
										public void onClick(
												AlertDialogImpl dialog) {
											dialog.dismiss();
											doLogin();
										}
									}).show();
						} else {
							Toast.makeText(LockActivity.this,
									response.getMsg(), Toast.LENGTH_LONG)
									.show();
							setResult(RESULT_PASSWORD_CHANGE);
							finish();
						}
					}
				}));
		// Uses the account and password saved on checkUser. checkUser is non-null here because
		// login mode only reaches this call after a matching pattern.
		personalSupport.asyncDoLogin(RequestEnum.LOGIN,
				checkUser.getAccount(), checkUser.getPassword(),
				"USE_DEFAULT_CAPTCHA", 0);
	}
}
