/*
 * Runs one screen-recording session as a process-wide singleton. Callers set a MediaProjection and
 * a listener, then initRecordResource stores the capture settings, builds a MediaMuxerWrapper,
 * attaches it to the video and audio encoder services and starts a once-a-second progress timer.
 * Start, pause, resume and stop are posted as messages to one HandlerThread, so these transitions
 * run in posting order on that thread and not on the caller's. The state field decides which
 * transitions are allowed, and the lock object guards the muxer timing fields that the worker
 * thread, the timer thread and getRecordedMillis all touch. startRecordWithPermission asks for
 * capture permission first, and prepareRecord then builds the settings from RecordSettings and
 * calls initRecordResource.
 */
package com.pelnemex.recordmodule.service;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.recordmodule.R;
import com.pelnemex.recordmodule.RecordModule;
import com.pelnemex.recordmodule.listener.RecordListener;
import com.pelnemex.recordmodule.manager.ListenerRegistry;
import com.pelnemex.recordmodule.manager.RecordSettings;
import com.pelnemex.recordmodule.util.ScreenConstants;
import com.pelnemex.recordmodule.model.InitAppInfo;
import com.pelnemex.recordmodule.model.RecordResourceInfo;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.recorder.AudioEncoderService;
import com.pelnemex.recordmodule.recorder.MediaMuxerWrapper;
import com.pelnemex.recordmodule.recorder.VideoAutoEncoderService;
import com.pelnemex.recordmodule.recorder.VideoEncoderService;
import com.pelnemex.recordmodule.ui.MpHostActivity;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 录制控制类，只管理录制相关的内容
 */

public class RecordControlManager {
    /**
     * Muxer of the current session; null until the first initRecordResource, and the same object
     * is handed to the encoder services.
     */
    private MediaMuxerWrapper muxerWrapper;
    /**
     * Capture settings copied from RecordResourceInfo by initRecordResource and partly overwritten
     * by updateRecordResource; startRecordPrivate passes width, height, bitRate, captureDensity
     * and frameRate to VideoEncoderService.
     */
    private int width;
    private int height;
    private int bitRate;
    private int captureDensity;
    private int frameRate;
    private boolean audioEnabled;
    private boolean autoScreenChange;
    private String savePath;



    /**
     * Gets onStop when the projection stops and onProgress from the timer; it is passed to each
     * new MediaMuxerWrapper at construction, so a listener set later does not reach a muxer that
     * already exists.
     */
    private RecordListener recordListener;

    /**
     * Projection used for capture; handed to both video encoder services on start, and stopped and
     * cleared when initialization fails.
     */
    private MediaProjection mediaProjection;


    /**
     * Message codes for the handler; each maps to one private transition method.
     */
    private final int MSG_START = 1;
    private final int MSG_PAUSE = 2;
    private final int MSG_RESUME = 3;
    private final int MSG_STOP = 4;

    /**
     * Progress timer; replaced on each initialization and cancelled and cleared on stop and
     * release.
     */
    private Timer timer;
    /**
     * True from a successful initRecordResource until releaseRecord; while true, another
     * initRecordResource call tears the session down and returns false.
     */
    private boolean initialized = false;

    /**
     * Reset to false on init and release; nothing sets it to true, so stop always waits the
     * half second below.
     */
    private boolean muxerReady = false;

    /**
     * Guards the muxer attachment and the muxer's start time, pause offset and paused flag.
     */
    private Object lock = new Object();

    /**
     * Starts IDLE; initRecordResource sets PREPARED, start sets RECORDING, pause sets PAUSED, stop
     * sets STOPED, and releaseRecord sets IDLE again.
     */
    private RecordState state = RecordState.IDLE;


    /**
     * Worker thread started in the constructor and never quit, so posted transitions run one at a
     * time.
     */
    HandlerThread handlerThread;
    Handler handler;

