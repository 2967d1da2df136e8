/*
 * Captures the screen through a MediaProjection virtual display, converts each RGBA frame to the
 * YUV layout the H.264 encoder accepts, and feeds it to an asynchronous MediaCodec whose output
 * goes to a shared muxer wrapper. Callers must set the static projection and muxer wrapper before
 * the service handles its intent. An ImageReader listener hands each frame to a single-thread
 * pool, which converts it, stores it in CacheDataManager under a timestamp key and appends that
 * key to pendingFrameKeys; the codec's input callback takes keys from the front of that list. The
 * pendingFrameKeys monitor guards the frame queue and the reader and display teardown, while
 * encoderLock guards every use of the codec against release. The intent thread waits until the
 * muxer reports released, then tears everything down.
 */
package com.pelnemex.recordmodule.recorder;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.common.thread.ThreadPoolManager;
import com.pelnemex.recordmodule.RecordModule;
import com.pelnemex.recordmodule.manager.CacheDataManager;
import com.pelnemex.recordmodule.manager.ListenerRegistry;
import com.pelnemex.recordmodule.manager.RecordSettings;
import com.pelnemex.recordmodule.model.YuvFrame;
import com.pelnemex.recordmodule.service.RecordControlManager;
import com.pelnemex.recordmodule.util.ScreenConstants;
import com.pelnemex.apowerrec.util.TrimMemoryUtil;
import com.zenrazo.libyuv.YuvUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Handles one intent for the whole recording: onHandleIntent does not return until the muxer is
 * released, so the service stays alive while capture runs.
 */
public class VideoAutoEncoderService extends IntentService {

    /**
     * Static so it can be handed over before the service instance exists; release() stops and
     * clears it, so each recording needs a fresh setMediaProjection call.
     */
    private static MediaProjection mediaProjection;

    private VirtualDisplay virtualDisplay;

    //帧宽度
    private int frameWidth;

    //帧高度
    private int frameHeight;

    //码率
    private int bitRate;

    //dpi
    private int dpi;

    //帧率
    private int frameRate;

    /**
     * Capture rate derived in startEncoder from frameRate and videoSpeed; it is also used to space
     * input frames when videoSpeed is above 1.
     */
    private float realFrameRate;

    private MediaCodec encoder;

    /**
     * Guards every codec call so callbacks see either a live encoder or null after release(),
     * never one being torn down mid-use.
     */
    private Object encoderLock = new Object();

    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Stays -1 until handleOutputFormatChanged adds the track; until then all encoded output is
     * discarded.
     */
    private int muxerTrackIndex = -1;

    private boolean suspended = false;

    private boolean stopped = false;

    private Lock frameLock;

    private Condition frameCondition;

    byte[] lastFrameData = null;

    /**
     * Timestamp of the last frame actually queued to the codec, compared with the current
     * presentation time to thin frames when videoSpeed is above 1.
     */
    long lastPresentationTime = 0;

    /**
     * FIFO of CacheDataManager keys (presentation times as strings) for converted frames not yet
     * given to the encoder; its monitor also serializes frame conversion with reader and display
     * teardown.
     */
    private List<String> pendingFrameKeys = new ArrayList<>();

    /**
     * Shared with the muxer's owner; its paused, started and released states gate capture,
     * encoding and how long onHandleIntent runs.
     */
    private static MediaMuxerWrapper muxerWrapper;

    WindowManager windowManager;

    ImageReader imageReader;

    HandlerThread handlerThread;

    /**
     * Last size passed to startResetDisplay, reused when resuming after a suspend.
     */
    int videoWidth, videoHeight;

    Bundle bundle = new Bundle();

    int counter = 0;

    /**
     * Registered in onCreate and removed in onDestroy; for event code 259 the payload is cast to
     * boolean and passed to setSuspend.
     */
    ListenerRegistry.Listener suspendListener = new ListenerRegistry.Listener() {
        @Override
        public void onChanged(int code, Object object) {
            if (code == 259) {
                setSuspend((boolean) object);
            }
        }
    };

