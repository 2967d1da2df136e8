/*
 * Runs the home screen's recordings list with native drawing. setUp mounts storage, gets the
 * record folder, clears the paths Record.Scanner has collected and works out today's local
 * midnight. putFourDays writes four videos with chosen times, lengths and colours. Headers and
 * video cells share one adapter position sequence. With the four videos: 0 Today, 1 late, 2 early,
 * 3 Yesterday, 4 yesterday, 5 the old day's header, 6 old. Tests open the home screen, tap through
 * RecordingsHost.tap and read rows by position. Thumbnails, sharing and deletion run off the main
 * thread, so tests wait for them with Host.waitFor.
 */
package com.pelnemex.apowerrec.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.host.Host;
import com.pelnemex.apowerrec.host.Record;
import com.pelnemex.apowerrec.host.RecordingsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recordings page on the home screen: the videos of the output folder listed by day, select
 * mode, share and delete, run as the user does it from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Record.Scanner.class)
public class RecordingsPageTest {

    private File folder;
    /**
     * This is the start of the current day in the default time zone, in epoch milliseconds.
     */
    private long today;

    @Before
    public void setUp() throws Exception {
        folder = RecordingsHost.recordFolder(Host.mountStorage());
        Record.Scanner.reset();
        // The calendar's fields are cleared below the day, so today marks the boundary between the
        // Today and Yesterday groups.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        today = midnight.getTimeInMillis();
    }

    /** Two today (the later one first), one yesterday, one on 5 March 2020. */
    private void putFourDays(String prefix) throws Exception {
        long now = System.currentTimeMillis();
        // Both times fall between midnight and now, with early before late. At 12:00 they would be
        // 03:00 and 06:00. The lengths in ms become labels: 3725000 is 1 h 2 min 5 s ("01:02:05"),
        // 65000 is "01:05", 5000 is "00:05" and 600000 is "10:00".
        RecordingsHost.putVideo(folder, prefix + "-early.mp4", today + (now - today) / 4, 3725000, Color.GREEN);
        RecordingsHost.putVideo(folder, prefix + "-late.mp4", today + (now - today) / 2, 65000, Color.RED);
        // Three hours before midnight always falls on the previous day, whatever time the test
        // runs.
        RecordingsHost.putVideo(folder, prefix + "-yesterday.mp4", today - 3 * 3600000L, 5000, Color.BLUE);
        RecordingsHost.putVideo(folder, prefix + "-old.mp4", new GregorianCalendar(2020, Calendar.MARCH, 5, 12, 0).getTimeInMillis(), 600000, Color.YELLOW);
    }

    private static View row(Activity home, int position) {
        RecyclerView list = home.findViewById(R.id.rv_video);
        // The adapter position includes header rows. The row must already be laid out, because
        // findViewHolderForAdapterPosition only returns bound holders.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int shown(Activity home, int id) {
        return home.findViewById(id).getVisibility();
    }

    private static void enterSelectMode(Activity home) {
        // This targets the select control inside the page title bar. Each day header has its own
        // view with the same tv_select id.
        RecordingsHost.tap(home.findViewById(R.id.rl_video_title).findViewById(R.id.tv_select));
    }

