/*
 * ArrayAdapter of strings built with layout resource 0 that leaves row creation to ArrayAdapter's
 * default getView.
 */
package com.android.isale.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class BluetoothAdapter extends ArrayAdapter<String> {

	private Context context;
	
	public BluetoothAdapter(Context context){
		super(context, 0);
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		return super.getView(position, convertView, parent);
	}
}
