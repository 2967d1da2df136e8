/*
 * Resolves the app's storage folders once at startup. init picks a root from the primary external
 * storage, then the first secondary volume, then the internal files directory. It then fills the
 * cache, log, config and portrait paths and calls getStoragePath. That call has to come after
 * logDir is set, because getStoragePath matches logDir against the known volume roots to place the
 * recording folder.
 */
package com.pelnemex.apowerrec.util;

import android.text.TextUtils;
import android.util.Log;

import com.pelnemex.apowerrec.GlobalApplication;
import com.pelnemex.apowerrec.util.storage.StoragePaths;
import com.pelnemex.storage.StoragePathUtils;

import java.io.File;
import java.io.IOException;

public class StorageFolderUtil {
    public static String rootDir;
    public static String appDir;
    public static String logDir;
    public static String configDir;
    public static String portraitDir;

    public static void init() {

        rootDir = StoragePathUtils.getExternalStoragePath();
        // The secondary list is used only when the primary path is empty and at least one
        // secondary volume is listed.
        if(TextUtils.isEmpty(rootDir) && StoragePathUtils.getSecondaryStorageList().size() > 0){
            rootDir = StoragePathUtils.getSecondaryStorageList().get(0);
        }
        if(TextUtils.isEmpty(rootDir) ){
            rootDir = StoragePathUtils.getFilesDir(GlobalApplication.getAppContext()).getAbsolutePath();
        }

        appDir = StoragePathUtils.getCacheDir(GlobalApplication.getAppContext()).getAbsolutePath();
        logDir = StoragePathUtils.getFilesSubDir(GlobalApplication.getAppContext(), "Logs").getAbsolutePath();
        configDir = StoragePathUtils.getFilesSubDir(GlobalApplication.getAppContext(), "Config").getAbsolutePath();
        portraitDir = StoragePathUtils.getFilesSubDir(GlobalApplication.getAppContext(), "Portrait").getAbsolutePath();

        // The returned path is discarded here; the call is made so the recording folder is created
        // on the matching volume if missing.
        getStoragePath();
    }

    public static String getStoragePath() {
        String strPath = "";
        File storage = null;

        // Only the first two StoragePaths entries are tried; the volume that prefixes logDir wins,
        // e.g. logDir "/storage/emulated/0/x/Logs" matches an entry "/storage/emulated/0".
        if (StoragePaths.storagePaths.size() > 0 && logDir.startsWith(StoragePaths.storagePaths.get(0))) {
            storage = new File(StoragePaths.storagePaths.get(0));
        }

        if (storage == null && StoragePaths.storagePaths.size() > 1 && logDir.startsWith(StoragePaths.storagePaths.get(1))) {
            storage = new File(StoragePaths.storagePaths.get(1));
        }

        // If neither volume matches, the empty string is returned and no folder is created.
        if (storage != null) {
            try {
                strPath = storage.getCanonicalPath() + "/com.pelnemex/apowerREC/";
                Log.i("StorageFolderUtil", "strPath : " + strPath);
            } catch (IOException e) {
                e.printStackTrace();
                // If the canonical path cannot be resolved, the absolute path is used with a
                // differently named subfolder.
                strPath = storage.getAbsolutePath() + ("/com.pelnemex/screenrecord/");
            }

            File file = new File(strPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        Log.d("StorageFolderUtil", "strPath:" + strPath);
        return strPath;
    }

    public static boolean isDirWritable(String path) {
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();
        // A missing directory is created first; if creation fails, the result is false rather than
        // an exception.
        return dir.exists() && dir.canWrite();
    }
}
