/*
 * List adapter for choosing favourite modules. oldFavs holds the favourite ids read at
 * construction, and changes holds the ids the user has flipped since then. A row's checkbox is
 * ticked when exactly one of the two contains its id. saveAllChanges hands both sets to
 * ApplicationSupport, so the adapter itself never edits oldFavs.
 */
package com.android.isale.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.isale.R;
import com.android.isale.constants.Configs;
import com.android.isale.domain.ModuleDomain;
import com.android.isale.support.ApplicationSupport;
import com.leaf.library.widget.RemoteImageView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddFavModelAdapter extends ArrayAdapter<ModuleDomain>{

	/**
	 * Favourite ids read once in the constructor; later rendering compares against this snapshot.
	 */
	private List<String> oldFavs;
	/**
	 * Toggling an id twice removes it again, so the set holds only ids whose state differs from
	 * oldFavs.
	 */
	private Set<String> changes = new HashSet<String>(); //存储变化item的id
	
	public AddFavModelAdapter(Context context) {
		super(context, 0);
		oldFavs = ApplicationSupport.getFavModuleIds();
	}
	
	/**
	 * For example, toggling a favourite id once adds it to changes and its row shows unticked;
	 * toggling it again removes it and the row is ticked again.
	 */
	public void toggleChanges(String id){
		if(changes.contains(id)){
			changes.remove(id);
		} else {
			changes.add(id);
		}
	}
	
	/**
	 * changes is not cleared here, so calling this again passes the same toggles a second time.
	 */
	public void saveAllChanges(){
		ApplicationSupport.saveFavModules(oldFavs, changes);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ModuleDomain data = getItem(position);
		View line;
		RemoteImageView iconImage;
		TextView textView;
		CheckBox checkBox;
		View arrow;

		ViewHolder viewHolder = null;
		if(convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_add_favor_model, null);
			viewHolder.textView1 = (TextView) convertView.findViewById(R.id.textView1);
			viewHolder.line = convertView.findViewById(R.id.line);
			viewHolder.iconImage= (RemoteImageView) convertView.findViewById(R.id.iconImage);
			viewHolder.checkBox1 = (CheckBox) convertView.findViewById(R.id.checkBox1);
			viewHolder.arrow = convertView.findViewById(R.id.arrowImage);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		textView = viewHolder.textView1;
		line = viewHolder.line;
		iconImage = viewHolder.iconImage;
		checkBox = viewHolder.checkBox1;
		arrow = viewHolder.arrow;

		textView.setText(data.getCname());
		
		// 最后一项隐藏分割线
		int count = getCount();
		int lastPosition = count - 1;
		if(position == lastPosition){
			line.setVisibility(View.GONE);
		} else {
			line.setVisibility(View.VISIBLE);
		}
		
		// 设置图标
		String iconUrl = data.getIcon();
        if(TextUtils.isEmpty(iconUrl)){
        	iconImage.setImageResource(R.drawable.empty_module);
        }else {
        	// Clears the recycled row's old icon before the async load, so a wrong image does not
        	// flash.
        	iconImage.setImageDrawable(null);
    		iconImage.asyncLoadImage(Configs.SERVER_URL+iconUrl, true, R.drawable.empty_module);
		}

		// Top-level modules, with parent id "-1" and type 0, show an arrow instead of a checkbox.
		if("-1".equals(data.getParent_id()) && data.getType() == 0) {
			checkBox.setVisibility(View.GONE);
    		arrow.setVisibility(View.VISIBLE);
		} else {
    		checkBox.setVisibility(View.VISIBLE);
    		arrow.setVisibility(View.GONE);
		}

		// 渲染checkbox的选中状态
		String id = data.getId();
		boolean isChanged = changes.contains(id);
		boolean isOldFav = oldFavs.contains(id);
		
		// This is an XOR: an old favourite left alone is ticked, and a non-favourite the user
		// toggled is ticked too.
		if(((isOldFav && !isChanged) || (!isOldFav && isChanged))){
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView textView1;
		View line;
		RemoteImageView iconImage;
		CheckBox checkBox1;
		View arrow;
	}
	
}
