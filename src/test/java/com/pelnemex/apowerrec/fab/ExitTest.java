package com.pelnemex.apowerrec.fab;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;

import com.pelnemex.apowerrec.host.FloatHost;
import com.pelnemex.apowerrec.host.Record;
import com.pelnemex.apowerrec.host.Host;
import com.pelnemex.apowerrec.service.FloatWindowService;
import com.pelnemex.recordmodule.service.RecordServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Leaving the app: a second back press within 2 s on the home screen, or the floating menu's
 * close item, stops a recording in progress, stops FloatWindowService (its windows go) and
 * finishes the activities. The run stops short of the process kill that follows (it would end
 * the JVM): the main looper is not let run that far.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Record.Scanner.class, Record.Muxer.class})
public class ExitTest {

    /** The device: storage, microphone, codecs and Android's binding of RecordService. */
    @Before
    public void device() throws IOException {
        // 1 GiB of storage for the device.
        Record.device(1024L * 1024 * 1024);
    }

    @After
    public void end() {
        // Undoes the device, so no service or recording carries over to the next test.
        Record.end();
    }

    private static void back(Activity activity) {
        // Both events are sent because the back action is taken on the key-up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs what the press posted, such as the toast, before the test checks.
        Host.idle();
    }

    @Test
    public void secondBackWithinTwoSecondsEndsTheApp() throws Exception {
        Activity home = FloatHost.home();
        back(home);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // the home screen reads the wall clock: the user really waits
        Thread.sleep(2100);
        // Clears the first toast so the next check sees only a new one.
        ShadowToast.reset();
        // Comes 2.1 s after the first press, outside the 2 s window, so it warns again.
        back(home);
        assertEquals("a slow second press only warns again", "Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // This press comes within 2 s of the previous one, so it exits.
        back(home);
        Record.system();
        assertTrue(home.isFinishing());
        assertNull(Record.service(FloatWindowService.class));
        assertTrue("the floating buttons are gone", FloatHost.overlays().isEmpty());
    }

    @Test
    public void secondBackStopsARecordingInProgress() throws Exception {
        Activity home = FloatHost.home();
        assertTrue("recording", FloatHost.startRecording(home, false));
        assertTrue("recording sends the app's screens away", home.isFinishing());
        // the user comes back through the recording notification
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The recording notification is posted with id 1030; its content intent reopens the app.
        Notification notification = shadowOf(nm).getNotification(1030);
        home = Host.start(shadowOf(notification.contentIntent).getSavedIntent());
        Record.system();

        assertTrue(RecordServiceManager.getInstance().isRecording());
        back(home);
        // Two quick presses exit even while recording.
        back(home);
        Record.system();
        assertNull(Record.service(FloatWindowService.class));
        // the process is killed 2 s later: the stop must be done before, the main looper running
        // no further than 1.5 s meanwhile
        assertTrue("the recording stopped", Record.until(
                () -> !RecordServiceManager.getInstance().isRecording(), 1500));
    }

    @Test
    public void closeItemEndsTheApp() throws Exception {
        Activity home = FloatHost.home();
        // A long press opens the menu that holds hide (4) and close (17).
        FloatHost.longPress(FloatHost.fab(9));
        Host.advance(400);
        FloatHost.tap(FloatHost.fab(17));
        Record.system();
        assertTrue(home.isFinishing());
        assertNull(Record.service(FloatWindowService.class));
        assertTrue("the floating buttons are gone", FloatHost.overlays().isEmpty());
    }
}
