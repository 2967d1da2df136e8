package com.pelnemex.apowerrec.host;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.view.ViewPager;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.ui.activity.LaunchActivity;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part for the update check and feedback jobs: a mounted primary volume (the one
 * EXTERNAL_STORAGE names, as on a device) holding the app's external folders, a wifi connection,
 * and waiting for the app's background threads to hand their results to the main looper.
 */
public class VendorHost {

    /** The primary volume: EXTERNAL_STORAGE (pom surefire env), else target/sdcard. */
    public static File sdcard() {
        String env = System.getenv("EXTERNAL_STORAGE");
        return new File(env != null ? env : "target/sdcard").getAbsoluteFile();
    }

    /**
     * Mounts the primary volume; call it before the user grants storage in LaunchActivity, which
     * then places the app's folders (logs, downloads) on it.
     */
    public static void mountStorage() {
        File sdcard = sdcard();
        sdcard.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath());
    }

    /** The device is on wifi. */
    public static void wifiOn() {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Launcher -> LaunchActivity; the user grants whatever the app asks for (permissions, then
     * the overlay screen when HomeActivity sends them back for it) until a live HomeActivity runs.
     */
    public static Activity openHome() throws ClassNotFoundException {
        Activity activity = Host.launch();
        for (int round = 0; round < 5 && activity != null; round++) {
            if (!activity.isFinishing() && !(activity instanceof LaunchActivity)) {
                return activity;
            }
            if (activity instanceof LaunchActivity) {
                Host.grantRequests(activity);
                Host.advance(1500);
            }
            activity = Host.next();
        }
        return activity;
    }

    /** From the home screen: the settings page, then its Feedback row; gives FeedbackActivity. */
    public static Activity openFeedback(Activity home) throws ClassNotFoundException {
        ViewPager pager = home.findViewById(R.id.vp_main);
        pager.setCurrentItem(1, false);
        Host.idle();
        home.findViewById(R.id.rl_feedback).performClick();
        Host.idle();
        return Host.next();
    }

    /** Forgets the activities the app started so far (e.g. LaunchActivity's permission screen). */
    public static void dropStartedActivities() {
        while (shadowOf(Host.app()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /**
     * Runs the main looper until done is true (background threads post their results to it),
     * for at most 10 s of real time.
     */
    public static boolean await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Host.idle();
            if (done.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
