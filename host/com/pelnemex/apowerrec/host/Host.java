package com.pelnemex.apowerrec.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.pelnemex.apowerrec.ui.activity.LaunchActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android side of the host: Robolectric plays the system and the user. It starts the app
 * from the manifest's launcher entry, answers what the app asks of the system (permission
 * dialogs, the overlay settings screen) as a user who grants it, starts the activities the app
 * itself starts, and saves what a screen shows as a PNG.
 */
public class Host {

    /** Where the PNGs of the screens go. */
    public static final File SCREENS = new File("target/screens");

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The device's primary volume, mounted as a device has it from boot on: the folder
     * EXTERNAL_STORAGE names (set for the JVM by the build), which also holds the apps' external
     * files folders.
     */
    public static File mountStorage() throws IOException {
        // EXTERNAL_STORAGE must be set, or new File(null) throws. The canonical form gives the
        // folder one path however the variable spells it.
        File sdcard = new File(System.getenv("EXTERNAL_STORAGE")).getCanonicalFile();
        sdcard.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath());
        // There is no setter for the external files folder, so this private field of
        // ShadowEnvironment is set by name.
        ReflectionHelpers.setStaticField(ShadowEnvironment.class, "EXTERNAL_FILES_DIR", sdcard.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return sdcard;
    }

    /** Starts the activity the launcher would start for this package, on a mounted volume. */
    public static Activity launch() throws ClassNotFoundException, IOException {
        mountStorage();
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(launcher);
    }

    /** Creates, starts and resumes the activity an intent names, as Android does. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        // The intent must name a component, or this fails on null.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        // setup takes the activity through create, start, resume and visible, as a launch does.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs the main looper until the condition holds (the app's worker threads post their
     * results to it), for at most 20 s of real time.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, because the worker threads run on real time, not looper
        // time.
        long end = System.currentTimeMillis() + 20000;
        idle();
        // The condition is checked before the deadline, so a condition that holds at the last
        // check still counts as true.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
            idle();
        }
        return true;
    }

    /** Runs what is due on the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper, running what falls due. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The user grants every permission the activity asked for in its dialog, and the result
     * goes back to it; the overlay settings screen, if the activity opened it, is answered the
     * same way.
     */
    public static void grantRequests(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null) {
            // The grant reaches the app's permission state before the callback, so checks inside
            // onRequestPermissionsResult see it granted.
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            // Only the most recent request is answered, and the call is made directly rather than
            // posted.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // This takes the pending for-result start off the queue, whether or not it is the overlay
        // screen.
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        if (forResult != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(forResult.intent.getAction())) {
            ShadowSettings.setCanDrawOverlays(true);
            shadow.receiveResult(forResult.intent, Activity.RESULT_OK, null);
        }
        idle();
    }

    /**
     * The next activity of this app that the app started, now running, or null when it started
     * none; system screens it started on the way (the permission dialog) are passed over.
     */
    public static Activity next() throws ClassNotFoundException {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent == null ? null : start(intent);
    }

    /**
     * One step of the app's start as the user goes through it: on the launch screen the user
     * grants what it asks for and waits out its splash; gives the next screen the app opens, or
     * null when it opens none.
     */
    public static Activity step(Activity activity) throws ClassNotFoundException {
        if (activity instanceof LaunchActivity) {
            grantRequests(activity);
            // 1500 ms of looper time lets the splash run out.
            advance(1500);
        }
        return next();
    }

    /**
     * From the launcher to the running home screen, following the app's own screens: home sends
     * the user back to the launch screen while the overlay grant is missing.
     */
    public static Activity openHome() throws ClassNotFoundException, IOException {
        Activity activity = launch();
        // Finishing activities and launch screens are stepped past. The loop stops at null or at
        // the first live screen that is not the launch screen.
        while (activity != null && (activity.isFinishing() || activity instanceof LaunchActivity)) {
            activity = step(activity);
        }
        // what the app started on the way (the overlay settings screen) is done with
        while (shadowOf(app()).getNextStartedActivity() != null) {
        }
        return activity;
    }

    /** Draws the activity's window into a PNG named after it and gives the file. */
    public static File savePng(Activity activity, String name) throws IOException {
        return savePng(activity.getWindow().getDecorView(), name);
    }

    public static File savePng(View view, String name) throws IOException {
        SCREENS.mkdirs();
        // An unlaid view has zero size, which createBitmap rejects. Such a view gives a 1x1 white
        // PNG.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        File file = new File(SCREENS, name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
