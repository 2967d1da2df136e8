/*
 * Gates every screen recording or screenshot request. The checks run in order: runtime
 * permissions, free storage, creation of an empty output file, and, for recordings with audio on,
 * whether the microphone works. Only then does it hand off, either to the record service binding
 * or to the projection host activity that serves screenshots. A failed check usually clears the
 * pending flag in SettingManager, posts a ResultEvent with code 53 on the default EventBus and
 * shows a dialog; some dialogs let the user go on anyway. init must run before either start
 * method, since the context and permission checker are only set there.
 */
package com.pelnemex.apowerrec.manager;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelnemex.apowerrec.GlobalApplication;
import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.model.RecordSettings;
import com.pelnemex.apowerrec.model.ResultEvent;
import com.pelnemex.apowerrec.screenshot.ScreenShotManager;
import com.pelnemex.apowerrec.ui.dialog.DeleteConfirmListener;
import com.pelnemex.apowerrec.ui.dialog.NormalAlertDialog;
import com.pelnemex.apowerrec.util.AppUtils;
import com.pelnemex.apowerrec.util.CommonUtil;
import com.pelnemex.apowerrec.util.AppConstants;
import com.pelnemex.apowerrec.util.PermissionChecker;
import com.pelnemex.apowerrec.ui.view.MpHostActivityForShot;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.common.storage.FileUtil;
import com.pelnemex.storage.StoragePathUtils;
import com.pelnemex.common.time.TimeUtils;
import com.pelnemex.recordmodule.callback.RecordCallback;
import com.pelnemex.recordmodule.model.InitAppInfo;
import com.pelnemex.recordmodule.ipc.IRecordService;
import com.pelnemex.recordmodule.service.RecordServiceManager;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

/**
 * One shared instance; callers use getInstance and then call init once with a Context before
 * starting any capture.
 */
public class RecordManager {

