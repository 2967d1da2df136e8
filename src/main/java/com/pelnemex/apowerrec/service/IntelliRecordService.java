/*
 * Turns screen recording on and off as the user moves between apps on the protect list kept by
 * SettingManager. onAccessibilityEvent reacts only to window-state changes, compares the new
 * package with lastPackageName, and for a listed app posts a Counter on the default EventBus:
 * count 1 when recording is idle, count 7 when it is paused. For an unlisted app it pauses through
 * RecordServiceManager, but only while startedByProtect is set, and schedules a stop toast on the
 * main handler 5000 ms later. onKeyEvent sets volumeKeyPressed so the next window change is
 * skipped. onServiceConnected and onUnbind register and unregister with EventBus, so
 * onIntelliEvent only hears Counter posts in between; it cancels the pending toast for counts 9
 * and 17.
 */
package com.pelnemex.apowerrec.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.model.Counter;
import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.ui.fab.CameraFabController;
import com.pelnemex.apowerrec.ui.fab.FloatActionBtnManager;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordServiceManager;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 需要完成的功能：
 *      1.监听需要启动智能录屏的App显示状态，若需要启动智能录屏的APP在前台，判断录屏状态则继续录制还是开始录制
 *      2.监听需要启动智能录屏的App隐藏状态，若此时为录屏状态下，判断此时是否是由我们智能录屏服务开启的
 *      3.若由智能录屏服务开启的录屏状态，那么执行暂停操作。
 *
 */
public class IntelliRecordService extends AccessibilityService {

    

    /**
     * Wall-clock millis of the last package switch that got past the checks. It is written for
     * every brand but read only on htc devices, where switches less than 500 ms apart are dropped.
     */
    private long lastChangeTime = 0;

