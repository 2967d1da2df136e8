/*
 * Stand-in for the outside media-store library: a folder holding media files. name is the
 * folder's full path on disk (canonical, without a trailing separator); id picks it in
 * VideoLoadHelper.loadFiles.
 */
package com.mediastore.core.model;

public class MediaFolder {
    public String id;
    public String name;

    public MediaFolder(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
