/*
 * Runs the screenshot feature end to end with Robolectric and native graphics. startApp clears the
 * output folder, sets free space, launches the app and answers its requests, takes the home
 * activity and starts FloatWindowService from the intent the app queued. It then registers an
 * EventBus subscriber that records each ResultEvent code. Each test taps the floating button with
 * tapShotButton, answers the capture prompt through Capture and advances the clock. It then checks
 * the folder, the toast, the last event code and the preview window. stopApp unregisters the
 * subscriber and destroys the service after each test.
 */
package com.pelnemex.apowerrec.screenshot;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.host.Capture;
import com.pelnemex.apowerrec.host.Host;
import com.pelnemex.apowerrec.host.ShotHost;
import com.pelnemex.apowerrec.model.ResultEvent;
import com.pelnemex.apowerrec.service.FloatWindowService;
import com.pelnemex.apowerrec.ui.fab.FabImageView;
import com.pelnemex.apowerrec.ui.view.MpHostActivityForShot;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screenshot job: the user taps the floating screenshot button, Android asks whether the app
 * may capture the screen, and the app draws the screen into a PNG under DCIM/ApowerREC.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = ShotHost.App.class,
        shadows = {ShotHost.Queue.class, ShotHost.Frame.class})
public class ScreenshotTest {

    // The folder is under ShotHost's storage root. startApp empties it, and shotFiles counts what
    // is in it.
    private final File shots = new File(ShotHost.storage(), "DCIM/ApowerREC");
    // Codes are kept in the order they arrive, so index 0 is the first event after setup and the
    // last index is the latest.
    private final Events events = new Events();
    // The controller is kept so that stopApp can destroy the same service instance it started.
    private ServiceController<FloatWindowService> service;
    private Activity home;

    // The class and its handler are public because EventBus finds and calls @Subscribe methods by
    // reflection.
    public static class Events {
        final List<Integer> codes = new ArrayList<>();

        @Subscribe
        public void on(ResultEvent event) {
            // The list only grows during a test, so checks for the latest event must read the last
            // element, not a fixed index.
            codes.add(event.code);
        }
    }

    @Before
    public void startApp() throws Exception {
        // listFiles returns null while the folder does not exist, which is why the loop condition
        // checks for null before it reads the length.
        File[] old = shots.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        // 1L << 30 is 1073741824 bytes (1 GiB). This is far above the 20 MiB and 5 MiB that the
        // low-space tests set in its place.
        ShotHost.freeSpace(1L << 30);
        Activity launch = Host.launch();
        Host.grantRequests(launch);
        Host.advance(1500);
        // Host.advance(1500) gives the launch screen time to hand over, so Host.next returns the
        // home activity that follows it.
        home = Host.next();
        // getNextStartedActivity removes one queued intent per call, so the empty loop drains the
        // queue. Later lookups then see only what the test causes.
        while (shadowOf(Host.app()).getNextStartedActivity() != null) {
            // what the launch left behind, already answered
        }
        // Android starts the service the home screen asked for; it shows the floating buttons.
        service = Robolectric.buildService(FloatWindowService.class, shadowOf(Host.app()).getNextStartedService())
                .create().startCommand(0, 1);
        // Posted work runs here, so the floating button windows exist before a test searches for
        // them.
        Host.idle();
        // Registration comes after launch and service start, so codes collects only what arrives
        // from the test body on.
        EventBus.getDefault().register(events);
    }

    /** The app's singletons outlive a test here; the stopped service takes them off EventBus. */
    @After
    public void stopApp() {
        EventBus.getDefault().unregister(events);
        service.destroy();
    }

    /** The user taps the floating screenshot button; Android opens the activity that asks for capture. */
    private MpHostActivityForShot tapShotButton() throws Exception {
        // The scan looks at every window for a ViewGroup whose first child is a FabImageView of
        // type 19. If several match, the last one in the window list is used.
        FabImageView button = null;
        for (View window : windows()) {
            if (window instanceof ViewGroup && ((ViewGroup) window).getChildAt(0) instanceof FabImageView
                    && ((FabImageView) ((ViewGroup) window).getChildAt(0)).getType() == 19) {
                button = (FabImageView) ((ViewGroup) window).getChildAt(0);
            }
        }
        assertNotNull("the floating screenshot button is shown", button);
        // Both events share one down time, and the UP comes 60 ms after the DOWN at the same point
        // (10, 10), so together they make a short tap rather than a drag.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 10, 10, 0));
        // The 400 ms advance lets the tap's posted work start the capture-asking activity. When a
        // space dialog shows instead, Host.next yields null, and the low-space tests assert
        // exactly that.
        Host.advance(400);
        return (MpHostActivityForShot) Host.next();
    }

    private int shotFiles() {
        File[] files = shots.listFiles();
        // A folder that does not exist counts as 0 files rather than throwing.
        return files == null ? 0 : files.length;
    }

