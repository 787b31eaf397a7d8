/*
 * Builds a yes/no confirmation dialog whose title comes either from a string resource id or from
 * literal text. The two newInstance overloads store the title under different argument keys, and
 * onCreateDialog checks the resource key first. Button clicks go to the listener held in a field.
 * The listener is not saved in the arguments, so after recreation by the system both buttons do
 * nothing until it is set again.
 */
package com.leaf.library.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {
    public static final String ARG_TITLE = "title";
    public static final String ARG_TITLE_STRING = "title_string";
    private ConfirmDialogClickListener dialogClickListener;

    public static ConfirmDialogFragment newInstance(int title, ConfirmDialogClickListener dialogClickListener) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setDialogClickListener(dialogClickListener);
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public static ConfirmDialogFragment newInstance(String title, ConfirmDialogClickListener dialogClickListener) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setDialogClickListener(dialogClickListener);
        Bundle args = new Bundle();
        args.putString(ARG_TITLE_STRING, title);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDialogClickListener(ConfirmDialogClickListener dialogClickListener) {
        this.dialogClickListener = dialogClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialogClickListener != null) {
                            dialogClickListener.doPositiveClick(ConfirmDialogFragment.this);
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialogClickListener != null) {
                            dialogClickListener.doNegativeClick(ConfirmDialogFragment.this);
                        }
                    }
                });

        Bundle arguments = getArguments();
        // -1 is the marker for "no resource id given", so a resource title of -1 is treated as
        // absent. In that case the text key is tried, and if neither key is present the dialog has
        // no title.
        int title = arguments.getInt(ARG_TITLE, -1);
        if (title != -1) {
            alertDialogBuilder.setTitle(title);
        } else if (arguments.containsKey(ARG_TITLE_STRING)) {
            alertDialogBuilder.setTitle(arguments.getString(ARG_TITLE_STRING));
        }
        return alertDialogBuilder.create();
    }

    /**
     * Subclasses must handle confirm. Cancel defaults to dismissing the dialog, and subclasses may
     * override it to do more.
     */
    public abstract static class ConfirmDialogClickListener {
        public abstract void doPositiveClick(ConfirmDialogFragment dialog);

        public void doNegativeClick(ConfirmDialogFragment dialog) {
            dialog.dismiss();
        }
    }
}
