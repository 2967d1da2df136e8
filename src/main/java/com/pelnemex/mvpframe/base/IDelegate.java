/*
 * Contract for a view delegate: it builds its view from an inflater, exposes it, sets up its
 * widgets, and reports a menu id and toolbar.
 */
package com.pelnemex.mvpframe.base;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface IDelegate {
    void createView(LayoutInflater inflater,
                    ViewGroup container,
                    Bundle savedInstanceState);

    View getView();

    void initViews();

    int getMenuId();

    Toolbar getToolbar();
}
