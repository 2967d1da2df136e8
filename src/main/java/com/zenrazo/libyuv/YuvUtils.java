/*
 * Declares static native routines that take frames in byte arrays, with sizes and offsets as ints,
 * and return an int.
 */
package com.zenrazo.libyuv;

public class YuvUtils {

    static {
        // Runs once when the class initializes, so the native methods below are linked before
        // their first call.
        System.loadLibrary("DoggyYuv");
    }

    public static native int ArgbToI420(byte[] src, byte[] des, int width, int height);

    public static native int I420ToNV12(byte[] src, byte[] des, int width, int height);

    public static native int I420Rotate(byte[] src, int srcWidth, int srcHeight, byte[] des, int degree);

    public static native int I420Crop(byte[] src, byte[] des, int srcWidth, int srcHeight, int x, int y, int width, int height);
}
