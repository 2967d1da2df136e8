/*
 * Main recording screen. On setup it starts the floating-window service, checks for updates, wires
 * the click callback and the pager, shows the current recording state, initialises the feedback
 * SDK and subscribes to EventBus. Button taps post Counter events with codes 1, 5, 7 or 9 for
 * start, pause, resume and stop. ResultEvents handled in onRecordStateUIEvent switch the delegate
 * between the idle, recording, paused and resumed views, update the timer text, and show or hide
 * the bottom bar. The EventBus registration in onPostSetup is undone in onDestroy.
 */
package com.pelnemex.apowerrec.ui.activity;

import android.Manifest;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.model.Counter;
import com.pelnemex.apowerrec.model.ResultEvent;
import com.pelnemex.apowerrec.manager.LogicManager;
import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.manager.UpdateManager;
import com.pelnemex.apowerrec.service.FloatWindowService;
import com.pelnemex.apowerrec.ui.view.HomeDelegate;
import com.pelnemex.apowerrec.util.PermissionChecker;
import com.pelnemex.mvpframe.base.Callback;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordServiceManager;
import com.feedback.lib.sdk.FeedbackSdk;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HomeActivity extends BaseActivity<HomeDelegate> {
    private final String TAG = "HomeActivity";

    @Override
    protected Class<HomeDelegate> getDelegateClass() {
        return HomeDelegate.class;
    }

    @Override
    protected void onPostSetup() {
        super.onPostSetup();
        Log.d(TAG, "bindEventListener");
        // If the service fails to start, the exception is printed and setup carries on.
        try {
            FloatWindowService.startService(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        UpdateManager.checkUpdate(this);
        delegate.setCallback(clickListener);
        delegate.setupPager(getSupportFragmentManager());

        Log.d(TAG, "bindEventListener isRecord:" + RecordServiceManager.getInstance().isRecording());
        // The first view comes from the record service's state, so a screen created while a
        // recording is already running shows the recording view.
        if (RecordServiceManager.getInstance().isRecording()) {
            delegate.showRecordingState();
        } else {
            delegate.showIdleState();
        }

        //初始化反馈库
        FeedbackSdk.init(this.getApplicationContext());

        // Subscribes onRecordStateUIEvent. onDestroy unregisters it, which keeps the two calls
        // paired.
        EventBus.getDefault().register(this);
    }

    /**
     * Time of the last back press that did not exit. It starts at 0, so the first press always
     * shows the hint.
     */
    long lastBackPressTime;

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms exits. For example, presses at t and t+1500 exit, while
        // presses at t and t+2500 only reset the time and show the hint again.
        if (System.currentTimeMillis() - lastBackPressTime < 2000) {
            LogicManager.getInstance().exitApp();
        } else {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, R.string.exit_tips, Toast.LENGTH_SHORT).show();
        }
    }

    // Event codes: 1 start, 5 pause, 7 resume, 9 stop
    Callback<View> clickListener = new Callback<View>() {
        @Override
        public void accept(View view) {
            // Dispatch is by view id. Ids not listed fall to default and do nothing.
            switch (view.getId()) {
                case R.id.ll_resume_pause: {
                    // While recording, this posts Counter 5 and also ResultEvent 5 itself, so
                    // onRecordStateUIEvent here switches the view as well. PAUSED maps to 7 in the
                    // same way. Any other state only hides the menu.
                    if (RecordServiceManager.getInstance().getRecordState() == RecordState.RECORDING) {
                        Counter counter = new Counter();
                        counter.count = 5;
                        EventBus.getDefault().post(counter);
                        ResultEvent event = new ResultEvent();
                        event.code = 5;
                        EventBus.getDefault().post(event);
                    } else if (RecordServiceManager.getInstance().getRecordState() == RecordState.PAUSED) {
                        Counter counter = new Counter();
                        counter.count = 7;
                        EventBus.getDefault().post(counter);
                        ResultEvent event = new ResultEvent();
                        event.code = 7;
                        EventBus.getDefault().post(event);

                    }
                    delegate.hideRecordingMenu();
                    break;
                }

                case R.id.ll_stop: {
                    // Stop posts Counter 9 only while recording. Unlike pause, no ResultEvent is
                    // posted here, so the idle view appears only when a ResultEvent 9 arrives.
                    if (RecordServiceManager.getInstance().isRecording()) {
                        Counter counter = new Counter();
                        counter.count = 9;
                        EventBus.getDefault().post(counter);
                    }
                    delegate.hideRecordingMenu();
                    break;
                }

                case R.id.ll_record_h: {
                    Logger.log(TAG, "ll_record_h");
                    // Screen type landscape is chosen by ll_record_h and portrait by ll_record_v; it
                    // is stored even if a recording is already running.
                    SettingManager.getInstance().setScreenType(HomeActivity.this, Configuration.ORIENTATION_LANDSCAPE);

                    // Counter 1 asks for a start, and only when nothing is recording. The record
                    // menu is hidden in either case.
                    if (!RecordServiceManager.getInstance().isRecording()) {
                        Counter counter = new Counter();
                        counter.count = 1;
                        EventBus.getDefault().post(counter);
                    }
                    delegate.hideRecordMenu();
                    break;
                }

                case R.id.ll_record_v: {
                    Logger.log(TAG, "ll_record_v");
                    // Same as the landscape case, but it stores ORIENTATION_PORTRAIT before the
                    // start request.
                    SettingManager.getInstance().setScreenType(HomeActivity.this, Configuration.ORIENTATION_PORTRAIT);

                    if (!RecordServiceManager.getInstance().isRecording()) {
                        Counter counter = new Counter();
                        counter.count = 1;
                        EventBus.getDefault().post(counter);
                    }
                    delegate.hideRecordMenu();
                    break;
                }

                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Only the overlay grant is checked here. The storage, camera and microphone checks have
        // already run in BaseActivity's onResume.
        PermissionChecker permissionChecker = new PermissionChecker(this);
        boolean lacksOverlayPermission = permissionChecker.lacksAnyPermission(new String[]{
                Manifest.permission.SYSTEM_ALERT_WINDOW
        });

        if (!lacksOverlayPermission) {
            //当前不缺少权限，若为第一次使用，需显示第一次使用帮助界面
            if (SettingManager.getInstance().isFirstUse())
                delegate.firstTipsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops further ResultEvents from reaching this finished screen.
        EventBus.getDefault().unregister(this);
        FeedbackSdk.destroy(this.getApplicationContext());
    }

    /**
     * With EventBus's default thread mode, this runs on the posting thread. Codes 1 to 11
     * therefore change views through uiHandler after 50 ms. Codes 65 and 67 set visibility
     * directly, and any other code is ignored.
     */
    @Subscribe
    public void onRecordStateUIEvent(ResultEvent uiEvent) {
        switch (uiEvent.code) {
            // recording started
            case 1: {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The null check covers the case where the delegate is gone by the time
                        // the 50 ms delay ends.
                        if (delegate == null) {
                            return;
                        }
                        delegate.showRecordingState();
                    }
                }, 50);

                break;
            }

            // recording paused
            case 5: {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (delegate == null) {
                            return;
                        }
                        // Code 5 (paused) calls showResumeState, and code 7 below (resumed) calls
                        // showPauseState. The method names are crossed with the event meanings.
                        delegate.showResumeState();
                    }
                }, 50);
                break;
            }

            // recording resumed
            case 7: {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (delegate == null) {
                            return;
                        }
                        delegate.showPauseState();
                    }
                }, 50);
                break;
            }

            // recording stopped
            case 9: {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (delegate == null) {
                            return;
                        }
                        delegate.showIdleState();
                    }
                }, 50);

                break;
            }

            // recording time update
            case 11: {
                // For code 11, data must be a String or the cast throws ClassCastException. Null
                // or empty text leaves the timer as it was.
                final String text = (String) uiEvent.data;
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(text) && delegate != null && null != delegate.recordingTimeText) {
                            delegate.recordingTimeText.setText(text);
                        }
                    }
                }, 50);

                break;
            }

            case 65: {
                Log.d(TAG, "show bottom: ");
                // Unlike the codes above, 65 and 67 act at once and without a null check on
                // delegate.
                delegate.bottomLayout.setVisibility(View.VISIBLE);
                delegate.lineView.setVisibility(View.VISIBLE);
                break;
            }

            case 67: {
                Log.d(TAG, "hide bottom: ");
                delegate.bottomLayout.setVisibility(View.GONE);
                delegate.lineView.setVisibility(View.GONE);
                break;
            }

        }

    }

}
