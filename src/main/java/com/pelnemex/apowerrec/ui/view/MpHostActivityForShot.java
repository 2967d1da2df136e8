/*
 * Asks the user for screen-capture permission and hands the answer back through a static callback.
 * start stores the callback and launches this activity with a marker extra. onCreate finishes any
 * launch without that extra, reads the display metrics into static fields and opens the system
 * capture dialog with request code 1. onActivityResult turns the answer into a MediaProjection,
 * records the outcome in the static state, calls onGranted or onDenied and finishes. The callback,
 * the last projection and the current instance are all static, so one callback is held at a time.
 */
package com.pelnemex.apowerrec.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.apowerrec.R;

/**
 * MediaProjection请求界面
 */
public class MpHostActivityForShot extends Activity {

    private MediaProjectionManager projectionManager;
    private static int screenWidth;
    private static int screenHeight;
    private static int screenDensity;
    private int previewWidth;
    private int previewHeight;
    private static MediaProjection projection;
    private static Activity sActivity;
    /**
     * True from onCreate until a result arrives or the activity is destroyed; start only logs it.
     */
    static boolean isApplying = false;
    /**
     * Replaced by each call to start, so a second request made before the first finishes sends
     * every later result to the newer callback.
     */
    private static ProjectionCallback callback;
    private static ProjectionState state = ProjectionState.NORMAL;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("MpHostActivityForShot", "onCreate");
        isApplying = true;
        sActivity = this;
        initScreenMetrics();
        // A launch without the marker that start sets finishes at once, so nothing is requested
        // and no callback runs.
        int key = getIntent().getIntExtra("Bundle_Key", -1);
        if (key != 1) {
            finish();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // MediaProjection是一个用于捕捉屏幕内容以及音频的token，通过createScreenCaptureIntent方法我们可以获得开启屏幕捕捉权限的intent，该intent用于Activity做跳板，
                // 通过startActivityForResult来弹出权限授权弹框，级别与系统弹框一致。
                projectionManager = (MediaProjectionManager) this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // Request code 1 is the one onActivityResult checks.
                startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
                Logger.debug("MpHostActivityForShot", "onCreate 弹框!");
            } catch (ActivityNotFoundException e) {
                Logger.logException(e, "MediaProjection start fail!->");
                Toast.makeText(this.getApplicationContext(), R.string.mp_not_support, Toast.LENGTH_SHORT).show();
                // In both failure branches the callback is told the request was denied, as state
                // has no getter.
                state = ProjectionState.NO_SUPPORT;
                if (callback != null) {
                    callback.onDenied();
                }
                finish();
            } catch (Exception e) {
                Logger.logException(e, "MediaProjection start fail2!->");
                state = ProjectionState.FAIL;
                if (callback != null) {
                    callback.onDenied();
                }
                finish();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug("MpHostActivityForShot", "onDestroy 该界面被关闭了！");
        isApplying = false;
        // Clears the static reference only while it still points at this instance, so destroying
        // an older instance does not drop a newer one.
        if (sActivity == this) {
            sActivity = null;
        }
    }

    @SuppressLint("NewApi")
    private void initScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics (API 17 and up) reports the full display including system bars; older
        // versions use getMetrics.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getMetrics(metrics);
        } else {
            wm.getDefaultDisplay().getRealMetrics(metrics);
        }
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.densityDpi;
        int scale;
        if (screenWidth > 480 && screenWidth <= 960) {
            scale = 2;
        } else if (screenWidth > 960 && screenWidth <= 1920) {
            scale = 4;
        } else {
            scale = 8;
        }
        previewWidth = screenWidth / scale;
        previewHeight = screenHeight / scale;
        previewWidth = 360;
        // The preview is 360 px wide and keeps the screen's aspect ratio; for example, a 1080×2340
        // screen gives 360*2340/1080 = 780, with integer division truncating any remainder.
        previewHeight = previewWidth * screenHeight / screenWidth;
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        isApplying = false;
        Logger.debug("MpHostActivityForShot", "onActivityResult resultCode:" + resultCode + "requestCode:" + requestCode + "PID:" + Process.myPid());
        //屏幕捕捉授权请求的返回
        if (requestCode == 1) {
            // getMediaProjection returns null when the user declines, which is recorded as
            // NO_PERMISSION.
            MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection == null) {
                Logger.error("media projection is null");
                state = ProjectionState.NO_PERMISSION;
                if (callback != null) {
                    callback.onDenied();
                }
            } else {
                state = ProjectionState.SUCCESS;
                // Kept statically as the last granted projection.
                projection = mediaProjection;
                if (callback != null) {
                    callback.onGranted(mediaProjection);
                }
            }

        }
        // The activity finishes whatever the request code or outcome.
        finish();
    }

    public static void start(Context context,ProjectionCallback cb) {
        Log.d("MpHostActivityForShot", "getMediaProjection myPid：" + Process.myPid()+"isApply:"+isApplying);
        callback = cb;
        Intent intent = new Intent(context, MpHostActivityForShot.class);
        intent.putExtra("Bundle_Key", 1);
        // NEW_TASK lets start be called with a context that is not an Activity, such as a service
        // or the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public interface ProjectionCallback {
        void onGranted(MediaProjection projection);

        void onDenied();
    }

    public enum ProjectionState {
        NORMAL,     //正常
        SUCCESS,    //获取成功
        FAIL,       //弹框失败
        NO_PERMISSION, //无权限
        NO_SUPPORT  //不支持
    }
}