    public VideoAutoEncoderService() {
        super("VideoAutoEncoderService");
        frameLock = new ReentrantLock();
        frameCondition = frameLock.newCondition();
    }

    public static void setMediaProjection(MediaProjection projection) {
        mediaProjection = projection;
    }

    //set muxer when media muxer created
    public static void setMuxerWrapper(MediaMuxerWrapper mediaMuxerWrapper) {
        muxerWrapper = mediaMuxerWrapper;
    }

    @Override
    public void onCreate() {
        Logger.d("VideoAutoEncoderService", "onCreate");
        super.onCreate();
        ListenerRegistry.getInstance().addListener(suspendListener);
    }

    @Override
    public void onDestroy() {
        Logger.d("VideoAutoEncoderService", "onDestroy");
        super.onDestroy();
        ListenerRegistry.getInstance().removeListener(suspendListener);
    }

    /**
     * Suspending releases the reader and virtual display so no frames arrive; resuming rebuilds
     * them at the last stored videoWidth and videoHeight rather than the encoder size, so an
     * orientation seen before the suspend is kept.
     */
    public void setSuspend(boolean suspend) {
        Logger.d("VideoAutoEncoderService", "setSuspend suspend:" + suspend);
        if (suspend) {
            releaseDisplay();
        } else {
            startResetDisplay(videoWidth, videoHeight);
        }
        suspended = suspend;
    }

