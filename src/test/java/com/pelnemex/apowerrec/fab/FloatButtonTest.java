/*
 * Robolectric tests of the floating buttons, driven through FloatHost gestures while Record runs
 * the device and the recording service. Each test opens the home screen and then checks the
 * ordered list of visible button types, window positions, values saved in the
 * Pelnemex_screenrecorder preferences, and the Counter events the app posts on the default
 * EventBus. The test object registers on the bus before each test and unregisters after it.
 * Recording tests add the types seen while recording: 16 is the main button showing the time, 8
 * stops, 7 pauses and 6 resumes.
 */
package com.pelnemex.apowerrec.fab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.host.FloatHost;
import com.pelnemex.apowerrec.host.Record;
import com.pelnemex.apowerrec.host.Host;
import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.model.Counter;
import com.pelnemex.apowerrec.ui.fab.FabImageView;
import com.pelnemex.apowerrec.ui.view.MpHostActivityForShot;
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
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The floating buttons over other apps: the main button with its menus (tap, long press), its
 * drag and kept place, its rest after idle time, and the screenshot button.
 * Button types: 9 main, 5 record, 2 camera, 4 hide, 17 close app, 19 screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Record.Scanner.class, Record.Muxer.class})
public class FloatButtonTest {

    // The list is synchronized because EventBus calls a default-mode subscriber on the thread that
    // posts the event, which need not be the test thread.
    private final List<Integer> counters = Collections.synchronizedList(new ArrayList<>());

    @Subscribe
    public void onCounter(Counter counter) {
        // Only the count is kept; the tests check for 1 after the record item and for 11 after the
        // screenshot button.
        counters.add(counter.count);
    }

    /**
     * The device (storage, microphone, codecs, Android's binding of RecordService); then the
     * test listens to the app's events.
     */
    @Before
    public void listen() throws IOException {
        Record.device(1024L * 1024 * 1024);
        EventBus.getDefault().register(this);
    }

    @After
    public void end() {
        EventBus.getDefault().unregister(this);
        Record.end();
    }

