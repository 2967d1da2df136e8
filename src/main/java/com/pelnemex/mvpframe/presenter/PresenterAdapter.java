package com.pelnemex.mvpframe.presenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelnemex.mvpframe.base.IDelegate;

/**
 * List adapter whose rows are delegates: one delegate per row view, kept in the view's tag and
 * reused with it, filled through bindDelegate.
 */
public abstract class PresenterAdapter<T extends IDelegate> extends BaseAdapter {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T delegate;
        // No row to recycle: build a delegate and keep it in the tag so later calls can reuse it.
        if (convertView == null) {
            delegate = newDelegate(getDelegateClass());
            delegate.createView(LayoutInflater.from(parent.getContext()), parent, null);
            delegate.initViews();
            convertView = delegate.getView();
            convertView.setTag(delegate);
        } else {
            // This cast holds only while every row view comes from this method with the same
            // delegate class.
            delegate = (T) convertView.getTag();
        }
        // Runs for new and reused rows alike, so it must set every field a reused row may still
        // show.
        bindDelegate(position, delegate);
        return convertView;
    }

    /**
     * The delegate class of one row; it needs a public no-argument constructor.
     */
    protected abstract Class<T> getDelegateClass();

    /**
     * Fills the row delegate with the item at position; called on every getView.
     */
    protected abstract void bindDelegate(int position, T delegate);

    /**
     * Makes a delegate through its no-argument constructor; a class that cannot be made is a
     * programming error, so it is rethrown unchecked.
     */
    static <T extends IDelegate> T newDelegate(Class<T> delegateClass) {
        try {
            // newInstance fails on a constructor that is not public, and on abstract classes or
            // interfaces.
            return delegateClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("create IDelegate error: " + delegateClass, e);
        }
    }
}
