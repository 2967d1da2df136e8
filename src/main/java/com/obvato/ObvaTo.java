/*
 * Sets up library-wide state for later requests. init keeps the application context, and
 * initialize then reads the device id, version name and screen resolution from that context.
 * initialize hands these to ReportRequest as the shared app info that every later request body
 * reads, and logs an identification line. Both methods return the same instance so the calls can
 * be chained. init must run before initialize, because initialize reads the context that init
 * stores.
 */
package com.obvato;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.pelnemex.common.DeviceId;
import com.pelnemex.common.app.PackageInfoUtils;
import com.obvato.data.request.ReportRequest;
import com.obvato.data.util.StringUtils;
import com.netlib.base.core.log.LibLogger;

/**
 * Description 库初始化类，初始化库公共信息
 */

public class ObvaTo {

    /**
     * The holder class delays creating the single instance until the first getInstance call, and
     * JVM class initialization runs that creation once.
     */
    private static class SingletonHolder {
        public static final ObvaTo INSTANCE = new ObvaTo();
    }

    protected static Context appContext;
    private static Application application;

    public static ObvaTo getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 初始化Context上下文
     *
     * @param application 应用Application
     */
    public ObvaTo init(Application application) {
        appContext = application.getApplicationContext();
        ObvaTo.application = application;
        return this;
    }

    /**
     * 初始化应用版本信息
     *
     * @param appId    应用id
     * @param appBuild 应用构建信息
     */
    public ObvaTo initialize(String appId, String appType, String appBuild) {
        // 设置应用信息
        String deviceId = DeviceId.getDeviceId(appContext);
        String version = PackageInfoUtils.getVersionName(appContext);
        String resolution = PackageInfoUtils.getScreenResolution(appContext);
        // The AppInfo constructor stores deviceId as userId.
        ReportRequest.setParams(new ReportRequest.AppInfo(deviceId, appId, appType, version, appBuild, resolution));

        /*  SDK版本信息 */
        String sdkText = "AndroidObvaTo 1.0.0";
        /* 应用名称 */
        String appName = StringUtils.getAppName(appId);
        /* Android版本号信息 */
        String osVerText = "Android " + Build.VERSION.RELEASE;
        /* 手机品牌型号信息 */
        String modText = Build.BRAND + "/" + Build.MODEL;
        // Logs a line such as "AndroidObvaTo 1.0.0 (Name 2.1; Android 13; Brand/Model)".
        LibLogger.log(sdkText + " (" + appName + " " + version + "; " + osVerText + "; " + modText + ")");
        return this;
    }
}
