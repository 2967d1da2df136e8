package com.pelnemex.apowerrec.host;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;

import com.pelnemex.apowerrec.R;

import org.robolectric.shadows.ShadowNetworkInfo;


import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part for the update check and feedback jobs: a wifi connection, and waiting
 * for the app's background threads to hand their results to the main looper.
 */
public class VendorHost {

    /** The device is on wifi. */
    public static void wifiOn() {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected, type wifi, subtype 0, available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** From the home screen: the settings page, then its Feedback row; gives FeedbackActivity. */
    public static Activity openFeedback(Activity home) throws ClassNotFoundException {
        ViewPager pager = home.findViewById(R.id.vp_main);
        // Jumping without animation and idling makes sure the settings page's views exist before
        // the row is clicked.
        pager.setCurrentItem(1, false);
        Host.idle();
        home.findViewById(R.id.rl_feedback).performClick();
        Host.idle();
        // This is the activity the Feedback row started.
        return Host.next();
    }

    /** Forgets the activities the app started so far (e.g. LaunchActivity's permission screen). */
    public static void dropStartedActivities() {
        // Each call removes one queued start; once the queue is empty, a later peek sees only new
        // starts.
        while (shadowOf(Host.app()).getNextStartedActivity() != null) {
            // dropped
        }
    }

}
