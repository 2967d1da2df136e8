/*
 * Finds the device's primary and secondary external storage roots from environment variables,
 * well-known paths and mount information, and keeps them in static fields that refresh() rebuilds.
 * refresh() also runs when the class loads. The fields feed the diagnostic report in
 * getStorageInfo and the isSecondaryStorage check. Separate helpers pick an app cache or files
 * directory: external storage first when it is mounted and writable, then the Context directory,
 * then a fixed /data/data path.
 */
package com.pelnemex.storage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoragePathUtils {

    /**
     * The primary root that registerStorages picked. It stays null when no candidate was found.
     */
    private static String externalStoragePath;
    /**
     * Holds only the keys "EXTERNAL_STORAGE" and "SECONDARY_STORAGE", and each key is present only
     * when at least one path was found for it.
     */
    private static Map<String, List<String>> storageMap;
    /**
     * The getters return these list objects themselves, so a list held by a caller is cleared and
     * refilled whenever refresh runs.
     */
    private static List<String> secondaryStorageList = new ArrayList<>();
    private static List<String> allStorageList = new ArrayList<>();

    static {
        // Runs at class load, so the fields are filled before any static method is first used.
        refresh();
    }

    /**
     * 刷新所有外部存储的状态信息
     */
    public static void refresh() {
        // The lists are cleared first so that calling refresh again does not add duplicate
        // entries.
        secondaryStorageList.clear();
        allStorageList.clear();
        externalStoragePath = null;
        // Stays empty when storage is not mounted. registerStorages then falls back to the first
        // EXTERNAL_STORAGE path found in the map.
        String storagePath = "";
        if (isExternalStorageMounted()) {
            storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        // 加载所有存储目录信息
        storageMap = loadStorageMap();
        Log.d("StoragePath", "test !!!!!!! mStorageMap:" + storageMap);
        // 注册所有存储目录信息，归纳为主存储和次存储
        registerStorages(storagePath, storageMap);
    }

    public static String getExternalStoragePath() {
        return externalStoragePath;
    }

    public static List<String> getSecondaryStorageList() {
        return secondaryStorageList;
    }

    public static List<String> getAllStorageList() {
        return allStorageList;
    }


    /**
     * 获取设备存储相关信息
     * @param context 上下文
     * @return 设备存储相关信息
     */
    public static String getStorageInfo(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append("Brand: ");
        builder.append(Build.BRAND);
        builder.append(", Model: ");
        builder.append(Build.MODEL);
        builder.append(", SDKVersionName: ");
        builder.append(Build.VERSION.RELEASE);
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Both values are heap limits in megabytes: the standard limit and the limit with a
            // large heap.
            int heapLimit = activityManager.getMemoryClass();
            int heapSize = activityManager.getLargeMemoryClass();
            builder.append("\nHeapLimit: " + heapLimit);
            builder.append(", HeapSize: " + heapSize);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                builder.append(", isLowRamDevice: " + activityManager.isLowRamDevice());
            }
            // If this returns null, the call below throws, the catch swallows it, and the rest of
            // this block is skipped.
            File externalFilesDirectory = context.getExternalFilesDir(null);
            builder.append("\nExternalFilesDir: " + externalFilesDirectory.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Map<String, String> envMap = System.getenv();
        String emulated = envMap.get("EMULATED_STORAGE_TARGET");
        builder.append("\nEMULATED_STORAGE_TARGET: " + emulated);
        String external = envMap.get("EXTERNAL_STORAGE");
        builder.append("\nEXTERNAL_STORAGE: " + external);
        String secondary = envMap.get("SECONDARY_STORAGE");
        builder.append("\nSECONDARY_STORAGE: " + secondary);
        builder.append("\n/storage/emulated/0 exist: " + new File("/storage/emulated/0").exists());
        File extDir = Environment.getExternalStorageDirectory();
        builder.append("\nExternalStorageDirectory: " + extDir.getAbsolutePath());
        builder.append("\nExternalStorage: " + externalStoragePath);
        builder.append("\nSecondaryStorage: " + secondaryStorageList.toString());

        // Empty entries are skipped. For each root, the report shows whether it exists, whether it
        // is writable, and how many entries it has, or "null" when list() fails.
        for (String storage : allStorageList) {
            if (!TextUtils.isEmpty(storage)) {
                File path = new File(storage);
                builder.append("\n" + storage);
                builder.append(" exit:" + path.exists());
                builder.append(" canWrite:" + path.canWrite());
                builder.append(" subFiles:");
                builder.append(path.list() == null ? "null" : path.list().length);
            }
        }


        builder.append("\nStorageMap: " + storageMap.toString());
        // The readProcMounts output is appended only when it is non-null. The mount log is always
        // appended.
        MountInfoReader reader = new MountInfoReader();
        List<String> catMounts = reader.readProcMounts();
        if (catMounts != null) {
            builder.append("\ncat /proc/mounts: " + catMounts.toString());
        }
        String mountLog = reader.getMountLog();
        builder.append("\nmount log: " + mountLog);

        // Both calls can create the "Cache" and "Logs" subfolders as a side effect of building
        // this report.
        builder.append("\nCACHE_DIR: " + getCacheSubDir(context, "Cache").getAbsolutePath());
        builder.append("\nLOG_DIR: " + getFilesSubDir(context, "Logs").getAbsolutePath());
        return builder.toString();
    }

    /**
     * 检查外部存储器是否可用
     * @return 外部存储器是否可用
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 加载存储器列表信息
     * @return 存储器列表信息
     */
    private static Map<String, List<String>> loadStorageMap() {
        // The primary root is tried in this order: EMULATED_STORAGE_TARGET/0, then
        // /storage/emulated/0, then the EXTERNAL_STORAGE variable. The first candidate that exists
        // wins. For example, EMULATED_STORAGE_TARGET=/storage/emulated yields /storage/emulated/0.
        Map<String, String> envMap = System.getenv();
        Map<String, List<String>> storageMap = new HashMap<>();
        if (TextUtils.isEmpty(envMap.get("EMULATED_STORAGE_TARGET"))) {
            //do nothing
        } else {
            File emulated = new File(envMap.get("EMULATED_STORAGE_TARGET") + File.separator + "0");
            if (emulated.exists()) {
                List<String> listEmulated = new ArrayList<>();
                listEmulated.add(emulated.getAbsolutePath());
                storageMap.put("EXTERNAL_STORAGE", listEmulated);
            }
        }

        if (!storageMap.containsKey("EXTERNAL_STORAGE")) {
            File emulated = new File("/storage/emulated/0");
            if (emulated.exists()) {
                List<String> listEmulated = new ArrayList<>();
                listEmulated.add(emulated.getAbsolutePath());
                storageMap.put("EXTERNAL_STORAGE", listEmulated);
            }
        }

        if (!storageMap.containsKey("EXTERNAL_STORAGE")) {
            String strExternal = envMap.get("EXTERNAL_STORAGE");
            if (!TextUtils.isEmpty(strExternal)) {
                List<String> listExternal = new ArrayList<>();
                try {
                    File external = new File(strExternal);
                    // The canonical form follows symbolic links. It is used only when the raw path
                    // does not exist, and if neither exists, the raw string is still kept. An
                    // IOException also keeps the raw string.
                    File externalBack = external.getCanonicalFile();
                    if (external.exists()) {
                        listExternal.add(external.getAbsolutePath());
                    } else if (externalBack.exists()) {
                        listExternal.add(externalBack.getAbsolutePath());
                    } else {
                        listExternal.add(strExternal);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    listExternal.add(strExternal);
                }
                storageMap.put("EXTERNAL_STORAGE", listExternal);
            }
        }

        if (envMap.containsKey("SECONDARY_STORAGE")) {
            // SECONDARY_STORAGE is a colon-separated list. For example, "/a:/b" gives the
            // candidates "/a" and "/b". A candidate is kept only if it exists and listFiles()
            // returns non-null.
            String[] paths = envMap.get("SECONDARY_STORAGE").split(":");
            List<String> listSecondary = new ArrayList<>();
            for (String path : paths) {
                if (!TextUtils.isEmpty(path)) {
                    File storage = new File(path);
                    try {
                        if (storage.exists() && storage.listFiles() != null) {
                            listSecondary.add(path);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (listSecondary.size() > 0) {
                storageMap.put("SECONDARY_STORAGE", listSecondary);
            }
        }

        // From Android M, the map is returned as soon as any secondary path from the environment
        // exists. Otherwise, mount information is scanned and may replace the secondary entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> listSecondary = storageMap.get("SECONDARY_STORAGE");
            if (listSecondary != null && listSecondary.size() > 0) {
                for (String path : listSecondary) {
                    if (new File(path).exists()) {
                        return storageMap;
                    }
                }
            }
            MountInfoReader mountInfoReader = new MountInfoReader();
            mountInfoReader.loadMounts();
            List<String> mountPaths = mountInfoReader.getMountPaths();
            // The primary path, if one was found above, is removed from the mount list so it is not
            // also reported as secondary.
            String externalPath = storageMap.containsKey("EXTERNAL_STORAGE") ? storageMap.get("EXTERNAL_STORAGE").get(0) : null;
            if (mountPaths != null) {
                // Removes the primary root by value, so a mount point equal to it is not also
                // counted as secondary.
                mountPaths.remove(externalPath);
                if (mountPaths.size() > 0) {
                    List<String> mountSecondary = new ArrayList<>();
                    for (String path : mountPaths) {
                        File mountFile = new File(path);
                        try {
                            if (mountFile.exists() && mountFile.listFiles() != null) {
                                mountSecondary.add(path);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The secondary entry is replaced only when at least one mount path exists and
                    // can be listed.
                    if (mountSecondary.size() > 0) {
                        storageMap.put("SECONDARY_STORAGE", mountSecondary);
                    }
                }
            }
        }

        return storageMap;
    }

    /**
     * Chooses the primary root. With no mounted default path, it uses the map's first external
     * path. If the default path also appears among the secondary paths, the map's first external
     * path is used instead. Otherwise, the default path is used. allStorageList then holds the
     * primary root first, followed by the secondary roots in order.
     */
    private static void registerStorages(String defaultExternalPath, Map<String, List<String>> storageMap) {
        List<String> listExternal = storageMap.get("EXTERNAL_STORAGE");
        List<String> listSecondary = storageMap.get("SECONDARY_STORAGE");

        if (TextUtils.isEmpty(defaultExternalPath)) {
            if (listExternal != null && listExternal.size() > 0) {
                allStorageList.add(listExternal.get(0));
                externalStoragePath = listExternal.get(0);
            }
        } else {
            if (listSecondary != null && listSecondary.contains(defaultExternalPath)) {
                if (listExternal != null && listExternal.size() > 0) {
                    allStorageList.add(listExternal.get(0));
                    externalStoragePath = listExternal.get(0);
                }
            } else {
                allStorageList.add(defaultExternalPath);
                externalStoragePath = defaultExternalPath;
            }
        }

        if (listSecondary != null && listSecondary.size() > 0) {
            allStorageList.addAll(listSecondary);
            secondaryStorageList.addAll(listSecondary);
        }
        Log.d("StoragePath", "test!!! mAllStorageList" + allStorageList.size());
    }

    /**
     * Uses a plain prefix match against each secondary root. For example, "/storage/sdcard1/DCIM"
     * matches the root "/storage/sdcard1". Empty or null input returns false.
     */
    public static boolean isSecondaryStorage(String path) {
        if (TextUtils.isEmpty(path)) return false;
        boolean result = false;
        if (storageMap.containsKey("SECONDARY_STORAGE")) {
            List<String> listSecondary = storageMap.get("SECONDARY_STORAGE");
            for (String storage : listSecondary) {
                if (path.startsWith(storage)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns application cache directory. Cache directory will be created on SD card
     * ("/Android/data/[app_package_name]/cache") if card is mounted and app has appropriate permission.
     * Else - Android defines cache directory on device's file system.
     *
     * @param context = Application context
     * @return Cache {@link File directory}.
     */
    public static File getCacheDir(Context context) {
        return chooseCacheDir(context, true);
    }

    /**
     * Any exception or error while reading the state leaves it empty, which is treated as not
     * mounted.
     */
    public static File chooseCacheDir(Context context, boolean priorExternal) {
        String state = "";
        try {
            state = Environment.getExternalStorageState();
        } catch (NullPointerException e) {
            state = "";
        } catch (Exception | Error e) {
            state = "";
        }
        File appCacheDir = null;
        // External storage is used only when priorExternal is true, storage is mounted, and the
        // write permission is granted. A null result falls through to the internal cache.
        if (priorExternal && Environment.MEDIA_MOUNTED.equals(state) && hasWritePermission(context)) {
            appCacheDir = ensureExternalCacheDir(context);
        }
        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }
        if (appCacheDir == null) {
            // Last resort. This path is returned without being created.
            String cacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";
            Log.w("StoragePath", "Can't define system cache directory! " + cacheDirPath + " will be used.");
            appCacheDir = new File(cacheDirPath);
        }
        return appCacheDir;
    }

    /**
     * mkdir creates only one level, and if it fails the parent directory is returned instead of
     * the subfolder.
     */
    public static File getCacheSubDir(Context context, String subDir) {
        File parentDir = getCacheDir(context);
        File subDirFile = new File(parentDir, subDir);
        if (!subDirFile.exists()) {
            if (subDirFile.mkdir()) {
                return subDirFile;
            } else {
                return parentDir;
            }
        }
        return subDirFile;
    }

    /**
     * The ".nomedia" marker is written only when this call creates the folder, so folders that
     * already exist are returned unchanged. If mkdirs fails, the method returns null, which sends
     * the caller to internal storage.
     */
    private static File ensureExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir != null && !dir.exists()) {
            if (!dir.mkdirs()) {
                Log.w("StoragePath", "Unable to create external cache directory");
                return null;
            }
            try {
                new File(dir, ".nomedia").createNewFile();
            } catch (IOException e) {
                Log.i("StoragePath", "Can't create \".nomedia\" file in application external cache directory");
            }
        }
        return dir;
    }

    /**
     * Returns application files directory. Files dir will be created on SD card
     * ("/Android/data/[app_package_name]/files") if card is mounted and app has appropriate permission.
     * Else - Android defines files directory on device's file system.
     *
     * @param context = Application context
     * @return Files {@link File directory}.
     */
    public static File getFilesDir(Context context) {
        return chooseFilesDir(context, true);
    }

    /**
     * Follows the same fallback order as chooseCacheDir, but for the files directory.
     */
    public static File chooseFilesDir(Context context, boolean priorExternal) {
        String state = "";
        try {
            state = Environment.getExternalStorageState();
        } catch (NullPointerException e) {
            state = "";
        } catch (Exception | Error e) {
            state = "";
        }
        File appFilesDir = null;
        if (priorExternal && Environment.MEDIA_MOUNTED.equals(state) && hasWritePermission(context)) {
            appFilesDir = ensureExternalFilesDir(context);
        }
        if (appFilesDir == null) {
            appFilesDir = context.getFilesDir();
        }
        if (appFilesDir == null) {
            String filesDirPath = "/data/data/" + context.getPackageName() + "/files/";
            Log.w("StoragePath", "Can't define system files directory! " + filesDirPath + " will be used.");
            appFilesDir = new File(filesDirPath);
        }
        return appFilesDir;
    }

    /**
     * Returns the parent directory when the subfolder cannot be created, so callers may get the
     * files root itself.
     */
    public static File getFilesSubDir(Context context, String subDir) {
        File parentDir = getFilesDir(context);
        File subDirFile = new File(parentDir, subDir);
        if (!subDirFile.exists()) {
            if (subDirFile.mkdir()) {
                return subDirFile;
            } else {
                return parentDir;
            }
        }
        return subDirFile;
    }

    /**
     * Same as ensureExternalCacheDir but for getExternalFilesDir(null): the marker is written only
     * into a newly created folder, and null is returned when creation fails.
     */
    private static File ensureExternalFilesDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir != null && !dir.exists()) {
            if (!dir.mkdirs()) {
                Log.w("StoragePath", "Unable to create external files directory");
                return null;
            }
            try {
                new File(dir, ".nomedia").createNewFile();
            } catch (IOException e) {
                Log.i("StoragePath", "Can't create \".nomedia\" file in application external files directory");
            }
        }
        return dir;
    }


    /**
     * Checks the permission for the calling process or this app, and is true only when it is
     * granted.
     */
    private static boolean hasWritePermission(Context context) {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

}
