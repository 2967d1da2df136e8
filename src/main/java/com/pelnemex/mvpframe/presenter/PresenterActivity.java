package com.pelnemex.mvpframe.presenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.pelnemex.mvpframe.base.IDelegate;

/**
 * Activity acting as presenter: builds its delegate from getDelegateClass in onCreate, shows the
 * delegate's views and then calls onPostSetup so subclasses can wire their logic.
 */
public abstract class PresenterActivity<T extends IDelegate> extends AppCompatActivity {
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDelegateClass runs here, before onPostSetup, so it must not depend on state set
        // there.
        delegate = PresenterAdapter.newDelegate(getDelegateClass());
        // No container: the delegate's root view becomes the whole content view.
        delegate.createView(getLayoutInflater(), null, savedInstanceState);
        setContentView(delegate.getView());
        Toolbar toolbar = delegate.getToolbar();
        if (toolbar != null) {
            // The toolbar is installed before initViews and onPostSetup run.
            setSupportActionBar(toolbar);
        }
        // The views are ready before onPostSetup, so subclass logic can use them at once.
        delegate.initViews();
        onPostSetup();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A menu id of zero means the delegate has no options menu.
        if (delegate.getMenuId() != 0) {
            getMenuInflater().inflate(delegate.getMenuId(), menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The delegate class this screen shows; it needs a public no-argument constructor.
     */
    protected abstract Class<T> getDelegateClass();

    /**
     * Called once the delegate's views exist and are initialised.
     */
    protected void onPostSetup() {

    }

    /**
     * Receives the messages sent to uiHandler, on the main thread.
     */
    protected void onMessage(Message msg) {

    }
}
