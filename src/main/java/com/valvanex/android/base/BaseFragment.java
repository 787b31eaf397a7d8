/*
 * Base for fragments that keeps one root view across view recreation and adds loading-dialog,
 * toast and SharedPreferences helpers. onCreateView asks the subclass's onInitView only once and
 * afterwards returns the cached view. An activity implementing OnFragmentReady is told on first
 * attach, and the loading dialog is built lazily from getActivity() and reused.
 */
package com.valvanex.android.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.leaf.library.widget.LoadingDialog;

public abstract class BaseFragment extends Fragment implements View.OnClickListener, DialogInterface.OnDismissListener {

    private View rootView;

    public abstract View onInitView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Example: when the fragment returns from the back stack, rootView is still set, so it is
        // first removed from its previous container, because a view that still has a parent cannot
        // be added to a new one.
        if (rootView == null) {
            rootView = onInitView(inflater, container, savedInstanceState);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    private OnFragmentReady onFragmentReady;

    public interface OnFragmentReady {
        public void onFragmentReady();
    }

    @Override
    public void onAttach(Activity activity) {
        // The null check makes the notification fire at most once per fragment instance, even on a
        // later attach, and it runs before super.onAttach.
        if (onFragmentReady == null && activity instanceof OnFragmentReady) {
            onFragmentReady = (OnFragmentReady) activity;
            onFragmentReady.onFragmentReady();
        }
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public View getRootView() {
        return rootView;
    }

    private LoadingDialog loading;

    private LoadingDialog getLoadingDialog() {
        if (loading == null) {
            loading = new LoadingDialog(getActivity());
            loading.setOnDismissListener(this);
        }
        return loading;
    }

    public SharedPreferences getSp(String name) {
        return getActivity().getSharedPreferences(name,
                Context.MODE_PRIVATE);
    }

    public SharedPreferences getDefaultSp() {
        return getSp("default");
    }

    @Override
    public void onClick(View view) {
        // Fallback for subclasses that register this fragment as a click listener without
        // overriding onClick; it only shows a toast.
        alert("未定义点击事件");
    }

    protected void alert(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    public void showLoading() {
        showLoading("加载中...");
    }

    public void showLoading(String msg) {
        showLoading(msg, false, true);
    }

    public void showLoading(String msg, boolean touchCancle, boolean backToCancle) {
        LoadingDialog dialog = getLoadingDialog();
        dialog.setCancelable(touchCancle);
        dialog.setBackToCancle(backToCancle);
        dialog.setProgressText(msg);
        dialog.show();
    }

    public void dismissLoading() {
        // Goes through getLoadingDialog, so calling it before any showLoading creates the dialog
        // just to dismiss it.
        getLoadingDialog().dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }
}
