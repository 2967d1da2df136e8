/*
 * Shows the system screen-capture permission dialog and passes the resulting MediaProjection to a
 * caller. launch stores the callback in a static field and starts this activity in a new task with
 * the extra set to 1. onCreate checks that extra and opens the dialog. onActivityResult turns the
 * answer into a MediaProjection, records the outcome in the static state, notifies the callback
 * and finishes. The callback, projection, state and screen metrics are static, so they are shared
 * across launches.
 */
package com.pelnemex.recordmodule.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.recordmodule.R;

public class MpHostActivity extends Activity {
    private static String TAG = "MpHostActivity";
    private static int screenDensity;
    private static MediaProjection mediaProjection;
    private static int screenWidth;
    private static int screenHeight;
    private static Activity activity;
    /**
     * This starts as NORMAL and keeps the last outcome from one launch to the next, since nothing
     * in this class resets it.
     */
    private static ProjectionState state = ProjectionState.NORMAL;
    private MediaProjectionManager projectionManager;
    private static ProjectionCallback callback;
    private int scaledWidth;
    private int scaledHeight;

    public interface ProjectionCallback {
        void onPermissionGranted(MediaProjection projection);

        void onPermissionDenied();
    }

    public enum ProjectionState {
        NORMAL, SUCCESS, FAIL, NO_PERMISSION, NO_SUPPORT;
    }


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
        activity = this;
        initScreenMetrics();
        //步骤一：获取Intent并判断请求码是否正确
        int requestCode = getIntent().getIntExtra("Bundle_Key", -1);
        // launch sets this extra to 1. A missing extra reads as -1, and the activity then finishes
        // without asking.
        if (requestCode != 1) {
            finish();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                //步骤二：调用getSystemService方法获得MediaProjectionManager类
                projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                //步骤三：调用Activity的startActivityForResult()方法启动录屏授权请求对话框
                startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
                Logger.debug(TAG, "onCreate 弹框!");
            } catch (ActivityNotFoundException e) {
                // This is thrown when no activity handles the capture intent: the user sees a
                // toast and state becomes NO_SUPPORT. Neither failure path here calls the
                // callback.
                Logger.exception(e, "MediaProjection start fail!->");
                Toast.makeText(getApplicationContext(), R.string.mp_not_support, Toast.LENGTH_SHORT).show();
                state = ProjectionState.NO_SUPPORT;
                finish();
            } catch (Exception e) {
                Logger.exception(e, "MediaProjection start fail2!->");
                state = ProjectionState.FAIL;
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy 该界面被关闭了！");
        activity = null;
    }

    @SuppressLint("NewApi")
    private void initScreenMetrics() {
        //通过WindwoManager获得屏幕信息
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // From API 17, getRealMetrics reports the full display including the system bars. Older
        // releases fall back to getMetrics, which excludes them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getMetrics(metrics);
        } else {
            wm.getDefaultDisplay().getRealMetrics(metrics);
        }
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.densityDpi;
        //按屏幕宽度选择缩放比例
        int scale;
        if (screenWidth > 480 && screenWidth <= 960) {
            scale = 2;
        } else if (screenWidth > 960 && screenWidth <= 1920) {
            scale = 4;
        } else {
            scale = 8;
        }
        scaledWidth = screenWidth / scale;
        scaledHeight = screenHeight / scale;

        // The final scaled size fixes the width at 360 and keeps the screen aspect ratio with
        // integer division. A 1080 by 2340 screen gives 360 * 2340 / 1080 = 780.
        scaledWidth = 360;
        scaledHeight = scaledWidth * screenHeight / screenWidth;
    }

    //步骤四：重写onActivityResult方法
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult resultCode:" + resultCode + "requestCode:" + requestCode + "PID:" + android.os.Process.myPid());
        //步骤五：检查请求码，确认该结果由录屏请求返回
        if (requestCode == 1) {
            //步骤六，调用MediaProjectionManager类的getMediaProjection方法获得MediaProjection实例
            MediaProjection newMediaProjection = projectionManager.getMediaProjection(resultCode, data);
            // getMediaProjection returns null when the result code is not RESULT_OK, which is how
            // a denied or cancelled dialog shows up here. That path sets NO_PERMISSION and calls
            // onPermissionDenied.
            if (newMediaProjection == null) {
                Logger.error("media projection is null");
                state = ProjectionState.NO_PERMISSION;
                if (callback != null) {
                    callback.onPermissionDenied();
                }
            } else {
                state = ProjectionState.SUCCESS;
                mediaProjection = newMediaProjection;
                if (callback != null) {
                    callback.onPermissionGranted(mediaProjection);
                }
            }
        }
        // The activity finishes after every result, including results for other request codes.
        finish();
    }

    public static void launch(Context context, ProjectionCallback projectionCallback) {
        Log.d(TAG, "getMediaProjection myPid：" + android.os.Process.myPid());
        callback = projectionCallback;
        Intent intent = new Intent(context, MpHostActivity.class);
        intent.putExtra("Bundle_Key", 1);
        // NEW_TASK is needed because the context may be a service or application context rather
        // than an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Drops the stored callback, so the static field no longer keeps a reference to the caller.
     */
    public static void clearCallback() {
        callback = null;
    }
}
