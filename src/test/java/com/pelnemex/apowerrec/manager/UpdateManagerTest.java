/*
 * Tests the update check that HomeActivity starts against a VendorServer run by the test. The
 * server offers a version, a change log per language and an APK file. setUp writes a 200 KiB APK,
 * turns wifi on and grants the overlay. openHomeWith starts the server, opens home, then drops the
 * activities home started, so later intent checks see only update ones. The tests follow the
 * dialog, the notification with id 106, the downloaded upgrade.apk and the install intent, plus
 * the rules on versions, language, wifi, check interval, failure and progress.
 */
package com.pelnemex.apowerrec.manager;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.base.lib.update.UpdateListener;
import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.host.Host;
import com.pelnemex.apowerrec.host.VendorHost;
import com.pelnemex.apowerrec.util.StorageFolderUtil;
import com.vendorstub.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update check HomeActivity runs against the vendor-server stand-in: the prompt, the
 * download with its notification, the install intent, and the rules around them. The app runs
 * at version 1.0 (manifest); the user granted the overlay on an earlier start.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private final VendorServer server = new VendorServer();
    private final Map<String, String> changeLog = new HashMap<>();
    /**
     * The APK the server offers. Its bytes are written in setUp and later compared with the
     * downloaded file.
     */
    private final File apk = new File("target/vendor-test/offered.apk").getAbsoluteFile();
    /**
     * The default locale at start, restored in tearDown because one test switches to France.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * Action of the receiver the update check registers. Tests assert none is left registered once
     * a check ends.
     */
    private static final String UPDATE_ACTION = "com.pelnemex.notifications.update.intent.action";

    @Before
    public void setUp() throws Exception {
        changeLog.put("en", "<p>Faster start</p>");
        changeLog.put("de", "<p>Schneller Start</p>");
        apk.getParentFile().mkdirs();
        // The bytes cycle 0 to 255 through (byte) i, so a truncated or shifted download would not
        // match.
        byte[] bytes = new byte[200 * 1024];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(bytes);
        }
        VendorHost.wifiOn();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        server.stop();
        Locale.setDefault(locale);
    }

    private Activity openHomeWith(String version) throws Exception {
        // The version, change log and file are set before the server starts, so the first check
        // sees them.
        server.setLatestVersion(version, changeLog, apk);
        server.start();
        Activity home = Host.openHome();
        // Activities started while home opens are dropped, so getNextStartedActivity later returns
        // the update's intents.
        VendorHost.dropStartedActivities();
        return home;
    }

    private Dialog awaitDialog() throws Exception {
        // Matches any latest dialog. Callers reset ShadowDialog before waiting for a second one,
        // or the first would satisfy this at once.
        assertTrue("no update dialog", Host.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        return ShadowDialog.getLatestDialog();
    }

    private Notification notification(Context context) {
        // Null when no update notification has been posted.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(106);
    }

    @Test
    public void newerVersionIsPromptedDownloadedAndInstalled() throws Exception {
        Activity home = openHomeWith("1.1");
        File download = new File(StorageFolderUtil.getStoragePath(), "upgrade.apk");
        // Deleted first, so the later byte comparison can only pass on a fresh download.
        download.delete();

        Dialog dialog = awaitDialog();
        // The server records each check's parameters, and the first check must carry type 4.
        assertEquals("4", server.checks().get(0).get("type"));
        // The title is the update tip plus the offered version in parentheses. The English log is
        // loaded for the default locale, and the offered version is saved as the last version.
        assertEquals(home.getString(R.string.update_tip) + " (v1.1)", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("<p>Faster start</p>", shadowOf((WebView) dialog.findViewById(R.id.wv_update_log)).getLastLoadDataWithBaseURL().data);
        assertEquals("1.1", SettingManager.getInstance().getLastVersion());

        // Update closes the dialog and posts the notification at 0%. The end of the download is
        // seen when the install activity is started.
        dialog.findViewById(R.id.bt_update).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("0%", notification(home).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null));

        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(download.toPath()));
        assertEquals(home.getString(R.string.update_complete),
                notification(home).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent install = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.pelnemex.apowerrec.fileProvider", install.getData().getAuthority());
        // The install intent points, through the app's file provider, at upgrade.apk in the
        // com.pelnemex/apowerREC folder.
        assertTrue(install.getData().getPath(), install.getData().getPath().endsWith("/com.pelnemex/apowerREC/upgrade.apk"));
    }

    @Test
    public void changeLogFallsBackToEnglishAndCancelCloses() throws Exception {
        // French has no change-log entry, so the English text is shown.
        Locale.setDefault(Locale.FRANCE);
        Activity home = openHomeWith("1.1");

        Dialog dialog = awaitDialog();
        assertEquals("<p>Faster start</p>", shadowOf((WebView) dialog.findViewById(R.id.wv_update_log)).getLastLoadDataWithBaseURL().data);
        // Cancel closes the dialog without posting a notification, and the check unregisters its
        // receiver.
        dialog.findViewById(R.id.bt_cancel).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        assertNull(notification(home));
        assertFalse("the check lets go of its receiver", shadowOf(Host.app()).hasReceiverForIntent(new Intent(UPDATE_ACTION)));
    }

    @Test
    public void sameVersionInAnotherSpellingIsNoUpdate() throws Exception {
        // 1.0.0 names the same version as the running 1.0, so neither a dialog nor a toast
        // follows.
        openHomeWith("1.0.0");

        // Waits until the server has seen the check, then 300 ms and a looper idle, giving a
        // response time to produce a dialog if it were going to.
        assertTrue(Host.waitFor(() -> !server.checks().isEmpty()));
        Thread.sleep(300);
        Host.idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse("the check lets go of its receiver", shadowOf(Host.app()).hasReceiverForIntent(new Intent(UPDATE_ACTION)));
    }

    @Test
    public void lastVersionOnlyRises() throws Exception {
        Activity home = openHomeWith("1.9");
        awaitDialog();
        assertEquals("1.9", SettingManager.getInstance().getLastVersion());

        // 1.10 is above 1.9 when compared part by part (10 > 9), though lower as text. After a
        // further check that still offers 1.9, the saved value stays 1.10.
        SettingManager.getInstance().setLastVersion("1.10");
        ShadowDialog.reset();
        new UpdateManager(home).startCheck(true);
        awaitDialog();
        assertEquals("1.10", SettingManager.getInstance().getLastVersion());
    }

    @Test
    public void checksOnlyOnWifiAndOncePer12Hours() throws Exception {
        // A check one hour ago falls inside the 12-hour interval, so opening home leaves the
        // stored time unchanged.
        long hourAgo = System.currentTimeMillis() - 60 * 60 * 1000;
        SettingManager.getInstance().setLastCheckUpdateTime(hourAgo);
        Activity home = openHomeWith("1.1");
        assertEquals(hourAgo, SettingManager.getInstance().getLastCheckUpdateTime());

        // The time is reset to 0 but no network is active, so checkUpdate does not check and the
        // time stays 0.
        SettingManager.getInstance().setLastCheckUpdateTime(0);
        Context context = Host.app();
        shadowOf((android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        UpdateManager.checkUpdate(home);
        assertEquals(0, SettingManager.getInstance().getLastCheckUpdateTime());
    }

    @Test
    public void failedDownloadShowsErrorAndNotificationRetries() throws Exception {
        Activity home = openHomeWith("1.1");
        File missing = new File(apk.getPath() + ".moved");
        // Moving the APK away makes the download fail. The error then shows as a toast and as the
        // notification's title.
        apk.renameTo(missing);
        awaitDialog().findViewById(R.id.bt_update).performClick();

        String error = home.getString(R.string.update_error);
        assertTrue(Host.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast())));
        Notification failed = notification(home);
        assertEquals(error, failed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // With the file back, sending the failure notification's content intent retries, ending in
        // the install view intent.
        missing.renameTo(apk);
        failed.contentIntent.send();
        assertTrue(Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null));
        assertEquals(Intent.ACTION_VIEW, shadowOf(Host.app()).getNextStartedActivity().getAction());
    }

    @Test
    public void progressOfALargeApkStaysInRange() throws Exception {
        Activity home = openHomeWith("1.1");
        awaitDialog();
        // a check by an UpdateManager the test holds, so that its Updater's listener can be
        // handed the progress of a 25 MB download
        UpdateManager manager = new UpdateManager(home);
        ShadowDialog.reset();
        manager.startCheck(true);
        awaitDialog();
        // Reaches the manager's private updater field and its listener by reflection, so progress
        // can be fed in directly.
        UpdateListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(manager, "updater"), "listener");

        // 24,000,000 × 100 is 2,400,000,000, past Integer.MAX_VALUE. Expecting 96 in both the text
        // and the progress extra checks the percentage stays in range for a 25 MB file.
        listener.onDownloadProgress(24_000_000, 25_000_000);
        assertEquals("96%", notification(home).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(96, notification(home).extras.getInt(Notification.EXTRA_PROGRESS));
    }
}
