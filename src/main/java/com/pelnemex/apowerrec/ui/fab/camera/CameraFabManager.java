package com.pelnemex.apowerrec.ui.fab.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.model.ResultEvent;
import com.pelnemex.apowerrec.util.CommonUtil;
import com.pelnemex.apowerrec.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Singleton that owns the camera overlay window. Code 33 on EventBus adds a CameraView at the saved
 * camera position, code 35 removes it. The window is only touched on the main thread.
 */
public class CameraFabManager {
    private Context context;
    private WindowManager windowManager;
    /**
     * Set and cleared on the main thread, read by hasCamera from any thread.
     */
    private volatile CameraView cameraView;
    private WindowManager.LayoutParams cameraParams;
    private float downX, downY;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private CameraFabManager() {
    }

    public static CameraFabManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Registers for the camera events; release undoes it.
     */
    public void init(Context ct) {
        context = ct;
        windowManager = (WindowManager) ct.getSystemService(Context.WINDOW_SERVICE);
        // EventBus throws if this object is registered twice, so init must not be called again
        // before release.
        EventBus.getDefault().register(this);
    }

    public boolean hasCamera() {
        return cameraView != null;
    }

    /**
     * Stops event delivery and closes a camera overlay that is still shown.
     */
    public void release() {
        EventBus.getDefault().unregister(this);
        // hideCamera changes the window directly, so release must run on the main thread.
        hideCamera();
    }

    /**
     * EventBus can deliver on any thread, so each case only posts to the main thread.
     */
    @Subscribe
    public void onCameraEvent(ResultEvent event) {
        switch (event.code) {
            case 33:
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showCamera();
                    }
                });
                break;
            case 35:
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideCamera();
                    }
                });
                break;
        }
    }

    /**
     * The preview is 100dp square. The saved position has the form "x_y"; a value that cannot be
     * read puts the window at the top-left corner.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showCamera() {
        // A second show while the overlay is up does nothing, so repeated 33 events never stack
        // overlays.
        if (cameraView != null) {
            return;
        }
        Log.d("CameraFabManager", "showCamera");
        int size = DisplayUtils.dip2px(context, 100);
        CameraView view = new CameraView(context, size, size);
        view.setCallback(cameraCallback);
        if (SettingManager.getInstance().isCameraMove()) {
            // The drag setting is read only when the overlay is added; a change takes effect at
            // the next show.
            view.setOnTouchListener(dragListener);
        }

        cameraParams = new WindowManager.LayoutParams();
        cameraParams.type = CommonUtil.getOverlayWindowType();
        cameraParams.format = PixelFormat.RGBA_8888;
        // The overlay never takes key focus, and touches outside it go to the windows below.
        // FLAG_LAYOUT_NO_LIMITS lets it sit partly off screen.
        cameraParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // x and y are offsets from the top-left corner, the same values the drag saves.
        cameraParams.gravity = Gravity.LEFT | Gravity.TOP;
        cameraParams.width = size;
        cameraParams.height = size;
        // For example "120_340" puts the window at x 120, y 340. A missing part or a non-number
        // resets both to 0.
        String[] ps = SettingManager.getInstance().getCameraPosition().split("_");
        try {
            cameraParams.x = Integer.valueOf(ps[0]);
            cameraParams.y = Integer.valueOf(ps[1]);
        } catch (Exception e) {
            cameraParams.x = 0;
            cameraParams.y = 0;
        }
        try {
            windowManager.addView(view, cameraParams);
            // cameraView is set only after the add succeeds, so a failed add leaves hasCamera
            // false, and the camera is closed again.
            cameraView = view;
        } catch (Exception e) {
            Log.e("CameraFabManager", "camera overlay add error", e);
            view.closeCamera();
        }
    }

    private void hideCamera() {
        CameraView view = cameraView;
        if (view == null) {
            return;
        }
        Log.d("CameraFabManager", "hideCamera");
        // Cleared first, so a later hide, such as one posted by a failure callback, returns at
        // once.
        cameraView = null;
        view.closeCamera();
        try {
            // A removeView failure is printed and otherwise ignored.
            windowManager.removeView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any camera failure takes the overlay away, so the toggle can add a fresh one later.
     */
    private final CameraCallback cameraCallback = new CameraCallback() {
        @Override
        public void onOpenFailed() {
            // Hiding is posted, because the window is only changed on the main thread.
            postHide();
        }

        @Override
        public void onConfigureFailed() {
            postHide();
        }

        @Override
        public void onRuntimeError() {
            postHide();
        }

        private void postHide() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideCamera();
                }
            });
        }
    };

    /**
     * Moves the window with the finger and saves the position on release.
     */
    private final View.OnTouchListener dragListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (cameraView == null) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // getX and getY are the touch point inside the view. Subtracting them from the
                    // raw screen point keeps the grabbed spot under the finger: down at 30,40,
                    // then raw 500,800 gives x 470, y 760.
                    downX = event.getX();
                    downY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    cameraParams.x = (int) (event.getRawX() - downX);
                    cameraParams.y = (int) (event.getRawY() - downY);
                    windowManager.updateViewLayout(cameraView, cameraParams);
                    break;
                case MotionEvent.ACTION_UP:
                    // Saved only on release, in the "x_y" form that showCamera reads.
                    SettingManager.getInstance().setCameraPosition(context, cameraParams.x + "_" + cameraParams.y);
                    break;
            }
            // true takes the whole gesture, so the view keeps getting MOVE and UP.
            return true;
        }
    };

    /**
     * The holder creates the instance on the first getInstance, and class loading makes that
     * thread-safe.
     */
    private static class InstanceHolder {
        public final static CameraFabManager INSTANCE = new CameraFabManager();
    }
}
