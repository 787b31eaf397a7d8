/*
 * Builds the home screen from six header views and a grid of modules loaded from ModuleDao. Taps
 * open either the QR scan screen or WebActivity, which receives a title and a URL built on
 * Configs.SERVER_URL. onInitView sets the listeners before initData fills the adapter. mContext,
 * taken in onCreate, is used by the adapter and by the intents.
 */
package com.android.isale.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.isale.R;
import com.android.isale.WebActivity;
import com.android.isale.adapter.IndexGridAdapter;
import com.android.isale.constants.Configs;
import com.android.isale.dao.ModuleDao;
import com.android.isale.domain.ModuleDomain;
import com.brareza.Zxing.Demo.CaptureActivity;
import com.valvanex.android.base.BaseFragment;

import java.util.List;

public class IndexFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private Context mContext;
	private GridView gridView;
	private IndexGridAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
	}

	@Override
	public View onInitView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_index, null);

		view.findViewById(R.id.scan_btn).setOnClickListener(this);
		view.findViewById(R.id.read_btn).setOnClickListener(this);
		view.findViewById(R.id.pay_btn).setOnClickListener(this);
		view.findViewById(R.id.recommend_btn).setOnClickListener(this);
		view.findViewById(R.id.search).setOnClickListener(this);
		view.findViewById(R.id.user).setOnClickListener(this);

		gridView = (GridView) view.findViewById(R.id.gridview);
		gridView.setOnItemClickListener(this);

		initData();

		return view;
	}

	/**
	 * Does nothing when the DAO returns null or an empty list, which leaves the grid without an
	 * adapter.
	 */
	void initData() {
		ModuleDao moduleDao = new ModuleDao();
		List<ModuleDomain> list = moduleDao.find();

		if (list != null && list.size() > 0) {
			// 补齐为4的倍数，使网格每行填满
			int remainder = list.size() % 4;
			if (remainder != 0) {
				// For 6 modules the remainder is 2, so two nulls are added and the grid holds 8
				// cells. These null cells are the ones onItemClick skips.
				for (int j = 0; j < (4 - remainder); j++) {
					list.add(null);
				}
			}

			adapter = new IndexGridAdapter(mContext);
			adapter.addAll(list);
			gridView.setAdapter(adapter);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scan_btn:
			startCaptureActivity();
			break;
		case R.id.read_btn:
			startWebViewActivity("/appIndex/realNameCard", "读卡");
			break;
		case R.id.search:
			startWebViewActivity("/cust/index", "客户查询");
			break;
		case R.id.user:
			startWebViewActivity("/cust/personInfo", "客户信息");
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ModuleDomain info = (ModuleDomain) parent.getItemAtPosition(position);
		// Padding cells hold null, so tapping one opens nothing.
		if (info == null) {
			return;
		}
		String url = info.getUrl();
		// Absolute http or https URLs are used as they are. Anything else is treated as a path on
		// the server, so "/m/list" becomes Configs.SERVER_URL + "/m/list".
		if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) {
			url = Configs.SERVER_URL + url;
		}
		Intent intent = new Intent(mContext, WebActivity.class);
		intent.putExtra("WEBVIEW_TITLE", info.getCname());
		intent.putExtra("WEBVIEW_URL", url);
		startActivity(intent);
	}

	/**
	 * 启动WebViewActivity
	 * 
	 * @param url
	 *            　url
	 * @param title
	 *            　标题
	 */
	private void startWebViewActivity(String url, String title) {
		Intent intent = new Intent(getActivity(), WebActivity.class);
		// Callers pass a path, and it is always prefixed with Configs.SERVER_URL.
		intent.putExtra("WEBVIEW_URL", Configs.SERVER_URL + url);
		intent.putExtra("WEBVIEW_TITLE", title);
		startActivity(intent);
	}

	/**
	 * 启动二维码扫描页面
	 */
	private void startCaptureActivity() {
		startActivity(new Intent(mContext, CaptureActivity.class));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
