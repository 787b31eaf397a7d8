/*
 * Builds its layout in code when the dialog is created: a spinner and a text view side by side
 * with even padding. The text can be set before or after the dialog is shown, because
 * setProgressText keeps it in progressText and onCreate copies it into the view once the view
 * exists.
 */
package com.leaf.library.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A progress dialog with a text. With backToCancle the back key cancels it even when it is not
 * cancelable otherwise.
 */
public class LoadingDialog extends Dialog {

    private boolean backToCancle;
    private TextView textView;
    private String progressText;

    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // 16 dp turned into pixels for the padding; for example a density of 2.0 gives 32 px on
        // every side.
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(getContext()));
        textView = new TextView(getContext());
        textView.setPadding(pad, 0, 0, 0);
        textView.setText(progressText);
        layout.addView(textView);
        setContentView(layout);
    }

    public void setBackToCancle(boolean backToCancle) {
        this.backToCancle = backToCancle;
    }

    public void setProgressText(String text) {
        progressText = text;
        // textView is null until onCreate runs, so an early call only stores the string and
        // onCreate shows it later.
        if (textView != null) {
            textView.setText(text);
        }
    }

    @Override
    public void onBackPressed() {
        // cancel() cancels even after setCancelable(false), while super.onBackPressed() cancels
        // only a cancelable dialog.
        if (backToCancle) {
            cancel();
        } else {
            super.onBackPressed();
        }
    }
}
