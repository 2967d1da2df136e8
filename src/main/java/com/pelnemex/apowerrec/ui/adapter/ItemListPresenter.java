/*
 * Data side of a list presenter. addItems appends and ignores null. getCount and getItem read the
 * list, and each item id is simply its position.
 */
package com.pelnemex.apowerrec.ui.adapter;

import com.pelnemex.mvpframe.presenter.PresenterAdapter;
import com.pelnemex.mvpframe.base.IDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * list的adapter，持有数据列表
 */
public abstract class ItemListPresenter<D, V extends IDelegate> extends PresenterAdapter<V> {

    private List<D> items = new ArrayList<>();

    /**
     * Appends only; nothing here removes or clears, so the list only grows.
     */
    public void addItems(List<D> items) {
        if (items != null) {
            this.items.addAll(items);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public D getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
