package com.ralretia.gd145.common;

import android.view.View;

/**
 * One list row: initView builds the row once, refreshView fills it for each item shown.
 */
public abstract class BaseHolder<T> {
    private View rootView;

    public BaseHolder() {
        rootView = initView();
        rootView.setTag(this);
    }

    public View getRootView() {
        return rootView;
    }

    public abstract View initView();

    public abstract void refreshView(T data);
}
