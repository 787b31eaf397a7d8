/*
 * Hosts the app's main two-tab screen, showing IndexFragment and PersonalFragment through a
 * FragmentTabHost whose tab indicators are built by getTabSpec. A broadcast receiver is registered
 * in onCreate and removed in onDestroy. It closes the screen when a logout or session-timeout
 * action is broadcast. Pressing back asks for confirmation, and then doClose clears the current
 * user and ends the process.
 */
package com.android.isale;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.isale.common.ShActivity;
import com.android.isale.common.ShUtil;
import com.android.isale.fragment.IndexFragment;
import com.android.isale.fragment.PersonalFragment;
import com.android.isale.widget.AlertDialogImpl;

public class IndexTabActivity extends ShActivity implements
		TabHost.OnTabChangeListener, View.OnClickListener {

	private FragmentTabHost mTabHost;
	private FragmentManager fragmentManager;
	private BroadcastReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index_tab);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		fragmentManager = getSupportFragmentManager();
		// setup must run before any addTab call. It binds the host to the support fragment manager
		// and to the tabcontent container where tab fragments are placed.
		mTabHost.setup(this, fragmentManager, android.R.id.tabcontent);
		mTabHost.addTab(getTabSpec(R.drawable.tab_1, "首页", "首页"),
				IndexFragment.class, null);
		mTabHost.addTab(getTabSpec(R.drawable.tab_4, "设置", "设置"),
				PersonalFragment.class, null);
		mTabHost.setOnTabChangedListener(this);

		// Any matching broadcast simply finishes this activity, and the intent contents are
		// ignored.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.isale.EVENT_LOGOUT");
		filter.addAction("com.android.isale.EVENT_SESSION_TIMEOUT");
		// The receiver stays registered for the activity's whole lifetime and is unregistered in
		// onDestroy, before the base class tears down.
		registerReceiver(receiver, filter);

	}

	public void showFinishBtn() {
		View finishBtn = this.findViewById(R.id.finishBtn);
		finishBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(IndexTabActivity.this, "ceshi", Toast.LENGTH_SHORT).show();
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		super.unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onTabChanged(String tabId) {

	}

	private TabHost.TabSpec getTabSpec(int idResource, String tabName, String tag) {
		View view = getLayoutInflater().inflate(R.layout.item_tab_view, null);
		TextView tabTextView = (TextView) view
				.findViewById(android.R.id.text1);
		// setCompoundDrawables draws with the drawable's own bounds, so they are set explicitly to
		// a 66 by 66 square before the icon is attached above the label.
		Drawable drawable = getResources().getDrawable(idResource);
		drawable.setBounds(0, 0, 66, 66);
		tabTextView.setCompoundDrawables(null, drawable, null, null);
		tabTextView.setText(tabName);
		// The tag identifies the tab inside the host, while the inflated view becomes its visible
		// indicator.
		return mTabHost.newTabSpec(tag).setIndicator(view);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onBackPressed() {
		// Back never leaves directly. Only the positive button of the confirmation dialog
		// proceeds, by dismissing the dialog and calling doClose.
		new AlertDialogImpl.Builder(this, true)
				.setContent(getString(R.string.confirm_finish_msg))
				.setPositive("确定", new AlertDialogImpl.DialogBtnClick() {

					@Override
					public void onClick(AlertDialogImpl dialog) {
						dialog.dismiss();
						doClose();
					}
				}).show();
	}

	/**
	 * 清除当前用户、结束进程
	 */
	public void doClose() {
		// The current user is cleared first. Then background processes of this package are killed
		// and the VM exits with status 0.
		ShUtil.clearNowUser(false);
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		am.killBackgroundProcesses(getPackageName());
		System.exit(0);
		finish();
	}
}
