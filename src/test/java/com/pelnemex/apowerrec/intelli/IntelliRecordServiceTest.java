/*
 * Checks how IntelliRecordService reacts to window changes and key events, with the app running
 * from its home screen, one app chosen and the feature on. Each test sends windowChanged calls for
 * package names, then reads what follows. That includes the Counter counts posted on EventBus
 * (gathered by Posted), toasts, floating buttons, the screen type saved in SettingManager, and the
 * recorder state RecordServiceManager reports from the record process. Recordings go through the
 * capture dialog, which allowCapture grants. close() stops any recording left running, so each
 * test meets an idle recorder.
 */
package com.pelnemex.apowerrec.intelli;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.host.Capture;
import com.pelnemex.apowerrec.host.FloatHost;
import com.pelnemex.apowerrec.host.Host;
import com.pelnemex.apowerrec.host.Record;
import com.pelnemex.apowerrec.host.SettingsHost;
import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.model.Counter;
import com.pelnemex.apowerrec.service.IntelliRecordService;
import com.pelnemex.apowerrec.ui.fab.FabImageView;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordServiceManager;
import com.pelnemex.recordmodule.ui.MpHostActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * IntelliRecordService's rules, with the app started and running, apps chosen and the feature
 * on, the service enabled by the user, and Android sending it the window changes as the user
 * moves between apps. The recordings are real: the app binds RecordService in its record
 * process and the user allows the screen capture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Record.Scanner.class, Record.Muxer.class})
public class IntelliRecordServiceTest {

    // Windows of CHOSEN start recordings; OTHER is installed but not chosen.
    private static final String CHOSEN = "com.example.alpha";
    private static final String OTHER = "com.example.game";

    /** The Counter events the app posts on its bus, by count. */
    public static class Posted {
        /**
         * A synchronized list, because posting threads add to it while the test reads it.
         */
        public final List<Integer> counts = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void onCounter(Counter counter) {
            counts.add(counter.count);
        }
    }

    private final Posted posted = new Posted();
    private IntelliRecordService service;
    private Activity home;

    @Before
    public void start() throws Exception {
        Record.device(1536L * 1024 * 1024);
        SettingsHost.installApp(CHOSEN, "alpha Chat");
        SettingsHost.installApp(OTHER, "Game Box");
        home = FloatHost.home();
        // The first-use tips are not shown on every start. When tip 2 is shown, tapping it and
        // then tip 4 dismisses them so they do not cover the controls.
        View tip = home.findViewById(R.id.tv_tip2);
        if (tip.isShown()) {
            tip.performClick();
            home.findViewById(R.id.tv_tip4).performClick();
        }
        // Set after home is open, so the service enabled next sees one chosen app with the feature
        // on.
        SettingManager.getInstance().setProtectList(Collections.singletonList(CHOSEN));
        SettingManager.getInstance().setOpenIntelliRecord(true);
        service = SettingsHost.enableIntelliService();
        // Registered last, so counts posted during setup are not collected.
        EventBus.getDefault().register(posted);
    }

    /**
     * The user stops a recording still going, as the app's stop does, and it is saved: the next
     * run (in this JVM, where the record process's state stays) starts from an idle recorder.
     */
    @After
    public void close() {
        if (state() == RecordState.RECORDING || state() == RecordState.PAUSED) {
            Counter stop = new Counter();
            // Posting a Counter with count 9 ends the recording. The wait needs both the IDLE
            // state and a scanned file, so the file is saved before the next test starts.
            stop.count = 9;
            EventBus.getDefault().post(stop);
            assertTrue("saved", Record.until(() -> state() == RecordState.IDLE && !Record.Scanner.scanned.isEmpty(), 10000));
            // LogicManager's stop thread goes on (buttons, the service's stop, a second's wait)
            Record.run(2000);
        }
        EventBus.getDefault().unregister(posted);
        // These clean-up steps run whether or not anything was recording.
        Record.end();
        SettingsHost.closeApp();
    }

    private static RecordState state() {
        return RecordServiceManager.getInstance().getRecordState();
    }

