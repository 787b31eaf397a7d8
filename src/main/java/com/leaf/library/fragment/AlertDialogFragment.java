/*
 * Shows a titled alert dialog with a single confirm button and reports the click to a listener.
 * newInstance stores the title resource id in the fragment arguments, and onCreateDialog reads it
 * back. The listener lives only in a field, so a fragment recreated by the system has no listener
 * and ignores the click until setDialogClickListener is called again.
 */
package com.leaf.library.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private AlertDialogClickListener dialogClickListener;

    public static AlertDialogFragment newInstance(int title, AlertDialogClickListener dialogClickListener) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setDialogClickListener(dialogClickListener);
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDialogClickListener(AlertDialogClickListener dialogClickListener) {
        this.dialogClickListener = dialogClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // The title is a string resource id; if the key is absent getInt returns 0.
        int title = arguments.getInt(ARG_TITLE);
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialogClickListener != null) {
                            dialogClickListener.doPositiveClick(AlertDialogFragment.this);
                        }
                    }
                }).create();
    }

    /**
     * Abstract class rather than interface; implementers override only doPositiveClick.
     */
    public abstract static class AlertDialogClickListener {
        public abstract void doPositiveClick(AlertDialogFragment dialog);
    }
}
