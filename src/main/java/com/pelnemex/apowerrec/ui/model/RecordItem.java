package com.pelnemex.apowerrec.ui.model;

import android.text.TextUtils;

public class RecordItem {
    private String name;
    private String path;
    private long day;
    private boolean header;
    private int duration;
    private long time;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDay(long day) {
        this.day = day;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public boolean equals(Object obj) {
        // Two items are equal only when both have a non-empty path and the paths match; name,
        // day, duration and time are ignored. An item with no path is never equal to anything, not
        // even itself. hashCode follows the path to match.
        if (obj == null || TextUtils.isEmpty(path)) {
            return false;
        }
        if (obj instanceof RecordItem) {
            RecordItem item = (RecordItem) obj;
            if (TextUtils.isEmpty(item.getPath())) {
                return false;
            }
            if (item.getPath().equals(this.path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