    /**
     * Bound to the main looper, so the delayed toast runs on the UI thread and can later be
     * cancelled with removeCallbacks.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pending stop toast. Non-null means one is scheduled. It is cleared when it runs, when
     * recording resumes here, or on Counter 9 or 17.
     */
    private Runnable stopRunnable;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("IntelliRecordService", "onCreate ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Set by onKeyEvent for the volume up, down and mute keys. The next window-state event only
     * clears it and returns before lastPackageName is updated, so the switch after that is still
     * compared with the older package.
     */
    private boolean volumeKeyPressed = false;
    /**
     * True once this service has started or resumed recording. Only then does leaving a listed app
     * pause, so a recording begun or resumed elsewhere keeps running when the user leaves.
     */
    boolean startedByProtect = false;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events are ignored while the app is exiting; only after that flag clears does window
        // tracking run.
        if (SettingManager.getInstance().exiting) {
            return;
        }
        // Nothing happens when the feature is off or the list is null or empty. The list is read
        // again below for the membership test.
        List<String> applist = SettingManager.getInstance().getProtectList();
        if (!SettingManager.getInstance().isOpenIntelliRecord() || applist == null || applist.size() == 0) {
            return;
        }

        // Only TYPE_WINDOW_STATE_CHANGED does any work. Clicks and every other type fall through
        // without a change.
        int eventType = event.getEventType();
        Log.d("IntelliRecordService", "onAccessibilityEvent eventType:" + eventType);
        switch (eventType) {
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                break;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                Log.i("IntelliRecordService", "TYPE_WINDOW_STATE_CHANGED");
                CharSequence currentPackage = event.getPackageName();
                // 事件无包名时从source获取
                if (currentPackage == null) {
                    // getSource can itself return null, in which case the event is dropped below.
                    AccessibilityNodeInfo source = event.getSource();
                    if (source != null) {
                        currentPackage = source.getPackageName();
                    }
                }
                if (currentPackage == null) {
                    return;
                }
                String packageName = currentPackage.toString();
                // 系统    包名拦截
                if ("com.android.systemui".equals(packageName)) {
                    Logger.debug("IntelliRecordService", "当前为系统包名拦截! packageName:" + packageName);
                    return;
                }

                Logger.info("IntelliRecordService", "onAccessibilityEvent:" + lastPackageName + "--->" + packageName);
                if (volumeKeyPressed) {
                    volumeKeyPressed = false;
                    return;
                }
                // Repeated events from the package already in front do nothing, but
                // lastPackageName is still reassigned below.
                if (!lastPackageName.equals(packageName)) {

                    Logger.debug("IntelliRecordService", "brand : " + Build.BRAND + "lastTime:" + lastChangeTime);

                    // Example: lastChangeTime 1000 and now 1300 gives 300 < 500, so the event is
                    // dropped. Both lastChangeTime and lastPackageName then keep their old values.
                    if (Build.BRAND.equals("htc")) {
                        if ((System.currentTimeMillis() - lastChangeTime) < 500) { //htc设置时间间隔,限制判断
                            return;
                        }
                    }
                    lastChangeTime = System.currentTimeMillis();
                    if (SettingManager.getInstance().getProtectList().contains(packageName)) {//判断是应该在保护模式列表里面
                        Logger.info("IntelliRecordService", "进入保护模式 state:" + RecordServiceManager.getInstance().getRecordState());
                        // Only IDLE and PAUSED lead to action. If the state is already RECORDING
                        // on entry, startedByProtect keeps whatever value it had.
                        if ((RecordServiceManager.getInstance().getRecordState()) == RecordState.IDLE) {
                            Logger.debug("IntelliRecordService", "onAccessibilityEvent:开始智能录制 ");
                            CameraFabController.getInstance().active = true;
                            // 先确定横竖屏
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                Logger.debug("IntelliRecordService", "横屏");
                                SettingManager.getInstance().setScreenType(this, 2);
                            } else {
                                Logger.debug("IntelliRecordService", "竖屏");
                                SettingManager.getInstance().setScreenType(this, 1);
                            }
                            //开始录制
                            FloatActionBtnManager.getInstance().hideFab();
                            FloatActionBtnManager.getInstance().hideShotFab();
                            Counter counter = new Counter();
                            counter.count = 1;
                            // Count 1 goes to every EventBus subscriber. This service is one of
                            // them, but onIntelliEvent ignores 1.
                            EventBus.getDefault().post(counter);

                            //提示语
                            Toast.makeText(this, R.string.toast_intellirecord_start, Toast.LENGTH_SHORT).show();
                            FloatActionBtnManager.getInstance().showIntelliFab();
                            startedByProtect = true;
                        } else if ((RecordServiceManager.getInstance().getRecordState()) == RecordState.PAUSED) {
                            Logger.debug("IntelliRecordService", "onAccessibilityEvent:继续智能录制 ");
                            //继续录制
                            if (stopRunnable != null) {
                                handler.removeCallbacks(stopRunnable);
                                stopRunnable = null;
                            }
                            FloatActionBtnManager.getInstance().resumeIntelliBlink();
                            Counter counter = new Counter();
                            counter.count = 7;
                            EventBus.getDefault().post(counter);
                            startedByProtect = true;
                        }
                        Log.d("IntelliRecordService", "onAccessibilityEvent: isStartByProtect=" + startedByProtect);
                    } else {
                        if (startedByProtect) {
                            Logger.info("IntelliRecordService", "退出保护模式 state:" + RecordServiceManager.getInstance().getRecordState());
                            // Only a RECORDING state is paused here. In any other state
                            // startedByProtect stays true, and a later unlisted switch tries
                            // again.
                            if ((RecordServiceManager.getInstance().getRecordState()) == RecordState.RECORDING) {
                                Logger.debug("IntelliRecordService", "onAccessibilityEvent:结束智能录制 ");
                                RecordServiceManager.getInstance().pauseRecord();
                                //提示语
                                if (stopRunnable == null) {
                                    stopRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(IntelliRecordService.this, R.string.toast_intellirecord_stop, Toast.LENGTH_SHORT).show();
                                            stopRunnable = null;
                                        }
                                    };
                                    handler.postDelayed(stopRunnable, 5000);
                                }
                                FloatActionBtnManager.getInstance().pauseIntelliBlink();
                                // Reset so further unlisted switches leave the recording alone
                                // until a listed app is entered again.
                                startedByProtect = false;
                            }
                            Log.d("IntelliRecordService", "onAccessibilityEvent: isStartByProtect=" + startedByProtect);
                        }
                    }

                }

                // Updated for every event that got past the system UI, volume and htc checks,
                // whether or not the package changed.
                lastPackageName = packageName;

                break;
        }
    }

    /**
     * Starts empty, so the first package seen always counts as a change.
     */
    String lastPackageName = "";

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        Log.d("IntelliRecordService", "onKeyEvent: " + keyCode);
        //处理音量键
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                volumeKeyPressed = true;
                Log.d("IntelliRecordService", "onKeyEvent: volume up");
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                volumeKeyPressed = true;
                Log.d("IntelliRecordService", "onKeyEvent: volume down");
                break;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                volumeKeyPressed = true;
                Log.d("IntelliRecordService", "onKeyEvent: volume mute");
                break;
        }
        // Returns the base result, which is false by default, so the volume keys still reach the
        // system.
        return super.onKeyEvent(event);
    }

    @Override
    public void onInterrupt() {
        Logger.info("IntelliRecordService", "onInterrupt");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.info("IntelliRecordService", "onUnbind");
        // Pairs with the registration in onServiceConnected.
        EventBus.getDefault().unregister(this);
        // Records in SettingManager that the accessibility service is no longer bound;
        // onServiceConnected sets it back to true.
        SettingManager.getInstance().setOpenService(getApplicationContext(), false);
        return super.onUnbind(intent);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Logger.info("IntelliRecordService", "onServiceConnected");
        try {
            // A failed registration, such as registering twice, only prints a stack trace, and the
            // setting below is still written.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SettingManager.getInstance().setOpenService(getApplicationContext(), true);
    }

    

    
    /**
     * Other counts, including the 1 and 7 this service posts itself, fall through the switch
     * unchanged.
     */
    @Subscribe
    public void onIntelliEvent(Counter counter) {
        switch (counter.count) {
            // Counts 9 and 17 cancel the pending stop toast and clear stopRunnable, so a later
            // pause posts a new one.
            case 9:
                if (stopRunnable != null) {
                    handler.removeCallbacks(stopRunnable);
                    stopRunnable = null;
                }
                break;
            case 17:
                if (stopRunnable != null) {
                    handler.removeCallbacks(stopRunnable);
                    stopRunnable = null;
                }
                break;
        }
    }
}
