/*
 * Runs as a started service that owns the recording notification, the floating buttons, a
 * countdown overlay and a 1×1 keep-screen-on window, driven by ResultEvent codes from EventBus. A
 * save path arrives from UIBroadcastReceiver as code -3; the service then clamps the capture size,
 * posts -1 after 100 ms and finishes the app's activities. Code -1 runs an optional three-second
 * countdown, then startRecordingUi posts code 3, which switches the notification to recording and
 * goes foreground. Code 11 ticks track elapsed time and periodically stop recording on low storage
 * or a large file; code 9 tears the recording UI down.
 */
package com.pelnemex.apowerrec.service;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.pelnemex.common.thread.ThreadPoolManager;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.apowerrec.GlobalApplication;
import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.model.Counter;
import com.pelnemex.apowerrec.model.ProjectionSession;
import com.pelnemex.apowerrec.model.RecordSettings;
import com.pelnemex.apowerrec.model.ResultEvent;
import com.pelnemex.apowerrec.manager.LogicManager;
import com.pelnemex.apowerrec.manager.RecordManager;
import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.receiver.UIBroadcastReceiver;
import com.pelnemex.apowerrec.ui.activity.ActivityStack;
import com.pelnemex.apowerrec.ui.activity.HomeActivity;
import com.pelnemex.apowerrec.ui.dialog.DeleteConfirmListener;
import com.pelnemex.apowerrec.ui.dialog.NormalAlertDialog;
import com.pelnemex.apowerrec.ui.fab.CameraFabController;
import com.pelnemex.apowerrec.ui.fab.FloatActionBtnManager;
import com.pelnemex.apowerrec.ui.fab.camera.CameraFabManager;
import com.pelnemex.apowerrec.util.AppConstants;
import com.pelnemex.apowerrec.util.AppUtils;
import com.pelnemex.apowerrec.util.CommonUtil;
import com.pelnemex.apowerrec.util.TrimMemoryUtil;
import com.pelnemex.recordmodule.model.RecordResourceInfo;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordServiceManager;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FloatWindowService extends Service {

    private Context appContext;
    private NotificationManager notificationManager;
    WindowManager windowManager;
    View floatView,countDownView;
    Intent homeIntent;
    /**
     * Created anew in each onCreate and held in a static field, so other classes can reach it
     * without a reference to the service.
     */
    public static SurfaceView surfaceView;
    /**
     * Last notification passed to showNotification. startForegroundNotification reuses it, so it
     * stays null until onStartCommand or an event has shown one.
     */
    private Notification notification;

    /**
     * Keeps registerUiReceiver from registering a second receiver.
     */
    private boolean receiverRegistered;
    private UIBroadcastReceiver uiReceiver;
    /**
     * Uses an explicit intent, so repeated calls reach the same running instance and each one
     * triggers onStartCommand.
     */
    public static void startService(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, FloatWindowService.class);
        context.startService(intent);
    }

    public static void stopService(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, FloatWindowService.class);
        context.stopService(intent);
    }

    /**
     * Does nothing until a notification exists. Id 1030 is the same id used by showNotification
     * and cancelNotification, so the foreground entry and the updated entry are one notification.
     */
    private void startForegroundNotification() {
        if(notification != null){
            startForeground(1030, notification);
        }

    }

    private void stopForegroundNotification() {
        // Passing true also removes the notification tied to the foreground state.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        surfaceView = new SurfaceView(appContext);
        Logger.d("FloatWindowService", "onCreate");
        // Setup order: the managers are initialised before this service registers on EventBus and
        // before the receiver is registered, so onUIEvent and the receiver only run after these
        // init calls have returned.
        LogicManager.getInstance().init(appContext);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        RecordManager.getInstance().init(this);
        FloatActionBtnManager.getInstance().init(getApplicationContext());
        CameraFabManager.getInstance().init(getApplicationContext());
        EventBus.getDefault().register(this);
        registerUiReceiver();
    }
    /**
     * Registers for the five actions UIBroadcastReceiver handles. The receiver turns them into
     * EventBus posts that come back to onUIEvent.
     */
    private void registerUiReceiver(){
        if(!receiverRegistered){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("pelnemex_rec_notify_screen_record");
            intentFilter.addAction("pelnemex_rec_screen_power_fail");
            intentFilter.addAction("pelnemex_rec_screen_have_no_memory");
            intentFilter.addAction("pelnemex_rec_screen_set_listener");
            intentFilter.addAction("pelnemex_rec_record_service_recovery");
            uiReceiver = new UIBroadcastReceiver();
            registerReceiver(uiReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    private void unregisterUiReceiver() {
        if(receiverRegistered){
            unregisterReceiver(uiReceiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start rebuilds the notification from the recording module's current state, so a
        // notification object exists before any foreground request. It then reapplies the
        // floating-button settings.
        synchronized (this){
            Log.d("FloatWindowService", "onStartCommand");
            //启动通知栏
            showNotification(buildNotification(RecordServiceManager.getInstance().getRecordState()));

            CameraFabController.getInstance().active = false;
            if(SettingManager.getInstance().isShowFab()){
                FloatActionBtnManager.getInstance().showFab();
            }
            if(SettingManager.getInstance().isShowFabShot()){
                FloatActionBtnManager.getInstance().showShotFab();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i("FloatWindowService", "onDestroy!");
        // Teardown mirrors onCreate. The button and camera managers are released first, then the
        // service leaves EventBus and unregisters the receiver, and finally the notification is
        // removed.
        LogicManager.getInstance().unregisterEventBus();
        //隐藏浮标
        FloatActionBtnManager.getInstance().hideFab();
        FloatActionBtnManager.getInstance().hideShotFab();
        FloatActionBtnManager.getInstance().destroy();
        CameraFabManager.getInstance().release();
        EventBus.getDefault().unregister(this);
        unregisterUiReceiver();

        stopForegroundNotification();
        //取消通知栏显示
        cancelNotification();
    }


    /**
     * Main-looper handler that moves window, toast and foreground work onto the UI thread.
     * onUIEvent can run on whatever thread posted the event, such as the NotificationRefresh pool
     * thread for code 11.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper()){};

    /**
     * Last step before recording. It clears the pending flag set for the countdown and posts code
     * 33 when the camera option is on but no camera overlay exists. It optionally adds the 1-pixel
     * keep-screen-on window, then posts Counter 3 and ResultEvent 3; the latter returns to case 3
     * and switches the notification to recording.
     */
    private void startRecordingUi(){
        SettingManager.getInstance().setPending(false);
        if (SettingManager.getInstance().isOpenCamera() && !CameraFabManager.getInstance().hasCamera()) {
            Logger.i("FloatWindowService", "添加摄像头");
            ResultEvent event = new ResultEvent();
            event.code = 33;
            EventBus.getDefault().post(event);
        }
        if(SettingManager.getInstance().isKeepScreenOn()){
            // windowManager and floatView are created lazily and reused; case 9 removes floatView
            // and sets it back to null.
            if(windowManager == null){
                windowManager = (WindowManager) GlobalApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
            }
            if(floatView == null){
                floatView = new View(GlobalApplication.getInstance());
            }
            // If the overlay cannot be added, floatView is dropped so case 9 does not try to
            // remove a view that was never attached; recording still proceeds.
            try {
                windowManager.addView(floatView, createOverlayParams());
            }catch (Exception e){
                floatView = null;
            }
        }
        Counter counter = new Counter();
        counter.count = 3;
        EventBus.getDefault().post(counter);

        ResultEvent event = new ResultEvent();
        event.code = 3;
        EventBus.getDefault().post(event);
    }

    /**
     * 设置录屏时的不黑屏像素
     */
    private WindowManager.LayoutParams createOverlayParams() {
        // Builds a 1×1 pixel window at the top-left corner that is neither focusable nor
        // touch-modal. FLAG_KEEP_SCREEN_ON holds the display on for as long as this window is
        // attached.
        WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.type = CommonUtil.getOverlayWindowType();
        mLayoutParams.format = PixelFormat.RGB_565;
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mLayoutParams.height = 1;
        mLayoutParams.width = 1;
        return mLayoutParams;
    }

    /**
     * Number of countdown image swaps still to do. It is reset to 2 before each countdown and
     * decremented by the animator's evaluator.
     */
    int countDownLeft = 2;
    /**
     * Shows a full-screen transparent overlay and spins iv_anim once over 3000 ms. The evaluator
     * swaps the digit image at about one and two seconds, and the end listener removes the overlay
     * and calls startRecordingUi.
     */
    private void showCountDown(){
        Logger.i("FloatWindowService","开始倒计时");
        // countDownView is set to null when the animation ends, so each countdown inflates a fresh
        // layout.
        if(countDownView == null){
            countDownView = LayoutInflater.from(GlobalApplication.getInstance()).inflate(R.layout.layout_count_down,null);
        }
        ImageView animImg = countDownView.findViewById(R.id.iv_anim);

        if (windowManager == null) {
            windowManager = (WindowManager) GlobalApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        }
        WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.type = CommonUtil.getOverlayWindowType();
        // 设置图片格式，效果为背景透明
        mLayoutParams.format = PixelFormat.RGBA_8888;
        // 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;

        mLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        mLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // A failed addView is only logged; the animation still runs and startRecordingUi still
        // fires at its end.
        try {
            windowManager.addView(countDownView,mLayoutParams);
        }catch (Exception e){
            Logger.e("the device cannot allow use fab_layout error:"+e.getLocalizedMessage());
        }
        countDownLeft = 2;

        ValueAnimator anim = new ValueAnimator();
        anim.setObjectValues(0f,360f);
        anim.setDuration(3000);
        anim.setInterpolator(new LinearInterpolator());
        // The evaluator doubles as a clock. With linear timing over 3000 ms, fraction 0.33 is
        // reached near 990 ms and 0.66 near 1980 ms. The countDownLeft checks make each swap
        // happen once: 2 drops to 1 at the first mark, 1 drops to 0 at the second, and after that
        // neither condition holds.
        anim.setEvaluator(new TypeEvaluator<Float>() {
            @Override
            public Float evaluate(float fraction, Float startValue, Float endValue){
                return interpolate(fraction,startValue,endValue);
            }

            public Float interpolate(float fraction, Float startValue, Float endValue) {
                if(countDownLeft > 1 && fraction >= 0.33){
                    countDownLeft -- ;
                    ((ImageView)(countDownView.findViewById(R.id.iv_time_img))).setImageResource(R.mipmap.count_down_two);
                }
                if(countDownLeft>0 && fraction >= 0.66){
                    countDownLeft -- ;
                    ((ImageView)(countDownView.findViewById(R.id.iv_time_img))).setImageResource(R.mipmap.count_down_one);
                }
                // startValue is ignored, which gives the same result because the range starts at
                // 0; for example, fraction 0.5 gives 180 degrees of rotation.
                return endValue * fraction;
            }
        });

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float aValue = (float) animation.getAnimatedValue();

                countDownView.findViewById(R.id.iv_anim).setRotation(aValue);
            }
        });

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removal sits in a try block, so a view that never attached (failed addView)
                // cannot keep startRecordingUi from running below.
                try {
                    if(countDownView!=null){
                        windowManager.removeView(countDownView);
                        countDownView = null;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                startRecordingUi();
            }
        });
        anim.start();
    }

    /**
     * Informational dialog for a stop on low storage; both callbacks are empty. The second
     * setTitle overrides the empty title set first.
     */
    private void showNoMemoryDialog() {
        final RecordSettings recordSettings = new RecordSettings();
        recordSettings.setTitle("");
        recordSettings.setMessage(getString(R.string.sd_memory_space_no_enough_stoprecord));
        recordSettings.setSureText(getString(R.string.dialog_ok));
        recordSettings.setTitle(getString(R.string.sd_memory_space_no_enough_title));
        recordSettings.setCancelShown(false);
        NormalAlertDialog normalAlertDialog = new NormalAlertDialog(this, recordSettings, new DeleteConfirmListener() {
            @Override
            public void onSure() {

            }

            @Override
            public void onCancel() {

            }
        });
        // Sets a system alert window type so the dialog can be shown from a service context
        // without an activity window.
        normalAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        normalAlertDialog.show();
    }


    /**
     * With no thread mode given, EventBus calls this on the posting thread. For that reason, UI
     * and foreground work here is wrapped in mainHandler posts.
     */
    @Subscribe
    public void onUIEvent(final ResultEvent event) {
        switch (event.code){
            // Reached from startRecordWithResolution 100 ms after a save path arrives. It goes
            // foreground and resets the elapsed-time counters. It then either sets the pending
            // flag and defers to the countdown, or starts the recording UI directly.
            case -1:// 首先判断是什么状态  判断是倒计时还是立即录制
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startForegroundNotification();
                    }
                });
                recordTime = "00:00";
                recordSeconds = 0;
                if (SettingManager.getInstance().isCountDownEnabled()) {
                    SettingManager.getInstance().setPending(true);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showCountDown();
                        }
                    });
                } else {
                    startRecordingUi();
                }
                break;
            // Showing the recording notification first stores it in notification, so
            // startForeground picks up the new one.
            case 3:
                Logger.d("FloatWindowService","UiObserverManager.SCREEN_RECORD_START");
                showNotification(buildNotification(RecordState.RECORDING));
                startForegroundNotification();
                break;
            case 5:
                showNotification(buildNotification(RecordState.PAUSED));

                break;
            case 7:
                Log.d("FloatWindowService","UiObserverManager.SCREEN_RECORD_RESUME");
                showNotification(buildNotification(RecordState.RECORDING));
                break;

            case 1:
                Logger.d("FloatWindowService","UiObserverManager.SCREEN_RECORD_PREPARE");
                break;
            // Stop: leaves foreground, resets the counters, shows the waiting text and removes the
            // keep-screen-on pixel. It also turns the system show_touches setting off when the
            // touch-display setting is 0. That write can throw without the needed permission, so
            // it is caught and logged.
            case 9:
                stopForegroundNotification();

                recordTime = "00:00";
                recordSeconds = 0;
                Log.d("FloatWindowService","UiObserverManager.SCREEN_RECORD_STOP");
                showNotification(buildNotification(RecordState.STOPED));

                try {
                    if(SettingManager.getInstance().getShowTouchType() == 0){
                        Settings.System.putInt(getContentResolver(), "show_touches", 0);
                    }
                }catch (Exception e){
                    Logger.e("修改 设置 里面 触摸圆点没有权限！" + e.getMessage());
                }

                try {
                    if(windowManager != null){
                        if(floatView!=null){
                            windowManager.removeView(floatView);
                            floatView = null;
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                break;
            // Acts only when data is a ProjectionSession. The save path is kept for the file-size
            // check in case 11.
            case -3:
                if(event.data != null && event.data instanceof ProjectionSession){
                    recordFilePath = ((ProjectionSession)event.data).savePath;
                    startRecordWithResolution();
                }
                break;
            // Per-tick handler run on the NotificationRefresh pool. It stores the time string from
            // data, counts ticks, and on every 7th tick (7, 14, 21…) checks free RAM, free storage
            // and file size.
            case 11:
                ThreadPoolManager.getExecutor("NotificationRefresh").execute(new Runnable() {
                    @Override
                    public void run() {
                        recordTime = (String)event.data;
                        recordSeconds++;
                        if(recordSeconds%7 == 0) {
                            long size = CommonUtil.getAvailableMemory(appContext);
                            Log.d("FloatWindowService", "applyRecordScreen memory:" + size + "||" + size * 1.0f / 1024f / 1024f + "MB");
                            // 小于100M
                            if (size < 100 * 1024 * 1024) {
                                Logger.d("FloatWindowService", "内存不足，100M!");
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(appContext, R.string.sd_run_memory_too_low_tips, Toast.LENGTH_SHORT).show();
                                    }
                                }, 500);
                            }
                            // At 50 MB (52,428,800 bytes) of free storage or less, recording is
                            // stopped by posting Counter 9 and the dialog follows after 500 ms.
                            // This happens only in the RECORDING, PAUSED or SCREENSAVER states.
                            // The file-size check in the else branch runs only while storage is
                            // above this limit.
                            if (CommonUtil.getAvailableStorageSize(false) <= 50 * 1024 * 1024) {
                                Logger.d("FloatWindowService", "内存不足，停止录制!");
                                if (RecordServiceManager.getInstance().getRecordState() == RecordState.RECORDING
                                        || RecordServiceManager.getInstance().getRecordState() == RecordState.PAUSED
                                        || RecordServiceManager.getInstance().getRecordState() == RecordState.SCREENSAVER) {
                                    Logger.d("FloatWindowService", "内存不足，开始停止!");

                                    //主动停止
                                    Counter counter = new Counter();
                                    counter.count = 9;
                                    EventBus.getDefault().post(counter);

                                    mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showNoMemoryDialog();
                                        }
                                    }, 500);
                                }
                            }else {
                                if (!TextUtils.isEmpty(recordFilePath)) {
                                    File file = new File(recordFilePath);
                                    if (file.exists()) {
                                        // 3.7 GB is 3.7 × 1,073,741,824 ≈ 3,972,844,749 bytes. A
                                        // file past that size gets Counter 9 under the same state
                                        // check, but no dialog.
                                        if (file.length() > 3.7 * 1024 * 1024 * 1024) {
                                            Logger.d("FloatWindowService", "大小超过3.7g立刻停止录制！");
                                            if (RecordServiceManager.getInstance().getRecordState() == RecordState.RECORDING
                                                    || RecordServiceManager.getInstance().getRecordState() == RecordState.PAUSED
                                                    || RecordServiceManager.getInstance().getRecordState() == RecordState.SCREENSAVER) {
                                                //主动停止
                                                Counter counter = new Counter();
                                                counter.count = 9;
                                                EventBus.getDefault().post(counter);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
                break;
            // Stops the recording module directly; this code comes from the power-fail broadcast.
            case 53:
                RecordServiceManager.getInstance().stopRecord();
                break;
            case 68:
                // 内存空间不足导致无法录制的情况
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FloatWindowService.this, R.string.no_memory_tips, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }

    /**
     * Chooses the status line that createNotification displays. RECORDING shows the record title,
     * PAUSED the pause text, and every other state, including STOPED, the waiting text.
     */
    private Notification buildNotification(RecordState state){
        if(state.equals(RecordState.RECORDING)){
            return createNotification(
                    state,
                    appContext,
                    getString(R.string.record_title),
                    getString(R.string.recording),
                    getNotificationIntent(appContext));
        }else if(state.equals(RecordState.PAUSED)){
            return createNotification(
                    state,
                    appContext,
                    getString(R.string.record_title),
                    getString(R.string.record_pause),
                    getNotificationIntent(appContext));
        }else {
            // 停止中
            return createNotification(
                    state,
                    appContext,
                    getString(R.string.record_title),
                    getString(R.string.record_waiting),
                    getNotificationIntent(appContext));
        }
    }

    /**
     * 创建通知栏
     */
    public Notification createNotification(
            RecordState state,
            Context context,
            String title,
            String text,
            Intent intent
            ) {
        // Returns null for a null context; showNotification then skips the update.
        if (context == null) {
            return null;
        }
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setAutoCancel(false);
            // Request code 1030 with FLAG_UPDATE_CURRENT keeps a single PendingIntent that each
            // rebuild refreshes.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,1030,intent,PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.build();

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.screenrecord_notify_layout);


            // For RECORDING the title is shown instead of the text, so the text argument is unused
            // in that case.
            if(state == RecordState.PAUSED || state == RecordState.RECORDING){
                if(state.equals(RecordState.RECORDING)){
                    remoteViews.setTextViewText(R.id.recordState_textV, title);
                }else if(state.equals(RecordState.PAUSED)){
                    remoteViews.setTextViewText(R.id.recordState_textV, text);
                }

            }else {
                remoteViews.setTextViewText(R.id.recordState_textV, text);
            }

            // A custom RemoteViews layout replaces the default content view, and the small icon is
            // set directly on the notification field.
            notification.contentView = remoteViews;

            notification.icon = R.mipmap.rec_logo;
            return notification;
        } catch (Exception e) {
            Logger.e("通知栏显示出错 FloatWindowService 410:" + e.getMessage());
        } catch (Error e) {
            Logger.e("通知栏显示出错 FloatWindowService 414:" + e.getMessage());
        }

        return new Notification();
    }

    /**
     * 显示通知栏
     */
    private void showNotification(Notification notification) {
        // A null notification (null context) is ignored, leaving the previously stored one in
        // place for startForegroundNotification.
        if (notificationManager != null && notification != null) {
            this.notification = notification;
            notificationManager.notify(
                    1030,
                    notification
            );
        }
    }

    private void cancelNotification() {
        Logger.i("FloatWindowService", "取消通知栏");
        if (notificationManager != null){
            notificationManager.cancel(1030);
        }

    }

    /**
     * 获取通知栏Intent
     */
    private Intent getNotificationIntent(Context context) {
        // Built once and reused. NEW_TASK is needed because the activity is launched from a
        // non-activity context.
        if(homeIntent == null){
            homeIntent = new Intent(context, HomeActivity.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        }
        return homeIntent;
    }
    /**
     * Path of the file being written, taken from the -3 event and read by the file-size check in
     * case 11.
     */
    String recordFilePath = "";
    /**
     * Ticks since recording started, reset by codes -1 and 9; only its multiples of 7 trigger
     * checks.
     */
    long recordSeconds = 0;
    String recordTime = "00:00";
    /**
     * Clamps the chosen resolution to the screen area and hands the size and audio flag to the
     * recording module. After 100 ms it then posts -1 and finishes all activities.
     */
    private void startRecordWithResolution() {

        int resolution = SettingManager.getInstance().getRecordResolution();
        int[] sizes = AppUtils.getResolutionSize(getApplicationContext(), resolution);
        int width = sizes[0];
        int height = sizes[1];

        Logger.d("FloatWindowService", "init_start_record 系统分辨率：" + AppConstants.screenWidth + "*" + AppConstants.screenHeight);
        // Only area is compared. For example, a 1080×1920 setting on a 720×1280 screen gives
        // 2,073,600 > 921,600, so portrait becomes 720×1280. A 1920×1080 setting becomes 1280×720,
        // with the screen width and height swapped.
        if (height * width > AppConstants.screenWidth * AppConstants.screenHeight) {
            //设置的录屏参数面积比系统分辨率还大，按系统分辨率录制
            if (height > width) {
                //竖屏
                width = AppConstants.screenWidth;
                height = AppConstants.screenHeight;
            } else {
                //横屏
                width = AppConstants.screenHeight;
                height = AppConstants.screenWidth;
            }
        }
        RecordResourceInfo info = new RecordResourceInfo();
        info.setWidth(width);
        info.setHeight(height);
        info.setAddAudio(SettingManager.getInstance().isAddAudio());

        RecordServiceManager.getInstance().setResourceInfo(info);

        // Both runnables go to the main looper with the same 100 ms delay, so -1 is posted and
        // handled before the activities are finished.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ResultEvent event = new ResultEvent();
                event.code = -1;
                EventBus.getDefault().post(event);
            }
        },100);

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishAllActivities();
            }
        },100);
    }

    @Override
    public void onLowMemory() {
        Logger.i("FloatWindowService", "onLowMemoryisStart:" + RecordServiceManager.getInstance().isRecording());
        clearMemory();
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Logger.i("FloatWindowService", "onTrimMemory level:" + level +"isStart:" + RecordServiceManager.getInstance().isRecording());
        TrimMemoryUtil.onTrimMemory(level);
        clearMemory();
        super.onTrimMemory(level);
    }

    private void clearMemory(){
    }

    /**
     * Finishes every live activity in ActivityStack, skipping null or already destroyed ones, then
     * clears the stack. An empty list leaves the stack untouched.
     */
    private void finishAllActivities(){
        Logger.i("清空任务栈 ");
        List<Activity> list = ActivityStack.getInstance().getActivities();
        if(list.size() > 0){
            for(Activity activity : list){
                if(activity!=null){
                    if(!activity.isDestroyed()){
                        activity.finish();
                    }
                }
            }
            ActivityStack.getInstance().clear();
        }
    }


}
