/*
 * Lets the user choose favourite modules from a two-level list. The root shows the children of
 * parent id "-1"; tapping a root module of type 0 swaps in its children, and back returns to the
 * root before leaving. Tapping any other entry toggles its selection in the adapter. The finish
 * button saves every toggle, sets RESULT_OK and closes. Each parent's children are fetched once
 * and kept in a per-activity cache.
 */
package com.android.isale;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.isale.adapter.AddFavModelAdapter;
import com.android.isale.common.ShActivity;
import com.android.isale.domain.ModuleDomain;
import com.android.isale.support.ApplicationSupport;
import com.leaf.library.util.AdapterUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddFavorModelActivity extends ShActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * False while a child list is shown, so onBackPressed restores the root list instead of
	 * finishing.
	 */
	private boolean isRoot = true;

	private Map<String, List<ModuleDomain>> cache;

	private AddFavModelAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_favor_model);
		View view = setCommonCustomerActionBar(true);
		View finishBtn = view.findViewById(R.id.finishBtn);
		finishBtn.setVisibility(View.VISIBLE);
		finishBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveChanges();
			}
		});
		cache = new HashMap<String, List<ModuleDomain>>();
		ListView listView = (ListView) findViewById(R.id.listView1);
		List<ModuleDomain> datas = getDatasById("-1");
		adapter = new AddFavModelAdapter(this);
		AdapterUtil.addAll(adapter, datas);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ModuleDomain module = (ModuleDomain) parent.getItemAtPosition(position);
		if (("-1").equals(module.getParent_id()) && module.getType() == 0) {
			List<ModuleDomain> datas = getDatasById(module.getId());
			adapter.clear();
			AdapterUtil.addAll(adapter, datas);
			adapter.notifyDataSetChanged();
			isRoot = false;
		} else {
			adapter.toggleChanges(module.getId());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		if (isRoot) {
			super.onBackPressed();
		} else {
			List<ModuleDomain> datas = getDatasById("-1");
			adapter.clear();
			AdapterUtil.addAll(adapter, datas);
			adapter.notifyDataSetChanged();
			isRoot = true;
		}
	}

	private void saveChanges() {
		adapter.saveAllChanges();
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Gives back the cached list for parentId, or loads it through ApplicationSupport and caches
	 * it, so later visits reuse the same List.
	 */
	public List<ModuleDomain> getDatasById(String parentId) {
		if (cache.containsKey(parentId)) {
			return cache.get(parentId);
		}
		List<ModuleDomain> modules = ApplicationSupport.getChildModules(parentId);
		cache.put(parentId, modules);
		return modules;
	}
}
