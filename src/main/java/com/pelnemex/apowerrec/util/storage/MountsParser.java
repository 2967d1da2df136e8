/*
 * Reads /proc/mounts by running cat in a child process and caches the text in mountsOutput, then
 * filters its lines into lists of mount points. readMountsOutput has to run first on the same
 * instance: both list methods return null until non-empty output has been cached.
 * getWritableExternalPaths keeps vfat or fuse mounts with rw options whose path holds a storage
 * word and is neither a secure/asec mount nor a known primary alias. getMountedSecondaryPaths
 * keeps any existing directory whose path holds a storage word.
 */
package com.pelnemex.apowerrec.util.storage;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MountsParser {
    public static final String[] validFsTypes = new String[]{"vfat", "fuse"};
    public static final String[] excludedPrefixes = new String[]{"/mnt/secure", "/mnt/asec", "/mnt/asec"};
    /**
     * Compared by exact equality, so trailing-slash variants are listed separately.
     * "/storage/emulated" excludes only that exact mount point, not "/storage/emulated/0".
     */
    public static final String[] sdcardPaths = new String[]{
            "/mnt/sdcard",
            "/mnt/sdcard/",
            "/sdcard",
            "/sdcard/",
            "/storage/sdcard0",
            "/storage/sdcard0/",
            "/mnt/shell/emulated",
            "/storage/emulated",
    };
    /**
     * Matched case-sensitively as substrings anywhere in the mount point: "/storage/ABCD" passes
     * through "storage", while "/mnt/media_rw/ABCD" passes none of them.
     */
    public static final String[] storageKeywords = new String[]{"sd", "card", "ext", "storage"};

    private String mountsOutput = null;

    /**
     * Returns the cached output. If the command throws, the previous value is returned instead,
     * which is null on a first failure. The exit status only triggers a log line and never stops
     * the text that was read from being cached.
     */
    public String readMountsOutput() {
        Runtime rt = Runtime.getRuntime();
        Process process = null;
        BufferedInputStream in = null;
        BufferedReader reader = null;
        try {
            process = rt.exec("cat /proc/mounts");
            in = new BufferedInputStream(process.getInputStream());
            reader = new BufferedReader(new InputStreamReader(in));
            String line = null;
            StringBuilder output = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
            // waitFor blocks until the process exits, so it comes after the whole output is read;
            // a child left writing into a full pipe would never exit.
            if (process.waitFor() != 0 && process.exitValue() == 1) {
                Log.e("MountsParser", "catProcMounts fail!");
            }
            mountsOutput = output.toString();
        } catch (Exception e) {
            Log.e("MountsParser", "catProcMounts exception" + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // destroy also closes the process's other streams
            if (process != null) {
                // destroy runs after the reader is closed, so the child process cannot outlive
                // this call even when reading failed.
                process.destroy();
            }
        }
        return mountsOutput;
    }

    public List<String> getWritableExternalPaths() {
        if (TextUtils.isEmpty(mountsOutput)) {
            return null;
        }

        String[] lines = mountsOutput.split("\n");
        if (lines == null) {
            return null;
        }

        List<String> volumes = new ArrayList<String>();
        for (String line : lines) {
            // The line is split on single whitespace characters into device, mount point, fs type
            // and options. More than three columns are needed because columns[3] is read below.
            String[] columns = line.split("\\s");
            if (columns == null || columns.length <= 3) {
                continue;
            }

            // Verify that this is a read-write volume of the right file system type
            // ie: /dev/block/vold/179:0 /mnt/external vfat rw,dirsync,nosuid,nodev,noexec,dmode=0755,fmode=0644,utf8,errors=remount-ro,uid=1000,gid=1015,shortname=mixed 0 0
            if (!StringMatcher.equalsAnyExact(columns[2], validFsTypes)) {
                continue;
            }
            // External storage path should contain SD/card/ext/storage words
            if (!StringMatcher.containsAny(columns[1], storageKeywords)) {
                continue;
            }
            // exclude asec volumes
            if (StringMatcher.startsWithAny(columns[1], excludedPrefixes)) {
                continue;
            }
            // exclude emulated insides
            if (StringMatcher.equalsAnyExact(columns[1], sdcardPaths)) {
                continue;
            }
            // On Android 4.4, external storage is backed by FUSE.
            // ie: /dev/fuse /storage/emulated/legacy fuse rw,nosuid,nodev,relatime,user_id=1023,group_id=1023,default_permissions,allow_other 0 0
            File volume = new File(columns[1]);
            if (volume.exists() && volume.isDirectory()) {
                // Options must begin with "rw,", so read-only mounts and a bare "rw" with nothing
                // after it are both skipped.
                if (columns[3].startsWith("rw,")) {
                    volumes.add(columns[1]);
                }
            }
        }
        return volumes;
    }

    public List<String> getMountedSecondaryPaths() {
        if (TextUtils.isEmpty(mountsOutput)) {
            return null;
        }

        String[] lines = mountsOutput.split("\n");
        if (lines == null) {
            return null;
        }

        List<String> volumes = new ArrayList<String>();
        for (String line : lines) {
            String[] columns = line.split("\\s");
            // Three columns are enough here because the options are never read. No fs-type, rw or
            // exclusion filter applies, so this list is wider than the writable one and includes
            // primary aliases such as /storage/emulated.
            if (columns == null || columns.length < 3) {
                continue;
            }

            // External storage path should contain SD/card/ext/storage words
            if (!StringMatcher.containsAny(columns[1], storageKeywords)) {
                continue;
            }

            // On Android 4.4, external storage is backed by FUSE.
            // ie: /dev/fuse /storage/emulated/legacy fuse rw,nosuid,nodev,relatime,user_id=1023,group_id=1023,default_permissions,allow_other 0 0
            File volume = new File(columns[1]);
            if (volume.exists() && volume.isDirectory()) {
                volumes.add(columns[1]);
            }
        }
        return volumes;
    }

}
