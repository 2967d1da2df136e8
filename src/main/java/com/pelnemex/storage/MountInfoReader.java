package com.pelnemex.storage;

import com.pelnemex.apowerrec.util.storage.MountsParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the mount table for StoragePathUtils; the reading and the volume filter are MountsParser's.
 */
public class MountInfoReader {
    private final MountsParser parser = new MountsParser();
    private String mountLog;

    /**
     * Lines of /proc/mounts, or null when it could not be read.
     */
    public List<String> readProcMounts() {
        loadMounts();
        // Rereads the table on each call and returns a new mutable list with one entry per line.
        return mountLog == null ? null : new ArrayList<String>(Arrays.asList(mountLog.split("\n")));
    }

    /**
     * The mount table as last read.
     */
    public String getMountLog() {
        return mountLog;
    }

    public void loadMounts() {
        // Replaces the last read table, so getMountLog and getMountPaths reflect this call.
        mountLog = parser.readMountsOutput();
    }

    /**
     * Writable external volumes of the last read table; null when nothing was read.
     */
    public List<String> getMountPaths() {
        // Reflects only the table read by the last loadMounts or readProcMounts.
        return parser.getWritableExternalPaths();
    }
}
