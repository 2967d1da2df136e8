/*
 * Stand-in for the outside media-store library: finds the video files on the device's storage
 * volumes by walking their folders on disk (hidden folders and folders marked .nomedia are left
 * out, as the media scanner does). loadFolders lists the folders that hold videos; loadFiles lists
 * one folder's videos with their date and duration, ordered by date.
 */
package com.mediastore.core.provider.impl;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.text.TextUtils;

import com.mediastore.core.model.MediaFile;
import com.mediastore.core.model.MediaFolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class VideoLoadHelper {

    private static final Set<String> VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList(
            "mp4", "3gp", "m4v", "mkv", "webm", "mov", "avi", "ts"));

    private final Context context;
    /** False lists the newest files first. */
    private final boolean ascending;
    /** Folder id to folder, filled by loadFolders. */
    private final Map<String, File> folders = new HashMap<>();

    public VideoLoadHelper(Context context, boolean ascending) {
        this.context = context;
        this.ascending = ascending;
    }

    /**
     * Every folder on the storage volumes that holds at least one video file.
     */
    public List<MediaFolder> loadFolders() {
        folders.clear();
        List<MediaFolder> result = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        for (File root : storageRoots()) {
            walk(root, visited, result);
        }
        return result;
    }

    /**
     * The videos directly inside the folder with this id, ordered by date.
     */
    public List<MediaFile> loadFiles(String folderId) {
        if (!folders.containsKey(folderId)) {
            loadFolders();
        }
        List<MediaFile> result = new ArrayList<>();
        File folder = folders.get(folderId);
        File[] children = folder == null ? null : folder.listFiles();
        if (children == null) {
            return result;
        }
        List<File> videos = new ArrayList<>();
        for (File child : children) {
            if (isVideo(child)) {
                videos.add(child);
            }
        }
        Collections.sort(videos, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                int order = Long.compare(lhs.lastModified(), rhs.lastModified());
                return ascending ? order : -order;
            }
        });
        for (File video : videos) {
            MediaFile file = new MediaFile();
            file.path = video.getAbsolutePath();
            file.dateAdded = video.lastModified() / 1000;
            file.duration = readDuration(file.path);
            file.valid = file.duration > 0 && video.length() > 0;
            result.add(file);
        }
        return result;
    }

    /**
     * The primary external storage and every other volume the app can see.
     */
    private List<File> storageRoots() {
        Set<File> roots = new LinkedHashSet<>();
        roots.add(Environment.getExternalStorageDirectory());
        File[] appDirs = context.getExternalFilesDirs(null);
        if (appDirs != null) {
            for (File dir : appDirs) {
                // An app folder is <volume>/Android/data/<package>/files.
                if (dir != null && dir.getAbsolutePath().contains("/Android/data/")) {
                    String path = dir.getAbsolutePath();
                    roots.add(new File(path.substring(0, path.indexOf("/Android/data/"))));
                }
            }
        }
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondary)) {
            for (String path : secondary.split(":")) {
                if (!TextUtils.isEmpty(path)) {
                    roots.add(new File(path));
                }
            }
        }
        return new ArrayList<>(roots);
    }

    private void walk(File dir, Set<String> visited, List<MediaFolder> result) {
        String path;
        try {
            path = dir.getCanonicalPath();
        } catch (IOException e) {
            return;
        }
        // Links can reach a folder twice.
        if (!visited.add(path)) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        boolean hasVideo = false;
        for (File child : children) {
            if (child.isDirectory()) {
                if (!child.getName().startsWith(".")) {
                    walk(child, visited, result);
                }
            } else if (isVideo(child)) {
                hasVideo = true;
            }
        }
        if (hasVideo) {
            String id = String.valueOf(path.toLowerCase(Locale.ROOT).hashCode());
            folders.put(id, dir);
            result.add(new MediaFolder(id, path));
        }
    }

    private static boolean isVideo(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return file.isFile() && dot >= 0
                && VIDEO_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * The duration in milliseconds, or 0 when the file cannot be read as a video.
     */
    private static long readDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return TextUtils.isEmpty(duration) ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free.
            }
        }
    }
}
