/*
 * Presenter for the settings screen. Once its delegate is ready, it stores the host activity and
 * gives the delegate a click callback that opens IntelliRecordActivity or FeedbackActivity. The
 * delegate redraws its state on each resume and whenever refresh is called.
 */
package com.pelnemex.apowerrec.ui.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.ui.activity.FeedbackActivity;
import com.pelnemex.apowerrec.ui.activity.IntelliRecordActivity;
import com.pelnemex.apowerrec.ui.view.SettingDelegate;
import com.pelnemex.mvpframe.base.Callback;
import com.pelnemex.mvpframe.presenter.PresenterFragment;

public class SettingPresenter extends PresenterFragment<SettingDelegate> {

    private final String TAG = "SettingFragment";

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    private Activity activity;

    /**
     * Ids other than the two listed are ignored; the Intents are built with the activity stored in
     * onDelegateReady before this callback is handed over.
     */
    Callback<View> clickListener = new Callback<View>() {
        @Override
        public void accept(View view) {
            switch (view.getId()) {
                case R.id.tv_intelligent_record:
                    startActivity(new Intent(activity, IntelliRecordActivity.class));
                    break;
                case R.id.rl_feedback:
                    startActivity(new Intent(activity, FeedbackActivity.class));
                    break;
            }

        }
    };

    @Override
    protected Class<SettingDelegate> getDelegateClass() {
        return SettingDelegate.class;
    }

    @Override
    protected void onDelegateReady() {
        super.onDelegateReady();
        activity = getActivity();
        this.delegate.setCallback(clickListener);
        initEmpty();
    }

    public void refresh() {
        // Guards calls to refresh that arrive before the delegate exists.
        if (delegate == null) {
            return;
        }

        delegate.refreshState();
    }

    private void initEmpty() {
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onMessage(Message msg) {
        super.onMessage(msg);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike refresh, this has no null check, so it relies on the delegate being ready by the
        // first resume.
        delegate.refreshState();
    }

}
