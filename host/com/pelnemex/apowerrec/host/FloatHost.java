package com.pelnemex.apowerrec.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.ui.fab.FabImageView;
import com.pelnemex.recordmodule.ui.MpHostActivity;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the floating-button, camera-overlay and exit jobs: the window manager
 * holds the overlay windows the app adds, the device has a front camera and the screen's
 * compositor gives texture views their surfaces, and the user's finger touches the overlays
 * (tap, long press, drag) where they sit on the screen. The system's services, the record
 * process and the rest of the device (storage, microphone, codecs, media scanner) are Record's;
 * the screen-capture dialog is Capture's.
 */
public class FloatHost {

    /**
     * Launcher to home screen: the user grants what the launch screen asks for (permissions,
     * then the overlay) until the home screen stays; the system runs the services it starts.
     */
    public static Activity home() throws Exception {
        // Services the app started during launch run only once a system pass runs them.
        Activity home = Host.openHome();
        Record.system();
        return home;
    }

    /** The user closes the first-use tips on the home screen and turns to the settings page. */
    public static void settingsPage(Activity home) {
        View tip = home.findViewById(R.id.tv_tip2);
        // The tips show only on first use. When they are already gone, neither click happens, and
        // tv_tip4 is clicked only after tv_tip2.
        if (tip.isShown()) {
            tip.performClick();
            home.findViewById(R.id.tv_tip4).performClick();
        }
        ((ViewPager) home.findViewById(R.id.vp_main)).setCurrentItem(1, false);
        Host.idle();
    }

