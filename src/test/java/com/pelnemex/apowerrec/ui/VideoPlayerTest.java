/*
 * Robolectric tests drive the video player the way a user would. Each test seeds one recording of
 * a given length, opens the home list, taps that recording and then acts on the player's views.
 * openPlayer is the setup every test calls first, and text and shown read a view's text or
 * visibility by id. The tests step time with Host.advance and check the shown times against the
 * milliseconds stepped. The bar-hiding test also polls with Host.waitFor. Every test runs on a
 * 360x640 dp xhdpi screen with native graphics.
 */
package com.pelnemex.apowerrec.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.host.Host;
import com.pelnemex.apowerrec.host.RecordingsHost;
import com.pelnemex.apowerrec.ui.activity.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The player a tap on a recording opens: play and pause, the seek bar and its times, full
 * screen, lock, back, and the bars that hide by themselves and come back on a tap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoPlayerTest {

    /** The user taps the only recording, of the given length, and its player has prepared it. */
    private static Activity openPlayer(String name, long durationMs) throws Exception {
        // Seeds the recording in the record folder of the mounted storage. The third argument is a
        // time one minute (60000 ms) before now, and durationMs is the length the tests expect the
        // player to report.
        File folder = RecordingsHost.recordFolder(Host.mountStorage());
        RecordingsHost.putVideo(folder, name, System.currentTimeMillis() - 60000, durationMs, Color.MAGENTA);
        Activity home = RecordingsHost.openHome();
        RecyclerView list = home.findViewById(R.id.rv_video);
        // The test expects the only recording at adapter position 1, not 0.
        // findViewHolderForAdapterPosition gives null if that row is not laid out, and the tap
        // would then fail with a NullPointerException.
        RecordingsHost.tap(list.findViewHolderForAdapterPosition(1).itemView);
        // The tap must have started VideoPlayerActivity as the next activity, or every test fails
        // here.
        Activity player = Host.next();
        assertTrue(player instanceof VideoPlayerActivity);
        // These 200 ms count in every later time check. For example,
        // aTapOnARecordingPlaysItWithItsTimes has stepped 2200 ms in all when it expects 00:02.
        Host.advance(200);
        return player;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void aTapOnARecordingPlaysItWithItsTimes() throws Exception {
        Activity player = openPlayer("play.mp4", 65000);
        assertEquals("play.mp4", text(player, R.id.title_tv));
        // 65000 ms is 65 s, shown as minutes and seconds: 01:05.
        assertEquals("01:05", text(player, R.id.tv_end));
        // While playing, the pause button shows and the play button is gone. The tests expect the
        // two to swap on each tap.
        assertEquals(View.VISIBLE, shown(player, R.id.iv_pause));
        assertEquals(View.GONE, shown(player, R.id.iv_play));
        Host.advance(2000);
        assertEquals("00:02", text(player, R.id.tv_nowtime));
        SeekBar seekBar = player.findViewById(R.id.sb_player);
        // The seek bar's max equals the duration in milliseconds, so its progress reads as
        // milliseconds played.
        assertEquals(65000, seekBar.getMax());
        // Only a lower bound is checked. About 2200 ms have been stepped, and any progress from
        // 1500 up passes.
        assertTrue(seekBar.getProgress() >= 1500);
        // Prints where the player's screenshot was saved; nothing is asserted about the image.
        System.out.println("screen: player -> " + Host.savePng(player, "test-videos-player"));
    }

    @Test
    public void pauseHoldsThePlaceAndPlayGoesOn() throws Exception {
        Activity player = openPlayer("pause.mp4", 65000);
        // About 1200 ms play before the pause: 200 in openPlayer plus these 1000.
        Host.advance(1000);
        RecordingsHost.tap(player.findViewById(R.id.iv_pause));
        assertEquals(View.VISIBLE, shown(player, R.id.iv_play));
        assertEquals(View.GONE, shown(player, R.id.iv_pause));
        String held = text(player, R.id.tv_nowtime);
        // Three seconds stepped while paused must leave the shown time unchanged.
        Host.advance(3000);
        assertEquals(held, text(player, R.id.tv_nowtime));
        RecordingsHost.tap(player.findViewById(R.id.iv_play));
        assertEquals(View.VISIBLE, shown(player, R.id.iv_pause));
        // 1200 ms before the pause plus 3300 after play makes 4500 ms, shown as 00:04. Had the
        // paused 3000 ms counted, the total would be 7500 ms and it would read 00:07.
        Host.advance(3300);
        assertEquals("00:04", text(player, R.id.tv_nowtime));
    }

    @Test
    public void draggingTheSeekBarMovesThePlayback() throws Exception {
        Activity player = openPlayer("seek.mp4", 65000);
        SeekBar seekBar = player.findViewById(R.id.sb_player);
        // This is the middle of the track between the left and right padding, so the tap lands at
        // half the range.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        float y = seekBar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point, with no move between them, make a single
        // tap on the track.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The current time follows the thumb, then the playback goes on from there.
        assertEquals("00:32", text(player, R.id.tv_nowtime));
        Host.advance(1000);
        // Half of 65000 is 32500, shown as 00:32. After 1000 ms more, progress must be at least
        // 32000 and below 35000, which shows playback went on from the seek point rather than from
        // the start.
        assertTrue(seekBar.getProgress() >= 32000 && seekBar.getProgress() < 35000);
    }

    @Test
    public void fullScreenTurnsToLandscapeAndBack() throws Exception {
        Activity player = openPlayer("full.mp4", 65000);
        RecordingsHost.tap(player.findViewById(R.id.iv_full));
        // One tap on iv_full requests landscape and sets the full-screen window flag. The flag is
        // tested as a single bit of the flags mask, so other flags do not matter.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        RecordingsHost.tap(player.findViewById(R.id.iv_full));
        // The second tap undoes both: the orientation is portrait again and the flag bit is
        // cleared.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        assertEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void lockHidesTheBarsAndATapShowsOnlyTheLock() throws Exception {
        Activity player = openPlayer("lock.mp4", 65000);
        RecordingsHost.tap(player.findViewById(R.id.iv_lock));
        // The bars are only checked after 400 ms more have been stepped.
        Host.advance(400);
        assertTrue(player.findViewById(R.id.iv_lock).isSelected());
        // Locking also pins the orientation with SCREEN_ORIENTATION_LOCKED.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, player.getRequestedOrientation());
        assertEquals(View.GONE, shown(player, R.id.rl_title));
        assertEquals(View.GONE, shown(player, R.id.rl_bottom));

        // While locked, a tap on the whole player area brings back only the lock button; the
        // bottom bar stays gone.
        RecordingsHost.tap(player.findViewById(R.id.rl_all));
        assertEquals(View.VISIBLE, shown(player, R.id.iv_lock));
        assertEquals(View.GONE, shown(player, R.id.rl_bottom));

        // A second tap on the lock unselects it, and both bars show again.
        RecordingsHost.tap(player.findViewById(R.id.iv_lock));
        assertFalse(player.findViewById(R.id.iv_lock).isSelected());
        assertEquals(View.VISIBLE, shown(player, R.id.rl_title));
        assertEquals(View.VISIBLE, shown(player, R.id.rl_bottom));
    }

    @Test
    public void theBarsHideAfterAFewSecondsAndATapBringsThemBack() throws Exception {
        final Activity player = openPlayer("hide.mp4", 65000);
        // The bars start visible right after the player opens.
        assertEquals(View.VISIBLE, shown(player, R.id.rl_bottom));
        // The hide timer counts real seconds.
        assertTrue(Host.waitFor(() -> {
            // Each poll steps 50 ms, and the wait ends only once both bars are gone.
            Host.advance(50);
            return player.findViewById(R.id.rl_bottom).getVisibility() == View.GONE
                    && player.findViewById(R.id.rl_title).getVisibility() == View.GONE;
        }));
        // A tap on the player area brings back both bars and the lock button.
        RecordingsHost.tap(player.findViewById(R.id.rl_all));
        assertEquals(View.VISIBLE, shown(player, R.id.rl_title));
        assertEquals(View.VISIBLE, shown(player, R.id.rl_bottom));
        assertEquals(View.VISIBLE, shown(player, R.id.iv_lock));
    }

    @Test
    public void atTheEndPlayStartsOver() throws Exception {
        // The recording is 3000 ms long, so stepping 3500 ms runs it past its end.
        Activity player = openPlayer("end.mp4", 3000);
        Host.advance(3500);
        // At the end the play button shows again and the time stays at 00:03.
        assertEquals(View.VISIBLE, shown(player, R.id.iv_play));
        assertEquals("00:03", text(player, R.id.tv_nowtime));
        // Play at the end starts over from zero. After 1200 ms it reads 00:01, where going on from
        // the end would read at least 00:03.
        RecordingsHost.tap(player.findViewById(R.id.iv_play));
        Host.advance(1200);
        assertEquals(View.VISIBLE, shown(player, R.id.iv_pause));
        assertEquals("00:01", text(player, R.id.tv_nowtime));
    }

    @Test
    public void backClosesThePlayer() throws Exception {
        Activity player = openPlayer("back.mp4", 65000);
        // A tap on the back row must finish the player.
        RecordingsHost.tap(player.findViewById(R.id.back_layout));
        assertTrue(player.isFinishing());
    }
}
