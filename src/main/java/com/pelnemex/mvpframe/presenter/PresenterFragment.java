package com.pelnemex.mvpframe.presenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnemex.mvpframe.base.IDelegate;

/**
 * Fragment acting as presenter: builds its delegate from getDelegateClass when the view is
 * created, so delegate stays null until then; onDelegateReady follows once the views are
 * initialised.
 */
public abstract class PresenterFragment<T extends IDelegate> extends Fragment {
    protected T delegate;

    /**
     * Runs on the main looper; every message it receives is passed to onMessage.
     */
    protected Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new delegate every time the view is built; after the view is rebuilt, the old delegate
        // is no longer referenced.
        delegate = PresenterAdapter.newDelegate(getDelegateClass());
        delegate.createView(inflater, container, savedInstanceState);
        return delegate.getView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews runs here, after onCreateView has returned the view to the fragment.
        delegate.initViews();
        onDelegateReady();
    }

    /**
     * The delegate class this page shows; it needs a public no-argument constructor.
     */
    protected abstract Class<T> getDelegateClass();

    /**
     * Called once the delegate's views exist and are initialised.
     */
    protected void onDelegateReady() {

    }

    /**
     * Receives the messages sent to uiHandler, on the main thread.
     */
    protected void onMessage(Message msg) {

    }
}