    private List<View> windows() {
        // Every view the app added through its WindowManager is read back from Robolectric's
        // window manager. The floating buttons and the preview are each a window of their own.
        return ((ShadowWindowManagerImpl) Shadow.extract(Host.app().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The screenshot preview's window, or null. */
    private ImageView preview() {
        for (View window : windows()) {
            // The first window that is itself an ImageView is taken as the preview. The floating
            // buttons are wrapped in a ViewGroup, so they never match here.
            if (window instanceof ImageView) {
                return (ImageView) window;
            }
        }
        return null;
    }

    @Test
    public void screenshotOfTheScreenIsSavedAsPng() throws Exception {
        MpHostActivityForShot asking = tapShotButton();
        // Granting the request lets the shot go ahead. The hide event must be the very first code
        // recorded after setup.
        Capture.grant(asking);
        assertEquals("the floating buttons hide while shooting", 41, (int) events.codes.get(0));

        // The home decor view is drawn, and the bitmap returned is the reference that the saved
        // PNG must equal pixel for pixel.
        Bitmap shown = Capture.drawScreen(home.getWindow().getDecorView());
        // Half a second lets the save, the media scan and the toast run.
        Host.advance(500);

        File[] files = shots.listFiles();
        assertEquals(1, files.length);
        // The file name must be exactly 13 digits followed by .png.
        assertTrue(files[0].getName().matches("\\d{13}\\.png"));
        byte[] bytes = java.nio.file.Files.readAllBytes(files[0].toPath());
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertNotNull("a PNG was written", png);
        assertTrue("the PNG holds the screen's pixels", png.sameAs(shown));
        // The media scanner must have been given the exact path of the new file.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
        assertEquals(Host.app().getString(R.string.screenshot_success), ShadowToast.getTextOfLatestToast());
        assertEquals(39, (int) events.codes.get(events.codes.size() - 1));
        assertNotNull("the preview is shown", preview());
        // The preview's rendering is saved as an image and its path printed, so it can be looked
        // at by eye.
        System.out.println("preview: " + Host.savePng(preview(), "shot-preview"));
        // Advancing past 3000 ms must remove the preview window.
        Host.advance(3000);
        assertNull("the preview is gone after 3 s", preview());
    }

    @Test
    public void littleSpaceWarnsAndGoesOnWhenTheUserAgrees() throws Exception {
        // 20L << 20 is 20971520 bytes (20 MiB). That is low enough to get the warning dialog, but
        // above the 5 MiB that the next test shows is refused outright.
        ShotHost.freeSpace(20L << 20);
        // tapShotButton returns null because the dialog opens instead of the capture activity.
        assertNull("no capture is asked before the user agrees", tapShotButton());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(Host.app().getString(R.string.sd_memory_space_no_enough_title),
                ((TextView) warning.findViewById(R.id.title_tv)).getText().toString());
        assertEquals(0, shotFiles());

        // Confirming the warning resumes the normal flow. The capture activity starts and the
        // empty PNG appears, just as in deniedCaptureLeavesNoFile.
        warning.findViewById(R.id.sure_btn).performClick();
        Host.idle();
        assertTrue(Host.next() instanceof MpHostActivityForShot);
        assertEquals(1, shotFiles());
    }

    @Test
    public void tooLittleSpaceRefusesTheScreenshot() throws Exception {
        // 5L << 20 is 5242880 bytes (5 MiB), below the level that refuses the shot.
        ShotHost.freeSpace(5L << 20);
        assertNull(tapShotButton());
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals(Host.app().getString(R.string.sd_memory_space_too_low_tips),
                ((TextView) refusal.findViewById(R.id.content_tv)).getText().toString());
        // The refusal ends with code 53, the same code a denied capture ends with.
        assertEquals(53, (int) events.codes.get(events.codes.size() - 1));
        assertEquals(0, shotFiles());
    }

    @Test
    public void deniedCaptureLeavesNoFile() throws Exception {
        MpHostActivityForShot asking = tapShotButton();
        assertEquals("the empty PNG waits for the answer", 1, shotFiles());
        // Denying must delete the placeholder PNG that was created while the prompt was open.
        Capture.deny(asking);
        Host.advance(500);

        assertEquals(0, shotFiles());
        assertEquals(Host.app().getString(R.string.power_get_error), ShadowToast.getTextOfLatestToast());
        assertEquals(53, (int) events.codes.get(events.codes.size() - 1));
        // The asking activity finishes itself after the denial.
        assertTrue(asking.isFinishing());
    }

    @Test
    public void noFrameFromTheScreenIsReported() throws Exception {
        // The request is granted, but Capture.drawScreen is never called, so no frame ever
        // arrives.
        Capture.grant(tapShotButton());
        Host.advance(500);

        assertEquals(Host.app().getString(R.string.screenshot_error_tips), ShadowToast.getTextOfLatestToast());
        assertEquals("the floating buttons come back", 39, (int) events.codes.get(events.codes.size() - 1));
        assertNull(preview());
        // mediaProjection is read directly. ScreenShotManager is in this test's package, so its
        // package-visible field is reachable, and null here means the projection was dropped.
        assertNull("the capture is released", ScreenShotManager.getInstance().mediaProjection);
    }
}
