/*
 * Base holder that sends clicks on the whole item view to OnItemClickListener along with the
 * adapter position, and leaves filling the views to bind.
 */
package com.pelnemex.apowerrec.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    protected OnItemClickListener clickListener;

    public BaseViewHolder(View itemView, OnItemClickListener clickListener) {
        super(itemView);
        this.clickListener = clickListener;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (null != clickListener) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the item is being
            // removed, so listeners must accept -1.
            clickListener.onItemClick(v, getAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (null != clickListener) {
            clickListener.onItemClick(v, getAdapterPosition());
            return true;
        }
        return false;
    }

    
    public abstract void bind(T item);

}
