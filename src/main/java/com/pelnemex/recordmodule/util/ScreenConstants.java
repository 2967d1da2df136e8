package com.pelnemex.recordmodule.util;

/**
 * Screen values of the device, set once by RecordModule from the app's InitAppInfo. realWidth x
 * realHeight is the real screen size (the cap of the recording size) and realDpi its density;
 * screenWidth, screenHeight and screenDpi hold the same values for the video encoder's defaults.
 */
public class ScreenConstants {

    /**
     * The 720 × 1280 at 320 dpi defaults hold until RecordModule sets the device's values.
     */
    public static int realWidth = 720;
    public static int realHeight = 1280;
    public static int realDpi = 320;

    public static int screenWidth = 720;
    public static int screenHeight = 1280;
    public static int screenDpi = 320;
}
