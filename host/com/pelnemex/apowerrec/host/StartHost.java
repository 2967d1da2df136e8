package com.pelnemex.apowerrec.host;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.pelnemex.apowerrec.R;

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
        Activity launch = Host.launch();
        System.out.println("screen: " + launch.getClass().getSimpleName() + " -> " + Host.savePng(launch, "1-launch"));
        Host.grantRequests(launch);
        Host.advance(1500);
        Activity home = Host.next();
        if (home == null) {
            System.out.println("the app did not go on from " + launch.getClass().getSimpleName());
            return;
        }
        System.out.println("screen: " + home.getClass().getSimpleName() + " -> " + Host.savePng(home, "2-home-recordings"));
        ViewPager pager = home.findViewById(R.id.vp_main);
        if (pager != null) {
            pager.setCurrentItem(1, false);
            Host.idle();
            System.out.println("screen: " + home.getClass().getSimpleName() + " settings page -> " + Host.savePng(home, "3-home-settings"));
        }
    }
}
