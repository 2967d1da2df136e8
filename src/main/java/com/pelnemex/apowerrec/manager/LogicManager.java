/*
 * Turns Counter events from EventBus into calls on the record service, and turns the service's
 * callbacks back into ResultEvent posts, through one shared instance from getInstance. init must
 * run first: it stores the Context used for toasts, media scans, starting activities and stopping
 * the float service, and subscribes onLogicEvent. The listener reaches the service only when a
 * Counter with count 259 arrives. A stop runs on a pool thread. Once the file is saved, the
 * listener either deletes it or has it scanned, then reports completion and may open HomeActivity.
 */
package com.pelnemex.apowerrec.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.common.thread.ThreadPoolManager;
import com.pelnemex.common.time.TimeUtils;
import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.model.Counter;
import com.pelnemex.apowerrec.model.ResultEvent;
import com.pelnemex.apowerrec.service.FloatWindowService;
import com.pelnemex.apowerrec.ui.activity.ActivityStack;
import com.pelnemex.apowerrec.ui.activity.HomeActivity;
import com.pelnemex.apowerrec.ui.fab.CameraFabController;
import com.pelnemex.apowerrec.ui.fab.FloatActionBtnManager;
import com.pelnemex.recordmodule.listener.RecordListener;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordServiceManager;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 状态机处理
 */
public class LogicManager {
    private Context context;
    private String videoPath;
    private String TAG = "LogicListenerManager";
    /**
     * Set by count 13 and consumed by startRecord only after the service start succeeds; if the
     * start throws, the flag stays set for the next start.
     */
    boolean pauseAfterStart = false;
    /**
     * Bound to the main looper, so toasts, the screenshot, floating button changes and the final
     * process kill run on the UI thread whichever thread posted them.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
    };
    //录制结束后是否删除
    private volatile boolean deleteAfterStop = false;
    /**
     * Service callbacks can arrive off the main thread, which is why UI work below goes through
     * mainHandler and deleteAfterStop is volatile.
     */
    private RecordListener.Stub recordListener = new RecordListener.Stub() {
        @Override
        public void onStart() {
            Logger.info(TAG, "onPrepared 准备好了开始录制");
            ResultEvent mResultEvent = new ResultEvent();
            mResultEvent.code = 1;
            EventBus.getDefault().post(mResultEvent);
        }

        @Override
        public void onProgress(long count) {
            // The raw count goes straight to TimeUtils.formatDuration, and the formatted string
            // travels as data with code 11.
            String time = TimeUtils.formatDuration(count);
            ResultEvent mResultEvent = new ResultEvent();
            mResultEvent.code = 11;
            mResultEvent.data = time;
            EventBus.getDefault().post(mResultEvent);
        }

        @Override
        public void onStop() {
            Logger.info(TAG, "停止录制了onError");
            // Runs the full stopRecord sequence, so the floating buttons are also torn down when
            // the service itself reports a stop.
            stopRecord();
        }

        @Override
        public void onFileSaved(final String savePath) {
            // Clearing the flag first means only the save right after a delete request is removed;
            // the next normal save takes the scan branch.
            if (deleteAfterStop) {
                deleteAfterStop = false;
                Logger.debug(TAG, "onStoped, delete video:" + savePath);
                // Deletion is tried only for a non-empty path that exists, and the toast is shown
                // only when delete returns true; it is posted because Toast needs a looper thread.
                if (!TextUtils.isEmpty(savePath) && new File(savePath).exists()) {
                    if (new File(savePath).delete()) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.toast_delete_success, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                // Finishing still runs if the file was missing or not deleted, using that path, so
                // listeners get codes 35, 17 and 9 in that order on both branches.
                onRecordFinished(savePath);
                ResultEvent mResultEvent = new ResultEvent();
                mResultEvent.code = 17;
                EventBus.getDefault().post(mResultEvent);
                ResultEvent mResultEvent1 = new ResultEvent();
                mResultEvent1.code = 9;
                EventBus.getDefault().post(mResultEvent1);
            } else {
                Logger.info(TAG, "onStoped savePath:" + savePath + "开始扫描");
                // The rest of the finish work waits for the scan callback, which passes on the
                // path the scanner reports rather than savePath.
                MediaScannerConnection.scanFile(context, new String[]{savePath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(final String path, Uri uri) {
                                Logger.info(TAG, "停止录制了 path:" + path + "uri:" + uri);
                                onRecordFinished(path);
                                ResultEvent mResultEvent = new ResultEvent();
                                mResultEvent.code = 17;
                                EventBus.getDefault().post(mResultEvent);
                                ResultEvent mResultEvent1 = new ResultEvent();
                                mResultEvent1.code = 9;
                                EventBus.getDefault().post(mResultEvent1);
                            }
                        });
            }
        }
    };

    /**
     * The holder class loads on the first call, so the instance is built lazily, and JVM class
     * initialisation builds it once even under concurrent first calls.
     */
    public static LogicManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final LogicManager INSTANCE = new LogicManager();
    }

