package com.android.isale.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.isale.R;
import com.android.isale.constants.Configs;
import com.android.isale.domain.ModuleDomain;
import com.leaf.library.widget.RemoteImageView;

/**
 * Grid adapter for modules. A null item stands for the trailing "添加" (add) tile, and the others
 * show their name and icon. setIsDelete switches the delete badges on or off, and the new value
 * shows once the grid rebinds its rows.
 */
public class CommonUseModuleAdapter extends ArrayAdapter<ModuleDomain> {

    /**
     * 1 shows the delete badge on module tiles and 0 hides it; any other value leaves the recycled
     * badge as it was.
     */
    private int isDelete = 0;

    public CommonUseModuleAdapter(Context context) {
        super(context, 0);
    }

    //设置是否可删除
    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(getContext(), R.layout.item_new_app_list_grid_child_large, null);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.moduleNameText);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        ModuleDomain data = getItem(position);
        // The icon and delete views are looked up on every bind, because the holder caches only
        // the name.
        RemoteImageView iconImage = (RemoteImageView) convertView.findViewById(R.id.iconImage);
        ImageView delete = (ImageView) convertView.findViewById(R.id.edit_del);

        // A null item is the add tile; its delete badge is hidden whatever isDelete holds.
        if (data == null) {
            // 设置最后的添加按钮的样式
            delete.setVisibility(View.GONE);
            iconImage.setImageResource(R.drawable.ico_add_y);
            viewHolder.nameText.setText("添加");
        } else {
            viewHolder.nameText.setText(data.getCname());
            String iconUrl = data.getIcon();
            if (isDelete == 1) {
                delete.setVisibility(View.VISIBLE);
            }
            if (isDelete == 0) {
                delete.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(iconUrl)) {
                iconImage.setImageResource(R.drawable.empty_module);
            } else {
                // Clears the recycled icon first, so the previous tile's image does not show while
                // loading.
                iconImage.setImageDrawable(null);
                // The relative icon path is appended to Configs.SERVER_URL to form the full URL.
                iconImage.asyncLoadImage(Configs.SERVER_URL + iconUrl, true, R.drawable.empty_module);
            }
        }

        return convertView;
    }


    static class ViewHolder {
        TextView nameText;
    }
}
