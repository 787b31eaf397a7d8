/*
 * Picker dialog that lists the UserLoginEntity items passed in the "user" extra and returns the
 * tapped one to the caller as the "user" result extra with RESULT_OK.
 */
package com.android.isale;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.isale.adapter.UserAdapter;
import com.android.isale.common.ShActivity;
import com.android.isale.entity.UserLoginEntity;
import com.leaf.library.util.AdapterUtil;

import java.util.List;

public class UserDialogActivity extends ShActivity implements AdapterView.OnItemClickListener {

	private ListView list;
	private UserAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_dialog);
		
		// The caller must supply a List under "user". With no extras at all, getExtras returns
		// null and this line throws.
		List<UserLoginEntity> datas = (List<UserLoginEntity>) getIntent().getExtras().get("user");
		
		list = (ListView) findViewById(R.id.userList);
		adapter = new UserAdapter(this);
		AdapterUtil.addAll(adapter, datas);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItemAtPosition returns the entity that the UserAdapter holds at this row.
		UserLoginEntity data = (UserLoginEntity) parent.getItemAtPosition(position);
		
		Intent i = new Intent();
		i.putExtra("user", data);
		setResult(RESULT_OK, i);
		finish();
	}
}
