/*
 * Wraps one MediaMuxer that writes an MPEG-4 file fed by a video encoder and, when audio is
 * enabled, an audio encoder. Each encoder calls addTrack with its output format and then
 * waitForTracks. A CyclicBarrier sized to the number of encoders holds them until every track is
 * added, after which the muxer is started once and the listener's onStart fires. Samples then go
 * through writeSample, which drops them while paused. release sets the released flag that encoder
 * loops poll, stops and frees the muxer and returns the state to idle; getElapsedUs derives sample
 * timestamps from a start time and pause offset.
 */
package com.pelnemex.recordmodule.recorder;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.RemoteException;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.recordmodule.listener.RecordListener;
import com.feedback.lib.sender.FeedbackSender;

import java.nio.ByteBuffer;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;

// API >= 18
@SuppressLint("NewApi")
public class MediaMuxerWrapper {
    /**
     * muxer for audio/video recording
     */
    private MediaMuxer muxer;
    /**
     * path for destination file
     */
    private String filePath;

    /**
     * Guards the muxer reference and state changes; addTrack, startMuxer and writeSample take the
     * instance monitor first and then this lock, while release takes only this lock.
     */
    private Object muxerLock = new Object();
    private boolean audioEnabled = true;
    /**
     * flags for paused and released state
     */
    private AtomicBoolean paused = new AtomicBoolean(false);
    private AtomicBoolean released = new AtomicBoolean(false);
    private boolean muxerReady = false;

    static final int STATE_IDLE = -1;    // The muxer is idle
    static final int STATE_CREATED = 0;    // The muxer has been created
    static final int STATE_STARTED = 1;    // The muxer has started

    /**
     * Goes from IDLE to CREATED when the MediaMuxer is built, to STARTED in startMuxer, and back
     * to IDLE in release; a failed creation leaves it IDLE.
     */
    private int state = STATE_IDLE;

    // 文件录制开始时间
    private double startTimeNs = 0;
    /**
     * Nanoseconds added to the elapsed time in getElapsedUs.
     */
    private double pauseOffset = 0;
    private Object trackLock = new Object();
    private Object writeLock = new Object();
    /**
     * Guards writes of startTimeNs and pauseOffset and the elapsed-time read.
     */
    Object timeLock = new Object();

    private RecordListener listener;
    // if two track ready muxer can start
    private CyclicBarrier trackBarrier;

    public MediaMuxerWrapper(String filePath, boolean enableAudio, RecordListener listener) {
        this.filePath = filePath;
        audioEnabled = enableAudio;
        // The barrier needs two parties with audio and one without, so a video-only recording
        // passes waitForTracks as soon as its single track is added.
        int needNum = 1;
        if (enableAudio) {
            needNum = 2;
        }
        trackBarrier = new CyclicBarrier(needNum);
        this.listener = listener;
        released.set(false);
        // If creation fails, muxer stays null and state stays IDLE; isMuxerCreated lets callers
        // detect this.
        createMuxer(filePath);
        Logger.debug("MediaMuxerWrapper", "createMediaMuxer 后的状态为:"+state);

    }


    private void createMuxer(String filePath) {
        synchronized (muxerLock) {
            // Any Exception or Error from the MediaMuxer constructor is logged and reported
            // through FeedbackSender instead of propagating, so the wrapper exists with no muxer.
            try {
                muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                state = STATE_CREATED;
            } catch (Exception exception) {
                Logger.error(exception, "createMuxer create MediaMuxer fail exception！");
                FeedbackSender.send("test@test.com", "标题：录制开启异常！\nexception msg:" + exception.getMessage(), true);
            } catch (Error e) {
                Logger.error(e, "createMuxer create MediaMuxer fail error！");
                FeedbackSender.send("test@test.com", "标题：录制开启异常！\nerror msg:" + e.getMessage(), true);
            }
        }
    }


    public boolean isMuxerCreated() {
        synchronized (muxerLock) {
            return muxer != null;
        }
    }

    public boolean isStarted() {
        return state == STATE_STARTED;

    }

    public boolean isIdle(){
        return state == STATE_IDLE;
    }

