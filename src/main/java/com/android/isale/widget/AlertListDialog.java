/*
 * Full-screen dialog that lists strings through DialogSelectListAdapter. Tapping a row passes its
 * position to DialogItemClick and then closes the dialog.
 */
package com.android.isale.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.isale.R;
import com.android.isale.adapter.DialogSelectListAdapter;

import java.util.List;

public class AlertListDialog extends Dialog {

    private ListView listView;

    public AlertListDialog(Context context, List<String> items, final DialogItemClick listener) {
        super(context, R.style.Dialog);

        //获取布局, 并设定宽度填充屏幕
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = li.inflate(R.layout.dialog_select_list, null);
        Window win = getWindow();
        win.setContentView(layout);
        // Makes the window fill the screen in both directions rather than wrap its content.
        win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        //初始化控件
        listView = (ListView) layout.findViewById(R.id.mylistView);

        DialogSelectListAdapter adapter = new DialogSelectListAdapter(context, items);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Lists longer than four rows are capped at 200dp so they scroll. For example, density 2.0
        // gives 200*2+0.5 = 400.5, cast to 400 px. Four or fewer rows keep the layout's height.
        if (items.size() > 4) {
            int px = (int) (200 * context.getResources().getDisplayMetrics().density + 0.5f);
            params.height = px;
            listView.setLayoutParams(params);
        }
        listView.setAdapter(adapter);
        //点击
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener runs before dismiss, so it still sees the dialog open.
                listener.onClick(position);
                dismiss();
            }
        });


    }

}
