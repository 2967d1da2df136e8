/*
 * Drives the app's feedback and update flows against a local VendorServer and prints what the
 * screens, toasts, dialogs, notifications and the server recorded, instead of asserting on them.
 * JUnit 4 builds a new instance for each test method, so every test gets its own server, which it
 * configures with setLatestVersion before start. The app answers from background threads, so each
 * test polls with Host.waitFor or sleeps, then calls Host.idle before reading the outcome. Two
 * tests stop the server themselves to reach the failure paths.
 */
package com.pelnemex.apowerrec.host;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.util.StorageFolderUtil;
import com.vendorstub.VendorServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the feedback and update jobs as a user would, against the local vendor-server stand-in,
 * and prints what the app showed and what the server kept. PNGs go to target/screens/.
 * Run: mvn -B -q test -Dtest=VendorRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VendorRun {
    /**
     * A fresh server per test instance, so the checks and feedbacks one test records never show up
     * in the next.
     */
    private final VendorServer server = new VendorServer();

    /**
     * Runs after every test, passed or failed; feedback and updateNoneAndStopped have already
     * stopped the server, so a second stop may throw, and that exception is swallowed.
     */
    @After
    public void stopServer() {
        try {
            server.stop();
        } catch (Exception ignored) {
            // already stopped
        }
    }

    @Test
    public void feedback() throws Exception {
        // Started before the home screen opens, so any request the app sends from its start path
        // reaches it.
        server.start();
        Activity home = Host.openHome();
        System.out.println("home: " + home + " finishing=" + home.isFinishing());
        // openFeedback switches the home pager to the settings page, clicks the feedback row and
        // returns the activity that was started.
        Activity feedback = VendorHost.openFeedback(home);
        System.out.println("screen: " + feedback.getClass().getSimpleName() + " -> " + Host.savePng(feedback, "feedback-1-open"));
        // Shows whether the log folder exists on disk at this point and where the cache folder
        // lies, which the listing after the send refers back to.
        System.out.println("log folder: " + StorageFolderUtil.logDir + " exists=" + new File(StorageFolderUtil.logDir).exists()
                + ", cache folder: " + StorageFolderUtil.appDir);

        EditText email = feedback.findViewById(R.id.feedback_email_edit);
        EditText message = feedback.findViewById(R.id.feedback_edit);

        // bad email
        email.setText("user.example.com");
        message.setText("hello");
        feedback.findViewById(R.id.feedback_send_btn).performClick();
        Host.idle();
        // getTextOfLatestToast returns the most recent toast, so it reads an older toast if this
        // send showed none.
        System.out.println("bad email -> toast: " + ShadowToast.getTextOfLatestToast());
        // empty message
        email.setText("user@example.com");
        message.setText("");
        feedback.findViewById(R.id.feedback_send_btn).performClick();
        Host.idle();
        System.out.println("empty message -> toast: " + ShadowToast.getTextOfLatestToast());

        // send with the log on, tapping twice
        message.setText("The recording stops after a minute.");
        System.out.println("log switch selected: " + feedback.findViewById(R.id.feedback_log_img).isSelected());
        System.out.println("screen: -> " + Host.savePng(feedback, "feedback-2-filled"));
        // Two taps with no idle between them: the second lands while the first send is still
        // pending, and the toast read next shows how the app answers the repeat.
        feedback.findViewById(R.id.feedback_send_btn).performClick();
        feedback.findViewById(R.id.feedback_send_btn).performClick();
        System.out.println("second tap -> toast: " + ShadowToast.getTextOfLatestToast());
        final Activity f1 = feedback;
        // The send finishes on a background thread and reaches the activity only through the main
        // looper, so the test waits on isFinishing rather than idling once.
        Host.waitFor(() -> f1.isFinishing());
        System.out.println("send with log -> toast: " + ShadowToast.getTextOfLatestToast() + ", finishing=" + feedback.isFinishing());
        // Lists the cache folder after the send to show what the log upload left there.
        System.out.println("cache folder holds: " + Arrays.toString(new File(StorageFolderUtil.appDir).list()));

        // again with the log off
        Activity second = Host.start(new Intent(home, com.pelnemex.apowerrec.ui.activity.FeedbackActivity.class));
        ((EditText) second.findViewById(R.id.feedback_email_edit)).setText(" other @example.com");
        ((EditText) second.findViewById(R.id.feedback_edit)).setText("No log this time.");
        // Tapping the row toggles the log switch; the print below confirms that it is now off.
        second.findViewById(R.id.feedback_log_layout).performClick();
        System.out.println("log switch selected after tap: " + second.findViewById(R.id.feedback_log_img).isSelected());
        // The email typed above carries spaces, so the toast and the record the server keeps show
        // whether the app accepted it.
        second.findViewById(R.id.feedback_send_btn).performClick();
        Host.waitFor(() -> second.isFinishing());
        System.out.println("send without log -> toast: " + ShadowToast.getTextOfLatestToast() + ", finishing=" + second.isFinishing());

        // Each kept entry holds the fields the server parsed from one upload; zipEntries tells the
        // send with a log apart from the one without.
        for (VendorServer.Feedback kept : server.feedbacks()) {
            System.out.println("server kept: email=" + kept.email + " message=" + kept.message + " app=" + kept.app
                    + " zip=" + kept.zipEntries);
        }

        // server stopped
        server.stop();
        // With the server stopped, this third send cannot reach it and has to take the failure
        // path.
        Activity third = Host.start(new Intent(home, com.pelnemex.apowerrec.ui.activity.FeedbackActivity.class));
        ((EditText) third.findViewById(R.id.feedback_email_edit)).setText("user@example.com");
        ((EditText) third.findViewById(R.id.feedback_edit)).setText("Server gone.");
        third.findViewById(R.id.feedback_send_btn).performClick();
        // Compares with the app's own failure string, so the wait cannot end on the success toast
        // still latest from the second send.
        Host.waitFor(() -> third.getString(R.string.feedback_send_fail).equals(ShadowToast.getTextOfLatestToast()));
        System.out.println("server stopped -> toast: " + ShadowToast.getTextOfLatestToast() + ", finishing=" + third.isFinishing());
        System.out.println("screen: -> " + Host.savePng(third, "feedback-3-failed"));
    }

    @Test
    public void update() throws Exception {
        // A 300 KiB file of 7s, 307200 bytes, served as the new apk; the downloaded file's length
        // printed further down can be checked against this.
        File apk = new File("target/vendor-run/ApowerREC-1.1.apk").getAbsoluteFile();
        apk.getParentFile().mkdirs();
        byte[] bytes = new byte[300 * 1024];
        Arrays.fill(bytes, (byte) 7);
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(bytes);
        }
        // Change logs in two languages, so the printed dialog content shows which language the app
        // picked.
        Map<String, String> logs = new HashMap<>();
        logs.put("en", "<p>Faster start</p>");
        logs.put("de", "<p>Schneller Start</p>");
        // Offers 1.1, newer than the installed 1.0 that updateNoneAndStopped offers back, so the
        // app should show its update dialog.
        server.setLatestVersion("1.1", logs, apk);
        server.start();
        // Set before openHome, so the check the home screen starts sees a wifi connection.
        VendorHost.wifiOn();
        // the user granted the overlay on an earlier start (on the very first start the check
        // runs in the HomeActivity that is sent back to LaunchActivity for it, see the report)
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        Activity home = Host.openHome();
        System.out.println("home: " + home + " finishing=" + home.isFinishing());
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        System.out.println("checks received: " + server.checks());
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + dialog + " title=" + ((TextView) dialog.findViewById(R.id.tv_title)).getText());
        WebView log = dialog.findViewById(R.id.wv_update_log);
        // The shadow keeps the HTML last loaded into the WebView, which is the change log the
        // dialog picked.
        System.out.println("change log: " + shadowOf(log).getLastLoadDataWithBaseURL().data);
        // The dialog draws in its own window, so its decor view is saved rather than the activity.
        System.out.println("screen: -> " + Host.savePng(dialog.getWindow().getDecorView(), "update-1-dialog"));
        System.out.println("storage path: " + StorageFolderUtil.getStoragePath());

        // Clears earlier activity starts, so the wait below can only end on a start caused by the
        // update tap, the install screen.
        VendorHost.dropStartedActivities();
        dialog.findViewById(R.id.bt_update).performClick();
        NotificationManager nm0 = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // Read right after the click, before any waiting, so it shows the download notification's
        // starting title, text and progress.
        Notification first = shadowOf(nm0).getNotification(106);
        System.out.println("notification at start: " + first.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + first.extras.getCharSequence(Notification.EXTRA_TEXT) + " progress " + first.extras.getInt(Notification.EXTRA_PROGRESS)
                + "/" + first.extras.getInt(Notification.EXTRA_PROGRESS_MAX) + " ticker=" + first.tickerText);
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download runs off the main thread; the test waits until an activity start is queued,
        // which after the drop can only be the install step.
        Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        Notification n = shadowOf(nm).getNotification(106);
        System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The app's download target; its length against 307200 tells whether the whole file
        // arrived.
        File file = new File(StorageFolderUtil.getStoragePath(), "upgrade.apk");
        System.out.println("file: " + file + " length=" + file.length());
        Intent install = shadowOf(Host.app()).getNextStartedActivity();
        // Flags are printed in hex so the individual flag bits can be read.
        System.out.println("install intent: " + install + " data=" + install.getData() + " type=" + install.getType() + " flags=" + Integer.toHexString(install.getFlags()));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** French device (no French change log), Cancel, then a check whose download fails and is retried. */
    @Test
    public void updateCancelFailRetry() throws Exception {
        // Set before the home screen opens; the logs below have no French entry, so the dialog has
        // to fall back to another language.
        java.util.Locale.setDefault(java.util.Locale.FRANCE);
        Map<String, String> logs = new HashMap<>();
        logs.put("en", "<p>Faster start</p>");
        logs.put("de", "<p>Schneller Start</p>");
        // Deleting the file leaves the server nothing to serve at this path, so the later download
        // fails.
        File apk = new File("target/vendor-run/missing.apk").getAbsoluteFile();
        apk.delete();
        server.setLatestVersion("2.0.1", logs, apk);
        server.start();
        VendorHost.wifiOn();
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        Activity home = Host.openHome();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("fr dialog title=" + ((TextView) dialog.findViewById(R.id.tv_title)).getText()
                + " log=" + shadowOf((WebView) dialog.findViewById(R.id.wv_update_log)).getLastLoadDataWithBaseURL().data);
        // After Cancel the print shows whether the dialog closed, whether any notification was
        // posted, and which version the settings saved as the last one.
        dialog.findViewById(R.id.bt_cancel).performClick();
        Host.idle();
        System.out.println("after Cancel: showing=" + dialog.isShowing() + " notifications="
                + shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size()
                + " last version saved=" + com.pelnemex.apowerrec.manager.SettingManager.getInstance().getLastVersion());

        // the app checks again (a later start); this time the user takes the update but the apk is missing
        ShadowDialog.reset();
        // A new UpdateManager with startCheck(true) stands for the check a later app start would
        // run.
        new com.pelnemex.apowerrec.manager.UpdateManager(home).startCheck(true);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_update).performClick();
        String error = home.getString(R.string.update_error);
        Host.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(106);
        // The notification's content intent carries the retry; getIntExtra gives -1 when
        // intent_id_tag is missing.
        System.out.println("failed download: toast=" + ShadowToast.getTextOfLatestToast() + " notification="
                + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " content intent -> "
                + shadowOf(n.contentIntent).getSavedIntent() + " extra id=" + shadowOf(n.contentIntent).getSavedIntent().getIntExtra("intent_id_tag", -1));

        // the server gets the apk; the user taps the notification to retry
        File real = new File("target/vendor-run/ApowerREC-2.0.1.apk").getAbsoluteFile();
        // 100 KiB of zeros, 102400 bytes, are written under a second name and then renamed onto
        // the path the server was given, so the retry finds the file.
        real.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(real)) {
            out.write(new byte[100 * 1024]);
        }
        server.setLatestVersion("2.0.1", logs, apk);
        real.renameTo(apk);
        // Clears earlier starts so the wait below ends only on the install started by the retry.
        VendorHost.dropStartedActivities();
        // Sending the content intent does what a tap on the notification does.
        n.contentIntent.send();
        Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        n = shadowOf(nm).getNotification(106);
        System.out.println("retry: notification=" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " install=" + shadowOf(Host.app()).getNextStartedActivity());
        // Puts the default locale back to US.
        java.util.Locale.setDefault(java.util.Locale.US);
    }

    /** The server offers the installed version, then is stopped. */
    @Test
    public void updateNoneAndStopped() throws Exception {
        // Offers the same version that is installed, with a null apk, so no dialog should follow.
        server.setLatestVersion("1.0", java.util.Collections.singletonMap("en", "same"), null);
        server.start();
        VendorHost.wifiOn();
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        Activity home = Host.openHome();
        Host.waitFor(() -> !server.checks().isEmpty());
        // After the server has seen a check, the clock is advanced 1000 ms and the thread sleeps
        // 500 ms so the reply can be posted, then idle runs it.
        Host.advance(1000);
        Thread.sleep(500);
        Host.idle();
        System.out.println("same version: checks=" + server.checks().size() + " dialog=" + ShadowDialog.getLatestDialog()
                + " toast=" + ShadowToast.getTextOfLatestToast());
        server.stop();
        // The check runs with the server stopped; the 1000 ms sleep gives the failed request time
        // to post its result before idle.
        new com.pelnemex.apowerrec.manager.UpdateManager(home).startCheck(true);
        Thread.sleep(1000);
        Host.idle();
        System.out.println("server stopped: dialog=" + ShadowDialog.getLatestDialog() + " toast=" + ShadowToast.getTextOfLatestToast());
    }

    /** A fresh install on wifi with a newer version offered: the overlay is not yet granted. */
    @Test
    public void updateFirstStart() throws Exception {
        // Unlike the other update tests, the overlay is not granted here, as on a first start.
        server.setLatestVersion("1.1", java.util.Collections.singletonMap("en", "new"), null);
        server.start();
        VendorHost.wifiOn();
        Activity home = Host.openHome();
        Host.waitFor(() -> !server.checks().isEmpty());
        Thread.sleep(500);
        Host.idle();
        // The last check time shows whether the check on a first start was recorded.
        System.out.println("first start: home=" + home + " checks=" + server.checks().size() + " dialog="
                + ShadowDialog.getLatestDialog() + " last check time="
                + com.pelnemex.apowerrec.manager.SettingManager.getInstance().getLastCheckUpdateTime());
    }
}
