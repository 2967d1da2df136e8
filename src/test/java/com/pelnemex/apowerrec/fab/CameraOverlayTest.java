/*
 * Robolectric tests that drive the camera overlay through the same helpers a user's actions map
 * to: FloatHost taps, drags and composes windows, and Record runs the device and polls with a
 * timeout. Each test first registers a front camera, or its own set of cameras, and opens the home
 * screen. The overlay is found by scanning the overlay windows for a CameraView, and
 * CameraFabManager.hasCamera is the state checked after each toggle. The device is set up before
 * every test and ended after it, so no camera or recording carries over.
 */
package com.pelnemex.apowerrec.fab;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.view.View;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.host.FloatHost;
import com.pelnemex.apowerrec.host.Record;
import com.pelnemex.apowerrec.host.Host;
import com.pelnemex.apowerrec.ui.fab.camera.CameraFabManager;
import com.pelnemex.apowerrec.ui.fab.camera.CameraView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera overlay: the floating menu's camera item shows the front camera's preview over
 * other apps at the saved camera position (circle-masked, the default shape) and takes it away
 * again; it drags and keeps its place; a camera that fails takes it away.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {FloatHost.CameraDevice.class, Record.Scanner.class, Record.Muxer.class})
public class CameraOverlayTest {

    /** The device: storage, microphone, codecs and Android's binding of RecordService. */
    @Before
    public void device() throws IOException {
        Record.device(1024L * 1024 * 1024);
    }

    @After
    public void end() {
        Record.end();
    }

    // Returns the first overlay window that is a CameraView, or null; the tests use null to check
    // that the preview is gone.
    private static CameraView cameraWindow() {
        for (View window : FloatHost.overlays()) {
            if (window instanceof CameraView) {
                return (CameraView) window;
            }
        }
        return null;
    }

    /** The user opens the floating menu and taps its camera item. */
    private static void tapCameraItem(boolean shown) throws Exception {
        // Type 9 is the main floating button. Tapping it opens the menu, and 400 ms pass before
        // the menu's camera item, type 2, is tapped.
        FloatHost.tap(FloatHost.fab(9));
        Host.advance(400);
        FloatHost.tap(FloatHost.fab(2));
        // The same item both shows and hides the preview, so the caller says which outcome to wait
        // for; polling gives up after 5000 ms.
        assertTrue(Record.until(() -> CameraFabManager.getInstance().hasCamera() == shown, 5000));
    }

    @Test
    public void cameraItemShowsThePreviewAndTakesItAway() throws Exception {
        FloatHost.frontCamera();
        Activity home = FloatHost.home();
        tapCameraItem(true);
        CameraView camera = cameraWindow();
        assertNotNull(camera);
        // The default y is the golden-ratio point of the 1280-pixel height minus half the
        // 200-pixel window: 0.618 * 1280 = 791.08, less 100, truncated to 691.
        int defaultY = (int) ((Math.sqrt(5) - 1) / 2 * 1280 - 200 / 2);
        assertEquals(0, FloatHost.position(camera).x);
        assertEquals(defaultY, FloatHost.position(camera).y);
        assertEquals(200, camera.getWidth());

        FloatHost.compose(camera);
        assertEquals("circle mask shown", View.VISIBLE, camera.findViewById(R.id.camera2_view2).getVisibility());
        System.out.println("screen: camera overlay -> " + FloatHost.screenPng(home, "camera-1-overlay"));

        tapCameraItem(false);
        assertNull(cameraWindow());
    }

    @Test
    public void aRecordingStartedWithTheCameraSwitchOnShowsTheCameraUntilItEnds() throws Exception {
        FloatHost.frontCamera();
        Activity home = FloatHost.home();
        // The second argument turns the camera switch on, so the overlay appears with the
        // recording and no tap on the camera item is needed.
        assertTrue("recording", FloatHost.startRecording(home, true));
        assertTrue(CameraFabManager.getInstance().hasCamera());
        assertNotNull(cameraWindow());

        // While recording, type 16 is the main button, and type 8 in its menu ends the recording;
        // the overlay must then go as well.
        FloatHost.tap(FloatHost.fab(16));
        Record.run(400);
        FloatHost.tap(FloatHost.fab(8));
        assertTrue("taken away when the recording ends", Record.until(() -> !CameraFabManager.getInstance().hasCamera(), 8000));
        assertNull(cameraWindow());
    }

    @Test
    public void cameraOverlayDragsAndKeepsItsPlace() throws Exception {
        FloatHost.frontCamera();
        FloatHost.home();
        tapCameraItem(true);
        CameraView camera = cameraWindow();
        int x = FloatHost.position(camera).x;
        int y = FloatHost.position(camera).y;
        // Dragging by +300, -400 moves the window by exactly that much, and the new place is saved
        // as "x_y" under camera_position_key.
        FloatHost.drag(camera, 300, -400);
        assertEquals(x + 300, FloatHost.position(camera).x);
        assertEquals(y - 400, FloatHost.position(camera).y);
        assertEquals((x + 300) + "_" + (y - 400), Host.app().getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE)
                .getString("camera_position_key", null));

        // After being hidden and shown again, the overlay must come back at the saved place, not
        // at the default.
        tapCameraItem(false);
        tapCameraItem(true);
        assertEquals(x + 300, FloatHost.position(cameraWindow()).x);
        assertEquals(y - 400, FloatHost.position(cameraWindow()).y);
    }

    @Test
    public void aCameraThatCannotOpenTakesTheOverlayAway() throws Exception {
        // a front camera that reports no preview sizes
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // The camera is registered under id 1 directly, because FloatHost.frontCamera is not
        // called in this test.
        shadowOf((CameraManager) Host.app().getSystemService(Context.CAMERA_SERVICE)).addCamera("1", characteristics);
        FloatHost.home();
        tapCameraItem(true);
        FloatHost.compose(cameraWindow());
        // After composing, the failed open must have cleared the camera state and removed the
        // window.
        assertFalse(CameraFabManager.getInstance().hasCamera());
        assertNull(cameraWindow());
    }

    @Test
    public void withTwoFrontCamerasOneOpensAndClosesWithTheOverlay() throws Exception {
        FloatHost.frontCamera();
        CameraManager manager = (CameraManager) Host.app().getSystemService(Context.CAMERA_SERVICE);
        // Camera 2 reuses camera 1's characteristics, so two identical front cameras are offered.
        shadowOf(manager).addCamera("2", manager.getCameraCharacteristics("1"));
        FloatHost.home();
        tapCameraItem(true);
        FloatHost.compose(cameraWindow());
        tapCameraItem(false);
        // Robolectric keeps every camera it opened in this private static set. The set is read by
        // reflection, and each camera in it must be closed once the overlay is hidden.
        Set<CameraDeviceImpl> opened = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "createdCameras");
        assertFalse(opened.isEmpty());
        for (CameraDeviceImpl camera : opened) {
            assertTrue("closed", ReflectionHelpers.<Boolean>callInstanceMethod(camera, "isClosed"));
        }
    }
}
