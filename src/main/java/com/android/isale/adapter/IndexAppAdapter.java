/*
 * Grid adapter for ApplicationDomain items showing each name and icon. Unlike the module adapters,
 * it uses the icon URL exactly as given, without a server prefix.
 */
package com.android.isale.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.isale.R;
import com.android.isale.domain.ApplicationDomain;
import com.leaf.library.widget.RemoteImageView;

public class IndexAppAdapter extends ArrayAdapter<ApplicationDomain> {


    public IndexAppAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(getContext(), R.layout.item_new_app_list_grid_child_large, null);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.moduleNameText);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The icon view is looked up each bind, because the holder caches only the name.
        RemoteImageView iconImage = (RemoteImageView) convertView.findViewById(R.id.iconImage);
        ApplicationDomain data = getItem(position);
        viewHolder.nameText.setText(data.getCname());
        String iconUrl = data.getIcon();
        if (TextUtils.isEmpty(iconUrl)) {
            iconImage.setImageResource(R.drawable.empty_module);
        } else {
            // Clears any recycled image before loading, so the previous item's icon does not
            // linger.
            iconImage.setImageDrawable(null);
            // The icon URL is passed as is, not prefixed with Configs.SERVER_URL.
            iconImage.asyncLoadImage(iconUrl, true, R.drawable.empty_module);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView nameText;
    }

}
