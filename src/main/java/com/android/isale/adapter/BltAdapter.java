/*
 * Lists BluetoothDevice items, each row showing the device name and hardware address; rows are
 * reused through a ViewHolder kept in the view tag.
 */
package com.android.isale.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.isale.R;

public class BltAdapter extends ArrayAdapter<BluetoothDevice> {
	private LayoutInflater inflater;
	private Context context;

	public BltAdapter(Context context) {
		super(context, 0);
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}

	class ViewHolder {
		private TextView name;
		private TextView address;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A row is inflated and tagged only when no recycled view is offered; otherwise the cached
		// holder is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_bluetooth_list, null);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.address = (TextView) convertView.findViewById(R.id.addr);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Holder fields are rebound on every call, because a recycled row still shows its previous
		// device.
		BluetoothDevice item = getItem(position);
		holder.name.setText(item.getName());
		holder.address.setText(item.getAddress());
		return convertView;
	}

}
