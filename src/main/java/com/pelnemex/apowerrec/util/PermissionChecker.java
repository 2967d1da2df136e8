/*
 * Checks runtime permissions through the application context, and whether this app's accessibility
 * service is currently enabled. lacksAnyPermission stops at the first missing permission. Below
 * Marshmallow, hasPermission reports every permission as granted without asking the system,
 * because runtime grants did not exist there.
 */
package com.pelnemex.apowerrec.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

public class PermissionChecker {
    private final Context context;

    public PermissionChecker(Context context) {
        // Keeps only the application context, so the checker does not hold on to an Activity
        // passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns true as soon as one permission is missing; with no arguments the loop never runs and
     * the result is false.
     */
    public boolean lacksAnyPermission(String... permissions) {
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    private boolean lacksPermission(String permission) {
        Log.i("PermissionsChecker", "lacksPermission:" + permission);
        return !hasPermission(permission);
    }

    public boolean hasPermission(String permission) {
        // Marshmallow开始才用申请运行时权限
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
    //成功启动service还需判断服务是否开启
    public static boolean isAccessibilityServiceEnabled(Context context) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> accessibilityServices =
                accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
        for (AccessibilityServiceInfo info : accessibilityServices) {
            Log.d("PermissionsChecker","isServiceEnabled: " + info.getId());
            // Matches by substring of the service id, which the system builds from package and
            // class name, so any listed id containing this component counts.
            if (info.getId().contains("com.pelnemex.apowerrec/.service.IntelliRecordService")) {
                return true;
            }
        }

        return false;
    }
}
