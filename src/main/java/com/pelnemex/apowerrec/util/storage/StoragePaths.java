/*
 * Discovers primary and secondary storage roots into static fields. initStoragePaths fills them in
 * order: the primary path from Environment, then a volume map built from environment variables
 * (falling back to /proc/mounts for secondaries on API 23+), then the canonical-to-mount map for
 * secondaries, then a flat list with primary entries first. The other fields stay null until
 * initStoragePaths runs. It never clears secondaryPathMap, so repeated calls only add entries.
 */
package com.pelnemex.apowerrec.util.storage;

import android.os.Build;
import android.os.Environment;

import com.pelnemex.apowerrec.GlobalApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoragePaths {

    public static Map<String, String> secondaryPathMap = new HashMap<String, String>(); // 第二存储, key是规范路径, value是mount中的路径
    public static Map<String, List<String>> storageVolumes = null;
    public static List<String> storagePaths = null;
    public static String externalStoragePath = null;
    public static String storageRoot = null;
    private static String androidSecurePath = "/mnt/sdcard/.android_secure";

    public static void initStoragePaths() {
        // The primary path is chosen in this order: Environment's external directory when it is
        // mounted or shared, else the first flattened entry, else the app's internal files
        // directory. After a normal return, externalStoragePath and storageRoot are therefore
        // non-null.
        if (isExternalStorageMounted()) {
            externalStoragePath = Environment.getExternalStorageDirectory().getPath();
        }

        storageVolumes = buildStorageVolumeMap();
        mapSecondaryStorage(storageVolumes);
        storagePaths = flattenStoragePaths(storageVolumes);

        if (StringMatcher.isBlank(externalStoragePath) && storagePaths.size() > 0) {
            externalStoragePath = storagePaths.get(0);
        }
        if (StringMatcher.isBlank(externalStoragePath)) {
            externalStoragePath = GlobalApplication.getAppContext().getFilesDir().getAbsolutePath();
        }
        storageRoot = externalStoragePath;
    }

    /**
     * MEDIA_SHARED also counts as mounted here, so a volume that is currently shared still reports
     * true.
     */
    public static boolean isExternalStorageMounted() {
        // Defined in Environment.java
        String state = Environment.getExternalStorageState();
        // Defined in Environment.java
        if ((state.equals(Environment.MEDIA_MOUNTED)) ||
                (state.equals(Environment.MEDIA_SHARED))) {
            return true;
        }
        return false;
    }

    /**
     * Builds a map with at most two keys: EXTERNAL_STORAGE holds one path and SECONDARY_STORAGE
     * holds any number of paths. Earlier sources take priority over later ones.
     */
    private static Map<String, List<String>> buildStorageVolumeMap() {
        Map<String, String> envVariables = System.getenv();
        Map<String, List<String>> storageVolumes = new HashMap<String, List<String>>();

        // Pre-process special environment variable "EMULATED_STORAGE_TARGET" prior to any other paths
        if (envVariables.containsKey("EMULATED_STORAGE_TARGET")) {
            // External storage directory (contains /Android/files folder structure)
            String storagePath = envVariables.get("EMULATED_STORAGE_TARGET");
            // EMULATED_STORAGE_TARGET is used only when its "0" subfolder exists, for example
            // <target>/0. That path is made absolute but not canonicalised.
            File tempFile = new File(storagePath + File.separator + "0");
            if (tempFile.exists()) {
                storagePath = tempFile.getAbsolutePath();
                List<String> storagePathList = new ArrayList<String>(1);
                storagePathList.add(storagePath);
                storageVolumes.put("EXTERNAL_STORAGE", storagePathList);
            }
        }

        // Check for overriding external storage path
        if (!storageVolumes.containsKey("EXTERNAL_STORAGE") && envVariables.containsKey("EXTERNAL_STORAGE")) {
            // Built-in external storage directory (default path)
            File file = null;
            // Canonicalised so that a symlinked root resolves to its real directory; on
            // IOException the raw variable value is stored instead.
            String storagePath = envVariables.get("EXTERNAL_STORAGE");
            List<String> storagePathList = new ArrayList<String>();
            try {
                file = new File(storagePath);
                storagePathList.add(file.getCanonicalPath());
            } catch (IOException e) {
                e.printStackTrace();
                storagePathList.add(storagePath);
            }
            storageVolumes.put("EXTERNAL_STORAGE", storagePathList);
        }

        // Iterate secondary storage paths (if available)
        if (envVariables.containsKey("SECONDARY_STORAGE")) {
            String storagePath = envVariables.get("SECONDARY_STORAGE");
            // The variable is a colon-separated list: "/storage/sdcard1:/storage/usbotg" gives two
            // entries, stored exactly as written.
            String[] storageVolumeArray = storagePath.split(":");
            List<String> storagePathList = new ArrayList<String>(storageVolumeArray.length);
            for (String volume : storageVolumeArray) {
                storagePathList.add(volume);
            }
            storageVolumes.put("SECONDARY_STORAGE", storagePathList);
        }

        // 未设置SECONDARY_STORAGE环境变量时, 分析/proc/mounts获取第二存储
        if (!envVariables.containsKey("SECONDARY_STORAGE") && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This fallback runs only on API 23+ and only when SECONDARY_STORAGE is absent. The
            // primary path is removed by exact string equality, so a mount listing it in another
            // form, for example with a trailing slash, stays in the list.
            MountsParser mountsParser = new MountsParser();
            mountsParser.readMountsOutput();
            List<String> volumes = mountsParser.getWritableExternalPaths();
            // Null if no EXTERNAL_STORAGE entry was set by either branch above.
            String externalPath = storageVolumes.containsKey("EXTERNAL_STORAGE") ? storageVolumes.get("EXTERNAL_STORAGE").get(0) : null;
            if (volumes != null) {
                volumes.remove(externalPath);
                if (volumes.size() > 0) {
                    List<String> storagePathList = new ArrayList<String>();
                    for (String volume : volumes) {
                        storagePathList.add(volume);
                    }
                    storageVolumes.put("SECONDARY_STORAGE", storagePathList);
                }
            }
        }

        return storageVolumes;
    }

    // 解析 secondary_storage 中的路径是否跟 mount中得到到路径是一致
    private static void mapSecondaryStorage(Map<String, List<String>> volumeMap) {
        // Fills secondaryPathMap so a secondary path can be traced back to the mount point it came
        // from. Each mounted storage-like directory is canonicalised, and when that equals a
        // secondary entry exactly, the pair is stored. For example, mount /mnt/media_rw/sdcard1
        // resolving to /storage/sdcard1 maps /storage/sdcard1 to /mnt/media_rw/sdcard1. A later
        // mount with the same canonical path overwrites the earlier one.
        if (volumeMap.containsKey("SECONDARY_STORAGE")) {
            List<String> secondaryVolumes = volumeMap.get("SECONDARY_STORAGE");
            if (secondaryVolumes == null || secondaryVolumes.size() <= 0) {
                return;
            }

            MountsParser mountsParser = new MountsParser();

            mountsParser.readMountsOutput();
            List<String> sdcards = mountsParser.getMountedSecondaryPaths();
            if (sdcards == null || sdcards.size() == 0) {
                return;
            }

            for (String vpath : sdcards) {
                File file = new File(vpath);
                String canonicalPath = null;
                try {
                    canonicalPath = file.getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (canonicalPath != null) {
                    for (String pathSecondary : secondaryVolumes) {
                        // 匹配
                        if (canonicalPath.equals(pathSecondary)) {
                            secondaryPathMap.put(pathSecondary, vpath);
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Primary entries always come first, so index 0 is the primary volume whenever one was found;
     * initStoragePaths relies on this for its fallback.
     */
    private static List<String> flattenStoragePaths(Map<String, List<String>> storageVolumeMap) {
        // Initialize new list object
        List<String> storageVolumeList = new ArrayList<String>();

        // Iterate volume map
        if (storageVolumeMap.containsKey("EXTERNAL_STORAGE")) {
            storageVolumeList.addAll(storageVolumeMap.get("EXTERNAL_STORAGE"));
        }
        if (storageVolumeMap.containsKey("SECONDARY_STORAGE")) {
            storageVolumeList.addAll(storageVolumeMap.get("SECONDARY_STORAGE"));
        }

        return storageVolumeList;
    }
}