    /**
     * The device has a front camera (id "1") whose preview comes in 640x480 and 320x240. Tests
     * that open it name {@link CameraDevice} among their shadows.
     */
    public static void frontCamera() {
        CameraManager manager = (CameraManager) Host.app().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).addOutputSize(new Size(320, 240)).build());
        shadowOf(manager).addCamera("1", characteristics);
    }

    /**
     * The screen's compositor gives each TextureView of the window its surface, as it does when
     * the window is first drawn (Robolectric draws no TextureView), and the camera's first frame
     * reaches the ones the camera feeds.
     */
    public static void compose(View window) {
        List<TextureView> textures = new ArrayList<>();
        collectTextures(window, textures);
        for (TextureView texture : textures) {
            // Only textures without a surface get one, so calling compose again leaves surfaces
            // already in use alone.
            if (!texture.isAvailable()) {
                SurfaceTexture surface = new SurfaceTexture(0);
                texture.setSurfaceTexture(surface);
                if (texture.getSurfaceTextureListener() != null) {
                    // The listener is given the view's current size, which is zero if the window
                    // is not laid out.
                    texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
                }
            }
        }
        // The main looper runs between the two passes, so what the listeners posted on
        // availability runs before they hear of the first frame.
        Host.idle();
        for (TextureView texture : textures) {
            if (texture.getSurfaceTextureListener() != null) {
                // Every TextureView with a listener hears of a frame, including ones no camera
                // feeds.
                texture.getSurfaceTextureListener().onSurfaceTextureUpdated(texture.getSurfaceTexture());
            }
        }
        Host.idle();
    }

    private static void collectTextures(View view, List<TextureView> textures) {
        // Depth first, in child order, so the list follows the view tree.
        if (view instanceof TextureView) {
            textures.add((TextureView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTextures(((ViewGroup) view).getChildAt(i), textures);
            }
        }
    }

    /**
     * The camera device: as on Android, a capture session asked for without a handler calls back
     * on the caller's looper (Robolectric's camera needs one given).
     */
    @Implements(CameraDeviceImpl.class)
    public static class CameraDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            // When no handler is given, the caller's thread must have a looper.
            super.createCaptureSession(outputs, callback, handler == null ? new Handler(Looper.myLooper()) : handler);
        }
    }

    /**
     * The user records from the floating menu: in the settings page the microphone off and the
     * count-down off (and the camera on, if asked), then the menu's record item, and allows the
     * screen capture; the recording runs once the button shows its recording look (type 16).
     */
    public static boolean startRecording(Activity home, boolean camera) throws Exception {
        settingsPage(home);
        // These clicks toggle. They give mic off and count-down off only when the switches start
        // on, and a second call on the same home screen flips them back.
        home.findViewById(R.id.iv_mic_switch).performClick();
        home.findViewById(R.id.iv_count_down_switch).performClick();
        if (camera) {
            home.findViewById(R.id.iv_camera_switch).performClick();
        }
        Host.idle();
        tap(fab(9));
        // 400 ms of looper time lets what the first tap posted run. The button of type 5 must be
        // shown by then, or tap gets null and fails.
        Host.advance(400);
        tap(fab(5));
        // A system pass runs the services the record tap started before the capture intent is
        // looked for.
        Record.system();
        Intent capture;
        // Started activities of other components are passed over until MpHostActivity. If the app
        // started none, the queue runs out and this loop fails on null.
        do {
            capture = shadowOf(Host.app()).getNextStartedActivity();
        } while (!MpHostActivity.class.getName().equals(capture.getComponent() == null ? null : capture.getComponent().getClassName()));
        Capture.grant(Host.start(capture));
        // Up to 10 s of real time. Returns false if the recording look never shows.
        return Record.until(() -> fab(16) != null, 10000);
    }

    /** The overlay windows shown over other apps, in the order they were added. */
    public static List<View> overlays() {
        WindowManager wm = (WindowManager) Host.app().getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Only application-overlay windows count. Every view added must carry
            // WindowManager.LayoutParams, or the cast fails.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    /** The shown floating button windows, by type, in the order they were added. */
    public static List<Integer> fabTypes() {
        List<Integer> types = new ArrayList<>();
        for (View window : overlays()) {
            FabImageView fab = fabOf(window);
            // Both the window and its button must be VISIBLE to count.
            if (fab != null && window.getVisibility() == View.VISIBLE && fab.getVisibility() == View.VISIBLE) {
                types.add(fab.getType());
            }
        }
        return types;
    }

    /** The shown window whose floating button has this type, or null. */
    public static View fab(int type) {
        for (View window : overlays()) {
            FabImageView fab = fabOf(window);
            if (fab != null && fab.getType() == type && window.getVisibility() == View.VISIBLE && fab.getVisibility() == View.VISIBLE) {
                return window;
            }
        }
        return null;
    }

    public static FabImageView fabOf(View window) {
        // The button is found only as the window itself or as its first child. A button deeper in
        // the tree, or at another index, gives null.
        if (window instanceof FabImageView) {
            return (FabImageView) window;
        }
        if (window instanceof ViewGroup && ((ViewGroup) window).getChildCount() > 0
                && ((ViewGroup) window).getChildAt(0) instanceof FabImageView) {
            return (FabImageView) ((ViewGroup) window).getChildAt(0);
        }
        return null;
    }

    /** Where the window sits on the screen. */
    public static WindowManager.LayoutParams position(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /** Draws the screen as the user sees it: the activity, and the overlays where they sit. */
    public static File screenPng(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        for (View window : overlays()) {
            if (window.getVisibility() != View.VISIBLE) {
                continue;
            }
            WindowManager.LayoutParams params = position(window);
            canvas.save();
            // Overlays are placed by their x and y alone. They are drawn after the activity and in
            // the order they were added, so later windows lie on top.
            canvas.translate(params.x, params.y);
            window.draw(canvas);
            canvas.restore();
        }
        Host.SCREENS.mkdirs();
        File file = new File(Host.SCREENS, name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A finger taps the middle of the window. */
    public static void tap(View window) {
        float[] at = middle(window);
        // Down and up share one time and no clock passes between them, so the window sees a tap
        // and no long press.
        long down = SystemClock.uptimeMillis();
        touch(window, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(window, down, MotionEvent.ACTION_UP, at[0], at[1]);
        Host.idle();
    }

    /** A finger rests on the middle of the window until a long press is seen, then lifts. */
    public static void longPress(View window) {
        float[] at = middle(window);
        long down = SystemClock.uptimeMillis();
        touch(window, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // 100 ms past the timeout, so the long-press check is surely due when the clock moves.
        Host.advance(ViewConfiguration.getLongPressTimeout() + 100);
        touch(window, down, MotionEvent.ACTION_UP, at[0], at[1]);
        Host.idle();
    }

    /** A finger takes the window by its middle, moves (dx, dy) on the screen in steps and lifts. */
    public static void drag(View window, int dx, int dy) {
        // 5 steps of 16 ms keep the finger down for 80 ms in all. slowDrag holds it for 10 x 100 =
        // 1000 ms.
        move(window, dx, dy, 5, 16);
    }

    /** As {@link #drag}, but the finger stays on the button longer than a long press takes. */
    public static void slowDrag(View window, int dx, int dy) {
        move(window, dx, dy, 10, 100);
    }

    private static void move(View window, int dx, int dy, int steps, long stepMillis) {
        float[] at = middle(window);
        long down = SystemClock.uptimeMillis();
        touch(window, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        for (int i = 1; i <= steps; i++) {
            Host.advance(stepMillis);
            // Integer steps truncate. For dx 7 over 5 steps the finger moves 1, 2, 4, 5, 7, and
            // the last step lands exactly on dx.
            touch(window, down, MotionEvent.ACTION_MOVE, at[0] + dx * i / steps, at[1] + dy * i / steps);
        }
        touch(window, down, MotionEvent.ACTION_UP, at[0] + dx, at[1] + dy);
        Host.idle();
    }

    /** The screen point at the middle of the window. */
    private static float[] middle(View window) {
        WindowManager.LayoutParams params = position(window);
        // For example, a window at x 100 and 60 wide has its middle at x 130.
        return new float[]{params.x + window.getWidth() / 2f, params.y + window.getHeight() / 2f};
    }

    /**
     * One touch event at a screen point: the window, wherever it sits now, sees it at its own
     * coordinates; the raw coordinates are the screen's.
     */
    private static void touch(View window, long downTime, int action, float rawX, float rawY) {
        // The position is read for every event, so once a drag moves the window, later events are
        // shifted by where it sits now.
        WindowManager.LayoutParams params = position(window);
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, rawX, rawY, 0);
        // A window at x 200 touched at raw x 230 sees local x 30.
        event.offsetLocation(-params.x, -params.y);
        window.dispatchTouchEvent(event);
        event.recycle();
    }
}
