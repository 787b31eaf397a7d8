package com.android.isale.widget;

public abstract interface DialogItemClick {
    public abstract void onClick(int pos);
}