    /**
     * Configures H.264 at frameWidth x frameHeight with a one-second key-frame interval. The
     * capture rate scales with videoSpeed: with frameRate 12, a speed of 2 gives 12 / 2 = 6 and a
     * speed of -2 gives 12 * 2 = 24; the same value is kept in realFrameRate.
     */
    private void startEncoder() throws IOException {
        MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", frameWidth, frameHeight);
        videoFormat.setInteger("max-height", frameHeight);
        videoFormat.setInteger("max-width", frameWidth);
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        Logger.d("VideoAutoEncoderService", "Build.MANUFACTURER:" + Build.MANUFACTURER);
        videoFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, getBitrateMode());
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        Log.d("VideoAutoEncoderService", "videoSpeed:" + videoSpeed);
        if (videoSpeed > 0) {
            videoFormat.setFloat(MediaFormat.KEY_CAPTURE_RATE, (float) frameRate / videoSpeed);
            realFrameRate = (float) frameRate / videoSpeed;
        } else {
            videoFormat.setFloat(MediaFormat.KEY_CAPTURE_RATE, frameRate * -videoSpeed);
            realFrameRate = frameRate * -videoSpeed;
        }
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        Logger.d("VideoAutoEncoderService", "created video format: " + videoFormat + ",mRealFrameRate:" + realFrameRate);
        encoder = MediaCodec.createEncoderByType("video/avc");
        MediaCodecInfo.CodecCapabilities capabilities = encoder.getCodecInfo().getCapabilitiesForType("video/avc");
        // The codec is configured for the flexible YUV 4:2:0 format; this call only decides
        // whether frames are packed as I420 or NV12 before being copied into input buffers.
        selectColorFormat(capabilities);
        // The callback is installed before configure, which puts the codec in asynchronous mode;
        // since configure gets no surface, input arrives only through onInputBufferAvailable.
        encoder.setCallback(codecCallback);
        encoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
    }

    //0：输入数据为i420，1：输入数据为nv12
    int colorFormat = 1;

    /**
     * Takes the first of the codec's listed formats that is planar (I420, colorFormat 0) or
     * semi-planar (NV12, colorFormat 1); if neither appears, the default of 1 stays and frames are
     * sent as NV12.
     */
    private void selectColorFormat(MediaCodecInfo.CodecCapabilities capabilities) {
        Log.d("VideoAutoEncoderService", "supported color format: ");
        int[] colorFormats = capabilities.colorFormats;
        for (int fmt : colorFormats) {
            if (fmt == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                Log.d("VideoAutoEncoderService", "手机硬编码支持格式。使用i420");
                colorFormat = 0;
                break;
            } else if (fmt == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                Log.d("VideoAutoEncoderService", "手机硬编码支持格式。使用nv12");
                colorFormat = 1;
                break;
            }
        }
    }

    boolean ready = false;

    boolean released = false;

    /**
     * Read once when the service instance is built; positive values divide elapsed time and
     * capture rate, zero or negative values multiply them by the value's negation.
     */
    int videoSpeed = RecordSettings.getInstance().getVideoSpeed();

    /**
     * Display rotation when the reader was created; each processed frame compares against it to
     * detect a turn of the device.
     */
    int lastRotation;

    /**
     * Needs handlerThread started and windowManager set, which startResetDisplay and
     * onHandleIntent provide; without a projection nothing is created and no frames arrive. The
     * reader holds up to 10 RGBA images.
     */
    public void resetDisplay(int sWidth, int sHeight) {
        Logger.d("VideoAutoEncoderService", "resetDisplay width:" + sWidth + "height:" + sHeight);
        if (mediaProjection == null)
            return;
        lastRotation = windowManager.getDefaultDisplay().getRotation();
        imageReader = ImageReader.newInstance(sWidth, sHeight, PixelFormat.RGBA_8888, 10);
        Logger.d("VideoAutoEncoderService", "resetDisplay mImageReader newInstance over!");
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(final ImageReader reader) {
                // The reader callback runs on handlerThread and only hands work off, so conversion
                // happens on one pool thread in arrival order.
                ThreadPoolManager.getSinglePool("onImageAvailable").execute(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("VideoAutoEncoderService", "onImageAvailable mMuxerWrapper.isRecordPaused():" + (muxerWrapper != null && muxerWrapper.isPaused()));
                        Log.d("VideoAutoEncoderService", "one frame cast time:" + (System.currentTimeMillis() - lastFrameTime));
                        // While the muxer is missing or paused, the frame is neither acquired nor
                        // converted.
                        if ((muxerWrapper == null || muxerWrapper.isPaused())) {
                            return;
                        }
                        Log.d("VideoAutoEncoderService", "onImageAvailable !!!!!!!!!");
                        lastFrameTime = System.currentTimeMillis();
                        synchronized (pendingFrameKeys) {
                            long startTime = System.currentTimeMillis();
                            // Checked inside the lock because releaseDisplay closes and nulls the
                            // reader under the same monitor.
                            if (imageReader == null)
                                return;
                            Image image = null;
                            try {
                                // Acquisition failures are swallowed and treated the same as no
                                // image.
                                image = imageReader.acquireNextImage();
                            } catch (Exception e) {

                            }
                            if (image == null)
                                return;

                            int width = image.getWidth();//图片的宽度
                            int height = image.getHeight();//图片的高度
                            final Image.Plane[] planes = image.getPlanes();
                            if (planes != null && (planes.length != 0) && planes[0] != null) {
                                final ByteBuffer buffer = planes[0].getBuffer();
                                if (buffer == null) {
                                    image.close();
                                    return;
                                }
                                // 行数据可能带有padding,此时rowStride不等于width * pixelStride
                                int offset = 0;
                                int pixelStride = planes[0].getPixelStride();
                                int rowStride = planes[0].getRowStride();
                                // Example: width 1080, pixelStride 4, rowStride 4352 gives
                                // rowPadding 4352 - 4320 = 32 bytes, so offset is 8 extra pixels
                                // per row; the whole padded row of 1088 pixels is converted and
                                // the extra cropped off later.
                                int rowPadding = rowStride - pixelStride * width;
                                offset = rowPadding / pixelStride;

                                byte[] rgbaData = new byte[buffer.remaining()];
                                buffer.get(rgbaData);
                                // A buffer of exactly width*height*4 bytes carries no padding, so
                                // the offset is dropped.
                                if (rgbaData.length == width * height * 4) {
                                    offset = 0;
                                }

                                byte[] i420;

                                // Elapsed muxer time scaled by videoSpeed; it becomes both the
                                // frame's timestamp and its cache key.
                                long nowTime = getPresentationTime();

                                // A frame is kept only when its time is not before the last queued
                                // frame and at most 2,000,000 µs after it. Out-of-order or
                                // long-gapped timestamps are dropped here, before any conversion
                                // work; the dropped frame's time is the one the next frame is
                                // checked against, so a still screen does not stop capture.
                                if (!(lastEncodedTime <= nowTime && nowTime - lastEncodedTime <= 2 * 1000 * 1000)) {
                                    Log.d("VideoAutoEncoderService", "YuvUtils nowTime error:" + nowTime + "mLastTime:" + lastEncodedTime);
                                    lastEncodedTime = nowTime;
                                    image.close();
                                    return;
                                }

                                try {
                                    Log.d("VideoAutoEncoderService", "YuvUtils nowTime:" + nowTime);

                                    // Converted at the padded width so each source row lines up; a
                                    // 1088 x 1920 buffer yields 1088 * 1920 * 3 / 2 bytes.
                                    i420 = new byte[(width + offset) * height * 3 / 2];
                                    dumpFrame(rgbaData, "rgba-");
                                    YuvUtils.ArgbToI420(rgbaData, i420, (width + offset), height);
                                    Log.d("VideoAutoEncoderService", "YuvUtils.ArgbToI420 rgbaData:" + rgbaData.length + "i420:" + i420.length + "width:" + width + "height:" + height + "moreW:" + offset);
                                    dumpFrame(i420, "i420-");
                                    byte[] rotateI420;
                                    boolean isRotate;
                                    // A captured size that differs from the encoder size means the
                                    // display is in the other orientation, so the frame is rotated
                                    // (mode 3 when the encoder frame is wider than tall, otherwise
                                    // 1) and width and height are swapped to describe the rotated
                                    // image.
                                    if (frameWidth == width && frameHeight == height) {
                                        rotateI420 = i420;
                                        isRotate = false;
                                    } else {
                                        rotateI420 = new byte[(width + offset) * height * 3 / 2];
                                        YuvUtils.I420Rotate(i420, (width + offset), height, rotateI420, frameWidth > frameHeight ? 3 : 1);
                                        Log.d("VideoAutoEncoderService", "YuvUtils.I420Rotate i420:" + i420.length + "rotateI420:" + rotateI420.length + "width:" + width + "height:" + height + "moreW:" + offset);
                                        isRotate = true;
                                        int t = height;
                                        height = width;
                                        width = t;
                                    }
                                    int dataLength;
                                    byte[] i420Crop;

                                    // Size of an unpadded I420 or NV12 frame at the final width
                                    // and height.
                                    dataLength = width * height * 3 / 2;
                                    // After rotation the padding columns have become extra rows,
                                    // so the crop reads a source of height + offset rows; without
                                    // rotation it reads width + offset columns. Both keep the
                                    // top-left width x height region.
                                    if (offset > 0) {
                                        i420Crop = new byte[dataLength];
                                        Log.d("VideoAutoEncoderService", "YuvUtils.I420Crop width:" + width + "moreWidth:" + offset + "height:" + height + "dataLength:" + rotateI420.length);
                                        if (isRotate) {
                                            YuvUtils.I420Crop(rotateI420, i420Crop, width, height + offset, width, height, 0, 0);
                                        } else {
                                            YuvUtils.I420Crop(rotateI420, i420Crop, width + offset, height, width, height, 0, 0);
                                        }
                                        dumpFrame(i420Crop, "i420Crop-");
                                    } else {
                                        i420Crop = rotateI420;
                                    }

                                    // The key goes into the list and the frame into the cache
                                    // together, and lastEncodedTime advances only once a frame is
                                    // stored.
                                    String key = nowTime + "";
                                    if (colorFormat == 0) {
                                        Log.d("VideoAutoEncoderService", "YuvUtils data is i420");
                                        pendingFrameKeys.add(key);
                                        CacheDataManager.getInstance().put(key, new YuvFrame(i420Crop, width, height, nowTime));
                                        lastEncodedTime = nowTime;
                                    } else {
                                        byte[] nv12 = new byte[dataLength];
                                        YuvUtils.I420ToNV12(i420Crop, nv12, width, height);
                                        dumpFrame(nv12, "nv12-");
                                        Log.d("VideoAutoEncoderService", "YuvUtils data is nv12");
                                        pendingFrameKeys.add(key);
                                        CacheDataManager.getInstance().put(key, new YuvFrame(nv12, width, height, nowTime));
                                        lastEncodedTime = nowTime;
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // Runs after every conversion attempt, successful or not, so
                                    // the image always goes back to the reader.
                                    image.close();
                                    // A rotation change rebuilds the reader and display for the
                                    // new orientation: ROTATION_0 or 180 gives a portrait size,
                                    // otherwise landscape. Example: width 1920, height 1080
                                    // turning to ROTATION_0 gives 1080 x 1920. The
                                    // pendingFrameKeys monitor is still held here; it is
                                    // reentrant, so releaseDisplay can take it again.
                                    int rotation = windowManager.getDefaultDisplay().getRotation();
                                    if (rotation != lastRotation) {
                                        Logger.d("VideoAutoEncoderService", "setSurfaceWH rotation:" + rotation);
                                        int w, h;
                                        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                                            w = Math.min(width, height);
                                            h = Math.max(height, width);
                                        } else {
                                            w = Math.max(height, width);
                                            h = Math.min(width, height);
                                        }
                                        lastRotation = rotation;
                                        startResetDisplay(w, h);
                                    }
                                }

                            }
                        }

                    }
                });
            }
        }, new Handler(handlerThread.getLooper()));
        // The display mirrors the screen into the reader's surface at the reader's size, with its
        // callbacks on the main looper.
        virtualDisplay = mediaProjection.createVirtualDisplay("VideoAutoEncoderService-display",
                sWidth, sHeight, 1,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(), null, new Handler(Looper.getMainLooper()));
        Log.d("VideoAutoEncoderService", "mVirtualDisplay:" + virtualDisplay);
    }

    boolean saveDebugFrames = false;

    /**
     * Writes a raw frame to a timestamped .yuv file for inspection; does nothing unless
     * saveDebugFrames is true, and a failed write is only printed.
     */
    private void dumpFrame(final byte[] data, final String header) {
        if (!saveDebugFrames) {
            return;
        }
        File f = new File("/sdcard/test");
        if (!f.exists()) {
            f.mkdir();
        }
        File file = new File(f, header + System.currentTimeMillis() + ".yuv");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Time of the last stored frame, or of the last rejected one; starting at 0, the first frame
     * passes only if its time is at most 2,000,000 µs.
     */
    long lastEncodedTime = 0;

    /**
     * Only used to log the gap between frames.
     */
    long lastFrameTime;

    /**
     * Stores the size for later resumes, tears down the current reader and display, then starts a
     * fresh handler thread before resetDisplay, because the reader listener is bound to that
     * thread's looper.
     */
    private void startResetDisplay(int videoW, int videoH) {

        videoWidth = videoW;
        videoHeight = videoH;

        Logger.d("VideoAutoEncoderService", "startResetDisplay videoW:" + videoW + "videoH:" + videoH);

        releaseDisplay();
        handlerThread = new HandlerThread("AAAA");
        handlerThread.start();

        resetDisplay(videoWidth, videoHeight);
    }

    /**
     * Quits the handler thread first so no new reader callbacks are delivered, then closes the
     * reader and releases the display under the pendingFrameKeys monitor so a frame being
     * converted never sees them vanish midway.
     */
    private void releaseDisplay() {
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        synchronized (pendingFrameKeys) {
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
        }
    }


    /**
     * Runs on the codec's callback thread; each input path either fills a buffer or queues it back
     * empty, so the codec keeps offering buffers.
     */
    MediaCodec.Callback codecCallback = new MediaCodec.Callback() {
        long lastInputTime = 0L;

        @Override
        public void onInputBufferAvailable(MediaCodec codec, final int index) {
            // While the muxer is missing or paused, the buffer is returned to the codec with no
            // data.
            if (muxerWrapper == null || muxerWrapper.isPaused()) {
                synchronized (encoderLock) {
                    if (encoder == null) {
                        return;
                    }
                    encoder.queueInputBuffer(index, 0, 0, 0, 0);
                }
                return;
            }

            synchronized (pendingFrameKeys) {
                long nowTime = getPresentationTime();
                // Takes the oldest pending key; the key leaves the list before any checks, so a
                // frame skipped below is not retried.
                if (pendingFrameKeys.size() > 0) {
                    String key = pendingFrameKeys.get(0);
                    pendingFrameKeys.remove(key);
                    YuvFrame yuvFrame = CacheDataManager.getInstance().get(key);
                    if (yuvFrame != null) {
                        synchronized (encoderLock) {
                            if (encoder == null) {
                                return;
                            }
                            int flag = 0;

                            // Example: frameRate 12 and speed 2 give realFrameRate 6 and delta
                            // 1000000 / 6 = 166666 µs; a frame arriving sooner than that after the
                            // last queued one is dropped and the buffer goes back empty.
                            if (videoSpeed > 1) {
                                int delta = (int) (1000000 / realFrameRate);
                                if (nowTime - lastPresentationTime < delta) {
                                    encoder.queueInputBuffer(index, 0, 0, 0, flag);
                                    return;
                                }
                            }

                            byte[] data = yuvFrame.getData();
                            Logger.d("VideoAutoEncoderService", "onInputBufferAvailable index:" + index + "data length:" + data.length + "nowTime:" + yuvFrame.getTimestamp());

                            ByteBuffer buffer = encoder.getInputBuffer(index);
                            buffer.clear();
                            buffer.put(data);

                            // Each frame is queued with its own stored timestamp and marked as a
                            // key frame.
                            encoder.queueInputBuffer(index, 0, data.length, yuvFrame.getTimestamp(), MediaCodec.BUFFER_FLAG_KEY_FRAME);

                            lastPresentationTime = yuvFrame.getTimestamp();
                            lastFrameData = data;
                            return;
                        }
                    }
                }
                // Reached when no frame is pending or its cache entry is gone; the buffer goes
                // back empty.
                synchronized (encoderLock) {
                    if (encoder == null) {
                        return;
                    }
                    encoder.queueInputBuffer(index, 0, 0, 0, 0);
                }
            }

        }


        @Override
        public void onOutputBufferAvailable(MediaCodec codec, final int index, MediaCodec.BufferInfo info) {
            // Output is discarded until the muxer is started, unpaused and has a track; the buffer
            // is released on every path so the codec does not run out of output buffers.
            synchronized (encoderLock) {
                if (encoder == null) {
                    return;
                }
                if (muxerWrapper == null || !muxerWrapper.isStarted() || muxerWrapper.isPaused() || muxerTrackIndex == -1) {
                    encoder.releaseOutputBuffer(index, false);
                    return;
                }
                Logger.d("VideoAutoEncoderService", "onOutputBufferAvailable index:" + index + "flags:" + info.flags + "time:" + info.presentationTimeUs + "size: " + info.size);
                ByteBuffer encodedBuffer = encoder.getOutputBuffer(index);
                // Samples carry the codec's presentation times, which came from the queued frame
                // timestamps.
                muxerWrapper.writeSample(muxerTrackIndex, encodedBuffer, info);
                encoder.releaseOutputBuffer(index, false);
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            // Codec errors are only logged; recording is not stopped here.
            Log.e("VideoAutoEncoderService", "onError msg:" + e.getMessage());
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            Log.d("VideoAutoEncoderService", "onOutputFormatChanged");
            handleOutputFormatChanged();
        }
    };

    /**
     * Scales the muxer's elapsed microseconds by videoSpeed: 3,000,000 µs at speed 2 gives
     * 1,500,000, at speed -2 gives 6,000,000. Requires muxerWrapper to be set.
     */
    private long getPresentationTime() {
        long time = muxerWrapper.getElapsedUs();
        if (videoSpeed > 0) {
            time /= videoSpeed;
        } else {
            time *= -videoSpeed;
        }
        return time;
    }

    /**
     * Maps setting 0 to VBR, 1 to CBR and any other value to CQ.
     */
    private int getBitrateMode() {
        if (RecordSettings.getInstance().getBitrateMode() == 0) {
            return MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
        } else if (RecordSettings.getInstance().getBitrateMode() == 1) {
            return MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
        } else {
            return MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ;
        }
    }

    /**
     * The muxer must not be started yet; a format change after it starts throws. Adding the track
     * sets muxerTrackIndex, which lets onOutputBufferAvailable begin writing, and waitForTracks is
     * then called.
     */
    private void handleOutputFormatChanged() {
        if (muxerWrapper.isStarted()) {
            throw new IllegalStateException("output format already changed!");
        }
        MediaFormat newFormat = encoder.getOutputFormat();
        Log.i("VideoAutoEncoderService", "output format changed.\n new format: " + newFormat.toString());
        muxerTrackIndex = muxerWrapper.addTrack(newFormat);
        muxerWrapper.waitForTracks();
    }

    @Override
    public void onLowMemory() {
        Logger.i("VideoAutoEncoderService", "onLowMemoryisStart:" + RecordControlManager.getInstance().isRecording());
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Logger.d("VideoAutoEncoderService", "onTrimMemory！！！ level:" + level+"recordState:"+RecordControlManager.getInstance().getStateOrdinal());
        super.onTrimMemory(level);
        // Forwards the trim level to TrimMemoryUtil after the framework handling.
        TrimMemoryUtil.onTrimMemory(level);

    }

    /**
     * Tears down in order: handler thread, reader and display as releaseDisplay does, then the
     * codec under encoderLock so callbacks see null, then the projection. A failing stop is logged
     * and release still runs.
     */
    private void release() {
        Logger.d("VideoAutoEncoderService", "release!");
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        synchronized (pendingFrameKeys) {
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }

            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
        }
        synchronized (encoderLock) {
            if (encoder != null) {
                try {
                    encoder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(e, "release error:");
                }
                encoder.release();
                encoder = null;
            }
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("VideoAutoEncoderService", "onHandleIntent");
        CacheDataManager.getInstance().setRecording(true);
        windowManager = (WindowManager) RecordModule.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        this.frameWidth = intent.getIntExtra("width_key", ScreenConstants.realWidth);
        this.frameHeight = intent.getIntExtra("height_key", ScreenConstants.realHeight);
        this.bitRate = intent.getIntExtra("bit_key", 5000000);
        this.dpi = intent.getIntExtra("dpi_key", ScreenConstants.realDpi);
        this.frameRate = intent.getIntExtra("frame_rate_key", 12);

        try {
            Logger.d("VideoAutoEncoderService", "开始录制");
            ThreadPoolManager.getSinglePool("recordScreen").execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The encoder starts first; if it throws, no display is created and the
                        // recording is stopped with an error broadcast.
                        startEncoder();
                        startResetDisplay(frameWidth, frameHeight);
                    } catch (Exception e) {
                        // Stopping releases the muxer, which ends the wait below.
                        Logger.e(e, "VideoAutoEncoderService录屏异常 error !!!");
                        RecordControlManager.getInstance().stopRecord();
                        RecordModule.getAppContext().sendBroadcast(new Intent("pelnemex_rec_screen_record_error"));
                    }
                }
            });

            Logger.d("VideoAutoEncoderService", "create virtual display:" + virtualDisplay);

            // muxerWrapper is static and must already be set (setMuxerWrapper) before this service
            // starts, or this line throws and the error path below runs.
            while (!muxerWrapper.isReleased()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logger.e(e, "VideoAutoEncoderService录屏异常 error !!!");
            //停止录制
            RecordControlManager.getInstance().stopRecord();
            RecordModule.getAppContext().sendBroadcast(new Intent("pelnemex_rec_screen_record_error"));
        } finally {
            // Whatever ends the wait, the muxer is told the encoder stopped and all capture
            // resources are released.
            Logger.d("VideoAutoEncoderService", "finally !!!");
            if (muxerWrapper != null) {
                Log.d("VideoAutoEncoderService", "mMuxerWrapper != null");
                muxerWrapper.notifyEncoderStopped();
            }
            release();
        }
    }
}
