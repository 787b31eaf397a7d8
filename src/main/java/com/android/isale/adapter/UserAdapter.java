/*
 * Rows for UserLoginEntity items that show atype and aliasType. Views are reused when offered, but
 * both TextViews are looked up again on every call.
 */
package com.android.isale.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.isale.R;
import com.android.isale.entity.UserLoginEntity;

public class UserAdapter extends ArrayAdapter<UserLoginEntity>{

	public UserAdapter(Context context) {
		super(context, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_user_list, null);
		}
		
		// With no holder, findViewById runs on every bind, including for recycled rows.
		TextView aTypeText = (TextView) convertView.findViewById(R.id.aType);
		TextView aliasTypeText = (TextView) convertView.findViewById(R.id.aliasType);
		
		UserLoginEntity data = getItem(position);
		aTypeText.setText(data.getAtype());
		aliasTypeText.setText(data.getAliasType());
		
		return convertView;
	}

	
}