    private LogicManager() {

    }

    /**
     * Call once before any event; EventBus throws if the same subscriber registers twice.
     */
    public void init(Context context) {
        this.context = context;
        registerEventBus();
    }

    private void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    private void onRecordFinished(String videoPath) {
        this.videoPath = videoPath;
        ResultEvent resultEvent = new ResultEvent();
        resultEvent.code = 35;
        EventBus.getDefault().post(resultEvent);
        //录制完成，跳转页面
        if (!SettingManager.getInstance().exiting) {
            Logger.info(TAG, "isRecordEndJump");
            Intent startHomeIntent = new Intent(context, HomeActivity.class);
            // The stored Context need not be an Activity, and starting an activity from a
            // non-Activity Context requires FLAG_ACTIVITY_NEW_TASK.
            startHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startHomeIntent.putExtra("finish_record_key", 0);
            context.startActivity(startHomeIntent);
        }
    }

    /**
     * With the default EventBus mode this runs on the posting thread; synchronized keeps events
     * from different threads from interleaving their state checks and the pauseAfterStart update.
     */
    @Subscribe
    public synchronized void onLogicEvent(Counter counter) {
        int code = counter.count;
        switch (code) {
            case 11://截图
                Logger.debug(TAG, "LogicObserverManager SCREENSHOT");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        takeScreenshot();
                    }
                });
                break;
            case 1://准备记录
                Logger.debug(TAG, "LogicObserverManager.SCREEN_RECORD_PREPARE CurrentState:" + RecordServiceManager.getInstance().getRecordState());
                // Preparing only from STOPED or IDLE ignores repeated prepare requests while a
                // recording is set up or running.
                if (RecordServiceManager.getInstance().getRecordState() == RecordState.STOPED ||
                        RecordServiceManager.getInstance().getRecordState() == RecordState.IDLE) {
                    prepareRecord();
                }
                break;
            case 3://开始记录
                Logger.info(TAG, "SCREEN_RECORD_START State:" + RecordServiceManager.getInstance().getRecordState());
                startRecord();
                break;
            case 5://暂停记录
                Logger.info(TAG, "SCREEN_RECORD_PAUSE State:" + RecordServiceManager.getInstance().getRecordState());
                // A stopped recorder is skipped here, and pauseRecord makes its own state check as
                // well.
                if (RecordServiceManager.getInstance().getRecordState() == RecordState.STOPED) {
                    break;
                }
                pauseRecord();
                break;
            case 7://恢复记录
                Logger.info(TAG, "SCREEN_RECORD_RESUME State:" + RecordServiceManager.getInstance().getRecordState());
                if (RecordServiceManager.getInstance().getRecordState() == RecordState.STOPED) {
                    break;
                }
                resumeRecord();
                break;
            case 9://停止记录
                Logger.info(TAG, "SCREEN_RECORD_STOP State:" + RecordServiceManager.getInstance().getRecordState());
                // Only states outside these four lead to a stop, PAUSED for example, so a stop
                // before a start or a second stop is dropped.
                if (RecordServiceManager.getInstance().getRecordState() == RecordState.IDLE ||
                        RecordServiceManager.getInstance().getRecordState() == RecordState.END ||
                        RecordServiceManager.getInstance().getRecordState() == RecordState.STOPED ||
                        RecordServiceManager.getInstance().getRecordState() == RecordState.PREPARED) {
                    break;
                }
                stopRecord();
                break;
            case 257:
                Logger.debug(TAG, "LogicObserverManager EXIT_APP");
                exitApp();
                break;
            case 13:
                Logger.debug(TAG, "LogicObserverManager AFTER_START_PASUE");
                pauseAfterStart = true;
                break;
            case 259:
                Logger.debug(TAG, "LogicObServerManager SET_LISTENER");
                // Until this runs, the service has no listener, so progress, stop and save
                // callbacks are not received here.
                RecordServiceManager.getInstance().setRecordListener(recordListener);
                break;
            case 17:
                Logger.debug(TAG, "record stop and delete video");
                // The flag is set before stopRecord() is queued, so onFileSaved, which arrives on
                // another thread however soon the stop finishes, reads deleteAfterStop as true.
                deleteAfterStop = true;
                // Unlike count 9, this path stops without checking the recorder state.
                stopRecord();
                break;
            default:
                break;
        }
    }

    private void prepareRecord() {
        RecordManager.getInstance().startRecording();
    }

    private void startRecord() {
        try {
            RecordServiceManager.getInstance().startRecord();
        } catch (Exception e) {
            // On failure the pending flag is cleared, code 53 is posted and stopRecord tears down
            // the buttons and the service; the return skips the pauseAfterStart handling.
            Logger.error("startRecord Error:" + e.getMessage());
            SettingManager.getInstance().setPending(false);
            ResultEvent mResultEvent = new ResultEvent();
            mResultEvent.code = 53;
            EventBus.getDefault().post(mResultEvent);
            stopRecord();
            return;
        }
        if (pauseAfterStart) {
            pauseRecord();
            // Cleared after the pause call, so the following start runs unpaused.
            pauseAfterStart = false;
        }
    }

    private void pauseRecord() {
        Logger.info(TAG, "暂停录制!");
        // Pauses only from a state that is none of PAUSED, IDLE, STOPED or ERROR, so a repeated
        // pause is ignored.
        if (RecordServiceManager.getInstance().getRecordState() != RecordState.PAUSED
                && RecordServiceManager.getInstance().getRecordState() != RecordState.IDLE
                && RecordServiceManager.getInstance().getRecordState() != RecordState.STOPED
                && RecordServiceManager.getInstance().getRecordState() != RecordState.ERROR) {
            RecordServiceManager.getInstance().pauseRecord();
        }
    }

    public void resumeRecord() {
        // Any state other than PAUSED leaves the recorder as it is.
        if (RecordServiceManager.getInstance().getRecordState() == RecordState.PAUSED) {
            RecordServiceManager.getInstance().resumeRecord();
        }
    }

    /**
     * Hands the stop work to the "recordStop" pool, so callers (including the EventBus handler)
     * return at once. Inside, the order is: hide the fab, stop the service, wait about one second,
     * then stop the camera fab. The camera therefore stays up while the service finishes stopping.
     * The floating windows are changed on the main thread, which owns them.
     */
    public void stopRecord() {
        ThreadPoolManager.getPool("recordStop").execute(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FloatActionBtnManager.getInstance().hideIntelliFab();
                    }
                });
                RecordServiceManager.getInstance().stopRecord();
                try {
                    // If the thread is interrupted, the wait ends early and the camera fab is
                    // still stopped.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CameraFabController.getInstance().stop();
                    }
                });
            }
        });
    }

    private void takeScreenshot() {
        // Reached through mainHandler from count 11, so it runs on the main thread.
        RecordManager.getInstance().startScreenshot();
    }

    public void exitApp() {
        Logger.debug(TAG, "exitApp");
        // Setting exiting here makes onRecordFinished skip opening HomeActivity while exiting.
        SettingManager.getInstance().exiting = true;
        // Without a recording, half a second is given for the windows and activities to close.
        // During a recording, the stop path alone sleeps one second on its pool thread, so two
        // seconds leaves room for it to finish before the process dies.
        int delayTime = 500;
        if (RecordServiceManager.getInstance().isRecording()) {
            Counter counter = new Counter();
            // Routed through EventBus as count 9, so this stop passes the same state checks as any
            // other stop request.
            counter.count = 9;
            EventBus.getDefault().post(counter);
            delayTime = 2000;
        }
        FloatWindowService.stopService(context);
        //关闭所有的activity
        for (Activity activity : ActivityStack.getInstance().getActivities()) {
            // Null and already destroyed activities are skipped; each live one is asked to finish.
            if (activity != null) {
                if (!activity.isDestroyed()) activity.finish();
            }
        }
        //结束程序
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread after delayTime, once the float service and activities
                // have been asked to close.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }, delayTime);
    }

}
