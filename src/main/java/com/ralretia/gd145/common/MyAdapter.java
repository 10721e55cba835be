/*
 * Generic list adapter: the count and items come from the constructor's list, and ids are
 * positions. getView builds a holder through getHolder or reuses the recycled view's holder, then
 * refreshes it.
 */
package com.ralretia.gd145.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * BaseAdapter over a list. Rows come from getHolder and are reused through the view's tag.
 */
public abstract class MyAdapter<T> extends BaseAdapter {
    private List<T> data;

    public MyAdapter(List<T> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuse relies on the recycled view being a holder's root view, whose tag the BaseHolder
        // constructor set.
        BaseHolder<T> holder = convertView == null ? getHolder(position) : (BaseHolder<T>) convertView.getTag();
        holder.refreshView(getItem(position));
        return holder.getRootView();
    }

    public abstract BaseHolder<T> getHolder(int position);
}
