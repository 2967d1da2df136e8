package com.pelnemex.apowerrec.intelli;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.host.Host;
import com.pelnemex.apowerrec.host.SettingsHost;
import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.model.Counter;
import com.pelnemex.apowerrec.service.IntelliRecordService;
import com.pelnemex.apowerrec.ui.fab.FabImageView;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordServiceManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
 * moves between apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IntelliRecordServiceTest {

    private static final String CHOSEN = "com.example.alpha";
    private static final String OTHER = "com.example.game";

    /** The Counter events the app posts on its bus, by count. */
    public static class Posted {
        public final List<Integer> counts = new ArrayList<>();

        @Subscribe
        public void onCounter(Counter counter) {
            counts.add(counter.count);
        }
    }

    private final Posted posted = new Posted();
    private SettingsHost.RecordProcess process;
    private IntelliRecordService service;
    private Activity home;

    @Before
    public void start() throws Exception {
        SettingsHost.mountStorage(1536L * 1024 * 1024);
        SettingsHost.installApp(CHOSEN, "alpha Chat");
        SettingsHost.installApp(OTHER, "Game Box");
        process = SettingsHost.RecordProcess.bindable();
        home = SettingsHost.launchHome();
        SettingManager.getInstance().setProtectList(Collections.singletonList(CHOSEN));
        SettingManager.getInstance().setOpenIntelliRecord(true);
        service = SettingsHost.enableIntelliService();
        EventBus.getDefault().register(posted);
    }

    @After
    public void close() {
        EventBus.getDefault().unregister(posted);
        SettingsHost.closeApp();
    }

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
        SettingsHost.windowChanged(service, CHOSEN);

        assertEquals(1, (int) posted.counts.get(0));
        assertEquals(Host.app().getString(R.string.toast_intellirecord_start), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(21), SettingsHost.floatingButtons());
        assertEquals(1, SettingManager.getInstance().getScreenType());
        // the app went on to record: it bound the record process
        assertTrue(Host.waitFor(() -> RecordServiceManager.getInstance().remoteService == process));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void landscapeScreenRecordsInLandscape() throws Exception {
        SettingsHost.windowChanged(service, CHOSEN);

        assertEquals(1, (int) posted.counts.get(0));
        assertEquals(2, SettingManager.getInstance().getScreenType());
    }

    @Test
    public void leavingPausesAndComingBackResumes() throws Exception {
        SettingsHost.windowChanged(service, CHOSEN);
        assertTrue(Host.waitFor(() -> RecordServiceManager.getInstance().remoteService == process));
        process.state = RecordState.RECORDING;
        ShadowToast.reset();

        SettingsHost.windowChanged(service, OTHER);
        assertEquals(RecordState.PAUSED, process.state);
        assertNull(intelliButton().getAnimation());
        Host.advance(4900);
        assertNull(ShadowToast.getLatestToast());
        Host.advance(100);
        assertEquals(Host.app().getString(R.string.toast_intellirecord_stop), ShadowToast.getTextOfLatestToast());

        posted.counts.clear();
        SettingsHost.windowChanged(service, CHOSEN);
        assertEquals(7, (int) posted.counts.get(0));
        assertEquals(RecordState.RECORDING, process.state);
        assertNotNull(intelliButton().getAnimation());
    }

    @Test
    public void recordingTheUserStartedIsNotPaused() throws Exception {
        home.findViewById(R.id.iv_recording_bg).performClick();
        home.findViewById(R.id.ll_record_v).performClick();
        assertTrue(Host.waitFor(() -> RecordServiceManager.getInstance().remoteService == process));
        process.state = RecordState.RECORDING;
        posted.counts.clear();

        SettingsHost.windowChanged(service, CHOSEN);
        SettingsHost.windowChanged(service, OTHER);

        assertEquals(Collections.emptyList(), posted.counts);
        assertEquals(0, process.pauses);
    }

    @Test
    public void systemUiAndVolumeWindowsAreIgnored() throws Exception {
        SettingsHost.windowChanged(service, CHOSEN);
        assertTrue(Host.waitFor(() -> RecordServiceManager.getInstance().remoteService == process));
        process.state = RecordState.RECORDING;

        SettingsHost.windowChanged(service, "com.android.systemui");
        SettingsHost.key(service, KeyEvent.KEYCODE_VOLUME_UP);
        SettingsHost.windowChanged(service, "com.example.volume");
        assertEquals(0, process.pauses);

        SettingsHost.windowChanged(service, OTHER);
        assertEquals(1, process.pauses);
    }

    @Test
    public void nothingIsRecordedWhenTheFeatureIsOff() throws Exception {
        SettingManager.getInstance().setOpenIntelliRecord(false);

        SettingsHost.windowChanged(service, CHOSEN);

        assertEquals(Collections.emptyList(), posted.counts);
        assertNull(intelliButton());
    }
}
