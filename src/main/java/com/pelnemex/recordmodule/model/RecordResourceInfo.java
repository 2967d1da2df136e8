/*
 * Carries one recording's capture parameters across the binder as a Parcelable. writeToParcel and
 * the Parcel constructor mirror each other field for field in the same order, so reordering one
 * without the other shifts every later value.
 */
package com.pelnemex.recordmodule.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Capture parameters of one recording: size, bitrate (bit/s), frame rate, density, output file,
 * whether audio is added and whether the capture follows screen rotation. Travels to the service
 * through the binder.
 */
public class RecordResourceInfo implements Parcelable {

    private int width;
    private int height;
    private int bitrate;
    private int frameRate;
    private int dpi;
    private String savePath;
    private boolean addAudio;
    private boolean autoChangeScreen;

    /**
     * The empty constructor leaves every number 0, the path null and both flags false until the
     * setters run; the setters check nothing.
     */
    public RecordResourceInfo() {
    }

    protected RecordResourceInfo(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        bitrate = in.readInt();
        frameRate = in.readInt();
        dpi = in.readInt();
        // Read with readString, so a null savePath from the sending side arrives as null.
        savePath = in.readString();
        // Both flags travel as ints, 1 or 0, and any nonzero value reads back as true.
        addAudio = in.readInt() != 0;
        autoChangeScreen = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(bitrate);
        dest.writeInt(frameRate);
        dest.writeInt(dpi);
        dest.writeString(savePath);
        dest.writeInt(addAudio ? 1 : 0);
        dest.writeInt(autoChangeScreen ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Looked up by the framework under the name CREATOR when unparceling; createFromParcel hands
     * the parcel to the protected constructor.
     */
    public static final Creator<RecordResourceInfo> CREATOR = new Creator<RecordResourceInfo>() {
        @Override
        public RecordResourceInfo createFromParcel(Parcel in) {
            return new RecordResourceInfo(in);
        }

        @Override
        public RecordResourceInfo[] newArray(int size) {
            return new RecordResourceInfo[size];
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

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getDpi() {
        return dpi;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public boolean isAddAudio() {
        return addAudio;
    }

    public void setAddAudio(boolean addAudio) {
        this.addAudio = addAudio;
    }

    public boolean isAutoChangeScreen() {
        return autoChangeScreen;
    }

    public void setAutoChangeScreen(boolean autoChangeScreen) {
        this.autoChangeScreen = autoChangeScreen;
    }
}