    /**
     * Returns the single instance, created on first call when the holder class is initialized.
     */
    public static RecordControlManager getInstance() {
        return RecordControlManager.SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final RecordControlManager INSTANCE = new RecordControlManager();
    }

    /**
     * The thread is started before the handler is built because the handler needs that thread's
     * looper; unknown message codes are ignored.
     */
    private RecordControlManager(){
        handlerThread = new HandlerThread("RecordControlManager");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case MSG_START:
                        startRecordPrivate();
                        break;
                    case MSG_PAUSE:
                        pauseRecordPrivate();
                        break;
                    case MSG_RESUME:
                        resumeRecordPrivate();
                        break;
                    case MSG_STOP:
                        stopRecordPrivate();
                        break;
                }
            }
        };
    }

    public void setMediaProjection(MediaProjection mp) {
        mediaProjection = mp;
        Logger.info("RecordControlManager", "setMediaProjection: mp==null?" + (mediaProjection == null) + android.os.Process.myPid() + "///" + android.os.Process.myTid());
    }

    public void setRecordListener(RecordListener listener){
        recordListener = listener;
        Logger.info("RecordControlManager","setRecordListener！！！ listener==null?" + (recordListener == null));
    }

    /**
     * Registers the projection stop callback on every call, then initializes only if no session is
     * active and returns true with state PREPARED. If the muxer cannot be created it stops the
     * projection, releases, clears the count-down flag, sends the failure broadcast and throws
     * RuntimeException, so callers get an exception rather than false.
     */
    public boolean initRecordResource(RecordResourceInfo info) {
        Logger.info("RecordControlManager", "initRecordResource, bInitialized:" + initialized + " mMediaProjection==null?" + (mediaProjection == null));
        if (mediaProjection != null) {
            // With a null handler argument the callback runs on the calling thread's looper.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    Logger.info("RecordControlManager", "MediaProjection onStop()");
                    if(recordListener!=null){
                        try {
                            recordListener.onStop();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, null);
        }

        if (!initialized) {

            width = info.getWidth();
            height = info.getHeight();
            bitRate = info.getBitrate();
            captureDensity = info.getDpi();
            frameRate = info.getFrameRate();
            audioEnabled = info.isAddAudio();
            autoScreenChange = info.isAutoChangeScreen();
            Log.d("RecordControlManager", "isAutoScreenChange 1111:" + autoScreenChange);

            savePath = info.getSavePath();
            state = RecordState.PREPARED;
            muxerReady = false;
            Logger.info("RecordControlManager", "初始化Muxer路径:" + savePath);
            // The listener is passed in here, so the muxer keeps the one set at this moment.
            muxerWrapper = new MediaMuxerWrapper(savePath, audioEnabled ,recordListener);
            if (!muxerWrapper.isMuxerCreated()) {
                state = RecordState.ERROR;
                if (mediaProjection != null) {
                    mediaProjection.stop();
                    mediaProjection = null;
                }

                // releaseRecord sets state to IDLE, so the ERROR set above does not last past this
                // call.
                releaseRecord();

                RecordSettings.getInstance().setNowInCountDown(false);

                RecordModule.getAppContext().sendBroadcast(new Intent("pelnemex_rec_screen_power_fail"));

                String msg = "ScreenRecorder init error savePath：" + savePath + " can't write!";
                Logger.error(msg);
                throw new RuntimeException(msg);
            }

            // for video capturing
            synchronized (lock) {
                // Both video services get the same muxer; startRecordPrivate starts only
                // VideoEncoderService.
                VideoEncoderService.setMuxerWrapper(muxerWrapper);
                VideoAutoEncoderService.setMuxerWrapper(muxerWrapper);
                Logger.info("RecordControlManager", "initRecordResource:videoEncoder attachMuxer");
            }

            // for audio capturing
            if (audioEnabled) {
                // The audio encoder is attached only when audio is on, matching the audio flag the
                // muxer was built with.
                synchronized (lock) {
                    AudioEncoderService.setMuxer(muxerWrapper);
                    Logger.info("RecordControlManager", "initRecordResource:audioEncoder attachMuxer");
                }
            }

            // Cancels a timer left from an earlier session before replacing it, so at most one
            // progress timer runs.
            try {
                if (timer != null) {
                    timer.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            timer = new Timer();
            // Fires at once and then every 1000 ms on the Timer's own thread; it reports only
            // while the muxer has started and state is RECORDING, so nothing is sent while paused.
            // Microseconds divided by 1000 give milliseconds, e.g. 2,500,000 µs reports 2500.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (recordListener != null
                                && muxerWrapper.isStarted()
                                && RecordState.values()[getStateOrdinal()] == RecordState.RECORDING) {
                            long time = muxerWrapper.getElapsedUs() / 1000;
                            try {
                                recordListener.onProgress(time);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, 0, 1000);

            initialized = true;
            Log.d("RecordControlManager", "initRecordResource success，" +
                    "分辨率：" + info.getWidth() + "*" + info.getHeight() +
                    "文件路径：" + info.getSavePath() +
                    "比特率：" + info.getBitrate() +
                    "帧率：" + info.getFrameRate() +
                    "视频速率:" + RecordSettings.getInstance().getVideoSpeed() +
                    "声音是否添加：" + info.isAddAudio()
            );
            return true;
        }

        // Reached when a session is already initialized: the projection and session are torn down
        // and false is returned, so a repeated call acts as a reset.
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        releaseRecord();
        return false;
    }

    /**
     * Overwrites only values given as non-zero or, for the path, non-empty, while the audio and
     * auto-rotate flags are always taken from info; e.g. width 0 and height 1080 keep the old
     * width and set height 1080. Size, bit rate, density and frame rate reach the next
     * startRecordPrivate; the muxer already built keeps its own path and audio setting.
     */
    public void updateRecordResource(RecordResourceInfo info) {
        if(info == null){
            return;
        }

        if (info.getWidth() != 0) {
            width = info.getWidth();
        }
        if (info.getHeight() != 0) {
            height = info.getHeight();
        }
        if (info.getBitrate() != 0) {
            bitRate = info.getBitrate();
        }
        if (info.getDpi() != 0) {
            captureDensity = info.getDpi();
        }
        if (info.getFrameRate() != 0){
            frameRate = info.getFrameRate();
        }
        if (!TextUtils.isEmpty(info.getSavePath())){
            savePath = info.getSavePath();
        }

        audioEnabled = info.isAddAudio();
        autoScreenChange = info.isAutoChangeScreen();
        Log.d("RecordControlManager", "isAutoScreenChange 2222:" + autoScreenChange);
    }

    /**
     * Null info is ignored; otherwise the configuration is applied module-wide through
     * RecordModule.
     */
    public void setInitAppInfo(InitAppInfo info){
        if (info == null)
            return;
        RecordModule.getInstance().applyConfig(info);
    }

    /**
     * The public transitions only post a message and return at once, so state read right after the
     * call may still be the old one.
     */
    public void startRecord(){
        handler.sendEmptyMessage(MSG_START);
    }

    /**
     * Runs on the worker thread under lock and needs a prior initRecordResource, since it reads
     * muxerWrapper. The start time is set before unpausing so elapsed time counts from now, audio
     * starts before video when enabled, and state becomes RECORDING only after the encoders are
     * started. A muxer that was not created gets the same failure handling as in
     * initRecordResource, but the exception is thrown on the worker thread.
     */
    private void startRecordPrivate(){
        synchronized (lock) {
            Logger.info("RecordControlManager", "record start");
            Log.d("RecordControlManager", "startRecordPrivate width,height:" + width + "," + height + "isAutoScreenChange:" + autoScreenChange);
            if (!muxerWrapper.isMuxerCreated()) {
                state = RecordState.ERROR;
                if (mediaProjection != null) {
                    mediaProjection.stop();
                    mediaProjection = null;
                }

                releaseRecord();

                RecordSettings.getInstance().setNowInCountDown(false);

                RecordModule.getAppContext().sendBroadcast(new Intent("pelnemex_rec_screen_power_fail"));

                String msg = "ScreenRecorder init error savePath can't write or not exist!";
                Logger.error(msg);
                throw new RuntimeException("ScreenRecorder init error savePath：" + savePath + " can't write!");
            }
            muxerWrapper.setStartTime(System.nanoTime());
            muxerWrapper.setPaused(false);

            if (muxerWrapper.isAudioEnabled()) {
                AudioEncoderService.start(RecordModule.getAppContext());
            }
            VideoEncoderService.setMediaProjection(mediaProjection);
            VideoAutoEncoderService.setMediaProjection(mediaProjection);
            VideoEncoderService.start(RecordModule.getAppContext(), width, height , bitRate, captureDensity ,frameRate);
            state = RecordState.RECORDING;
            Logger.info("RecordControlManager", "record start over");
        }
    }

    public void pauseRecord(){
        handler.sendEmptyMessage(MSG_PAUSE);
    }

    /**
     * State is checked before taking the lock; then the elapsed time is folded into the pause
     * offset, the muxer is marked paused, and listeners are notified with code 259 and true.
     */
    private void pauseRecordPrivate(){
        Log.d("RecordControlManager", "pauseRecordPrivate state:" + state);
        // Pause is ignored when already paused, not recording, or while a count-down start is
        // pending.
        if (isPaused() || !isRecording() || RecordSettings.getInstance().isNowInCountDown())
            return;

        synchronized (lock) {
            if (muxerWrapper == null)
                return;

            // Stores now minus start plus the previous offset in the pause-offset slot before
            // pausing. For example, a start of 1,000 ns, now of 5,000 ns and an offset of 2,000 ns
            // store 6,000 ns.
            muxerWrapper.setPauseOffset(System.nanoTime() - muxerWrapper.getStartTime() + muxerWrapper.getPauseOffset());
            muxerWrapper.setPaused(true);
            Log.i("RecordControlManager", "pause() time : " + muxerWrapper.getPauseOffset());
            ListenerRegistry.getInstance().notifyListeners(259, true);
            state = RecordState.PAUSED;
        }
    }

    public void resumeRecord(){
        handler.sendEmptyMessage(MSG_RESUME);
    }

    /**
     * Acts only from PAUSED and outside a count-down. The time recorded before the pause stays in
     * the pause offset while the start time restarts at now; listeners get code 259 with false.
     * Unlike the other transitions this method is public.
     */
    public void resumeRecordPrivate(){
        if (!isPaused() || RecordSettings.getInstance().isNowInCountDown())
            return;

        synchronized (lock) {
            if (muxerWrapper == null)
                return;

            muxerWrapper.setStartTime(System.nanoTime());
            muxerWrapper.setPaused(false);
            Log.e("RecordControlManager", "restart() time : " + muxerWrapper.getStartTime());
            ListenerRegistry.getInstance().notifyListeners(259, false);
            state = RecordState.RECORDING;

        }
    }


    public void stopRecord(){
        handler.sendEmptyMessage(MSG_STOP);
    }

    /**
     * Refused while a count-down start is pending, and a session that is not recording is simply
     * released. Otherwise the progress timer is stopped first so no progress fires after stop, the
     * muxer is marked paused under lock, and the session is released.
     */
    public void stopRecordPrivate(){
        Log.d("RecordControlManager", "stopRecordPrivate");

        // 如果已经开启麦克风倒计时，则不允许结束录制
        if (RecordSettings.getInstance().isNowInCountDown()) {
            Log.d("RecordControlManager", "stopRecordPrivate is in count down");
            return;
        }

        if(!isRecording()){
            releaseRecord();
            return;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        //每次结束录制都清空回调
        MpHostActivity.clearCallback();

        // muxerReady is never set to true in this class, so this wait happens on every stop.
        if (!isMuxerReady()) {  //录制开发线程没有回调
            try {
                Thread.sleep(500);//睡眠0.5s
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Logger.debug("RecordControlManager", "stop");

        //发送恢复通知
        if ("motorola".equals(Build.MANUFACTURER) || "HUAWEI".equals(Build.MANUFACTURER) || "meizu".equals(Build.MANUFACTURER.toLowerCase())) {
            ListenerRegistry.getInstance().notifyListeners(259, false);
        }


        synchronized (lock) {
            // Without a muxer it returns here without setting STOPED or releasing.
            if (muxerWrapper == null) {
                return;
            }
            muxerWrapper.setPaused(true);
        }
        state = RecordState.STOPED;

        // releaseRecord sets IDLE, so STOPED lasts only until this call.
        releaseRecord();
    }

    /**
     * SCREENSAVER counts as active together with RECORDING and PAUSED; PREPARED does not, so
     * stopping a prepared but unstarted session just releases it.
     */
    public boolean isRecording() {
        Log.d("RecordControlManager", "isRecording() mState:" + state);
        return state == RecordState.RECORDING
                || state == RecordState.PAUSED
                || state == RecordState.SCREENSAVER;
    }

    /**
     * CASTING and STOPED count as idle; PREPARED, RECORDING, PAUSED, SCREENSAVER and ERROR do not.
     */
    public boolean isIdle(){
        return state == RecordState.IDLE
                || state == RecordState.CASTING
                || state == RecordState.STOPED;
    }

    public boolean isPaused(){
        return state == RecordState.PAUSED;
    }

    /**
     * The ordinal is what crosses the binder, and callers map it back with RecordState.values(),
     * so the enum's order must not change.
     */
    public int getStateOrdinal(){
        return state.ordinal();
    }

    /**
     * Returns 0 before any muxer exists; while RECORDING it uses the muxer's live elapsed
     * microseconds, otherwise the pause offset frozen at the last pause.
     */
    public long getRecordedMillis(){
        synchronized (lock) {
            if (muxerWrapper == null) {
                return 0;
            } else {
                if(getStateOrdinal() == RecordState.RECORDING.ordinal()){
                    return muxerWrapper.getElapsedUs()/1000;
                }else {
                    // When not recording, the pause offset in nanoseconds is converted to
                    // milliseconds; for example, 3,500,000,000 ns gives 3500.
                    return (long)(muxerWrapper.getPauseOffset() / 1000000.0d);
                }
            }
        }
    }

    public boolean isMuxerReady() {
        return muxerReady;
    }

    /**
     * Can be called in any state: it always sets IDLE and stops the timer, but releases the muxer
     * only once per initialization, as guarded by initialized.
     */
    public void releaseRecord() {
        Logger.info("RecordControlManager", "release Record bInitialized:" + initialized + " mMuxerWrapper == null?" + (muxerWrapper == null));
        state = RecordState.IDLE;
        // The progress timer of the session ends with it, whether or not it was recording.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (initialized) {
            initialized = false;
            if (muxerWrapper != null) {
                muxerWrapper.release();
                muxerReady = false;
            }
        }
    }

    /**
     * Clears any earlier host-activity callback and then launches MpHostActivity to ask for
     * capture permission. On grant it prepares only when state is IDLE, so a grant during an
     * active session is dropped; it initializes but does not start recording. On denial it shows a
     * toast, clears the count-down flag, sends the failure broadcast and deletes any file already
     * at savePath, ignoring errors.
     */
    public void startRecordWithPermission(String savePath) {
        MpHostActivity.clearCallback();
        Log.d("RecordControlManager", "applyScreenPermission: clearCallback");
        MpHostActivity.launch(RecordModule.getAppContext(), new MpHostActivity.ProjectionCallback() {
            @Override
            public void onPermissionGranted(MediaProjection projection) {
                Logger.info("RecordControlManager", "applyScreenPermission success");

                RecordState state = RecordState.values()[RecordControlManager.getInstance().getStateOrdinal()];

                Logger.debug("开始录制数据获取:" + state);
                if (state != RecordState.IDLE) {
                    return;
                }

                prepareRecord(projection, savePath);
            }

            @Override
            public void onPermissionDenied() {
                Logger.info("RecordControlManager", "applyScreenPermission fail");
                Toast.makeText(RecordModule.getApplication(), R.string.power_get_error, Toast.LENGTH_SHORT).show();

                RecordSettings.getInstance().setNowInCountDown(false);

                RecordModule.getAppContext().sendBroadcast(new Intent("pelnemex_rec_screen_power_fail"));

                try {
                    File file = new File(savePath);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds a RecordResourceInfo from RecordSettings and ScreenConstants and initializes the
     * session with it; on success it broadcasts the path as the extra save_path. Any exception,
     * including the RuntimeException from a muxer failure, is logged and swallowed here.
     */
    private void prepareRecord(MediaProjection projection, String savePath){
        // Permission is granted, so the start is no longer pending.
        RecordSettings.getInstance().setNowInCountDown(false);

        int[] size = RecordSettings.getInstance().getResolutionWh();
        int screenWidth = size[0];
        int screenHeight = size[1];

        Logger.info("RecordControlManager","init_start_record 系统分辨率：" + ScreenConstants.realWidth + "*" + ScreenConstants.realHeight);
        // Caps the pixel count at realWidth × realHeight and keeps the screen orientation:
        // portrait gets realWidth wide, landscape gets realHeight wide.
        if (screenWidth * screenHeight > ScreenConstants.realWidth * ScreenConstants.realHeight) {
            // E.g. on a 1080×2340 screen, a 1440×3120 setting becomes 1080×2340 and 3120×1440
            // becomes 2340×1080; a size within the limit is kept even if its shape differs.
            if (screenHeight > screenWidth) {
                screenWidth = ScreenConstants.realWidth;
                screenHeight = ScreenConstants.realHeight;
            } else {
                screenWidth = ScreenConstants.realHeight;
                screenHeight = ScreenConstants.realWidth;
            }
        }

        boolean micCanUse = RecordSettings.getInstance().isMicCanUse();

        try {
            setMediaProjection(projection);

            RecordResourceInfo info = new RecordResourceInfo();
            info.setWidth(screenWidth);
            info.setHeight(screenHeight);
            // The getBitrate value is used as megabits; for example, 4.0 becomes 4,000,000 bit/s.
            info.setBitrate((int) (RecordSettings.getInstance().getBitrate() * 1000000f));
            info.setFrameRate(RecordSettings.getInstance().getFrameRate());
            info.setDpi(ScreenConstants.realDpi);
            info.setSavePath(savePath);
            // Audio is recorded only when the setting asks for it and the mic is usable.
            info.setAddAudio(RecordSettings.getInstance().isAddAudio() && micCanUse);
            info.setAutoChangeScreen(RecordSettings.getInstance().isAutoChangeScreen());

            boolean created = initRecordResource(info);
            if(!created){
                Logger.info("RecordControlManager", "prepareRecord: 初始化录屏资源失败");
                return;
            }

            Logger.info("RecordControlManager", "prepareRecord: 初始化录屏资源成功");
            Logger.info("RecordControlManager", "prepareRecord: 分辨率：" + info.getWidth() + "*" + info.getHeight() + "文件路径：" + info.getSavePath()
                    + "比特率：" + info.getBitrate() + "帧率：" + info.getFrameRate() + "视频速率:" + RecordSettings.getInstance().getVideoSpeed()
                    + "声音是否添加：" + info.isAddAudio() + "麦克风是否被能用:" + micCanUse + "是否自动旋转屏幕：" + autoScreenChange);

            Intent intent = new Intent("pelnemex_rec_notify_screen_record");
            intent.putExtra("save_path", savePath);
            RecordModule.getAppContext().sendBroadcast(intent);

        } catch (Exception e) {
            Logger.error("录制失败出现故障：" + e.getMessage());
        }

    }
}
