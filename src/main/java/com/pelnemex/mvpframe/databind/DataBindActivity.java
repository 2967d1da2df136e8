/*
 * Activity base that, once the parent presenter activity's onCreate has run, asks the subclass for
 * a DataBinder and keeps it in the protected dataBinder field.
 */
package com.pelnemex.mvpframe.databind;

import android.os.Bundle;

import com.pelnemex.mvpframe.base.IDelegate;
import com.pelnemex.mvpframe.presenter.PresenterActivity;

public abstract class DataBindActivity<T extends IDelegate> extends PresenterActivity<T> {
    protected DataBinder dataBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataBinder = createDataBinder();

    }

    /**
     * 子类实现：完成数据绑定
     */
    public abstract DataBinder createDataBinder();
}
