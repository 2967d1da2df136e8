package com.pelnemex.apowerrec.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.pelnemex.apowerrec.R;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for the recordings page: its primary storage mounted at the folder the run's
 * EXTERNAL_STORAGE names, the recordings lying there and what the device's decoders read from
 * them (length and first frame), whether they are handed a path or an open file. Where the app
 * scans files, the media scanner is Record.Scanner ({@code @Config(shadows = Record.Scanner.class)}).
 */
public class RecordingsHost {

    /**
     * The folder the app keeps its recordings in on that storage (its settings' default), emptied
     * of what an earlier run left there.
     */
    public static File recordFolder(File sdcard) {
        File dir = new File(sdcard, "com.pelnemex/apowerREC/record");
        // Deleting first means recordings from an earlier run never show on the page; this removes
        // the folder itself too, so mkdirs makes it again.
        delete(dir);
        dir.mkdirs();
        return dir;
    }

    /**
     * The user starts the app from the launcher, grants what it asks for and closes the first-use
     * tips: the home screen, its recordings page loaded.
     */
    public static Activity openHome() throws Exception {
        final Activity home = Host.openHome();
        // The tips show only on first use; these two taps close them.
        if (home.findViewById(R.id.rl_first_tips).getVisibility() == View.VISIBLE) {
            tap(home.findViewById(R.id.tv_tip2));
            tap(home.findViewById(R.id.tv_tip4));
        }
        Host.waitFor(() -> home.findViewById(R.id.rl_loading).getVisibility() == View.GONE);
        return home;
    }

    /** The user taps a view; the screen then draws its next frame. */
    public static void tap(View view) {
        view.performClick();
        // The 50 ms let the click's posted work and the next frame run before anyone looks.
        Host.advance(50);
    }

    /**
     * Children go first because File.delete fails on a folder that is not empty. listFiles gives
     * null for a plain file or a missing path, which ends the recursion. A failed delete is
     * ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * A recording lying in folder, last written at time (ms), which the device's decoders read as
     * a video of durationMs whose first frame is all of one colour.
     */
    public static File putVideo(File folder, String name, long time, long durationMs, int color) throws IOException {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds only this short header; the length and frame the app reads come from
            // what is registered below under its absolute path.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        file.setLastModified(time);
        String path = file.getAbsolutePath();
        // Registered by absolute path, so the app finds it only when it opens the same path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
        // asked for a frame at no given time, Robolectric's decoder looks one up at 1 us
        ShadowMediaMetadataRetriever.addFrame(path, 1, frame);
        // The cast to int wraps for lengths above Integer.MAX_VALUE ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) durationMs, 100));
        // This is global and is set again on each call. It maps a descriptor back to its path, so
        // a decoder handed an open file finds the metadata registered by path.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> openFile(descriptor));
        return file;
    }

    /** The path of the file that a descriptor of this process is open on. */
    private static String openFile(java.io.FileDescriptor descriptor) {
        // This reads the descriptor's private int field, then resolves the link /proc keeps for
        // it. It needs a host with /proc; a failed lookup is thrown unchecked.
        int fd = ReflectionHelpers.getField(descriptor, "fd");
        try {
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd)).toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
