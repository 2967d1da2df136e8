/*
 * Sets up process-wide state when each process of the app starts: it stores the application
 * context and instance in static fields, copies manifest metadata and screen size into
 * AppConstants, and initializes storage paths, folders, the logger and settings. A crash handler
 * is installed only when debug is disabled. The process name then chooses the path: the
 * ":recordService" process builds an InitAppInfo from screen metrics and saved settings and hands
 * it to RecordModule, while any other process queues startup tasks on a thread pool. Most steps
 * read values that earlier steps wrote, so the call order in onCreate matters.
 */
package com.pelnemex.apowerrec;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.pelnemex.apowerrec.errorinfo.CrashHandler;
import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.util.AppConstants;
import com.pelnemex.apowerrec.util.AppUtils;
import com.pelnemex.apowerrec.util.CommonUtil;
import com.pelnemex.apowerrec.util.StorageFolderUtil;
import com.pelnemex.apowerrec.util.storage.StoragePaths;
import com.pelnemex.common.logger.LogConfig;
import com.pelnemex.common.logger.LogFactory;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.storage.StoragePathUtils;
import com.pelnemex.common.thread.ThreadPoolManager;
import com.pelnemex.common.time.TimeUtils;
import com.pelnemex.recordmodule.RecordModule;
import com.pelnemex.recordmodule.model.InitAppInfo;
import com.obvato.ObvaTo;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class GlobalApplication extends Application {

    /**
     * Set at the start of onCreate and null before it, so getAppContext and getVersionName only
     * work once the application has been created.
     */
    private static Context appContext;
    private static GlobalApplication instance;
    private final String logTag = "GlobalApplication";
    /**
     * Assigned only when debug is disabled, so it stays null in debug builds.
     */
    private CrashHandler crashHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        //应用全局context
        appContext = getApplicationContext();
        instance = this;
        // Must run before ObvaTo initialize, which receives the channel and build info read from
        // the manifest metadata.
        loadBuildMetaData();
        ObvaTo.getInstance().init(getInstance()).initialize("194", AppConstants.channel, AppConstants.buildInfo);
        // Must run before the record-service branch below, which copies AppConstants.screenWidth,
        // screenHeight and screenDpi into InitAppInfo.
        initScreenMetrics();
        // Must come before the crash handler, whose path is built from StoragePaths.storageRoot,
        // and before the SettingManager reads below, because initModules is where SettingManager
        // is initialized.
        initModules();
        Logger.debug(StoragePathUtils.getStorageInfo(getApplicationContext()));
        getExternalFilesDir(null);
        if (!AppConstants.debugEnabled) {
            crashHandler = CrashHandler.getInstance();
            // The crash log sits directly under the storage root that initModules resolved, not in
            // the timestamped log folder.
            String path = StoragePaths.storageRoot + "/crash_log.txt";
            crashHandler.init(getApplicationContext(), path);
        }

        // onCreate runs once in each process of the app, so the process name found here decides
        // which initialization this process gets.
        int pid = android.os.Process.myPid();
        String processName = getCurrentProcessName();
        Logger.debug(logTag, "onCreate, processId:" + pid + " processName:" + processName);
        // If getCurrentProcessName returns null, the comparison is false and the else branch runs.
        if ("com.pelnemex.apowerrec:recordService".equals(processName)) {
            Logger.debug(logTag, "onCreate: 进入新进程！！！");
            InitAppInfo info = new InitAppInfo();
            info.setWidth(AppConstants.screenWidth);
            info.setHeight(AppConstants.screenHeight);
            info.setDpi(AppConstants.screenDpi);
            info.setAddAudio(SettingManager.getInstance().isAddAudio());
            info.setBitrate(SettingManager.getInstance().getBitRate());
            info.setFrameRate(SettingManager.getInstance().getFrameRate());
            info.setMicCanUse(CommonUtil.canRecordAudio());
            info.setNowInCountDown(SettingManager.getInstance().isCountDownEnabled());
            int resolution = SettingManager.getInstance().getRecordResolution();
            // The saved resolution setting is turned into a size array, and the log line below
            // reads whs[0] and whs[1] from it.
            int [] whs=AppUtils.getResolutionSize(GlobalApplication.this.getAppContext(),resolution);
            info.setResolutionWh(whs);
            info.setVideoSpeed(SettingManager.getInstance().getVideoSpeed());
            RecordModule.getInstance().init(GlobalApplication.getInstance(),info);
            Log.d(logTag, "applicationOnCreate: app==null?" + (GlobalApplication.getInstance() == null));
            Logger.debug(logTag, "applicationOnCreate: info:width:" + info.getWidth() + " addAudio:" + info.isAddAudio() + " micCanUse:" + info.isMicCanUse() + " videoSpeed:" + info.getVideoSpeed()+" resolution:"+whs[0]+","+whs[1]);
        } else {
            // Startup tasks run on a pool thread, so onCreate returns without waiting for them.
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    AppUtils.runStartupTasks(GlobalApplication.this);
                }
            });
            Logger.info("程序刚刚启动！！！！！！");
        }
    }

    /**
     * Order matters: storage detection is refreshed, StoragePaths and the folders are built from
     * it, the logger needs the log folder, and settings are initialized last.
     */
    public void initModules() {
        //Init StoragePath
        StoragePathUtils.refresh();
        StoragePaths.initStoragePaths();

        //Init Directory
        StorageFolderUtil.init();

        //Init Logger
        String logPath = getLogFilePath();
        initLogger(logPath);
        Logger.debug("logPath:" + logPath);
        Logger.debug(StoragePathUtils.getStorageInfo(getApplicationContext()));
        getExternalFilesDir(null);

        SettingManager.getInstance().init(appContext);
        Logger.info("初始化日志模块！！！！！！");
    }

    private void initLogger(String logPath) {
        LogFactory logFactory = new LogFactory();
        Logger.init(logFactory, "SR").configure(new LogConfig(logPath, true, true));
    }

    /**
     * Builds logDir/<time string>/running_log.txt, which gives a new folder for each call. If
     * createNewFile throws, the trace is printed and the path is still returned.
     */
    private String getLogFilePath() {
        String timeStr = TimeUtils.getTimeString();
        String dirStr = StorageFolderUtil.logDir + File.separator + timeStr;
        StorageFolderUtil.isDirWritable(dirStr);
        String fileStr = dirStr + File.separator +"running_log.txt";
        File file = new File(fileStr);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileStr;
    }

    //提供静态方法，用于获取全局上下文
    public static Context getAppContext() {
        return appContext;
    }

    public static GlobalApplication getInstance() {
        return instance;
    }

    /**
     * Copies the "build_date" and "category" meta-data values into AppConstants.buildInfo and
     * channel. If the bundle or a key is missing, the existing value stays as it was.
     */
    private void loadBuildMetaData() {
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle != null) {
                if (bundle.containsKey("build_date")) {
                    AppConstants.buildInfo = bundle.getString("build_date");
                }
                if (bundle.containsKey("category")) {
                    AppConstants.channel = bundle.getString("category");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initScreenMetrics() {

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics only exists from API 17. Below that, getMetrics is used, and it reports
        // the display size the app may draw in rather than the full physical size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getMetrics(dm);
        } else {
            wm.getDefaultDisplay().getRealMetrics(dm);
        }
        AppConstants.screenWidth = dm.widthPixels;
        AppConstants.screenHeight = dm.heightPixels;
        AppConstants.screenDpi = dm.densityDpi;
        Logger.debug("GlobalApplication", "initScreenData:" + AppConstants.screenHeight + "/" + AppConstants.screenWidth);
    }

    /**
     * Returns null if the package lookup fails. It depends on appContext, so onCreate must have
     * run first.
     */
    public static String getVersionName() {
        PackageInfo info;
        try {
            info = getAppContext().getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Finds this process by its pid among the running app processes. It returns null if that list
     * is null or no entry matches.
     */
    private String getCurrentProcessName() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
        if (processInfoList == null)
            return null;

        for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
            if (info.pid == android.os.Process.myPid() && info.processName != null) {
                return info.processName;
            }
        }
        return null;
    }
}
