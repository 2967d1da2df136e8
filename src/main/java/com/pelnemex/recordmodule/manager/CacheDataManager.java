package com.pelnemex.recordmodule.manager;

import android.util.LruCache;

import com.pelnemex.recordmodule.model.YuvFrame;

/**
 * Memory cache of converted frames waiting for the encoder, keyed by their presentation time. Its
 * size is bounded by bytes (an eighth of the heap), so frames that are never taken are evicted,
 * oldest first.
 */
public class CacheDataManager {

    private final LruCache<String, YuvFrame> frames;

    private boolean recording = false;

    private static class SingletonHolder {
        public static final CacheDataManager INSTANCE = new CacheDataManager();
    }

    private CacheDataManager() {
        // LruCache sizes are ints, so the eighth of the heap is capped at Integer.MAX_VALUE. For
        // example, a 512 MB heap gives a 64 MB budget.
        int maxBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        frames = new LruCache<String, YuvFrame>(maxBytes) {
            @Override
            protected int sizeOf(String key, YuvFrame frame) {
                // Size is counted in bytes to match the byte budget. A single frame larger than
                // the whole budget is evicted as soon as it is put.
                return frame.getData().length;
            }
        };
    }

    public static CacheDataManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Marks the start (true) or end (false) of a recording. Frames left from an earlier recording
     * are dropped either way.
     */
    public void setRecording(boolean recording) {
        this.recording = recording;
        frames.evictAll();
    }

    /**
     * Frames are kept only while a recording is marked as running.
     */
    public void put(String key, YuvFrame frame) {
        // Frames put while not recording are dropped without notice.
        if (recording) {
            frames.put(key, frame);
        }
    }

    /**
     * Takes the frame out of the cache: each frame is queued into the encoder once.
     */
    public YuvFrame get(String key) {
        // Returns null when the key was never put, was already taken or was evicted.
        return frames.remove(key);
    }
}
