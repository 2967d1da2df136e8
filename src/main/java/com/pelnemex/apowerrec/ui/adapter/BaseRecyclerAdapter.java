/*
 * Generic RecyclerView adapter. Subclasses supply a layout per view type and a holder factory.
 * onCreateViewHolder inflates getLayoutId(viewType) and passes the current click listener to
 * newViewHolder; onBindViewHolder hands each item to BaseViewHolder.bind.
 */
package com.pelnemex.apowerrec.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用的RecyclerViewAdapter基类，使用自定义的ViewHolder和其点击事件，
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Starts empty and is replaced by the constructor's list when that is non-null. The caller's
     * list object is kept, not copied.
     */
    protected List<T> items = new ArrayList<>();
    protected LayoutInflater inflater;
    protected OnItemClickListener itemClickListener;
    protected Context context;

    public BaseRecyclerAdapter(Context context, List<T> items) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        if (items != null) {
            this.items = items;
        }
    }

    /**
     * The listener reaches a holder only when the holder is created, so holders that already exist
     * keep the old one.
     */
    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; the parent only
        // supplies layout params.
        return newViewHolder(inflater.inflate(getLayoutId(viewType), parent, false), viewType, itemClickListener);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return null == items ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type by default; subclasses with several layouts override this.
        return 0;
    }

    /**
     * 初始化ViewHolder
     */
    abstract public BaseViewHolder newViewHolder(View view, int viewType, OnItemClickListener itemClickListener);


    /**
     * 获取ItemView布局文件
     */
    abstract public int getLayoutId(int viewType);
}
