package com.pelnemex.common.storage;

import android.content.Context;
import android.provider.MediaStore;

import java.io.File;

/**
 * 外置 SD 卡上的文件操作。
 * Since Android 4.4 an app cannot delete files on a removable card with File.delete() outside
 * its own folder; the media provider can, so deletion goes through it.
 */
public class SdCardHelper {

    /**
     * Null until setSdCardPath is called.
     */
    private static String sdCardPath;

    public static String getSdCardPath() {
        return sdCardPath;
    }

    public static void setSdCardPath(String path) {
        sdCardPath = path;
    }

    /**
     * Deletes the file through the media store entry of its path; returns true when the file is
     * gone afterwards.
     */
    public static boolean deleteFromSdCard(Context context, File file) {
        // Rows are matched by their DATA column, the absolute path, so a file the media store
        // never indexed has no row and is left in place.
        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        // The deleted row count is ignored; a file that never existed also gives true.
        return !file.exists();
    }
}
