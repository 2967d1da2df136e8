/*
 * Base for the app's presenter screens. Each instance is registered in ActivityStack on create and
 * removed on destroy. On every resume it checks again for the storage, camera and microphone
 * grants and, on API 23 and above, for the overlay grant. If a grant is missing, it finishes every
 * tracked activity, empties the stack and opens LaunchActivity to ask again. When the three
 * runtime grants are present, it calls initModules instead. onStop only logs when the app process
 * has left the foreground.
 */
package com.pelnemex.apowerrec.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.apowerrec.GlobalApplication;
import com.pelnemex.apowerrec.util.PermissionChecker;
import com.pelnemex.mvpframe.base.IDelegate;
import com.pelnemex.mvpframe.presenter.PresenterActivity;

import java.util.List;

public abstract class BaseActivity<T extends IDelegate> extends PresenterActivity<T> {

    private final String TAG = "BaseActivity";
    private PermissionChecker permissionChecker;
    private final String[] requiredPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        Logger.log(TAG, "onResume");
        super.onResume();
        // A new checker is built on each resume, so the result reflects grants as they stand right
        // now.
        permissionChecker = new PermissionChecker(this);

        if (permissionChecker.lacksAnyPermission(requiredPermissions)) {
            Logger.log(TAG, "检测没有权限，跳转到LaunchAty");

            if (ActivityStack.getInstance().getActivities() != null) {
                Log.d(TAG, "activity size:" + ActivityStack.getInstance().getActivities().size());
                // Every tracked activity, this one included, is finished. The stack is then
                // emptied at once rather than waiting for each onDestroy to remove its entry.
                for (Activity activity : ActivityStack.getInstance().getActivities()) {
                    activity.finish();
                }
                ActivityStack.getInstance().clear();
            }

            Intent intent = new Intent(this, LaunchActivity.class);
            startActivity(intent);
            // LaunchActivity asks for the overlay grant too, so it is opened only once.
            return;
        } else {
            // This runs on every resume where the grants are present, so initModules is called
            // again each time the screen returns.
            GlobalApplication.getInstance().initModules();
        }

        // This point is reached only when the three runtime grants are present. Before API 23 the
        // overlay grant is not checked here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Logger.log(TAG, "检测没有悬浮窗权限，跳转到" + "LaunchAty");

                if (ActivityStack.getInstance().getActivities() != null) {
                    for (Activity activity : ActivityStack.getInstance().getActivities()) {
                        activity.finish();
                    }
                    ActivityStack.getInstance().clear();
                }

                Intent intent = new Intent(this, LaunchActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onStop() {
        Logger.log(TAG, "onStop");

        super.onStop();
        if (!isAppForeground()) {
            Logger.log(TAG, "不在前台");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }

    /**
     * Returns true only when a running process whose name equals the package name reports
     * IMPORTANCE_FOREGROUND. A null process list counts as not foreground.
     */
    public boolean isAppForeground() {
        ActivityManager activityManager = (ActivityManager)
                getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
