/*
 * Robolectric tests of the feedback screen opened from home. Each test starts a fresh VendorServer
 * and opens the screen, then fills the email and message fields and clicks send. It then checks
 * the latest toast, whether the screen finished, and what the server kept. A send completes later,
 * so results are awaited with Host.waitFor on the screen finishing or on a toast appearing.
 * cacheFiles snapshots the file names in StorageFolderUtil.appDir, which lets a test tell what a
 * send left behind.
 */
package com.pelnemex.apowerrec.ui.activity;

import android.app.Activity;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Settings -> Feedback: sending to the vendor-server stand-in, with and without the zipped log
 * folder, and the checks before a send.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    /**
     * JUnit 4 makes a new test instance for each test method, so each test has its own server,
     * started in openFeedback and stopped in stopServer.
     */
    private final VendorServer server = new VendorServer();
    private Activity feedback;

    @Before
    public void openFeedback() throws Exception {
        server.start();
        feedback = VendorHost.openFeedback(Host.openHome());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void send(String email, String message) {
        ((EditText) feedback.findViewById(R.id.feedback_email_edit)).setText(email);
        ((EditText) feedback.findViewById(R.id.feedback_edit)).setText(message);
        // performClick runs the send button's click handler at once, on the test thread.
        feedback.findViewById(R.id.feedback_send_btn).performClick();
    }

    private Set<String> cacheFiles() {
        String[] names = new File(StorageFolderUtil.appDir).list();
        // File.list gives null when the folder does not exist, so a missing folder counts as
        // empty. A new HashSet is returned, so callers may change it, as the removeAll below does.
        return names == null ? new HashSet<String>() : new HashSet<>(Arrays.asList(names));
    }

    @Test
    public void sendsEmailMessageAndZippedLogFolder() throws Exception {
        Set<String> before = cacheFiles();
        // The email has a space before the @, and the server must receive it without the space.
        send("user @example.com", "The recording stops.");

        assertTrue(Host.waitFor(() -> feedback.isFinishing()));
        assertEquals(feedback.getString(R.string.feedback_send_suc), ShadowToast.getTextOfLatestToast());
        List<VendorServer.Feedback> kept = server.feedbacks();
        assertEquals(1, kept.size());
        assertEquals("user@example.com", kept.get(0).email);
        assertEquals("The recording stops.", kept.get(0).message);
        // The entry list is the assertion message, so a failure shows what the zip held.
        assertTrue(kept.get(0).zipEntries.toString(), kept.get(0).zipEntries.size() > 0);
        for (String entry : kept.get(0).zipEntries) {
            // Every entry must be a running_log.txt under Logs/ in the zip.
            assertTrue(entry, entry.startsWith("Logs/") && entry.endsWith("running_log.txt"));
        }
        Set<String> added = cacheFiles();
        added.removeAll(before);
        // Exactly one new file may appear in appDir. It is still there after the send, and its
        // name is 32 lowercase hex digits followed by .zip.
        assertEquals(1, added.size());
        assertTrue(added.toString(), added.iterator().next().matches("[0-9a-f]{32}\\.zip"));
    }

    @Test
    public void logSwitchOffSendsTextAlone() throws Exception {
        Set<String> before = cacheFiles();
        // With one click on the log row before sending, the test expects an empty zip entry list
        // and no new file in appDir.
        feedback.findViewById(R.id.feedback_log_layout).performClick();
        send("user@example.com", "No log.");

        assertTrue(Host.waitFor(() -> feedback.isFinishing()));
        assertEquals(1, server.feedbacks().size());
        assertTrue(server.feedbacks().get(0).zipEntries.isEmpty());
        // The folder's names are unchanged, so the send left no zip behind.
        assertEquals(before, cacheFiles());
    }

    @Test
    public void badEmailOrEmptyMessageIsNotSent() throws Exception {
        send("user.example.com", "Hello");
        // An address without @ gets the email error toast. An empty message gets the feedback
        // error toast, and neither is sent.
        assertEquals(feedback.getString(R.string.feedback_email_error), ShadowToast.getTextOfLatestToast());
        send("user@example.com", "");
        assertEquals(feedback.getString(R.string.feedback_feedback_error), ShadowToast.getTextOfLatestToast());

        // Waits 300 ms of real time and then calls Host.idle, so a send started by mistake would
        // have had time to reach the server.
        Thread.sleep(300);
        Host.idle();
        assertTrue(server.feedbacks().isEmpty());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void secondTapWhileSendingSendsOnce() throws Exception {
        send("user@example.com", "Once.");
        // A second click before the first send ends shows the uploading toast instead of sending
        // again.
        feedback.findViewById(R.id.feedback_send_btn).performClick();
        assertEquals(feedback.getString(R.string.uploading), ShadowToast.getTextOfLatestToast());

        assertTrue(Host.waitFor(() -> feedback.isFinishing()));
        assertEquals(1, server.feedbacks().size());
    }

    @Test
    public void serverDownShowsFailureAndKeepsScreen() throws Exception {
        // With the server stopped, the send must fail with the failure toast while the screen
        // stays open.
        server.stop();
        send("user@example.com", "Anyone there?");
        String fail = feedback.getString(R.string.feedback_send_fail);

        assertTrue(Host.waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(feedback.isFinishing());
        // the screen takes a new tap: a send, not "uploading"
        server.start();
        // The fields still hold their text, so a bare click is enough to retry.
        feedback.findViewById(R.id.feedback_send_btn).performClick();
        assertTrue(Host.waitFor(() -> feedback.isFinishing()));
        assertEquals(1, server.feedbacks().size());
    }
}
