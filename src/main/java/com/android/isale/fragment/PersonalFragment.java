/*
 * Builds the personal menu. It shows the last saved user's name and login, refreshes the current
 * machine name on every resume, and routes ten buttons to web pages, local screens, an SMS share,
 * an update check or logout. Web pages open in WebActivity, with a URL built on Configs.SERVER_URL
 * and a title passed as extras. Logout sends an asynchronous EXIT request, and its callback clears
 * cookies and then ends the process.
 */
package com.android.isale.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.isale.AboutActivity;
import com.android.isale.CodeShareActivity;
import com.android.isale.MachineListActivity;
import com.android.isale.R;
import com.android.isale.SettingLockActivity;
import com.android.isale.WebActivity;
import com.android.isale.common.CommonCallback;
import com.android.isale.common.ShUtil;
import com.android.isale.constants.Configs;
import com.android.isale.constants.RequestEnum;
import com.android.isale.domain.LocalUserDomain;
import com.android.isale.update.MobileUpdateListener;
import com.android.isale.update.MobileUpdateUtil;
import com.valvanex.android.base.BaseFragment;
import com.valvanex.android.base.BaseSupport;
import com.valvanex.android.base.Response;
import com.valvanex.android.util.HcUtils;

import org.json.JSONObject;

public class PersonalFragment extends BaseFragment implements View.OnClickListener {

	private Context mContext;
	private TextView userNameTxt;
	private TextView userAccountTxt;
	private TextView machineNameTxt;
	private ImageView imgUserHead;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onInitView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_index_personal_menu,
				null);

		imgUserHead = (ImageView) view.findViewById(R.id.user_head_pic);
		userNameTxt = (TextView) view.findViewById(R.id.user_name);
		userAccountTxt = (TextView) view.findViewById(R.id.user_account);
		machineNameTxt = (TextView) view.findViewById(R.id.machine_name);

		view.findViewById(R.id.btn_check_machine).setOnClickListener(this);
		view.findViewById(R.id.btn_chagne_position).setOnClickListener(this);
		view.findViewById(R.id.btn_change_pw).setOnClickListener(this);
		view.findViewById(R.id.btn_set_hand_pw).setOnClickListener(this);
		view.findViewById(R.id.btn_code_share).setOnClickListener(this);
		view.findViewById(R.id.btn_sms_share).setOnClickListener(this);
		view.findViewById(R.id.btn_help).setOnClickListener(this);
		view.findViewById(R.id.btn_check_version).setOnClickListener(this);
		view.findViewById(R.id.btn_login_out).setOnClickListener(this);
		view.findViewById(R.id.btn_about).setOnClickListener(this);

		// Name and account are read once, when the view is built and not on resume, so a change of
		// user shows only after the view is recreated.
		LocalUserDomain localUserDomain = ShUtil.getLastUser();
		userNameTxt.setText(localUserDomain.getName());
		userAccountTxt.setText(localUserDomain.getLogin());
		return view;
	}

	@Override
	public void onResume() {
		// The label is re-read on every resume, so it shows whatever HcUtils.getMachine returns at
		// that moment, for example after returning from MachineListActivity.
		machineNameTxt.setText(HcUtils.getMachine());
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_check_machine:
			selectMachine();
			break;
		case R.id.btn_chagne_position:
			// 职位切换
			Intent intent = new Intent(mContext, WebActivity.class);
			intent.putExtra("WEBVIEW_URL", Configs.SERVER_URL
					+ "/set/position-switch");
			intent.putExtra("WEBVIEW_TITLE", "职位切换");
			startActivity(intent);
			break;
		case R.id.btn_change_pw:
			// 修改密码
			Intent passwordIntent = new Intent(mContext, WebActivity.class);
			passwordIntent.putExtra("WEBVIEW_URL", Configs.SERVER_URL
					+ "/user/change");
			passwordIntent.putExtra("WEBVIEW_TITLE", "修改密码");
			startActivity(passwordIntent);
			break;
		case R.id.btn_set_hand_pw:
			startActivity(new Intent(mContext, SettingLockActivity.class));
			break;
		case R.id.btn_code_share:
			// 二维码分享
			startActivity(new Intent(mContext, CodeShareActivity.class));
			break;
		case R.id.btn_sms_share:
			// 短信分享
			doSendSMSTo(mContext.getResources().getString(R.string.sms_content)
					+ "https://download.example:8002/terminalServer/file/"
					+ "scanQRCodeToDownload.do?id=app_icon&client_id=84");
			break;
		case R.id.btn_help:
			// 帮助
			Intent helpIntent = new Intent(mContext, WebActivity.class);
			helpIntent.putExtra("WEBVIEW_URL", Configs.SERVER_URL
					+ "/fq/index");
			helpIntent.putExtra("WEBVIEW_TITLE", "帮助中心");
			startActivity(helpIntent);
			break;
		case R.id.btn_check_version:
			// A new MobileUpdateListener is created on each tap and passed to the check together
			// with the context.
			MobileUpdateUtil.checkUpdate(mContext, new MobileUpdateListener());
			break;
		case R.id.btn_login_out:
			// 退出登陆
			exitApp();
			break;
		case R.id.btn_about:
			// 关于
			startActivity(new Intent(getActivity(), AboutActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * 退出App
	 */
	private void exitApp() {
		// Once onCallback is invoked for the EXIT request, it clears the stored cookies before
		// System.exit(0) ends the whole process, so the ordering of these two calls matters.
		Handler handler = new Handler(new CommonCallback<JSONObject>(mContext) {

			@Override
			public void onCallback(RequestEnum re, Response response) {
				BaseSupport.clearCookie();
				System.exit(0);
			}

		});
		BaseSupport support = new BaseSupport(getActivity(), handler);
		// No parameters are sent. The exit happens only inside the callback, not at this point.
		support.doAsyncPost(RequestEnum.EXIT, null);
	}

	/**
	 * 短信分享
	 * 
	 * @param msg
	 */
	private void doSendSMSTo(String msg) {
		// An smsto: URI with no number leaves the choice of recipient to the user, and the
		// sms_body extra pre-fills the message.
		Uri uri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra("sms_body", msg);
		startActivity(intent);
	}

	/**
	 * 检查当前机构
	 */
	private void selectMachine() {
		startActivity(new Intent(mContext, MachineListActivity.class));
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

}
