/*
 * Entry screen that obtains the runtime grants and the overlay grant before opening HomeActivity.
 * onCreate requests storage, camera and microphone with code 0, or sends the user to the overlay
 * settings with code 1, or opens home after 1500 ms when everything is granted.
 * onRequestPermissionsResult and onActivityResult continue the same chain, and a refusal finishes
 * the screen. Before API 23, a missing overlay permission only shows a toast and sets
 * overlayPermissionMissing, and home still opens.
 */
package com.pelnemex.apowerrec.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.apowerrec.GlobalApplication;
import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.util.PermissionChecker;

public class LaunchActivity extends AppCompatActivity {
    private final static String TAG = "LaunchActivity";
    private PermissionChecker permissionChecker;

    private final String[] requiredPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        permissionChecker = new PermissionChecker(this);

        if (permissionChecker.lacksAnyPermission(requiredPermissions)) {
            Logger.log(TAG, "检测没有权限");
            // Request code 0 is the one matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, requiredPermissions, 0);
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Logger.log(TAG, "检测没有悬浮窗权限");
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    // The return skips the delayed navigation below. onActivityResult with code 1
                    // decides what happens next.
                    startActivityForResult(intent, 1);
                    return;
                }
            } else {
                PermissionChecker permissionChecker = new PermissionChecker(this);
                boolean lacksOverlayPermission = permissionChecker.lacksAnyPermission(new String[]{
                        Manifest.permission.SYSTEM_ALERT_WINDOW,
                });
                if (lacksOverlayPermission) {

                    Toast.makeText(GlobalApplication.getAppContext(), R.string.permission_tips_fab,
                            Toast.LENGTH_SHORT).show();
                    SettingManager.getInstance().overlayPermissionMissing = true;
                }
            }
            // Home opens 1500 ms later, on the main looper.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.log(TAG, "不缺权限，跳转到主界面");
                    navigateToHome();
                }
            }, 1500);
        }
    }

    /**
     * Finishing first takes this screen off the back stack, so pressing back from home does not
     * return here.
     */
    private void navigateToHome() {
        finish();
        startActivity(new Intent(this, HomeActivity.class));

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            //sdcard存储读取权限，摄像头权限，录音权限
            boolean isDeny = false;
            // Any denied entry finishes the screen and sets isDeny. For example, results [GRANTED,
            // DENIED, GRANTED] skip initModules. An empty results array counts as no denial and
            // carries on.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    isDeny = true;
                }
            }
            if (!isDeny) {
                GlobalApplication.getInstance().initModules();
                // The overlay grant is asked for next, as in onCreate; onActivityResult opens home.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 1);
                    return;
                }
                navigateToHome();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Below API 23 nothing happens here. Code 1 is only sent from the API 23 branches.
        if (requestCode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    finish();
                } else {
                    Logger.log(TAG, "申请悬浮窗权限成功");
                    navigateToHome();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        Logger.log(TAG, "onDestroy");
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }
}