    private static List<String> startedActivities() {
        List<String> started = new ArrayList<>();
        Intent intent;
        // Drains Robolectric's queue of started activity intents, naming each one by its component
        // class, or by its action when it has no component. A second call returns only activities
        // started since the first.
        while ((intent = shadowOf(Host.app()).getNextStartedActivity()) != null) {
            started.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName());
        }
        return started;
    }

    private static String savedFabPosition() {
        return Host.app().getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE).getString("FAB_position_key", null);
    }

    @Test
    public void buttonOpensItsMenuRecordsMovesAndKeepsItsPlace() throws Exception {
        Activity home = FloatHost.home();
        // At rest only the main button and the screenshot button are shown, listed in this order.
        assertEquals(Arrays.asList(9, 19), FloatHost.fabTypes());
        System.out.println("screen: buttons -> " + FloatHost.screenPng(home, "fab-1-buttons"));

        FloatHost.tap(FloatHost.fab(9));
        Host.advance(400);
        // The open menu adds record, camera and hide, and the main button moves to the end of the
        // list.
        assertEquals(Arrays.asList(19, 5, 2, 4, 9), FloatHost.fabTypes());
        System.out.println("screen: idle menu -> " + FloatHost.screenPng(home, "fab-2-idle-menu"));

        FloatHost.tap(FloatHost.fab(5));
        Host.advance(400);
        assertTrue("record asked for", counters.contains(1));
        // Tapping record closes the menu and posts the count 1, which the subscriber has
        // collected.
        assertEquals(Arrays.asList(19, 9), FloatHost.fabTypes());

        View main = FloatHost.fab(9);
        int y = FloatHost.position(main).y;
        // A drag of 500 pixels to the left pushes the button past the edge, and it settles at x =
        // -20, partly off screen.
        FloatHost.drag(main, -500, 150);
        assertEquals("tucked at the left edge", -20, FloatHost.position(main).x);
        assertEquals(y + 150, FloatHost.position(main).y);
        System.out.println("screen: moved -> " + FloatHost.screenPng(home, "fab-3-moved"));

        FloatHost.settingsPage(home);
        home.findViewById(R.id.iv_fab_switch).performClick();
        Host.idle();
        assertNull(FloatHost.fab(9));
        // When the button is turned off, its place is saved with x stored as 0 even though the
        // window sat at -20; turning it on again puts it back at -20.
        assertEquals("0_" + (y + 150), savedFabPosition());
        home.findViewById(R.id.iv_fab_switch).performClick();
        Host.idle();
        main = FloatHost.fab(9);
        assertNotNull(main);
        assertEquals(-20, FloatHost.position(main).x);
        assertEquals(y + 150, FloatHost.position(main).y);
    }

    private static RecordState state() {
        return RecordServiceManager.getInstance().getRecordState();
    }

    @Test
    public void whileRecordingTheButtonShowsTheTimeAndTheRecordingMenu() throws Exception {
        Activity home = FloatHost.home();
        assertTrue("recording", FloatHost.startRecording(home, false));
        Record.run(2500);
        FabImageView main = FloatHost.fabOf(FloatHost.fab(16));
        String time = main.getText();
        // After 2.5 s of recording, the label must read between 00:01 and 00:09.
        assertTrue(time, time.matches("00:0[1-9]"));
        TextView label = (TextView) main.getChildAt(1);
        assertTrue("the time fits the button", label.getPaint().measureText(time) < main.getWidth());

        FloatHost.tap(FloatHost.fab(16));
        Record.run(400);
        // The recording menu shows stop (8), pause (7), hide (4) and camera (2), with the main
        // button (16) last.
        assertEquals(Arrays.asList(19, 8, 7, 4, 2, 16), FloatHost.fabTypes());
        System.out.println("screen: recording menu -> " + FloatHost.screenPng(home, "fab-5-recording-menu"));

        FloatHost.tap(FloatHost.fab(7));
        assertTrue("paused", Record.until(() -> state() == RecordState.PAUSED, 3000));
        // Once paused, the item in the pause item's place is type 6.
        assertEquals("pause became resume", Arrays.asList(19, 8, 6, 4, 2, 16), FloatHost.fabTypes());
        FloatHost.tap(FloatHost.fab(6));
        assertTrue("resumed", Record.until(() -> state() == RecordState.RECORDING, 3000));
        Record.run(400);
        // Resuming closes the menu, leaving only the screenshot and main buttons.
        assertEquals(Arrays.asList(19, 16), FloatHost.fabTypes());

        FloatHost.tap(FloatHost.fab(16));
        Record.run(400);
        FloatHost.tap(FloatHost.fab(8));
        assertTrue("stopped", Record.until(() -> state() != RecordState.RECORDING, 5000));
        // The main button returns to type 9 after the state has changed, so this is polled
        // separately.
        assertTrue("idle look", Record.until(() -> FloatHost.fab(9) != null, 5000));
    }

    @Test
    public void longPressOffersHideAndCloseAndHideTakesTheButtonAway() throws Exception {
        Activity home = FloatHost.home();
        FloatHost.longPress(FloatHost.fab(9));
        Host.advance(400);
        // The long-press menu holds hide (4) and close app (17) in place of the tap menu's items.
        assertEquals(Arrays.asList(19, 4, 17, 9), FloatHost.fabTypes());
        System.out.println("screen: long-press menu -> " + FloatHost.screenPng(home, "fab-4-long-press-menu"));

        FloatHost.tap(FloatHost.fab(4));
        Host.advance(400);
        assertEquals(Collections.singletonList(19), FloatHost.fabTypes());
        // Hide also turns the show-button setting off, not only the window.
        assertFalse(SettingManager.getInstance().isShowFab());
    }

    @Test
    public void dragIsNoTapAndALongDragOpensNoMenu() throws Exception {
        FloatHost.home();
        View main = FloatHost.fab(9);
        // A quick drag must not count as a tap, and a slow drag must not count as a long press, so
        // neither one opens a menu.
        FloatHost.drag(main, 0, 300);
        assertEquals(Arrays.asList(9, 19), FloatHost.fabTypes());
        FloatHost.slowDrag(main, 0, -200);
        assertEquals(Arrays.asList(9, 19), FloatHost.fabTypes());
    }

    @Test
    public void buttonRestsAfterIdleTime() throws Exception {
        FloatHost.home();
        View main = FloatHost.fab(9);
        assertEquals(1f, FloatHost.fabOf(main).getScaleX(), 0f);
        // With no touches the button shrinks below 0.9 scale within 20 s, and a tap brings it back
        // to full scale.
        assertTrue("rests", Record.until(() -> FloatHost.fabOf(main).getScaleX() < 0.9f, 20000));
        FloatHost.tap(main);
        Host.advance(400);
        assertEquals(1f, FloatHost.fabOf(main).getScaleX(), 0f);
    }

    @Test
    public void screenshotButtonDragsToAnEdgeAndTakesAShotOnTap() throws Exception {
        Activity home = FloatHost.home();
        View shot = FloatHost.fab(19);
        FloatHost.drag(shot, -500, 300);
        // The screenshot button settles at x = 10 at the left edge, unlike the main button's -20.
        assertEquals("at the left edge", 10, FloatHost.position(shot).x);
        FloatHost.tap(shot);
        Host.advance(400);
        assertTrue("screenshot asked for", counters.contains(11));
        assertTrue("the screenshot asks for the screen", startedActivities().contains(MpHostActivityForShot.class.getName()));

        FloatHost.settingsPage(home);
        home.findViewById(R.id.iv_fab_switch_shot).performClick();
        Host.idle();
        assertNull(FloatHost.fab(19));
        home.findViewById(R.id.iv_fab_switch_shot).performClick();
        Host.idle();
        // After being turned off and on again, the screenshot button comes back at its dragged x.
        assertEquals(10, FloatHost.position(FloatHost.fab(19)).x);
    }

    @Test
    public void inLandscapeTheButtonComesBackFromItsMenuAndSnapsToTheNearerSide() throws Exception {
        FloatHost.home();
        FloatHost.tap(FloatHost.fab(9));
        Host.advance(400);
        // The land qualifier turns the screen to 1280x720 pixels, and every overlay is laid out
        // again before the looper runs.
        RuntimeEnvironment.setQualifiers("+land");
        for (View window : FloatHost.overlays()) {
            FloatHost.fabOf(window).requestLayout();
        }
        Host.idle();
        assertEquals("the menu is gone, the button shows", Arrays.asList(19, 9), FloatHost.fabTypes());
        View main = FloatHost.fab(9);
        // The drag puts the button at x = 500, left of the middle at 640, so it snaps to the left
        // edge.
        FloatHost.drag(main, 500 - FloatHost.position(main).x, 0);
        assertEquals("left of the middle of a 1280 wide screen", -20, FloatHost.position(main).x);
    }

    /** Largest alpha drawn by the window. */
    private static int drawnAlpha(View window) {
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        int max = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // The unsigned shift by 24 leaves only the alpha byte of the ARGB pixel.
                max = Math.max(max, bitmap.getPixel(x, y) >>> 24);
            }
        }
        return max;
    }

    @Test
    public void aScaledButtonKeepsItsIconAndTextInProportionAndHalfAlphaIsHalf() throws Exception {
        FloatHost.home();
        View window = FloatHost.fab(9);
        FabImageView main = FloatHost.fabOf(window);
        TextView label = (TextView) main.getChildAt(1);
        float textSize = label.getTextSize();
        main.setScale(0.5f);
        assertEquals(textSize / 2, label.getTextSize(), 0.5f);
        // 50dp is 100 pixels at xhdpi, so at half scale the icon's width is 50.
        assertEquals("half of 50dp", 50, main.getChildAt(0).getLayoutParams().width);

        int opaque = drawnAlpha(window);
        main.setAlpha(0.5f);
        // Halving the view's alpha must halve the largest drawn alpha, within 2 to allow for
        // rounding.
        assertEquals(opaque / 2, drawnAlpha(window), 2);
    }
}
