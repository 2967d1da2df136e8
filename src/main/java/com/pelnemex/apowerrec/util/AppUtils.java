package com.pelnemex.apowerrec.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.model.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * App list for intelligent recording, the record quality options of the settings screen and the
 * video size of a resolution.
 */
public class AppUtils {

    /**
     * Resolutions are the short side of the video in pixels, shown as "720P".
     */
    private static final int[] resolutions = {1080, 720, 480, 360, 240};
    /**
     * Bit rates in Mbps, shown as "5.0Mbps".
     */
    private static final float[] bitRates = {12f, 8f, 5f, 4f, 2f, 1f};
    /**
     * Frame rates, shown as "24FPS".
     */
    private static final int[] frameRates = {60, 30, 24, 20, 15};

    /**
     * Screen type saved for landscape recording (1 is portrait).
     */
    private static final int screenTypeLandscape = 2;

    /**
     * Number of per-launch log folders kept; older ones are deleted at startup.
     */
    private static final int keptLogFolders = 5;

    /**
     * Installed apps that have a launcher entry, one per package, sorted by name.
     */
    public static List<AppInfo> getInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppInfo> apps = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            String packageName = info.activityInfo.packageName;
            // An app with several launcher activities is listed once.
            if (packages.contains(packageName)) {
                continue;
            }
            packages.add(packageName);
            AppInfo app = new AppInfo();
            app.setPackageName(packageName);
            // Label and icon come from the first launcher activity found for the package.
            app.setAppName(info.loadLabel(pm).toString());
            app.setIcon(info.loadIcon(pm));
            apps.add(app);
        }
        Collections.sort(apps, new FileComparator());
        return apps;
    }

    public static List<String> getResolutionOptions() {
        List<String> options = new ArrayList<>();
        for (int resolution : resolutions) {
            options.add(resolution + "P");
        }
        return options;
    }

    /**
     * Index of the saved resolution in getResolutionOptions, -1 if it is not one of them.
     */
    public static int getResolutionIndex() {
        int resolution = SettingManager.getInstance().getRecordResolution();
        for (int i = 0; i < resolutions.length; i++) {
            // Only an exact match counts; any other saved value gives -1.
            if (resolutions[i] == resolution) {
                return i;
            }
        }
        return -1;
    }

    public static int getResolution(int index) {
        // index must be 0 to 4; a -1 from getResolutionIndex throws
        // ArrayIndexOutOfBoundsException.
        return resolutions[index];
    }

    public static List<String> getBitOptions() {
        List<String> options = new ArrayList<>();
        for (float bitRate : bitRates) {
            options.add(bitRate + "Mbps");
        }
        return options;
    }

    /**
     * Index of the saved bit rate in getBitOptions, -1 if it is not one of them.
     */
    public static int getBitIndex() {
        float bitRate = SettingManager.getInstance().getBitRate();
        for (int i = 0; i < bitRates.length; i++) {
            // Compared exactly, so a saved rate that is not in the table, such as 4.5, gives -1.
            if (bitRates[i] == bitRate) {
                return i;
            }
        }
        return -1;
    }

    public static float getBitRate(int index) {
        // index must be 0 to 5.
        return bitRates[index];
    }

    public static List<String> getFrameOptions() {
        List<String> options = new ArrayList<>();
        for (int frameRate : frameRates) {
            options.add(frameRate + "FPS");
        }
        return options;
    }

    /**
     * Index of the saved frame rate in getFrameOptions, -1 if it is not one of them.
     */
    public static int getFrameIndex() {
        int frameRate = SettingManager.getInstance().getFrameRate();
        for (int i = 0; i < frameRates.length; i++) {
            if (frameRates[i] == frameRate) {
                return i;
            }
        }
        return -1;
    }

    public static int getFrameRate(int index) {
        // index must be 0 to 4.
        return frameRates[index];
    }

    /**
     * Video size {width, height} for a resolution: the short side is the resolution, the long
     * side follows the screen's aspect ratio (rounded down to even, as encoders need), and the
     * saved screen type decides whether width or height is the long side.
     */
    public static int[] getResolutionSize(Context context, int resolution) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(dm);
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        // The long cast keeps the product from overflowing int, and the division truncates. For
        // example 240 on a 1080x2220 screen: 240 * 2220 / 1080 = 493, made even as 492.
        int longSize = (int) ((long) resolution * longSide / shortSide);
        longSize -= longSize % 2;
        // Landscape gives {long, short}, such as {492, 240}; otherwise the result is {240, 492}.
        if (SettingManager.getInstance().getScreenType() == screenTypeLandscape) {
            return new int[]{longSize, resolution};
        }
        return new int[]{resolution, longSize};
    }

    /**
     * Work of the main process at each launch, run off the main thread. Every launch writes its
     * log into a new folder under the log directory, so only the newest ones are kept.
     */
    public static void runStartupTasks(Application application) {
        // listFiles gives null when the folder does not exist or cannot be read, and then nothing
        // is deleted. Plain files in the folder are counted and deleted like folders.
        File[] logFolders = new File(StorageFolderUtil.logDir).listFiles();
        if (logFolders == null || logFolders.length <= keptLogFolders) {
            return;
        }
        // Newest first by modification time.
        Arrays.sort(logFolders, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(rhs.lastModified(), lhs.lastModified());
            }
        });
        // For example, with 8 entries, indices 5 to 7, the three oldest, are deleted.
        for (int i = keptLogFolders; i < logFolders.length; i++) {
            deleteRecursively(logFolders[i]);
        }
    }

    private static void deleteRecursively(File file) {
        // listFiles is null for a plain file, so it is deleted directly. Children go first because
        // delete fails on a folder that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // A failed delete is ignored; the entry stays and is tried again at the next launch.
        file.delete();
    }
}
