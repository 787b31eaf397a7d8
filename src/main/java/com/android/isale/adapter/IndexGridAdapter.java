/*
 * Grid adapter for modules that builds a fresh cell on every getView call. A null item gives a
 * blank cell with its icon hidden, and any other item shows its name and server-hosted icon.
 */
package com.android.isale.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.isale.R;
import com.android.isale.constants.Configs;
import com.android.isale.domain.ModuleDomain;
import com.leaf.library.widget.RemoteImageView;

public class IndexGridAdapter extends ArrayAdapter<ModuleDomain> {
	
	private LayoutInflater inflater;
	private Context mContext;
	public IndexGridAdapter(Context context) {
		super(context, 0);
		this.mContext = context;
		this.inflater = LayoutInflater.from(this.mContext);
	}
	
	class ViewHolder{
		private RemoteImageView pic;
		private TextView name;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call inflates a new view; the tag is set but never read
		// back.
		ViewHolder holder=new ViewHolder();
		convertView=inflater.inflate(R.layout.item_index_grid, null);
		holder.pic=(RemoteImageView) convertView.findViewById(R.id.pic);
		holder.name=(TextView) convertView.findViewById(R.id.name);
		convertView.setTag(holder);
		ModuleDomain item=getItem(position);
		//处理按钮的数据
		if(item!=null){
			holder.name.setText(item.getCname());
			holder.pic.setVisibility(View.VISIBLE);
			// The icon path is appended to Configs.SERVER_URL, and home_icon_sjlr is the fallback
			// image.
			holder.pic.asyncLoadImage(Configs.SERVER_URL+item.getIcon(), R.drawable.home_icon_sjlr);
		}else{
			holder.name.setText("");
			holder.pic.setVisibility(View.GONE);
		}
		return convertView;
	}

}
