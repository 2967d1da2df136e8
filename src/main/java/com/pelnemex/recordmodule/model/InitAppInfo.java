/*
 * Carries the app's recording settings across the binder as a Parcelable. writeToParcel flattens
 * the fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them
 * back in exactly that order, so a field added or moved must change in both places together.
 */
package com.pelnemex.recordmodule.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Settings the app hands to the record process: the real screen size and density, the audio and
 * microphone switches, bitrate (Mbps), frame rate, the chosen resolution, the video speed and
 * whether a count-down is pending. Travels to the service through the binder.
 */
public class InitAppInfo implements Parcelable {

    private int width;
    private int height;
    private int dpi;
    private boolean addAudio;
    private float bitrate;
    private int frameRate;
    private boolean micCanUse;
    private boolean nowInCountDown;
    private int[] resolutionWh;
    /**
     * The default of 1 holds only for objects built with the no-argument constructor; the Parcel
     * constructor always overwrites it with the sent value.
     */
    private int videoSpeed = 1;

    public InitAppInfo() {
    }

    protected InitAppInfo(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        dpi = in.readInt();
        // Booleans travel as ints, written as 1 or 0 and read back as true for any nonzero value.
        addAudio = in.readInt() != 0;
        bitrate = in.readFloat();
        frameRate = in.readInt();
        micCanUse = in.readInt() != 0;
        nowInCountDown = in.readInt() != 0;
        // Reads the length, then the elements; a null array written by writeIntArray comes back as
        // null, so resolutionWh can be null on the receiving side.
        resolutionWh = in.createIntArray();
        videoSpeed = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(dpi);
        dest.writeInt(addAudio ? 1 : 0);
        dest.writeFloat(bitrate);
        dest.writeInt(frameRate);
        dest.writeInt(micCanUse ? 1 : 0);
        dest.writeInt(nowInCountDown ? 1 : 0);
        dest.writeIntArray(resolutionWh);
        dest.writeInt(videoSpeed);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    /**
     * The framework finds this field by its exact name CREATOR to rebuild the object on the
     * receiving side; newArray serves typed arrays of it.
     */
    public static final Creator<InitAppInfo> CREATOR = new Creator<InitAppInfo>() {
        @Override
        public InitAppInfo createFromParcel(Parcel in) {
            return new InitAppInfo(in);
        }

        @Override
        public InitAppInfo[] newArray(int size) {
            return new InitAppInfo[size];
        }
    };

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getDpi() {
        return dpi;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public boolean isAddAudio() {
        return addAudio;
    }

    public void setAddAudio(boolean addAudio) {
        this.addAudio = addAudio;
    }

    public float getBitrate() {
        return bitrate;
    }

    public void setBitrate(float bitrate) {
        this.bitrate = bitrate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public boolean isMicCanUse() {
        return micCanUse;
    }

    public void setMicCanUse(boolean micCanUse) {
        this.micCanUse = micCanUse;
    }

    public boolean isNowInCountDown() {
        return nowInCountDown;
    }

    public void setNowInCountDown(boolean nowInCountDown) {
        this.nowInCountDown = nowInCountDown;
    }

    public int[] getResolutionWh() {
        return resolutionWh;
    }

    public void setResolutionWh(int[] resolutionWh) {
        this.resolutionWh = resolutionWh;
    }

    public int getVideoSpeed() {
        return videoSpeed;
    }

    public void setVideoSpeed(int videoSpeed) {
        this.videoSpeed = videoSpeed;
    }
}
