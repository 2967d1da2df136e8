/*
 * Appends a report for each uncaught exception that reaches the default handler to a text file,
 * then passes the exception on to the handler that was installed before. getInstance returns the
 * one shared handler. init must run first: it stores the context and path that saveCrashLog reads,
 * and installs this handler as the process default.
 */
package com.pelnemex.apowerrec.errorinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：把崩溃信息（时间、设备和应用信息、堆栈）追加写入崩溃日志文件，
 * 然后交给原来的默认处理器（由它结束进程）。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler instance = new CrashHandler();

    private Context context;
    private String logPath;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * @param context 应用 context
     * @param path    崩溃日志文件路径
     */
    public void init(Context context, String path) {
        this.context = context;
        this.logPath = path;
        // A second init in the same process keeps the handler found by the first.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            // The previous handler is kept so each crash still reaches it after the report is
            // written. If it is null, uncaughtException only writes the log.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        saveCrashLog(thread, ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashLog(Thread thread, Throwable ex) {
        PrintWriter writer = null;
        try {
            // With append set to true, each crash is added after the earlier ones. PrintWriter
            // does not throw IOException on writes, so only a failure to open the file reaches the
            // catch below, and the crash still goes on to the default handler.
            writer = new PrintWriter(new FileWriter(logPath, true));
            writer.println("Crash time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            try {
                // If the package lookup fails, the line still names the package but leaves out the
                // version.
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                writer.println("App: " + context.getPackageName() + " " + info.versionName + " (" + info.versionCode + ")");
            } catch (PackageManager.NameNotFoundException e) {
                writer.println("App: " + context.getPackageName());
            }
            writer.println("Device: " + Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL);
            writer.println("Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            writer.println("Thread: " + thread.getName());
            ex.printStackTrace(writer);
            writer.println();
        } catch (IOException e) {
            Log.e("CrashHandler", "write crash log fail: " + logPath, e);
        } finally {
            // Closing flushes the buffered text to the file before control returns to
            // uncaughtException and the default handler.
            if (writer != null) {
                writer.close();
            }
        }
    }
}