    // start muxer after add track
    private synchronized void startMuxer() {
        // MediaMuxer may be started only once and accepts no new tracks afterwards, so start is
        // skipped when the state is already STARTED.
        synchronized (muxerLock) {
            if (!isStarted()) {
                muxer.start();
                Logger.debug("MediaMuxerWrapper", "startMediaMuxer");
            }
            state = STATE_STARTED;
        }
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setPaused(boolean paused) {
        this.paused.set(paused);
    }

    public boolean isPaused() {
        return paused.get();
    }

    public boolean isReleased() {
        return released.get();
    }

    /**
     * notify the listener that the muxer has started
     */
    protected void notifyEncoderPrepared() {
        Logger.debug("MediaMuxerWrapper", "encoderPreparedMsg!");
        if (listener != null) {
            // A RemoteException from the listener is printed and swallowed so a failed callback
            // does not interrupt the start sequence.
            try {
                listener.onStart();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * notify the listener that the recording has ended and its file is saved
     */
    protected void notifyEncoderStopped() {
        Logger.debug("MediaMuxerWrapper", "encoderStopedMsg!");
        if (listener != null) {
            try {
                listener.onFileSaved(filePath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    public double getStartTime() {
        return this.startTimeNs;
    }

    /**
     * Stored as a double; getElapsedUs subtracts it from System.nanoTime, so the value is
     * meaningful only as a nanoTime reading.
     */
    public void setStartTime(long startTime) {
        synchronized (timeLock) {
            this.startTimeNs = startTime;
        }

    }

    public double getPauseOffset() {
        return pauseOffset;
    }

    public void setPauseOffset(double pauseOffset) {
        synchronized (timeLock) {
            this.pauseOffset = pauseOffset;
        }
    }

    //编码时间
    public long getElapsedUs() {
        // Example: 2,500,000,000 ns since start with a pauseOffset of 0 gives 2,500,000 µs; the
        // cast to long truncates any fraction.
        synchronized (timeLock) {
            // timestamp is calculated by nano sec but muxer need micro sec.
            return (long) ((System.nanoTime() - this.startTimeNs + pauseOffset) / 1000.0);
        }
    }

    /**
     * assign encoder to muxer
     *
     * @param format
     * @return track index
     */
    public synchronized int addTrack(final MediaFormat format) {
        // Must run before the muxer starts, because MediaMuxer rejects tracks after start; the
        // returned index is what the caller later passes to writeSample.
        synchronized (muxerLock) {
            if (isStarted()) {
                throw new IllegalStateException("MediaMuxer already started!");
            }
            Logger.debug("MediaMuxerWrapper", "addTrack format:" + format);
            return muxer.addTrack(format);
        }
    }

    /**
     * wait until all tracks are added, then start the muxer
     */
    protected void waitForTracks() {
        try {
            // Blocks until the number of encoders fixed in the constructor have arrived; an
            // interrupted or broken barrier is only printed, and the thread goes on to the start
            // check.
            trackBarrier.await();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both encoders pass the barrier together; only the first of them starts the muxer.
        synchronized (this) {
            if (!isStarted()) {
                // ready to release resoureces
                if(isIdle()){
                    // IDLE here means release already ran or creation failed, so instead of
                    // starting a null muxer the released flag is set, which ends the encoder
                    // loops.
                    released.set(true);
                }else{
                    startMuxer();
                    notifyEncoderPrepared();
                }

            }
        }
    }

    /**
     * write generated byte buffer into muxer
     *
     * @param trackIndex
     * @param byteBuffer
     * @param bufferInfo
     */
    public synchronized void writeSample(final int trackIndex, final ByteBuffer byteBuffer, final MediaCodec.BufferInfo bufferInfo) {
        synchronized (muxerLock) {
            // Samples arriving while paused are discarded, not queued, and after release the null
            // muxer turns this into a no-op.
            if (!isPaused() && muxer != null) {
                muxer.writeSampleData(trackIndex, byteBuffer, bufferInfo);
            }
        }
    }

    public void release() {
        Logger.debug("MediaMuxerWrapper", "release");
        // Set before waiting for muxerLock so encoder loops polling isReleased stop even while
        // another thread holds the lock.
        released.set(true);  // we will stop encoder
        synchronized (muxerLock) {
            Logger.debug("MediaMuxerWrapper", "release lock start");
            if (muxer != null) {

                // MediaMuxer.stop is valid only on a started muxer, so one that never got all its
                // tracks is just released; failures in stop or release are printed so the
                // reference is still cleared.
                if (isStarted()) {
                    Logger.debug("MediaMuxerWrapper", "release lock stop release");
                    try {
                        muxer.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    muxer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                muxer = null;
                // Returning to IDLE lets a later waitForTracks recognise the released muxer.
                state = STATE_IDLE;
            }
            Logger.debug("MediaMuxerWrapper", "release lock end");
        }
    }

}
