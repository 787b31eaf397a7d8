/*
 * Callback that receives the zero-based position of the tapped list row.
 */
package com.android.isale.widget;

public interface DialogItemClick {
    public void onClick(int pos);
}
