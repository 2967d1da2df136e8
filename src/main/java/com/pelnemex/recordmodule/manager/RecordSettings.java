package com.pelnemex.recordmodule.manager;

/**
 * Recording settings inside the record process, filled from the app's InitAppInfo by
 * RecordModule.applyConfig.
 */
public class RecordSettings {

    /**
     * Chosen recording resolution {width, height}.
     */
    private int[] resolutionWh = new int[]{720, 1280};

    /**
     * Bitrate in Mbps.
     */
    private float bitrate = 5;

    private int frameRate = 24;

    /**
     * Speed factor of the video: above 0 it speeds up by that factor, below 0 it slows down by
     * its magnitude; 1 is normal speed.
     */
    private int videoSpeed = 1;

    /**
     * Encoder bitrate mode: 0 VBR, 1 CBR, any other value CQ.
     */
    private int bitrateMode = 0;

    /**
     * Size of the frame group the video encoder thins out when the video is sped up.
     */
    private int slash = 10;

    /**
     * Whether capture follows screen rotation; the app gives no switch for it, so it stays off.
     */
    private boolean autoChangeScreen = false;

    /**
     * The microphone switch of the app.
     */
    private boolean addAudio = true;

    /**
     * Whether the microphone could be opened when the app checked it.
     */
    private boolean micCanUse = true;

    /**
     * Set while a recording start is pending (count-down); pause, resume and stop are ignored then.
     */
    private boolean nowInCountDown = false;

    /**
     * The holder class is loaded on the first getInstance call, which makes creation lazy and done
     * once.
     */
    private static class SingletonHolder {
        public static final RecordSettings INSTANCE = new RecordSettings();
    }

    private RecordSettings() {
    }

    public static RecordSettings getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public int[] getResolutionWh() {
        // Returns the stored array itself, so writing into it changes the settings.
        return resolutionWh;
    }

    public void setResolutionWh(int[] resolutionWh) {
        // Keeps the caller's array reference. Null or an array shorter than two is not rejected
        // here.
        this.resolutionWh = resolutionWh;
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

    public int getVideoSpeed() {
        return videoSpeed;
    }

    public void setVideoSpeed(int videoSpeed) {
        // Stored as given, with no check on 0 or other values.
        this.videoSpeed = videoSpeed;
    }

    /**
     * This class has no setters for bitrateMode, slash or autoChangeScreen, so they keep their
     * defaults of 0 (VBR), 10 and false.
     */
    public int getBitrateMode() {
        return bitrateMode;
    }

    public int getSlash() {
        return slash;
    }

    public boolean isAutoChangeScreen() {
        return autoChangeScreen;
    }

    public boolean isAddAudio() {
        return addAudio;
    }

    public void setAddAudio(boolean addAudio) {
        this.addAudio = addAudio;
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
}