    /**
     * Waits, without moving the main looper's clock, until the record process's handler thread
     * has the recording in that state.
     */
    private static boolean becomes(RecordState expected) throws InterruptedException {
        // Polls every 10 ms on wall-clock time for up to 5 s. On timeout it returns false rather
        // than failing, so the caller's assert message names the state that was missed.
        long end = System.currentTimeMillis() + 5000;
        while (state() != expected) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** The capture dialog the app opened is answered: the user allows it; the recording runs. */
    private static void allowCapture() throws Exception {
        // Lets the app's pending start requests run, so the capture activity it opened comes out
        // of Host.next().
        Record.system();
        Activity capture = Host.next();
        assertTrue("capture asked for", capture instanceof MpHostActivity);
        Capture.grant(capture);
        assertTrue("recording", Record.until(() -> state() == RecordState.RECORDING, 10000));
    }

    // Searches the attached windows for one whose first child is a FabImageView of type 21, the
    // type floatingButtons reports after the chosen app opens. Returns null when no such window
    // exists.
    private static FabImageView intelliButton() {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window instanceof ViewGroup && ((ViewGroup) window).getChildAt(0) instanceof FabImageView
                    && ((FabImageView) ((ViewGroup) window).getChildAt(0)).getType() == 21) {
                return (FabImageView) ((ViewGroup) window).getChildAt(0);
            }
        }
        return null;
    }

    @Test
    public void chosenAppInFrontStartsRecording() throws Exception {
        // A window of the chosen app posts count 1 first, shows the start toast, leaves only the
        // type-21 floating button, and saves screen type 1 in this portrait layout.
        SettingsHost.windowChanged(service, CHOSEN);

        assertEquals(1, (int) posted.counts.get(0));
        assertEquals(Host.app().getString(R.string.toast_intellirecord_start), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(21), SettingsHost.floatingButtons());
        assertEquals(1, SettingManager.getInstance().getScreenType());
        // the app went on to record in its record process
        allowCapture();
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void landscapeScreenRecordsInLandscape() throws Exception {
        // The same window in a landscape configuration saves screen type 2 instead of 1.
        SettingsHost.windowChanged(service, CHOSEN);

        assertEquals(1, (int) posted.counts.get(0));
        assertEquals(2, SettingManager.getInstance().getScreenType());
        allowCapture();
    }

    @Test
    public void leavingPausesAndComingBackResumes() throws Exception {
        SettingsHost.windowChanged(service, CHOSEN);
        allowCapture();
        // Toasts are cleared so the later checks see only toasts caused by leaving.
        ShadowToast.reset();

        // Leaving for an app not chosen pauses the recording and stops the button's animation. The
        // stop toast appears only after 5000 ms of looper time: none at 4900, one at 5000.
        SettingsHost.windowChanged(service, OTHER);
        assertTrue("paused", becomes(RecordState.PAUSED));
        assertNull(intelliButton().getAnimation());
        Host.advance(4900);
        assertNull(ShadowToast.getLatestToast());
        Host.advance(100);
        assertEquals(Host.app().getString(R.string.toast_intellirecord_stop), ShadowToast.getTextOfLatestToast());

        posted.counts.clear();
        // Coming back to the chosen app posts count 7, the recording resumes, and the button
        // animates again.
        SettingsHost.windowChanged(service, CHOSEN);
        assertEquals(7, (int) posted.counts.get(0));
        assertTrue("resumed", Record.until(() -> state() == RecordState.RECORDING, 5000));
        assertNotNull(intelliButton().getAnimation());
    }

    @Test
    public void recordingTheUserStartedIsNotPaused() throws Exception {
        // The user starts a recording from the home screen, taking the portrait option.
        home.findViewById(R.id.iv_start_record).performClick();
        Record.system();
        Host.advance(100);
        home.findViewById(R.id.ll_record_v).performClick();
        allowCapture();
        // Cleared after the start, so only counts caused by the window changes are checked.
        posted.counts.clear();

        SettingsHost.windowChanged(service, CHOSEN);
        SettingsHost.windowChanged(service, OTHER);
        // Gives the record process 300 ms to react before the empty list and the RECORDING state
        // are checked.
        Record.run(300);

        assertEquals(Collections.emptyList(), posted.counts);
        assertEquals(RecordState.RECORDING, state());
    }

    @Test
    public void systemUiAndVolumeWindowsAreIgnored() throws Exception {
        SettingsHost.windowChanged(service, CHOSEN);
        allowCapture();

        // The system UI window, a volume-up key and a window from a package named volume all leave
        // the recording running.
        SettingsHost.windowChanged(service, "com.android.systemui");
        SettingsHost.key(service, KeyEvent.KEYCODE_VOLUME_UP);
        SettingsHost.windowChanged(service, "com.example.volume");
        Record.run(300);
        assertEquals(RecordState.RECORDING, state());

        // A change to OTHER afterward still pauses it, which shows the service kept reacting.
        SettingsHost.windowChanged(service, OTHER);
        assertTrue("paused", becomes(RecordState.PAUSED));
    }

    @Test
    public void nothingIsRecordedWhenTheFeatureIsOff() throws Exception {
        // The feature is switched off after the service was enabled. The chosen app's window then
        // posts nothing, adds no button and asks for no capture, and the recorder stays IDLE.
        SettingManager.getInstance().setOpenIntelliRecord(false);

        SettingsHost.windowChanged(service, CHOSEN);
        Record.system();

        assertEquals(Collections.emptyList(), posted.counts);
        assertNull(intelliButton());
        assertNull("no capture asked for", Host.next());
        assertEquals(RecordState.IDLE, state());
    }
}
