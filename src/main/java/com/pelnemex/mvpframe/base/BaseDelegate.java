/*
 * Base for view delegates. createView inflates the subclass's layout into rootView, and findView
 * looks up children by id, caching each one in a SparseArray. createView must run before findView
 * or getActivity, since both read rootView.
 */
package com.pelnemex.mvpframe.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseDelegate implements IDelegate {
    protected View rootView;
    protected Callback callback;

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false means the container only supplies layout parameters; whoever calls getView
        // must add the view.
        rootView = inflater.inflate(getLayoutId(), container, false);
    }

    public abstract int getLayoutId();

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void initViews() {

    }

    @Override
    public int getMenuId() {
        return 0;
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    protected final SparseArray<View> viewCache = new SparseArray<>();

    public <T extends View> T findCachedView(int id) {
        View view = viewCache.get(id);
        // A missing id stores null, which reads back as a miss, so it is looked up again on every
        // call.
        if (view == null) {
            view = rootView.findViewById(id);
            viewCache.put(id, view);
        }
        // The cast is unchecked; a wrong target type fails with ClassCastException where the
        // caller assigns the result.
        return (T) view;
    }

    public <T extends View> T findView(int id) {
        return findCachedView(id);
    }

    public <T extends Activity> T getActivity() {
        // Works only when the inflater's context is the activity itself; any other context makes
        // this cast fail.
        return (T) rootView.getContext();
    }

    public <T> void setCallback(Callback<T> callback) {
        this.callback = callback;
    }
}
