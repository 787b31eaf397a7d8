/*
 * Lets the current user record a new unlock pattern by drawing it twice, then saves it on that
 * user through LocalUserDao. onPatternDetected stores the first drawing in choosePattern and
 * compares the second against it. updateView applies the screen state for the current step. A
 * matching second drawing is persisted and returns RESULT_OK. A mismatch keeps the first drawing
 * and asks for the confirmation again.
 */
package com.android.isale;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.android.isale.common.ShActivity;
import com.android.isale.common.ShUtil;
import com.android.isale.dao.LocalUserDao;
import com.android.isale.domain.LocalUserDomain;
import com.android.isale.widget.AlertDialogImpl;
import com.android.isale.widget.LockPatternView;
import com.valvanex.android.util.VibratorUtil;

import java.util.ArrayList;
import java.util.List;

public class LockSetupActivity extends ShActivity implements LockPatternView.OnPatternListener {

	private LockPatternView lockPatternView;

	private TextView notice;

	private static final int STEP_1 = 1;
	private static final int STEP_2 = 2;
	private static final int STEP_3 = 3;
	private static final int STEP_4 = 4;

	/**
	 * Current stage of setup. STEP_2 is transient, because updateView immediately turns it into
	 * STEP_3.
	 */
	private int step;
	private List<LockPatternView.Cell> choosePattern;
	/**
	 * Set by onPatternDetected before entering STEP_4, to record whether the second drawing
	 * matched the first.
	 */
	private boolean confirm = false;

	private static final String TAG = "LockSetupActivity";
	public static final int SETUP_FROM_SETTING = 1;
	public static final int SETUP_FROM_LOGIN = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_setup);
		setCommonCustomerActionBar();
		lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
		lockPatternView.setOnPatternListener(this);
		notice = (TextView) findViewById(R.id.textView_notice);

		step = STEP_1;
		updateView();
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation only when the screen was opened from login. Any other or
		// missing "from" value returns straight away.
		int setupFrom = getIntent().getIntExtra("from", SETUP_FROM_SETTING);
		if (setupFrom != SETUP_FROM_LOGIN) {// 非登录界面进入时直接返回
			super.onBackPressed();
			return;
		}
		new AlertDialogImpl.Builder(this, true)
				.setContent("确定要放弃设置手势密码？")
				.setPositive("确定", new AlertDialogImpl.DialogBtnClick() {
					@Override
					public void onClick(AlertDialogImpl dialog) {
						dialog.dismiss();
						finish();
					}
				}).show();

	}

	private void updateView() {
		switch (step) {
		case STEP_1:// 记录图案
			notice.setText(R.string.notice_first);
			choosePattern = null;
			confirm = false;
			lockPatternView.clearPattern();
			lockPatternView.enableInput();
			break;
		case STEP_2:// 第一步完成
			// Recursing with STEP_3 clears the board and re-enables input for the confirmation
			// drawing. Afterwards the prompt is switched to the second-drawing text.
			lockPatternView.disableInput();
			step = STEP_3;
			updateView();
			notice.setText(R.string.notice_second);
			break;
		case STEP_3:// 输入图案
			lockPatternView.clearPattern();
			lockPatternView.enableInput();
			break;
		case STEP_4:// 图案记录完成
			if (confirm) {
				lockPatternView.disableInput();
				// The pattern is encoded with patternToString, stored on the current user and
				// written back with LocalUserDao.update.
				LocalUserDomain nowUser = ShUtil.getNowUser();
				String patternString = LockPatternView
						.patternToString(choosePattern);
				LocalUserDao localUserDao = new LocalUserDao();
				nowUser.setHandPass(patternString);
				localUserDao.update(nowUser);
				setResult(RESULT_OK);
				finish();
			} else {
				lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				lockPatternView.enableInput();
				// 延迟重置，更好的展示用户输入点的错误状态
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						lockPatternView.clearPattern();
					}
				}, 1500);
				// choosePattern is not reset here, so the next drawing is again compared with the
				// first one rather than recorded anew.
				step = STEP_1;
				notice.setText(R.string.notice_second_wrong);
				notice.setTextColor(getResources().getColor(
						R.color.notice_text_red));
				Animation shakeAnim = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				notice.startAnimation(shakeAnim);
				VibratorUtil.Vibrate(this, 500);
			}
			break;
		}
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
		// 检测密码小于四位提示
		if (pattern.size() < 4) {
			Toast.makeText(this,
					R.string.lockpattern_recording_incorrect_too_short,
					Toast.LENGTH_LONG).show();
			lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			return;
		}
		if (choosePattern == null) {// 判断空，第一次输入记录图案
			// A copy is kept so the recorded pattern does not share the list object passed in by
			// the view.
			choosePattern = new ArrayList<LockPatternView.Cell>(pattern);
			step = STEP_2;
			updateView();
		} else { // 第二次输入图案
			if (choosePattern.equals(pattern)) {// 图案一致
				confirm = true;
			} else {
				confirm = false;
			}
			step = STEP_4;
			updateView();
		}
	}
}