    @Test
    public void listsTheOutputFolderByDayNewestFirstWithLengthsAndThumbnails() throws Exception {
        putFourDays("list");
        final Activity home = RecordingsHost.openHome();
        final RecyclerView list = home.findViewById(R.id.rv_video);
        // The thumbnails are decoded off the main thread.
        assertTrue(Host.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                ImageView thumbnail = list.getChildAt(i).findViewById(R.id.iv_video);
                if (thumbnail != null && thumbnail.getDrawable() == null) {
                    return false;
                }
            }
            // 7 children is 3 day headers plus 4 video cells.
            return list.getChildCount() == 7;
        }));
        System.out.println("screen: recordings -> " + Host.savePng(home, "test-videos-list"));

        assertEquals("Today", text(row(home, 0), R.id.tv_title));
        // Within a day, the later video comes first: row 1 is late (65 s) and row 2 is early.
        assertEquals("01:05", text(row(home, 1), R.id.tv_duration));
        assertEquals("01:02:05", text(row(home, 2), R.id.tv_duration));
        assertEquals("Yesterday", text(row(home, 3), R.id.tv_title));
        assertEquals("00:05", text(row(home, 4), R.id.tv_duration));
        assertEquals("Mar 05 2020 Thu", text(row(home, 5), R.id.tv_title));
        assertEquals("10:00", text(row(home, 6), R.id.tv_duration));
        GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
        // A header spans 4 grid columns and a video cell spans 1.
        assertEquals(4, grid.getSpanSizeLookup().getSpanSize(3));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(4));
        Bitmap late = ((BitmapDrawable) ((ImageView) row(home, 1).findViewById(R.id.iv_video)).getDrawable()).getBitmap();
        // The centre pixel of each thumbnail must be the colour that video was written with.
        assertEquals(Color.RED, late.getPixel(late.getWidth() / 2, late.getHeight() / 2));
        Bitmap old = ((BitmapDrawable) ((ImageView) row(home, 6).findViewById(R.id.iv_video)).getDrawable()).getBitmap();
        assertEquals(Color.YELLOW, old.getPixel(old.getWidth() / 2, old.getHeight() / 2));
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_video_title).findViewById(R.id.tv_select).getVisibility());
        assertEquals(View.GONE, shown(home, R.id.rl_video_empty));
    }

    @Test
    public void anEmptyFolderShowsTheGuide() throws Exception {
        // A file that is no video does not count.
        new File(folder, "notes.txt").createNewFile();
        Activity home = RecordingsHost.openHome();
        assertEquals(View.VISIBLE, shown(home, R.id.rl_video_empty));
        assertEquals(View.VISIBLE, shown(home, R.id.iv_guild));
        // The guide image must have an animation attached.
        assertTrue(home.findViewById(R.id.iv_guild).getAnimation() != null);
        assertEquals(View.GONE, home.findViewById(R.id.rl_video_title).findViewById(R.id.tv_select).getVisibility());
    }

    @Test
    public void selectionByCellDayAndAllCountsAndHidesTheBottomBar() throws Exception {
        putFourDays("select");
        Activity home = RecordingsHost.openHome();
        enterSelectMode(home);
        assertEquals(View.VISIBLE, shown(home, R.id.rl_video_select_title));
        assertEquals(View.VISIBLE, row(home, 1).findViewById(R.id.cb_video).getVisibility());
        assertEquals(View.VISIBLE, row(home, 0).findViewById(R.id.tv_select).getVisibility());
        // The count label is searched for in the whole decor view, not only the list.
        assertEquals("0 selected", text(home.getWindow().getDecorView(), R.id.tv_select_text));

        RecordingsHost.tap(row(home, 1));
        assertEquals("1 selected", text(home.getWindow().getDecorView(), R.id.tv_select_text));
        // Tapping a cell in select mode marks its checkbox instead of playing the video.
        assertTrue(row(home, 1).findViewById(R.id.cb_video).isSelected());
        // Event 67: the home screen's bottom bar gives way to the share and delete bar.
        assertEquals(View.GONE, shown(home, R.id.ll_bottom));
        assertEquals(View.VISIBLE, shown(home, R.id.ll_option));

        // The day's header adds the rest of its day once, and a second tap clears the day.
        RecordingsHost.tap(row(home, 0).findViewById(R.id.tv_select));
        // The Today header adds early to the already selected late, giving 2. The header then
        // offers "Deselect all".
        assertEquals("2 selected", text(home.getWindow().getDecorView(), R.id.tv_select_text));
        assertEquals("Deselect all", text(row(home, 0), R.id.tv_select));
        RecordingsHost.tap(row(home, 0).findViewById(R.id.tv_select));
        assertEquals("0 selected", text(home.getWindow().getDecorView(), R.id.tv_select_text));
        // Event 65: nothing selected, the bottom bar is back.
        assertEquals(View.VISIBLE, shown(home, R.id.ll_bottom));
        assertEquals(View.GONE, shown(home, R.id.ll_option));

        RecordingsHost.tap(home.findViewById(R.id.tv_select_all));
        // Select all counts the four videos only, never the headers.
        assertEquals("4 selected", text(home.getWindow().getDecorView(), R.id.tv_select_text));
        assertEquals("Deselect all", text(home.getWindow().getDecorView(), R.id.tv_select_all));
        RecordingsHost.tap(home.findViewById(R.id.tv_select_all));
        assertEquals("0 selected", text(home.getWindow().getDecorView(), R.id.tv_select_text));
        assertEquals("Select all", text(home.getWindow().getDecorView(), R.id.tv_select_all));
    }

    @Test
    public void cancelLeavesSelectModeAndATapThenPlays() throws Exception {
        putFourDays("cancel");
        Activity home = RecordingsHost.openHome();
        enterSelectMode(home);
        RecordingsHost.tap(row(home, 2));
        // In select mode a tap only selects, so no activity starts.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        RecordingsHost.tap(home.findViewById(R.id.lv_cancel));
        assertEquals(View.GONE, shown(home, R.id.rl_video_select_title));
        assertEquals(View.GONE, row(home, 2).findViewById(R.id.cb_video).getVisibility());
        assertEquals(View.VISIBLE, shown(home, R.id.ll_bottom));
        // In normal mode a header is no video, a cell plays its file.
        RecordingsHost.tap(row(home, 0));
        // A header row starts nothing.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        RecordingsHost.tap(row(home, 2));
        Intent play = shadowOf(Host.app()).getNextStartedActivity();
        // The player gets the file's absolute path in the "video_path" extra. Row 2 is the early
        // video.
        assertEquals(new File(folder, "cancel-early.mp4").getAbsolutePath(), play.getStringExtra("video_path"));
    }

    @Test
    public void sharesTheSelectedFilesThroughTheChooser() throws Exception {
        putFourDays("share");
        Activity home = RecordingsHost.openHome();
        enterSelectMode(home);
        RecordingsHost.tap(row(home, 1));
        // Rows 1 and 4 are late and yesterday. The scanner later sees them in that same order.
        RecordingsHost.tap(row(home, 4));
        RecordingsHost.tap(home.findViewById(R.id.iv_share));
        // The media scanner answers with the files' content URIs.
        assertTrue(Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null));

        Intent chooser = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("video/*", send.getType());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two files go in one ACTION_SEND_MULTIPLE. A single file, checked below, uses ACTION_SEND
        // with a single EXTRA_STREAM.
        assertEquals(2, streams.size());
        assertEquals("content", streams.get(0).getScheme());
        // The read-URI grant bit must be set so the receiving app can open the content URIs.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(Arrays.asList(new File(folder, "share-late.mp4").getAbsolutePath(),
                new File(folder, "share-yesterday.mp4").getAbsolutePath()), Record.Scanner.scanned);
        // Sharing ends select mode.
        assertEquals(View.GONE, shown(home, R.id.rl_video_select_title));
        assertEquals(View.VISIBLE, shown(home, R.id.ll_bottom));

        enterSelectMode(home);
        RecordingsHost.tap(row(home, 6));
        RecordingsHost.tap(home.findViewById(R.id.iv_share));
        assertTrue(Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null));
        send = shadowOf(Host.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void shareOrDeleteWithNothingSelectedOnlyTellsTheUser() throws Exception {
        putFourDays("none");
        Activity home = RecordingsHost.openHome();
        enterSelectMode(home);
        RecordingsHost.tap(home.findViewById(R.id.iv_share));
        assertEquals("Select a video first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        // Both actions show the same text, so the toast record is cleared to prove that the delete
        // tap shows a toast of its own.
        ShadowToast.reset();
        RecordingsHost.tap(home.findViewById(R.id.iv_delete));
        assertEquals("Select a video first", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void deleteAfterConfirmRemovesTheFilesAndReloads() throws Exception {
        putFourDays("delete");
        final Activity home = RecordingsHost.openHome();
        enterSelectMode(home);
        // Rows 4 and 6 are yesterday and old, the only videos of their days, so both of those
        // headers should vanish.
        RecordingsHost.tap(row(home, 4));
        RecordingsHost.tap(row(home, 6));
        RecordingsHost.tap(home.findViewById(R.id.iv_delete));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecordingsHost.tap(dialog.findViewById(R.id.sure_btn));
        assertFalse(dialog.isShowing());

        final RecyclerView list = home.findViewById(R.id.rv_video);
        // 3 items remain: the Today header plus the two videos from today.
        assertTrue(Host.waitFor(() -> list.getAdapter().getItemCount() == 3
                && home.findViewById(R.id.rl_loading).getVisibility() == View.GONE));
        // The extra 50 ms lets the UI work posted after the reload run before the checks.
        Host.advance(50);
        assertFalse(new File(folder, "delete-yesterday.mp4").exists());
        assertFalse(new File(folder, "delete-old.mp4").exists());
        assertTrue(new File(folder, "delete-late.mp4").exists());
        // The media store is told the paths are gone.
        assertTrue(Record.Scanner.scanned.contains(new File(folder, "delete-old.mp4").getAbsolutePath()));
        assertEquals("Today", text(row(home, 0), R.id.tv_title));
        assertEquals(View.GONE, shown(home, R.id.rl_video_select_title));
        assertEquals(View.VISIBLE, shown(home, R.id.ll_bottom));
    }

    @Test
    public void deletingEveryRecordingLeavesTheEmptyStateAlone() throws Exception {
        putFourDays("all");
        final Activity home = RecordingsHost.openHome();
        // the middle of each video cell as the list drew it
        int[][] cells = new int[4][2];
        int[] videoRows = {1, 2, 4, 6};
        for (int i = 0; i < 4; i++) {
            View cell = row(home, videoRows[i]);
            cell.getLocationInWindow(cells[i]);
            cells[i][0] += cell.getWidth() / 2;
            cells[i][1] += cell.getHeight() / 2;
        }
        enterSelectMode(home);
        RecordingsHost.tap(home.findViewById(R.id.tv_select_all));
        RecordingsHost.tap(home.findViewById(R.id.iv_delete));
        RecordingsHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn));
        assertTrue(Host.waitFor(() -> shown(home, R.id.rl_video_empty) == View.VISIBLE
                && shown(home, R.id.rl_loading) == View.GONE));
        Host.advance(50);
        assertFalse(new File(folder, "all-early.mp4").exists());

        // Where the cells were drawn, the page shows its background.
        View screen = home.getWindow().getDecorView();
        // The whole decor view is drawn into an ARGB_8888 bitmap so the real pixels can be read.
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn));
        for (int[] cell : cells) {
            // Each former cell centre must show the page background colour, so no cell is drawn
            // there any more.
            assertEquals(home.getResources().getColor(R.color.page_bg), drawn.getPixel(cell[0], cell[1]));
        }
    }

    @Test
    public void cancelInTheDeleteDialogKeepsTheFilesAndTheSelection() throws Exception {
        putFourDays("keep");
        Activity home = RecordingsHost.openHome();
        enterSelectMode(home);
        RecordingsHost.tap(row(home, 4));
        RecordingsHost.tap(home.findViewById(R.id.iv_delete));
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecordingsHost.tap(dialog.findViewById(R.id.cancel_btn));
        assertFalse(dialog.isShowing());
        // A real 300 ms sleep and a 50 ms advance give any background or posted work time to run
        // before the files and the list are checked.
        Thread.sleep(300);
        Host.advance(50);
        assertTrue(new File(folder, "keep-yesterday.mp4").exists());
        // All 7 rows (3 headers and 4 videos) remain, and the one selection is kept.
        assertEquals(7, ((RecyclerView) home.findViewById(R.id.rv_video)).getAdapter().getItemCount());
        assertEquals("1 selected", text(home.getWindow().getDecorView(), R.id.tv_select_text));
    }
}
