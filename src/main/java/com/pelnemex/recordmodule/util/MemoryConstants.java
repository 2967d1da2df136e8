package com.pelnemex.recordmodule.util;

/**
 * Screen values of the device, set once by RecordModule from the app's InitAppInfo. levelLow x
 * levelMedium is the real screen size (the cap of the recording size) and levelHigh its density;
 * screenWidth, screenHeight and screenDpi hold the same values for the video encoder's defaults.
 */
public class MemoryConstants {

    public static int levelLow = 720;
    public static int levelMedium = 1280;
    public static int levelHigh = 320;

    public static int screenWidth = 720;
    public static int screenHeight = 1280;
    public static int screenDpi = 320;
}
