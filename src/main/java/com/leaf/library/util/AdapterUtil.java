/*
 * Adds each item to the ArrayAdapter in iteration order; a null collection changes nothing.
 */
package com.leaf.library.util;

import android.widget.ArrayAdapter;

import java.util.Collection;

public class AdapterUtil {

    public static <T> void addAll(ArrayAdapter<T> adapter, Collection<? extends T> data) {
        if (data == null) {
            return;
        }
        for (T t : data) {
            adapter.add(t);
        }
    }
}
