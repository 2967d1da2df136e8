package com.pelnemex.apowerrec.host;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's screen-capture dialog. The activity asked for it with
 * MediaProjectionManager.createScreenCaptureIntent(); the user answers, and the result goes back
 * to the activity as Android gives it: allowed, with a projection token under
 * MediaProjectionManager.EXTRA_MEDIA_PROJECTION, or cancelled.
 */
public class Capture {

    /** The user allows capture. */
    public static void grant(Activity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Token());
        Intent data = new Intent().putExtras(extras);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        Host.idle();
    }

    /** The user cancels the dialog. */
    public static void deny(Activity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        Host.idle();
    }

    /**
     * The system's side of one granted projection: it may mirror the screen, and when it is
     * stopped it tells the callbacks the app's MediaProjection registered, as the system does.
     */
    static class Token extends IMediaProjection.Stub {
        private final List<IMediaProjectionCallback> callbacks = new ArrayList<>();

        @Override public void start(IMediaProjectionCallback callback) { callbacks.add(callback); }

        @Override public void stop() throws RemoteException {
            for (IMediaProjectionCallback callback : new ArrayList<>(callbacks)) {
                callback.onStop();
            }
            callbacks.clear();
        }

        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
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
