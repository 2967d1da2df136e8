/*
 * Robolectric tests of the app's cold start. The launch screen hands over to the home screen once
 * permissions are granted, after which the storage folders exist and the output folder setting
 * points into them. A variant application empties the process list before the normal start runs. A
 * third test checks what start-up itself leaves behind: one launch log folder, a default crash
 * handler that writes crash_log.txt, and the values placed in the init report request.
 */
package com.pelnemex.apowerrec;

import android.app.Activity;
import android.app.ActivityManager;
import android.view.View;

import com.pelnemex.apowerrec.host.Host;
import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.ui.activity.HomeActivity;
import com.pelnemex.apowerrec.ui.activity.LaunchActivity;
import com.pelnemex.apowerrec.util.StorageFolderUtil;
import com.pelnemex.apowerrec.util.storage.StoragePaths;
import com.obvato.data.request.ReportRequest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Apps of earlier tests ran in this JVM too; the crash handler of this start is the first. */
    @BeforeClass
    public static void noHandlerOfEarlierApps() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void launcherGoesToHomeOnceTheUserGrants() throws Exception {
        Activity launch = Host.launch();
        assertTrue(launch instanceof LaunchActivity);
        // Host.next() is null while no further activity has been started, so the home screen must
        // not open before the grant.
        assertNull("home waits for the grant", Host.next());

        // the launch screen asks for the overlay grant after the others, and home opens once
        Activity home = Host.step(launch);
        assertTrue(home instanceof HomeActivity && !home.isFinishing());
        assertNull(Host.next());
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_start_record).getVisibility());
        assertNotNull(home.findViewById(R.id.vp_main));
        // the folders are made on the granted volume: the app's folder and its output folder under it
        File appFolder = new File(StorageFolderUtil.getStoragePath());
        assertTrue(appFolder.isDirectory());
        // The output folder is the record folder under the app folder, kept as a path string that
        // ends in a slash.
        assertEquals(new File(appFolder, "record").getPath() + "/", SettingManager.getInstance().getOutFolder());
    }

    /** A device whose process list has no entry for the app's process. */
    public static class Unlisted extends GlobalApplication {
        @Override
        public void onCreate() {
            // The empty list is installed before super.onCreate, so the application's own start
            // code already sees no entry for its process.
            shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
            super.onCreate();
        }
    }

    @Test
    @Config(application = Unlisted.class)
    public void startsWhenTheProcessListLacksItsProcess() throws Exception {
        assertTrue(Host.launch() instanceof LaunchActivity);
    }

    @Test
    public void applicationStartWritesTheLogAndInstallsTheCrashHandler() throws Exception {
        File[] launches = new File(StorageFolderUtil.logDir).listFiles();
        // Exactly one launch folder is expected under the log directory, and its running log
        // records its own path.
        assertEquals(1, launches.length);
        File log = new File(launches[0], "running_log.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("logPath:" + log.getPath()));

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is called directly rather than through a thrown exception, so the test
        // thread keeps running and the crash file can be read afterwards.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom in test"));
        String crash = new String(Files.readAllBytes(new File(StoragePaths.storageRoot, "crash_log.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(crash.contains("boom in test"));

        String data = ReportRequest.buildInitRequest().get("data");
        assertTrue(data, data.contains("\"app_id\":\"194\"") && data.contains("\"app_version\":\"1.0\""));
    }
}
