package com.pelnemex.recordmodule.model;

/**
 * One converted YUV frame waiting to be queued into the encoder, with its presentation time in
 * microseconds.
 */
public class YuvFrame {

    private byte[] data;
    private int width;
    private int height;
    private long timestamp;

    /**
     * The array is stored as given, not copied, so the caller must not reuse it while the frame
     * waits.
     */
    public YuvFrame(byte[] data, int width, int height, long timestamp) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * In microseconds, the unit MediaCodec.queueInputBuffer takes.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
