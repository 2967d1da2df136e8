/*
 * Records the screen on an IntentService worker thread. start packs size, bit rate, density and
 * frame rate into an Intent; onHandleIntent reads them, builds an H.264 encoder with Surface
 * input, aims a virtual display from the static MediaProjection at it, and runs videoEncode until
 * the static muxer wrapper reports released. The first output-format change adds the video track
 * and waits for the others; later buffers pass through drainOutput, which drops frames for
 * speed-up and rescales timestamps. Pause and resume arrive via ListenerRegistry and are applied
 * between buffers; at the end the saved file is reported and the encoder, display, surface and
 * projection are freed.
 */
package com.pelnemex.recordmodule.recorder;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.recordmodule.RecordModule;
import com.pelnemex.recordmodule.manager.ListenerRegistry;
import com.pelnemex.recordmodule.manager.RecordSettings;
import com.pelnemex.recordmodule.service.RecordControlManager;
import com.pelnemex.recordmodule.util.ScreenConstants;
import com.pelnemex.apowerrec.util.TrimMemoryUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VideoEncoderService extends IntentService {

    private static final String TAG = "VideoEncoderService";

    private MediaCodec mEncoder;
    private Surface mInputSurface;
    private VirtualDisplay mVirtualDisplay;
    /**
     * Static and consumed by onHandleIntent, so setMediaProjection must be called before start;
     * release stops and clears it, so each recording needs a new one.
     */
    private static MediaProjection mediaProjection;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private int mWidth;
    private int mHeight;
    private int mBitRate;
    private int mDpi;
    private int mFrameRate;
    /**
     * Static so the wrapper set before start reaches the worker thread; when it is null
     * videoEncode returns at once.
     */
    private static MediaMuxerWrapper mMuxerWrapper;
    /**
     * Set by addTrack on the first output-format change; -1 until then.
     */
    private int mOutputTrackIndex = -1;
    private long presentationTimeUs;
    /**
     * mSuspend is the state requested by setSuspend, while mAppliedSuspend is the one last sent to
     * the encoder, letting applySuspend skip repeated setParameters calls.
     */
    private boolean mSuspend = false;
    private boolean mAppliedSuspend = false;
    /**
     * On the listed manufacturers the encoder thread waits on this condition while paused, and
     * setSuspend signals it on resume.
     */
    private Lock lock = new ReentrantLock();  //声明一把锁
    private Condition condition = lock.newCondition(); //声明一个通信员
    /**
     * Serialises encoder use between the encoding loop, applySuspend, prepareEncoder and release.
     */
    private Object mEncoderLock = new Object();  //对编码器操作加锁，防止多线程访问异常问题

    public VideoEncoderService() {
        super("VideoEncoderService");
    }

    public static void setMediaProjection(MediaProjection projection) {
        mediaProjection = projection;
    }

    @Override
    public void onCreate() {
        Logger.debug(TAG, "onCreate");
        super.onCreate();
        // Registered for the service's lifetime so pause and resume messages reach setSuspend;
        // removed again in onDestroy.
        ListenerRegistry.getInstance().addListener(listener);
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
        ListenerRegistry.getInstance().removeListener(listener);
    }

    /**
     * The extra keys must match those read in onHandleIntent; each startService call queues one
     * onHandleIntent run on the worker thread.
     */
    public static void start(Context context, int captureWidth, int captureHeight, int bitRate, int dpi, int frameRate) {
        Intent intent = new Intent(context, VideoEncoderService.class);
        intent.putExtra("width_key", captureWidth);
        intent.putExtra("height_key", captureHeight);
        intent.putExtra("bit_key", bitRate);
        intent.putExtra("dpi_key", dpi);
        intent.putExtra("frame_rate_key", frameRate);
        context.startService(intent);
    }

    //set muxer when media muxer created
    public static void setMuxerWrapper(MediaMuxerWrapper mediaMuxerWrapper) {
        mMuxerWrapper = mediaMuxerWrapper;
    }

    // for pause and resume
    public void setSuspend(boolean suspend) {
        Logger.debug(TAG, "setSuspend suspend:" + suspend);
        // Set before the signal, so the encoder thread taking the lock after it sees the new value.
        mSuspend = suspend;
        // Only these manufacturers use the lock-and-condition path; elsewhere applySuspend reads
        // mSuspend and toggles the codec's suspend parameter. Signalling only on resume wakes the
        // encoder thread blocked in applySuspend.
        if ("motorola".equals(Build.MANUFACTURER.toLowerCase()) || "HUAWEI".equals(Build.MANUFACTURER.toUpperCase()) || "meizu".equals(Build.MANUFACTURER.toLowerCase())) {
            lock.lock();
            Logger.debug(TAG, "华为摩托罗拉录制！");
            if (!suspend) {
                condition.signal();  // 通知执行线程
            }
            lock.unlock();
        }
    }

    ListenerRegistry.Listener listener = new ListenerRegistry.Listener() {
        @Override
        public void onChanged(int id, Object data) {
            // Message id 259 carries a Boolean: true pauses and false resumes.
            if (id == 259) {  // resume/pause message
                setSuspend((Boolean) data);
            }
        }
    };


    private void applySuspend() {
        // Here the encoder thread itself blocks in condition.await, which gives up the lock so
        // setSuspend can signal; after waking, isFirst arms frame skipping so up to MAX_DROP
        // non-key buffers are discarded.
        if ("motorola".equals(Build.MANUFACTURER) || "HUAWEI".equals(Build.MANUFACTURER) || "meizu".equals(Build.MANUFACTURER.toLowerCase())) {
            lock.lock();  //锁定通信员使其进入等待状态
            if (mSuspend) {
                try {
                    condition.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                isFirst = true;
            }
            lock.unlock();
            if (isFirst) {
                isFirst = false;
                mDropCount = 0;
                mSkipFrame = true;
            }
        } else {
            // Other devices suspend the codec through PARAMETER_KEY_SUSPEND; only a change from
            // the last applied value is sent, and a pause-to-resume change arms the same frame
            // skipping.
            synchronized (mEncoderLock) {
                if (mAppliedSuspend == mSuspend) {
                    return;
                }
                params.putInt(MediaCodec.PARAMETER_KEY_SUSPEND, mSuspend ? 1 : 0);
                mEncoder.setParameters(params);  //暂停还是继续录制
                if (!mSuspend && mAppliedSuspend) {   //由暂停变成继续
                    mSkipFrame = true;
                    mDropCount = 0;
                }
                mAppliedSuspend = mSuspend;
            }
        }
    }

    private void prepareEncoder() throws IOException {
        // The Surface color format means frames come from mInputSurface rather than from queued
        // byte buffers; the I-frame interval of 1 asks for about one key frame per second.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_MAX_HEIGHT, mHeight);
        format.setInteger(MediaFormat.KEY_MAX_WIDTH, mWidth);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);

        Logger.debug(TAG, "Build.MANUFACTURER:" + Build.MANUFACTURER);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, getBitrateMode());

        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);

        Log.d(TAG, "videoSpeed:" + videoSpeed);
        // Capture rate follows the speed setting: at 30 fps, videoSpeed 2 gives 15 and videoSpeed
        // -2 gives 60.
        if (videoSpeed > 0) {
            format.setFloat(MediaFormat.KEY_CAPTURE_RATE, (float) mFrameRate / videoSpeed);  //Key for the capture frame rate of a video if that frame rate is different from the playback rate.
        } else { //1~4 ，fps 慢放，4以上，fps 快放
            format.setFloat(MediaFormat.KEY_CAPTURE_RATE, mFrameRate * (-videoSpeed));
        }

        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); //关键帧间隔时间 单位s
        Logger.debug(TAG, "created video format: " + format);
        // MediaCodec needs createInputSurface after configure and before start; the lock keeps
        // release from stopping a half-built encoder.
        synchronized (mEncoderLock) {
            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mInputSurface = mEncoder.createInputSurface();
            Logger.debug(TAG, "created input surface: " + mInputSurface);
            mEncoder.start();
        }
    }


    private int getBitrateMode() {

        // Setting 0 selects VBR, 1 selects CBR and any other value CQ.
        if (RecordSettings.getInstance().getBitrateMode() == 0) {
            return MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
        } else if (RecordSettings.getInstance().getBitrateMode() == 1) {
            return MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
        }else{
            return MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ;
        }
    }

    /**
     * isFirst marks a wake-up from the condition wait, mSkipFrame and mDropCount drive the drop of
     * up to MAX_DROP non-key buffers after resume, and params is reused for each suspend update.
     */
    boolean isFirst = false;
    boolean mSkipFrame = false;
    final int MAX_DROP = 5;  //暂停后最多丢弃帧数
    int mDropCount = 0;
    Bundle params = new Bundle();

    private void videoEncode() {
        if (null == mMuxerWrapper) {
            return;
        }
        Logger.debug(TAG, "recordVirtualDisplay isRecordStoped:" + mMuxerWrapper.isReleased());
        // Runs until release on the wrapper sets released; each pass applies pending pause state,
        // then polls one output buffer with a 10 µs timeout under mEncoderLock.
        while (!mMuxerWrapper.isReleased()) {
            applySuspend();
            synchronized (mEncoderLock) {
                int index = mEncoder.dequeueOutputBuffer(mBufferInfo, 10);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    resetOutputFormat();
                    mBufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // INFO_TRY_AGAIN_LATER means no output is ready; the 10 ms sleep keeps the
                    // loop from spinning.
                    try {
                        // wait 10ms
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (index >= 0) {
                    // A buffer that arrives while the muxer is not started, for example after
                    // release reset it to idle, is handed back to the codec and ends the loop.
                    if (!mMuxerWrapper.isStarted()) {
                        mEncoder.releaseOutputBuffer(index, false);
                        break;
                    }

                    if (mSkipFrame) {
                        // Flags are compared for equality, so only a buffer whose flags are
                        // exactly BUFFER_FLAG_KEY_FRAME ends skipping early; otherwise the sixth
                        // buffer does, as MAX_DROP is 5. The continue leaves the lock and starts a
                        // new pass.
                        if (mDropCount < MAX_DROP && mBufferInfo.flags != MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                            mEncoder.releaseOutputBuffer(index, presentationTimeUs);
                            mDropCount++;
                            //丢弃的是一个buffer帧
                            continue;
                        } else {
                            mSkipFrame = false;
                        }
                    }
                    drainOutput(index);
                    mEncoder.releaseOutputBuffer(index, presentationTimeUs);

                    // End of stream stops the loop once its buffer has been written.
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        }
    }

    private void resetOutputFormat() {
        // A second format change after start would need a new track, which MediaMuxer forbids, so
        // it fails here; waitForTracks then blocks until the audio encoder, if any, has added its
        // track.
        if (mMuxerWrapper.isStarted()) {
            throw new IllegalStateException("output format already changed!");
        }
        MediaFormat newFormat = mEncoder.getOutputFormat();
        Log.i(TAG, "output format changed.\n new format: " + newFormat.toString());
        mOutputTrackIndex = mMuxerWrapper.addTrack(newFormat);
        mMuxerWrapper.waitForTracks();
    }

    /**
     * Read once when the service instance is built; videoSpeed is positive for speed-up and
     * negative for slow motion, and slash is the group length for frame dropping.
     */
    int videoSpeed = RecordSettings.getInstance().getVideoSpeed(); //录屏加速倍数
    long frameCount = 0;
    int slash = RecordSettings.getInstance().getSlash();
    int num = 0;

    private void drainOutput(int index) {
        ByteBuffer outputBuffer = mEncoder.getOutputBuffer(index);
        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // The codec config data was pulled out and fed to the muxer when we got the INFO_OUTPUT_FORMAT_CHANGED status.
            // Ignore it.
            mBufferInfo.size = 0;
        }
        if (mBufferInfo.size == 0) {
            outputBuffer = null;
        }
        if (outputBuffer != null) {
            // Position and limit bound the buffer to the valid bytes the muxer writes.
            outputBuffer.position(mBufferInfo.offset);
            outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
            // Speed-up drops non-key frames in the middle of each group of slash frames. With
            // slash 10 and videoSpeed 2: skipPerGroup = 10*1/2 = 5, firstSkipped = (10-5)/2+1 = 3,
            // so positions 3 through 8 return unwritten. A slash of 0 makes the modulo throw
            // ArithmeticException.
            if (videoSpeed > 0 && mBufferInfo.flags != MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                frameCount++;
                long groupPosition = (frameCount % slash);
                int skipPerGroup = (slash * (videoSpeed - 1)) / videoSpeed;
                int firstSkipped = (slash - skipPerGroup) / 2 + 1;

                if (groupPosition >= firstSkipped && groupPosition <= slash - firstSkipped + 1) {
                    return; //用以达到加速,跳帧
                }
            }
            if (null != mMuxerWrapper) {
                // Timestamps come from wall-clock elapsed time, not the codec's: 4,000,000 µs
                // elapsed becomes 2,000,000 with videoSpeed 2 and 8,000,000 with videoSpeed -2, so
                // playback runs faster or slower.
                if (videoSpeed > 0) {
                    presentationTimeUs = mMuxerWrapper.getElapsedUs() / videoSpeed;
                } else {//1~4 ，fps 慢放
                    presentationTimeUs = mMuxerWrapper.getElapsedUs() * (-videoSpeed);
                }
                mBufferInfo.presentationTimeUs = presentationTimeUs;
                mMuxerWrapper.writeSample(mOutputTrackIndex, outputBuffer, mBufferInfo);
            }
            // clear resets position and limit before the buffer goes back to the codec.
            outputBuffer.clear();
        }
    }

    @Override
    public void onLowMemory() {
        Logger.warn(TAG, "onLowMemory" + "isStart:" + RecordControlManager.getInstance().isRecording());
        super.onLowMemory();
    }

    private void release() {
        Logger.debug(TAG, "release!");
        // The encoder is stopped and released under mEncoderLock so the loop cannot be using it; a
        // stop failure is logged and release still runs.
        synchronized (mEncoderLock) {
            if (mEncoder != null) {
                try {
                    mEncoder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error(e, "release error:");
                }
                mEncoder.release();
                mEncoder = null;
            }
        }
        // The display, surface and static projection are freed after the encoder, each only if
        // present, and the projection is cleared so it is not reused.
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        // Extract info from intent to configure the encoder.
        mWidth = intent.getIntExtra("width_key", ScreenConstants.screenWidth);
        mHeight = intent.getIntExtra("height_key", ScreenConstants.screenHeight);
        mBitRate = intent.getIntExtra("bit_key", 5000000);
        mDpi = intent.getIntExtra("dpi_key", ScreenConstants.screenDpi);
        mFrameRate = intent.getIntExtra("frame_rate_key", 12);
        try {
            Logger.debug(TAG, "开始录制");
            try {
                prepareEncoder();
            } catch (IOException e) {
                // Wrapping the IOException routes it to the outer catch, which stops recording and
                // broadcasts the error.
                throw new RuntimeException(e);
            }
            // The virtual display renders into the encoder's input surface, so frames reach the
            // encoder without copying; a null mediaProjection throws here and lands in the catch.
            mVirtualDisplay = mediaProjection.createVirtualDisplay(TAG + "-display",
                    mWidth, mHeight, mDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                    mInputSurface, null, new Handler(Looper.getMainLooper()));
            Logger.debug(TAG, "create virtual display:" + mVirtualDisplay);
            videoEncode();
        } catch (Exception e) {
            Logger.error(e, "VideoEncoderService录屏异常 error !!!");
            RecordControlManager.getInstance().stopRecord();
            RecordModule.getAppContext().sendBroadcast(new Intent("pelnemex_rec_screen_record_error"));
        } finally {
            Logger.debug(TAG, "finally !!!");
            // Being in finally, onFileSaved is sent whether encoding ended normally or by an
            // exception, before the resources are freed.
            if (mMuxerWrapper != null) {
                Log.d(TAG, "mMuxerWrapper != null");
                mMuxerWrapper.notifyEncoderStopped();
            }
            release();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        Logger.debug(TAG, "onTrimMemory！！！" + " level:" + level + "recordState:" + RecordControlManager.getInstance().getStateOrdinal());
        super.onTrimMemory(level);
        TrimMemoryUtil.onTrimMemory(level);
    }
}
