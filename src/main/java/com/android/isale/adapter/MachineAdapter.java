/*
 * Adapter of plain strings, one per item_text row, that reuses rows through a ViewHolder kept in
 * the view tag.
 */
package com.android.isale.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.isale.R;

/**
 * 机构adapter
 */
public class MachineAdapter extends ArrayAdapter<String> {

    private LayoutInflater inflater;
    private Context mContext;

    public MachineAdapter(Context context) {
        super(context, 0);
        this.mContext = context;
        this.inflater = LayoutInflater.from(this.mContext);
    }

    class ViewHolder {
        private TextView name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Rows are inflated only when no recycled view is offered; otherwise the tagged holder is
        // reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_text, null);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String item = getItem(position);

        // The text is rebound on every call, since a recycled row still shows its previous string.
        holder.name.setText(item);

        return convertView;
    }
}
