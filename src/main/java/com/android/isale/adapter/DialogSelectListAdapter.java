/*
 * BaseAdapter over a list of strings given by the caller. Each row shows one string centred in an
 * item_app_list_child layout, and rows are reused through a Holder in the view tag.
 */
package com.android.isale.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.isale.R;

import java.util.ArrayList;
import java.util.List;

public class DialogSelectListAdapter extends BaseAdapter {

    private Context context;
    /**
     * The constructor replaces this empty list with the caller's list, so a null argument makes
     * getCount throw.
     */
    private List<String> list=new ArrayList<>();
    protected class Holder
    {
        TextView textView;
        RelativeLayout relativeLayout;
    }

    public DialogSelectListAdapter(Context context, List<String> list){
        this.context = context;
        // The list is held by reference, so changes to it show after notifyDataSetChanged.
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is just its position, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_app_list_child, null);
            holder.textView = (TextView) convertView.findViewById(R.id.moduleNameText);
            holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.rl_dialog);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.textView.setText(
                list.get(position));
        // Gravity is set on every bind, so recycled rows stay centred too.
        holder.relativeLayout.setGravity(Gravity.CENTER);

        return convertView;
    }

}
