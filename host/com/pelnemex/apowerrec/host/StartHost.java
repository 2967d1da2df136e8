package com.pelnemex.apowerrec.host;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.ui.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric as a user would: the launcher opens LaunchActivity, the user
 * grants what it asks for, and the app goes on to HomeActivity by its own code. A PNG of each
 * screen it reaches is saved and its path printed.
 * Run: mvn -B -q test -Dtest=StartHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartHost {

    @Test
    public void start() throws Exception {
        Activity activity = Host.launch();
        Activity home = null;
        // Numbering from 1 keeps the PNG names in screen order; a null activity from step ends the
        // loop.
        for (int screen = 1; activity != null; screen++) {
            String name = activity.getClass().getSimpleName();
            System.out.println("screen: " + name + (activity.isFinishing() ? " (closing)" : "")
                    + " -> " + Host.savePng(activity, screen + "-" + name));
            // The first screen that stays open and is not LaunchActivity is taken as the home
            // screen.
            if (!activity.isFinishing() && !(activity instanceof LaunchActivity)) {
                home = activity;
                break;
            }
            activity = Host.step(activity);
        }
        if (home == null) {
            System.out.println("the app did not reach its home screen");
            return;
        }
        ViewPager pager = home.findViewById(R.id.vp_main);
        // Page 1 is the settings page; false skips the smooth scroll, so there is no animation
        // left to wait for.
        pager.setCurrentItem(1, false);
        // Idling lets the page lay out before the PNG is taken.
        Host.idle();
        System.out.println("screen: " + home.getClass().getSimpleName() + " settings page -> " + Host.savePng(home, "settings"));
    }
}
