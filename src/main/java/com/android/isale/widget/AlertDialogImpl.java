/*
 * Implements an alert as a support DialogFragment whose settings live in static fields of
 * Builder.Parameters, not in the fragment. A Builder resets those fields, its setters fill them,
 * and show() adds a fresh fragment. onCreateView then reads the fields to fill in the title,
 * content and buttons, and onClick forwards taps to the stored listeners. Because the state is
 * static, all dialogs share one configuration. A fragment whose view is built later uses whatever
 * the last builder set.
 */
package com.android.isale.widget;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.isale.R;

public class AlertDialogImpl extends DialogFragment implements View.OnClickListener {

    private int version;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.e("tag", "onattach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("tag", "onCreate");
        // setStyle has to run here, before the dialog and its view are created, for the
        // common_dialog theme to apply.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.common_dialog);

        version = Build.VERSION.SDK_INT; //当前android系统版本
        Log.i("dangqian", "" + version);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("tag", "onCreateview");
        View root = inflater.inflate(R.layout.alertdialog_view, container, false);
        TextView dialog_title = (TextView) root.findViewById(R.id.dialog_title);
        TextView dialog_content = (TextView) root.findViewById(R.id.dialog_content);

        // The title view is changed only when the title is non-empty; an empty or null title
        // leaves the layout's own settings.
        if (!TextUtils.isEmpty(Builder.Parameters.title)) {
            dialog_title.setText(Builder.Parameters.title);
            dialog_title.setVisibility(View.VISIBLE);
        }
        dialog_content.setText((null==Builder.Parameters.content)?"":Builder.Parameters.content);
        Button dialog_sure = (Button) root.findViewById(R.id.dialog_sure);
        Button dialog_cancel = (Button) root.findViewById(R.id.dialog_cancel);

        // Each button appears only when it has a listener. With a positive listener but no
        // negative one, the sure button takes the full-width background. With both, devices at API
        // 10 or lower get left and right backgrounds, and newer ones keep the layout's.
        if (Builder.Parameters.mpListener == null) {
            dialog_sure.setVisibility(View.GONE);
        } else {
            dialog_sure.setText(Builder.Parameters.possitiveChars);
            dialog_sure.setOnClickListener(this);
            if( null == Builder.Parameters.mnListener){
                dialog_sure.setBackgroundResource(R.drawable.alert_dialog_btn_all);
            }else if(version <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                dialog_sure.setBackgroundResource(R.drawable.alert_dialog_btn_left);
                dialog_cancel.setBackgroundResource(R.drawable.alert_dialog_btn_right);
            }
        }

        if (Builder.Parameters.mnListener == null) {
            dialog_cancel.setVisibility(View.GONE);
        } else {
            dialog_cancel.setText(Builder.Parameters.negativeChars);
            dialog_cancel.setOnClickListener(this);
            if( null == Builder.Parameters.mnListener){
                dialog_sure.setBackgroundResource(R.drawable.alert_dialog_btn_all);
            }
        }

        // With neither listener the whole button bar is hidden, which leaves a message-only
        // dialog.
        if (Builder.Parameters.mpListener == null && Builder.Parameters.mnListener == null) {
            root.findViewById(R.id.dialog_linear_bottom).setVisibility(View.GONE);
        }
        return root;
    }

    /**
     * Taps never dismiss the dialog here. The listener receives the dialog and must call dismiss
     * itself, as the cancel handlers do.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_sure:
                if (null != Builder.Parameters.mpListener)
                    Builder.Parameters.mpListener.onClick(AlertDialogImpl.this);
                break;
            case R.id.dialog_cancel:
                if (null != Builder.Parameters.mnListener)
                    Builder.Parameters.mnListener.onClick(AlertDialogImpl.this);
                break;
            default:
                break;
        }

    }

    public static class Builder {
        private FragmentActivity mActivity;

        /**
         * This also overwrites the fields of any builder still being filled, so builders must not
         * be interleaved.
         */
        public Builder(FragmentActivity activity) {
            mActivity = activity;
            // A new dialog starts from the defaults, not from what an earlier builder set.
            Parameters.icon = -1;
            Parameters.title = "";
            Parameters.message = "";
            Parameters.view = null;
            Parameters.mpListener = null;
            Parameters.mnListener = null;
            Parameters.possitiveChars = "";
            Parameters.negativeChars = "";
            Parameters.content = "";
        }

        /**
         * With isCancle true, adds a negative button with the fixed cancel label whose handler
         * dismisses the dialog. A later setNegative replaces it.
         */
        public Builder(FragmentActivity activity, boolean isCancle) {
            this(activity);
            if (isCancle) {
                setNegative("取消", new DialogBtnClick() {
                    @Override
                    public void onClick(AlertDialogImpl dialog) {
                        dialog.dismiss();
                    }
                });
            }
        }

        /**
         * Process-wide settings written by Builder and read by onCreateView and onClick at the
         * moment each runs.
         */
        public static class Parameters {
            static int icon = -1;
            static String title = "";
            static String message = "";
            static View view = null;
            static DialogBtnClick mpListener;
            static DialogBtnClick mnListener;
            static CharSequence possitiveChars = "";
            static CharSequence negativeChars = "";
            static String content = "";
        }

        public Builder setIcon(int icon) {
            Parameters.icon = icon;
            return this;
        }
        public Builder setContent(String content){
            Parameters.content = content ;
            return this ;
        }

        public Builder setTitle(String title) {
            Parameters.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            Parameters.message = message;
            return this;
        }

        public Builder setView(View view) {
            Parameters.view = view;
            return this;
        }

        /**
         * The listener decides visibility: a null listener hides the button even when text is set.
         */
        public Builder setPositive(CharSequence text, DialogBtnClick listener) {
            Parameters.possitiveChars = text;
            Parameters.mpListener = listener;
            return this;
        }

        public Builder setNegative(CharSequence text, DialogBtnClick listener) {
            Parameters.negativeChars = text;
            Parameters.mnListener = listener;
            return this;
        }

        public AlertDialogImpl show() {
            AlertDialogImpl dialog = new AlertDialogImpl();
            // Each call adds a new fragment under the same tag, "DialogBuilder".
            dialog.show(mActivity.getSupportFragmentManager(), "DialogBuilder");
            return dialog;
        }
    }

    /**
     * A reusable handler that only dismisses the dialog it is given.
     */
    public static class DefaultCancleBtnClick implements AlertDialogImpl.DialogBtnClick {

        @Override
        public void onClick(AlertDialogImpl dialog) {
            dialog.dismiss();
        }
    }

    public interface DialogBtnClick {
        public void onClick(AlertDialogImpl alertDialog);
    }
}
