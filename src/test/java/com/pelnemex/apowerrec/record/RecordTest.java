/*
 * Runs the recording flow the user starts from the home screen, with native graphics, the record
 * process, the capture dialog and a shadowed media scanner and muxer. home() brings the app to its
 * home screen with a chosen amount of free storage, then registers the test on EventBus so
 * ResultEvent codes collect in events in posting order. Helpers tap views and let the system and
 * looper run, read the notification with id 1030 by inflating its content view, and start or stop
 * a recording. Tests check the video format, notification texts, event order, file name and
 * length, and starts refused for permission, storage or capture.
 */
package com.pelnemex.apowerrec.record;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.host.Capture;
import com.pelnemex.apowerrec.host.Host;
import com.pelnemex.apowerrec.host.Record;
import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.model.ResultEvent;
import com.pelnemex.apowerrec.ui.activity.HomeActivity;
import com.pelnemex.recordmodule.ipc.IRecordService;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordService;
import com.pelnemex.recordmodule.service.RecordServiceManager;
import com.pelnemex.recordmodule.ui.MpHostActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen recording as the user does it from the home screen: record portrait, pause, resume and
 * stop, with or without sound; then the ways a start fails (permission, storage, capture denied).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Record.Scanner.class, Record.Muxer.class})
public class RecordTest {

    // 1 GiB of free storage, the amount given to the tests that expect no storage dialog.
    private static final long FREE = 1024L * 1024 * 1024;

    // A synchronized list, because onEvent may add to it on another thread while Record.until
    // conditions read it.
    private final List<Integer> events = Collections.synchronizedList(new ArrayList<>());

    @Subscribe
    public void onEvent(ResultEvent event) {
        events.add(event.code);
    }

    @After
    public void tearDown() {
        // Undoes the registration that home() made.
        EventBus.getDefault().unregister(this);
    }

    /** The user starts the app on a device with that much free storage and reaches home. */
    private Activity home(long freeBytes) throws Exception {
        Record.device(freeBytes);
        // The user grants what the launch screen asks for (permissions, then the overlay) until
        // the home screen stays, and leaves its first-use tips.
        Activity home = Host.launch();
        // Loops until the current activity is a HomeActivity that is not finishing. Each round
        // grants pending requests, advances 1500 ms and moves on to the next started app activity.
        while (!(home instanceof HomeActivity) || home.isFinishing()) {
            Host.grantRequests(home);
            Host.advance(1500);
            home = next();
        }
        // The loop body is empty: each call removes one started intent until none are left, so
        // next() later sees only new ones.
        while (shadowOf(Host.app()).getNextStartedActivity() != null) {
            // screens the home screen replaced
        }
        // Tips 2 and 4 are dismissed before registering, so events hold only codes posted after
        // home is ready.
        Record.system();
        tap(home, R.id.tv_tip2);
        tap(home, R.id.tv_tip4);
        EventBus.getDefault().register(this);
        return home;
    }

    /**
     * The next of the app's activities it started, now running; the system screens it opened
     * (the overlay settings) were answered where they were asked for.
     */
    private static Activity next() throws Exception {
        Intent intent;
        while ((intent = shadowOf(Host.app()).getNextStartedActivity()) != null) {
            // Intents without a component, such as system settings actions, are skipped. The first
            // one with a component is started as a running activity.
            if (intent.getComponent() != null) {
                return Host.start(intent);
            }
        }
        return null;
    }

