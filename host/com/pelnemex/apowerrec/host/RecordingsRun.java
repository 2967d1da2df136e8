package com.pelnemex.apowerrec.host;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.pelnemex.apowerrec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The recordings page as a user meets it: three recordings lie in the output folder (two made
 * today, one a year ago), the user opens the app, selects two of them, asks to delete and
 * looks at the dialog, then cancels and plays one. A PNG of each screen is saved and its path
 * printed.
 * Run: mvn -B -q test -Dtest=RecordingsRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Record.Scanner.class)
public class RecordingsRun {

    @Test
    public void run() throws Exception {
        File folder = RecordingsHost.recordFolder(Host.mountStorage());
        // Times count back from now: 60 s and 120 s ago are today, and 366 days ago is more than a
        // year back in any year.
        long now = System.currentTimeMillis();
        // Lengths: 95000 ms shows as 1:35, 3725000 ms as 1:02:05 and 7000 ms as 0:07.
        RecordingsHost.putVideo(folder, "run-1.mp4", now - 60000, 95000, Color.rgb(220, 60, 50));
        RecordingsHost.putVideo(folder, "run-2.mp4", now - 120000, 3725000, Color.rgb(40, 150, 90));
        RecordingsHost.putVideo(folder, "run-3.mp4", now - 366L * 24 * 3600000, 7000, Color.rgb(50, 90, 200));
        Activity home = RecordingsHost.openHome();
        RecyclerView list = home.findViewById(R.id.rv_video);
        // the user looks once the thumbnails, decoded off the main thread, are shown
        Host.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                ImageView thumbnail = list.getChildAt(i).findViewById(R.id.iv_video);
                // Rows without a thumbnail view are skipped; only a thumbnail view with no
                // drawable yet keeps the wait going.
                if (thumbnail != null && thumbnail.getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });
        System.out.println("screen: recordings -> " + Host.savePng(home, "videos-1-list"));
        RecordingsHost.tap(home.findViewById(R.id.rl_video_title).findViewById(R.id.tv_select));
        // These are adapter positions, not file indices.
        RecordingsHost.tap(list.findViewHolderForAdapterPosition(1).itemView);
        RecordingsHost.tap(list.findViewHolderForAdapterPosition(4).itemView);
        System.out.println("screen: two selected -> " + Host.savePng(home, "videos-2-selected"));
        RecordingsHost.tap(home.findViewById(R.id.iv_delete));
        System.out.println("screen: delete dialog -> " + Host.savePng(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "videos-3-delete-dialog"));
        // The dialog is looked up again; cancel closes it and leaves the two selected.
        RecordingsHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn));
        RecordingsHost.tap(home.findViewById(R.id.lv_cancel));
        // With selection mode left, a tap on the same row plays it instead of selecting it.
        RecordingsHost.tap(list.findViewHolderForAdapterPosition(1).itemView);
        Activity player = Host.next();
        // The 3000 ms let the player start before the screen is saved.
        Host.advance(3000);
        System.out.println("screen: playing -> " + Host.savePng(player, "videos-4-player"));
    }
}
