package com.pelnemex.apowerrec.host;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IDisplayManager;
import android.hardware.display.VirtualDisplayConfig;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Surface;
import android.view.View;

import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's screen-capture dialog. The activity asked for it with
 * MediaProjectionManager.createScreenCaptureIntent(); the user answers, and the result goes back
 * to the activity as Android gives it: allowed, with a projection token under
 * MediaProjectionManager.EXTRA_MEDIA_PROJECTION, or cancelled.
 * Once allowed, the system mirrors the screen onto the surface of each virtual display the app
 * makes with the projection (drawScreen draws one frame).
 */
public class Capture {

    /** MediaProjection.MEDIA_PROJECTION_REQUIRES_CALLBACK: Android enables it for apps that target after 14. */
    private static final long REQUIRES_CALLBACK = 269849258L;

    /** The surface the display service was given for each virtual display still alive. */
    private static final Map<Object, Surface> surfaces = new LinkedHashMap<>();

    /** The user allows capture. */
    public static void grant(Activity activity) {
        // This runs before the result reaches the activity, because the app may make its virtual
        // display as soon as it holds the token. A display made before the wrapping has no surface
        // in the map, so drawScreen never draws to it.
        watchDisplays();
        // Android enables this change by the app's target SDK; Robolectric enables it for all.
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long change) {
                // Robolectric leaves every change enabled. This keeps all of them enabled except
                // the callback requirement, which is on only when the app targets an SDK above 34.
                return change != REQUIRES_CALLBACK || Host.app().getApplicationInfo().targetSdkVersion > 34;
            }
        });
        // The activity must have asked for the dialog already. With no pending request this is
        // null and the next line fails.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Bundle extras = new Bundle();
        // A new binder for each grant, so each granted projection keeps its own callback list.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Token());
        Intent data = new Intent().putExtras(extras);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        // Lets the activity's result handling, and whatever it posts, run before the caller goes
        // on.
        Host.idle();
    }

    /** The user cancels the dialog. */
    public static void deny(Activity activity) {
        // Same precondition as grant. A cancelled dialog returns RESULT_CANCELED with no data.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        Host.idle();
    }

    /**
     * The system composes one frame of what the screen shows and mirrors it onto each capture
     * surface, scaled to it; gives the frame.
     */
    public static Bitmap drawScreen(View screen) {
        // The view must be laid out, because Bitmap.createBitmap rejects a zero width or height.
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas composer = new Canvas(frame);
        // White under the views, so parts the views leave transparent come out white in the frame.
        composer.drawColor(Color.WHITE);
        screen.draw(composer);
        // Each surface gets the whole frame stretched to its own size, and the aspect ratio is not
        // kept. A 1080x1920 frame on a 540x960 surface is halved each way.
        for (Surface surface : surfaces.values()) {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            surface.unlockCanvasAndPost(canvas);
        }
        return frame;
    }

    /**
     * Keeps the surface each virtual display is made with, as the display service does;
     * Robolectric's display service makes the display but drops its surface.
     */
    private static void watchDisplays() {
        try {
            DisplayManagerGlobal global = DisplayManagerGlobal.getInstance();
            // This private framework field is read by name. If the name is not found, the
            // reflective error surfaces as an IllegalStateException.
            Field field = DisplayManagerGlobal.class.getDeclaredField("mDm");
            field.setAccessible(true);
            IDisplayManager service = (IDisplayManager) field.get(global);
            // If the service is already wrapped, a later grant keeps the same proxy and the
            // surfaces it recorded, instead of wrapping the proxy again.
            if (Proxy.isProxyClass(service.getClass()) && Proxy.getInvocationHandler(service) instanceof Displays) {
                return;
            }
            // A fresh wrap means a new display service, so surfaces recorded for the old one are
            // dropped.
            surfaces.clear();
            field.set(global, Proxy.newProxyInstance(IDisplayManager.class.getClassLoader(),
                    new Class<?>[]{IDisplayManager.class}, new Displays(service)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Displays implements InvocationHandler {
        private final IDisplayManager service;

        Displays(IDisplayManager service) {
            this.service = service;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            // The argument these calls pass to identify the display (second here, first in the
            // other two) is the map key. A display made without a surface is recorded only once
            // setVirtualDisplaySurface gives it one.
            if (name.equals("createVirtualDisplay") && ((VirtualDisplayConfig) args[0]).getSurface() != null) {
                surfaces.put(args[1], ((VirtualDisplayConfig) args[0]).getSurface());
            } else if (name.equals("setVirtualDisplaySurface")) {
                surfaces.put(args[0], (Surface) args[1]);
            } else if (name.equals("releaseVirtualDisplay")) {
                surfaces.remove(args[0]);
            }
            try {
                // Every call, recorded or not, still reaches the real service.
                return method.invoke(service, args);
            } catch (InvocationTargetException e) {
                // Unwrapped, so the caller sees the service's own exception rather than a
                // reflection wrapper.
                throw e.getCause();
            }
        }
    }

    /**
     * The system's side of one granted projection: it may mirror the screen, and when it is
     * stopped it tells the callbacks the app's MediaProjection registered, as the system does.
     */
    static class Token extends IMediaProjection.Stub {
        private final List<IMediaProjectionCallback> callbacks = new ArrayList<>();

        /**
         * start and registerCallback both add to the list. A callback given to both is told twice
         * on stop.
         */
        @Override public void start(IMediaProjectionCallback callback) { callbacks.add(callback); }

        @Override public void stop() throws RemoteException {
            // This walks a copy, so a callback that unregisters itself in onStop does not disturb
            // the loop. After stop the list is empty, so a second stop tells no one.
            for (IMediaProjectionCallback callback : new ArrayList<>(callbacks)) {
                callback.onStop();
            }
            callbacks.clear();
        }

        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        /**
         * Flags pass through unchanged.
         */
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) { callbacks.add(callback); }
        @Override public void unregisterCallback(IMediaProjectionCallback callback) { callbacks.remove(callback); }
        @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) { }
        @Override public void setTaskId(int taskId) { }
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int displayId) { }
    }
}