    // After each click, the system is allowed to run and the looper advances 100 ms, so the
    // click's effects land before the next step.
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Record.system();
        Host.advance(100);
    }

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(1030);
    }

    private static String notificationText() {
        // The notification uses custom content views. Applying them inflates a view whose
        // recordState_textV holds the state text.
        View view = notification().contentView.apply(Host.app(), null);
        return ((TextView) view.findViewById(R.id.recordState_textV)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Set<String> recordings() {
        String[] names = new File(SettingManager.getInstance().getOutFolder()).list();
        // File.list returns null when the folder cannot be listed, which is treated as an empty
        // set.
        return names == null ? new HashSet<>() : new HashSet<>(Arrays.asList(names));
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is still showing, so a dismissed dialog does not
        // count.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.title_tv)).getText().toString() : null;
    }

    /** Taps record portrait and allows capture; returns once the recording has started. */
    private void startRecording(Activity home) throws Exception {
        tap(home, R.id.iv_start_record);
        tap(home, R.id.ll_record_v);
        // next() returns the capture activity the app opened, which is granted at once. The start
        // is confirmed by event code 1 within 10 s.
        Capture.grant(next());
        assertTrue("recording started", Record.until(() -> events.contains(1), 10000));
    }

    /** The user comes back to the app through its notification. */
    private static Activity openFromNotification() throws Exception {
        // Sending the notification's content intent reopens the app, and next() returns the
        // activity it started.
        notification().contentIntent.send();
        Record.system();
        return next();
    }

    /** Stops from the recording menu; returns the saved file once the app is back to idle. */
    private File stopRecording(Activity home) {
        // Opens the recording menu, then taps stop. Idle means event 9 was seen and the start
        // button is visible again. Exactly one file must have been scanned, and that file is
        // returned.
        tap(home, R.id.iv_recording_bg);
        tap(home, R.id.ll_stop);
        assertTrue("back to idle", Record.until(() -> events.contains(9)
                && home.findViewById(R.id.iv_start_record).getVisibility() == View.VISIBLE, 10000));
        assertEquals(1, Record.Scanner.scanned.size());
        return new File(Record.Scanner.scanned.get(0));
    }

    private static String content(File file) throws Exception {
        // Decoded as US-ASCII so the SCREEN and MIC byte patterns, decoded the same way, can be
        // searched as substrings.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }

    @Test
    public void recordsPausesResumesAndStops() throws Exception {
        Activity home = home(FREE);
        assertEquals("Ready to record", notificationText());

        startRecording(home);
        // Wall-clock marks taken at start, pause, resume and stop bound the length that is listed
        // later.
        long started = System.currentTimeMillis();
        assertTrue("the app's screens make way", home.isFinishing());
        MediaFormat video = Record.videoFormat;
        // The expected format for this 360x640 dp xhdpi screen is 480x852 at 24 fps and 5,000,000
        // bit/s.
        assertEquals(480, video.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(852, video.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(24, video.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(5000000, video.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals("Recording your screen", notificationText());

        home = openFromNotification();
        final Activity recordingHome = home;
        // Within 5 s the time must read 00:01 to 00:59, showing the timer runs.
        assertTrue("elapsed time shown", Record.until(() -> text(recordingHome, R.id.tv_recording_time).matches("00:(0[1-9]|[1-5][0-9])"), 5000));
        assertEquals(View.GONE, home.findViewById(R.id.iv_start_record).getVisibility());
        // what the record process answers over its binder while recording, then while paused
        IRecordService service = RecordServiceManager.getInstance().remoteService;
        assertTrue("recording supported", service.isSupported());
        // Saves a screenshot and prints where it went, for looking at by eye.
        System.out.println("screen: recording -> " + Host.savePng(home, "record-1-recording"));
        Record.run(2500);

        tap(home, R.id.iv_recording_bg);
        long paused = System.currentTimeMillis();
        // Pausing changes the notification text at once, while the button label and the record
        // process's state are waited for.
        tap(home, R.id.ll_resume_pause);
        assertEquals("Recording paused", notificationText());
        assertTrue("paused", Record.until(() -> "Resume".equals(text(recordingHome, R.id.tv_record_state))
                && RecordServiceManager.getInstance().getRecordState() == RecordState.PAUSED, 5000));
        assertTrue("the service says paused", service.isPaused());
        assertEquals(RecordState.PAUSED.ordinal(), service.getStatus());
        tap(home, R.id.iv_recording_bg);
        System.out.println("screen: paused, menu -> " + Host.savePng(home, "record-2-paused-menu"));
        Record.run(3000);
        long resumed = System.currentTimeMillis();
        tap(home, R.id.ll_resume_pause);
        assertEquals("Recording your screen", notificationText());
        assertTrue("resumed", Record.until(() -> "Pause".equals(text(recordingHome, R.id.tv_record_state))
                && RecordServiceManager.getInstance().getRecordState() == RecordState.RECORDING, 5000));
        Record.run(1500);

        long stopped = System.currentTimeMillis();
        File file = stopRecording(home);
        long ended = System.currentTimeMillis();
        List<Integer> order = new ArrayList<>(events);
        order.removeIf(code -> code == 11);
        // Code 11 is filtered out before comparing. Every other code must arrive in exactly this
        // order, from start to stop.
        assertEquals(Arrays.asList(-3, -1, 3, 1, 5, 7, 35, 17, 9), order);
        assertEquals("Ready to record", notificationText());
        // Saving the file starts a HomeActivity with the start button visible. Its list must reach
        // two items, the recording's row being read at position 1.
        Activity reopened = next();
        assertTrue("home opens when the file is saved", reopened instanceof HomeActivity);
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.iv_start_record).getVisibility());
        RecyclerView list = reopened.findViewById(R.id.rv_video);
        assertTrue("the recording is listed", Record.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 5000));
        System.out.println("screen: saved -> " + Host.savePng(reopened, "record-3-saved"));
        // The listed length (whole seconds) is the time recorded: the pause of 3 s or more is
        // left out, the time before it kept.
        String[] listed = ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_duration)).getText().toString().split(":");
        // Converts mm:ss to milliseconds: 00:07 gives 7000.
        long listedMs = Integer.parseInt(listed[0]) * 60000L + Integer.parseInt(listed[1]) * 1000L;
        // The length must be under the total wall time minus the 3 s pause, plus 500 ms of slack.
        // For example, 10 s from start to end must list under 7.5 s.
        assertTrue("pause left out: " + listedMs, listedMs < ended - started - 3000 + 500);
        // With 1 s allowed for rounding down to whole seconds, the length must cover the time
        // recorded before the pause plus the time after resuming.
        assertTrue("time before the pause kept: " + listedMs, listedMs + 1000 > paused - started + stopped - resumed);

        assertEquals(new File(SettingManager.getInstance().getOutFolder()).getCanonicalFile(), file.getParentFile().getCanonicalFile());
        // The file name must be ScreenRecord_, then a group of eight digits and a group of six
        // digits, then .mp4.
        assertTrue(file.getName(), file.getName().matches("ScreenRecord_\\d{8}_\\d{6}\\.mp4"));
        String bytes = content(file);
        assertTrue("video from the screen", bytes.contains(new String(Record.SCREEN, StandardCharsets.US_ASCII)));
        assertTrue("sound from the microphone", bytes.contains(new String(Record.MIC, StandardCharsets.US_ASCII)));
    }

    @Test
    public void micSwitchedOffRecordsVideoOnly() throws Exception {
        Activity home = home(FREE);
        // Opening settings and tapping the mic switch turns audio off, which SettingManager then
        // reports.
        tap(home, R.id.ll_setting);
        tap(home, R.id.iv_mic_switch);
        assertFalse(SettingManager.getInstance().isAddAudio());

        startRecording(home);
        Record.run(1000);
        // Stopped from the home screen reached through the notification, since starting made the
        // app's screens finish.
        File file = stopRecording(openFromNotification());

        String bytes = content(file);
        assertTrue("video from the screen", bytes.contains(new String(Record.SCREEN, StandardCharsets.US_ASCII)));
        assertFalse("no sound", bytes.contains(new String(Record.MIC, StandardCharsets.US_ASCII)));
    }

    @Test
    public void missingPermissionShowsDialogAndOpensAppSettings() throws Exception {
        Activity home = home(FREE);
        // the user took the microphone permission back in the system settings
        shadowOf(Host.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);

        // The start ends with the permission dialog and event 53 alone, and no RecordService is
        // bound.
        tap(home, R.id.iv_start_record);
        tap(home, R.id.ll_record_v);
        assertEquals("Permission needed", dialogTitle());
        assertEquals(Collections.singletonList(53), events);
        assertNull("no recording service bound", Record.service(RecordService.class));

        // Confirming the dialog opens the app-details system settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn).performClick();
        Intent settings = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    @Test
    public void storageTooLowRefusesToRecord() throws Exception {
        // With 40 MiB free the start is refused outright. The dialog has no way forward, no file
        // is written and no service is bound.
        Activity home = home(40L * 1024 * 1024);
        Set<String> before = recordings();

        tap(home, R.id.iv_start_record);
        tap(home, R.id.ll_record_v);
        assertEquals("Not enough storage", dialogTitle());
        assertEquals("Storage space is too low to record. Free up some space first.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_tv)).getText().toString());
        assertEquals(Collections.singletonList(53), events);
        assertEquals(before, recordings());
        assertNull("no recording service bound", Record.service(RecordService.class));
    }

    @Test
    public void lowStorageWarnsAndRecordsWhenTheUserGoesOn() throws Exception {
        // With 100 MiB free the same dialog appears, but confirming it goes on to the capture
        // request.
        Activity home = home(100L * 1024 * 1024);

        tap(home, R.id.iv_start_record);
        tap(home, R.id.ll_record_v);
        assertEquals("Not enough storage", dialogTitle());
        assertNull("no recording service bound yet", Record.service(RecordService.class));

        ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn).performClick();
        Record.system();
        Activity capture = next();
        assertTrue("capture asked for", capture instanceof MpHostActivity);
    }

    @Test
    public void captureDeniedRemovesTheFileAndStaysIdle() throws Exception {
        Activity home = home(FREE);
        Set<String> before = recordings();

        tap(home, R.id.iv_start_record);
        tap(home, R.id.ll_record_v);
        // The output file is created as soon as record is tapped, before capture is answered.
        // Denying capture then removes it.
        assertEquals("the empty file is made first", before.size() + 1, recordings().size());
        Capture.deny(next());
        Record.run(1000);

        // A denied capture shows the toast and posts event 53, never 1. The app stays idle, with
        // the start button back and the notification reading Ready to record.
        assertEquals("Screen capture permission was not granted", ShadowToast.getTextOfLatestToast());
        assertEquals(before, recordings());
        assertTrue(events.contains(53));
        assertFalse(events.contains(1));
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_start_record).getVisibility());
        assertEquals("Ready to record", notificationText());
    }
}