    /**
     * Set by init and used for permission checks, folder creation, string lookups, dialogs and
     * starting the screenshot host; it stays null until init runs.
     */
    private Context context;
    private PermissionChecker permissionHelper;
    /**
     * Recording stops at the first check if any one of these three permissions is missing.
     */
    private final String[] recordPermissions = {
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * A screenshot only needs to write to storage, so camera and audio are not checked for it.
     */
    private final String[] storagePermissions = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Type codes passed through hasEnoughMemory, createOutputPath and startCapture; createFileName
     * and startCapture treat any value other than screenRecordType as a screenshot.
     */
    private final int screenRecordType = 1;
    private final int screenshotType = 2;

    /**
     * The holder class is initialized by the JVM on the first getInstance call, so INSTANCE is
     * built once and only when first needed.
     */
    private static class SingletonHolder {
        public static final RecordManager INSTANCE = new RecordManager();
    }

    private RecordManager() {
    }

    public static RecordManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    //初始化，获取上下文支持权限检查
    public void init(Context context) {
        Log.d("RecordManager", "init RecordManager");
        // Both fields are replaced on each call; calling a start method before init leaves
        // permissionHelper null and throws a NullPointerException.
        this.context = context;
        permissionHelper = new PermissionChecker(this.context);
    }

    //屏幕录制
    public void startRecording() {

        //权限检查
        if (permissionHelper.lacksAnyPermission(recordPermissions)) {
            // The pending flag is cleared here, but the storage-write failure in startScreenshot
            // below leaves it untouched.
            SettingManager.getInstance().setPending(false);

            showPermissionDialog();

            //页面跳转关闭按钮状态
            ResultEvent re = new ResultEvent();
            re.code = 53;
            EventBus.getDefault().post(re);

            return;
        }

        Logger.i("RecordManager", "not lacks permissions！");

        //存储空间需求检查
        if (!hasEnoughMemory(120 * 1024 * 1024, 60 * 1024 * 1024, screenRecordType))
            return;

        //生成录制视频Path
        String path = createOutputPath(screenRecordType);
        // The file already exists at this point; creating it before capture shows that the folder
        // is writable before any service work begins.
        if (TextUtils.isEmpty(path)) {

            SettingManager.getInstance().setPending(false);

            Toast.makeText(GlobalApplication.getAppContext(), R.string.sdcard_cannot_write, Toast.LENGTH_SHORT).show();

            //页面跳转关闭按钮状态
            ResultEvent re = new ResultEvent();
            re.code = 53;
            EventBus.getDefault().post(re);

            return;
        }

        Logger.d("RecordManager", "开始检测麦克风");
        //麦克风可用检测
        if (SettingManager.getInstance().isAddAudio()) {
            if (!CommonUtil.canRecordAudio()) {
                new File(path).delete();

                showMicUnavailableDialog();

                return;
            }
        }

        // Only reached once every earlier check passed; the path points to an existing, writable,
        // empty file.
        startCapture(screenRecordType, path);
    }

    //截屏操作
    public void startScreenshot() {

        //权限检查
        if (permissionHelper.lacksAnyPermission(storagePermissions)) {

            showPermissionDialog();

            return;
        }

        Logger.i("RecordManager", "not lacks permissions！");

        //存储空间需求检查
        if (!hasEnoughMemory(40 * 1024 * 1024, 10 * 1024 * 1024, screenshotType))
            return;

        //生成截图Path
        String path = createOutputPath(screenshotType);
        // No microphone check follows, since screenshots carry no audio.
        if (TextUtils.isEmpty(path)) {

            SettingManager.getInstance().setPending(false);

            Toast.makeText(GlobalApplication.getAppContext(), R.string.sdcard_cannot_write, Toast.LENGTH_SHORT).show();

            //页面跳转状态修改
            ResultEvent re = new ResultEvent();
            re.code = 53;
            EventBus.getDefault().post(re);

            return;
        }

        startCapture(screenshotType, path);

    }

    /**
     * Recordings are named "ScreenRecord_" plus the local time as yyyyMMdd_HHmmss plus ".mp4".
     * Screenshots use the epoch milliseconds plus ".png". Two recordings started within the same
     * second get the same name.
     */
    public String createFileName(int type) {
        if (type == screenRecordType) {
            return "ScreenRecord_" + TimeUtils.formatTime(System.currentTimeMillis(), "yyyyMMdd_HHmmss") + ".mp4";
        } else {
            return System.currentTimeMillis() + ".png";
        }
    }

    private String createOutputPath(int type) {
        // Recordings go to the folder from settings; screenshots always go to DCIM/ApowerREC under
        // the external storage path.
        File folder = new File(SettingManager.getInstance().getOutFolder());
        if (type == screenshotType)
            folder = new File(StoragePathUtils.getExternalStoragePath() + "/DCIM/ApowerREC");
        if (!folder.exists()) {
            // The result is only logged; whether the folder really exists is decided by the final
            // check below.
            boolean folderCreateRet = FileUtil.createDirs(context, folder);
            Logger.i("缩小文件夹不存在，新建文件夹是否成功：" + folderCreateRet);
        }

        File file = new File(folder, createFileName(type));

        boolean created = false;
        // createNewFile returns false when the file already exists. That case still passes the
        // final check, which only tests existence and writability, so a same-second name reuses
        // the existing file.
        try {
            created = file.createNewFile();
        } catch (IOException e) {
            // An IOException is only printed; created stays false and the final check decides the
            // outcome.
            e.printStackTrace();
        }

        Logger.i("RecordManager", "录制视频或截图之前创建路径成功？：" + created + "Path:" + file.getAbsolutePath());

        // A null return is what callers test with TextUtils.isEmpty to show the cannot-write
        // toast.
        if (folder.exists() && file.exists() && file.canWrite()) {
            return file.getAbsolutePath();
        } else {
            return null;
        }
    }

    private void startCapture(int type, final String outputPath) {

        if (type == screenRecordType) {

            // The ready listener is set before init and bindRecordService are called; its callback
            // then configures the service and asks for screen-capture permission for outputPath.
            RecordServiceManager.getInstance().setServiceReadyListener(new RecordCallback() {

                @Override
                public void onServiceReady(IRecordService iRecordService) {
                    Logger.d("RecordManager", "onServiceConnectComplete");

                    //录制服务连接成功之后做需要设置参数的操作
                    GlobalApplication.getAppContext().sendBroadcast(new Intent("pelnemex_rec_screen_set_listener"));

                    // Screen size and dpi come from AppConstants; the audio, bitrate, frame rate,
                    // countdown and speed values are read from SettingManager when the service
                    // connects, not when startRecording ran.
                    InitAppInfo info = new InitAppInfo();
                    info.setWidth(AppConstants.screenWidth);
                    info.setHeight(AppConstants.screenHeight);
                    info.setDpi(AppConstants.screenDpi);
                    info.setAddAudio(SettingManager.getInstance().isAddAudio());
                    info.setBitrate(SettingManager.getInstance().getBitRate());
                    info.setFrameRate(SettingManager.getInstance().getFrameRate());
                    // The microphone is tested again here, so a recording continued from the
                    // microphone dialog is passed the current result of canRecordAudio.
                    info.setMicCanUse(CommonUtil.canRecordAudio());
                    info.setNowInCountDown(SettingManager.getInstance().isCountDownEnabled());
                    int resolution = SettingManager.getInstance().getRecordResolution();
                    // The stored resolution setting is turned into a size by AppUtils before it is
                    // handed to the service.
                    info.setResolutionWh(AppUtils.getResolutionSize(GlobalApplication.getAppContext(), resolution));
                    info.setVideoSpeed(SettingManager.getInstance().getVideoSpeed());

                    // initApp is called before requestScreenPermission, so the service already
                    // holds these settings when the permission request for outputPath is made.
                    RecordServiceManager.getInstance().initApp(info);
                    RecordServiceManager.getInstance().requestScreenPermission(outputPath);
                }
            });

            RecordServiceManager.getInstance().init(GlobalApplication.getAppContext());
            RecordServiceManager.getInstance().bindRecordService();
        } else {

            Logger.d("RecordManager", "applyScreenShot");
            // The host activity obtains a MediaProjection and reports back through exactly one of
            // the two callbacks below.
            MpHostActivityForShot.start(context, new MpHostActivityForShot.ProjectionCallback() {
                @Override
                public void onGranted(MediaProjection mp) {
                    //页面跳转状态修改
                    ResultEvent re = new ResultEvent();
                    // Granting posts code 41, unlike the code 53 used on every failure path in
                    // this class.
                    re.code = 41;
                    EventBus.getDefault().post(re);

                    if (RecordServiceManager.getInstance().isRecording()) {

                        //如果正在录制，先停止录制
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                RecordServiceManager.getInstance().stopRecord();
                                Logger.d("RecordManager", "截图中。。停止录制");
                            }
                        }).start();
                    }


                    ScreenShotManager.getInstance().startScreenshot(context, mp, outputPath);
                }

                @Override
                public void onDenied() {
                    // A denial removes the empty PNG made by createOutputPath, so no zero-byte
                    // image is left in DCIM.
                    Toast.makeText(context, R.string.power_get_error, Toast.LENGTH_SHORT).show();

                    ResultEvent re = new ResultEvent();
                    re.code = 53;
                    EventBus.getDefault().post(re);

                    //删除初始化创建的png文件
                    try {
                        File fileDelete = new File(outputPath);
                        if (fileDelete.exists())
                            fileDelete.delete();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Checks storage in two tiers. Below minValue it clears pending, posts code 53 and shows a
     * dialog that only closes. Between minValue and fullValue it leaves pending as it is and shows
     * a dialog that can continue the capture. It returns true only at or above fullValue.
     */
    private boolean hasEnoughMemory(int fullValue, int minValue, int type) {
        //存储空间检查
        long availableStorageSize = CommonUtil.getAvailableStorageSize(true);

        if (availableStorageSize < minValue) {
            Logger.i("RecordManager", "memory < " + minValue);

            SettingManager.getInstance().setPending(false);

            //页面跳转状态修改
            ResultEvent re = new ResultEvent();
            re.code = 53;
            EventBus.getDefault().post(re);
            showMemoryTooLowDialog();

            return false;
        }
        // On this tier the caller returns before createOutputPath, so showLowMemoryDialog makes
        // the output file itself if the user goes on.
        if (availableStorageSize < fullValue) {
            Logger.i("RecordManager", "memory < " + fullValue);
            showLowMemoryDialog(type);
            return false;
        }
        return true;
    }

    //权限不足弹出框
    private void showPermissionDialog() {
        Logger.i("权限不足提示弹框！");
        // Both buttons are shown: confirm opens the app's system settings page; cancel only shows
        // a toast.
        RecordSettings settings = new RecordSettings();
        settings.setCancelText(context.getString(R.string.dialog_cancel));
        settings.setMessage(context.getString(R.string.permission_tips));
        settings.setSureText(context.getString(R.string.permission_setting));
        settings.setTitle(context.getString(R.string.permission_title));
        settings.setCancelShown(true);

        NormalAlertDialog dialog = new NormalAlertDialog(context, settings,
                new DeleteConfirmListener() {
                    @Override
                    public void onSure() {

                        Logger.i("前往设置！");
                        openAppSettings();
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(context, R.string.power_get_error, Toast.LENGTH_SHORT).show();
                        Logger.i("取消！");
                    }
                });
        // Shown as a system alert window rather than attached to an activity window; the same
        // window setup is repeated in every dialog below.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.getWindow().setWindowAnimations(R.style.myAlertstyle);
        dialog.show();
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called from a Context that may
        // not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    //内存不足提示弹框
    private void showLowMemoryDialog(final int type) {
        Logger.i("内存不足提示弹框！");
        RecordSettings settings = new RecordSettings();
        settings.setCancelText(context.getString(R.string.dialog_cancel));
        settings.setMessage(context.getString(R.string.sd_memory_space_no_enough_tips));
        settings.setSureText(context.getString(R.string.yes));
        settings.setTitle(context.getString(R.string.sd_memory_space_no_enough_title));
        settings.setCancelShown(true);

        NormalAlertDialog dialog = new NormalAlertDialog(context, settings,
                new DeleteConfirmListener() {
                    @Override
                    public void onSure() {

                        // Confirming goes straight to startCapture, so the microphone check in
                        // startRecording does not run on this path.
                        final String path = RecordManager.this.createOutputPath(type);
                        if (TextUtils.isEmpty(path)) {
                            Toast.makeText(GlobalApplication.getAppContext(), R.string.sdcard_cannot_write, Toast.LENGTH_SHORT).show();

                            SettingManager.getInstance().setPending(false);

                            ResultEvent re = new ResultEvent();
                            re.code = 53;
                            EventBus.getDefault().post(re);

                            return;
                        }

                        RecordManager.this.startCapture(type, path);
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling clears pending and posts code 53, ending the request the same
                        // way the other failure paths do.
                        SettingManager.getInstance().setPending(false);

                        //页面跳转状态修改
                        ResultEvent re = new ResultEvent();
                        re.code = 53;
                        EventBus.getDefault().post(re);
                    }
                });
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.getWindow().setWindowAnimations(R.style.myAlertstyle);
        dialog.show();
    }

    //内存过低弹框
    private void showMemoryTooLowDialog() {
        Logger.i("内存过低弹框！");
        RecordSettings settings = new RecordSettings();
        settings.setCancelText(context.getString(R.string.dialog_cancel));
        settings.setMessage(context.getString(R.string.sd_memory_space_too_low_tips));
        settings.setSureText(context.getString(R.string.dialog_ok));
        settings.setTitle(context.getString(R.string.sd_memory_space_no_enough_title));
        // With cancel hidden, the user can only acknowledge; no path from here reaches
        // startCapture.
        settings.setCancelShown(false);

        NormalAlertDialog dialog = new NormalAlertDialog(context, settings,
                new DeleteConfirmListener() {
                    @Override
                    public void onSure() {
                        Logger.i("点击OK！");

                        // hasEnoughMemory has already posted code 53 before showing this dialog,
                        // so closing it posts code 53 a second time.
                        ResultEvent re = new ResultEvent();
                        re.code = 53;
                        EventBus.getDefault().post(re);
                    }

                    @Override
                    public void onCancel() {
                        //页面跳转状态修改
                        ResultEvent re = new ResultEvent();
                        re.code = 53;
                        EventBus.getDefault().post(re);
                    }
                });
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.getWindow().setWindowAnimations(R.style.myAlertstyle);
        dialog.show();
    }

    //麦克风不可用弹框
    private void showMicUnavailableDialog() {
        Logger.i("麦克风无法使用弹框！");
        RecordSettings settings = new RecordSettings();
        settings.setCancelText(context.getString(R.string.dialog_cancel));
        settings.setMessage(context.getString(R.string.mic_cannot_use_tips));
        settings.setSureText(context.getString(R.string.record_continue));
        settings.setTitle(context.getString(R.string.mic_cannot_use_title));
        settings.setCancelShown(true);

        NormalAlertDialog dialog = new NormalAlertDialog(context, settings,
                new DeleteConfirmListener() {
                    @Override
                    public void onSure() {

                        Logger.i("点击OK！");

                        // Continuing records without a working microphone, into a newly created
                        // file; startRecording removed the one it had made.
                        final String path = RecordManager.this.createOutputPath(screenRecordType);
                        // A failure here ends the request like the other cannot-write paths:
                        // toast, pending cleared and code 53 posted.
                        if (TextUtils.isEmpty(path)) {
                            Toast.makeText(GlobalApplication.getAppContext(), R.string.sdcard_cannot_write, Toast.LENGTH_SHORT).show();

                            SettingManager.getInstance().setPending(false);

                            //页面跳转状态修改
                            ResultEvent re = new ResultEvent();
                            re.code = 53;
                            EventBus.getDefault().post(re);
                        } else {
                            RecordManager.this.startCapture(screenRecordType, path);
                        }

                    }

                    @Override
                    public void onCancel() {
                        // Cancelling needs no file cleanup, because startRecording deleted the
                        // file before showing this dialog.
                        Logger.i("点击取消");

                        SettingManager.getInstance().setPending(false);

                        ResultEvent re = new ResultEvent();
                        re.code = 53;
                        EventBus.getDefault().post(re);
                    }
                });
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.getWindow().setWindowAnimations(R.style.myAlertstyle);
        dialog.show();
    }
}
