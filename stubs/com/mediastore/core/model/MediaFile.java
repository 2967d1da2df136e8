/*
 * Stand-in for the outside media-store library: one media file. dateAdded is in seconds,
 * duration in milliseconds; valid is false when the file cannot be played (no duration).
 */
package com.mediastore.core.model;

public class MediaFile {
    public String path;
    public long dateAdded;
    public long duration;
    public boolean valid;
}
