package com.pelnemex.recordmodule.recorder;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import com.pelnemex.recordmodule.RecordModule;
import com.pelnemex.recordmodule.service.RecordControlManager;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records the microphone as AAC into the shared muxer, next to VideoEncoderService's video track.
 * Runs until the muxer is released; while the muxer is paused the microphone is read and dropped.
 */
public class AudioEncoderService extends IntentService {

    private static final String TAG = "AudioEncoderService";

    /**
     * 44.1 kHz mono 16-bit PCM, so one 1024-sample chunk is 2048 bytes, about 23 ms of sound.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_COUNT = 1;
    private static final int BIT_RATE = 64000;
    /**
     * One AAC frame holds 1024 samples; PCM is read in chunks of that many 16-bit samples.
     */
    private static final int SAMPLES_PER_FRAME = 1024;

    private MediaCodec mEncoder;
    private AudioRecord mAudioRecord;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Static so that setMuxer can hand the muxer over before the intent is handled on the worker
     * thread.
     */
    private static MediaMuxerWrapper mMuxerWrapper;
    /**
     * Stays -1 until the encoder's output format has been added to the muxer as a track.
     */
    private int mOutputTrackIndex = -1;

    public AudioEncoderService() {
        super("AudioEncoderService");
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, AudioEncoderService.class);
        context.startService(intent);
    }

    //set muxer when media muxer created
    public static void setMuxer(MediaMuxerWrapper mediaMuxerWrapper) {
        mMuxerWrapper = mediaMuxerWrapper;
    }

    private void prepareEncoder() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNEL_COUNT);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        // 1024 samples × 2 bytes = 2048, exactly the chunk that feedInput queues.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, SAMPLES_PER_FRAME * 2);
        Log.d(TAG, "created audio format: " + format);
        mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoder.start();
    }

    private void prepareAudioRecord() {
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Room for several frames, so a short stall of this thread does not lose sound.
        int bufferSize = Math.max(minBufferSize, SAMPLES_PER_FRAME * 2 * 10);
        // bufferSize is at least 1024 × 2 × 10 = 20480 bytes, about 232 ms of sound.
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Throwing reaches the catch in onHandleIntent, which stops the whole recording and
        // broadcasts the error.
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new IllegalStateException("AudioRecord init failed");
        }
        mAudioRecord.startRecording();
    }

    private void audioEncode() {
        // With no muxer set, nothing is encoded; the finally block in onHandleIntent still
        // releases the encoder and the recorder.
        if (null == mMuxerWrapper) {
            return;
        }
        Log.d(TAG, "audioEncode isRecordStoped:" + mMuxerWrapper.isReleased());
        byte[] pcm = new byte[SAMPLES_PER_FRAME * 2];
        // The microphone is read even while paused, so its buffer keeps draining; only the feeding
        // is skipped.
        while (!mMuxerWrapper.isReleased()) {
            int read = mAudioRecord.read(pcm, 0, pcm.length);
            if (read > 0 && !mMuxerWrapper.isPaused()) {
                // Each chunk is stamped with the muxer's elapsed time at the moment of reading,
                // not with a count of samples read.
                feedInput(pcm, read, mMuxerWrapper.getElapsedUs());
            }
            // Draining after every read frees output buffers for the codec; a false result ends
            // the loop.
            if (!drainOutput()) {
                break;
            }
        }
    }

    /**
     * Queues one PCM chunk, stamped with the recording time in microseconds.
     */
    private void feedInput(byte[] pcm, int length, long presentationTimeUs) {
        // Waits at most 10 ms (10000 µs) for an input buffer; if none frees up, this chunk of
        // sound is dropped.
        int index = mEncoder.dequeueInputBuffer(10000);
        if (index < 0) {
            return;
        }
        ByteBuffer inputBuffer = mEncoder.getInputBuffer(index);
        inputBuffer.clear();
        inputBuffer.put(pcm, 0, length);
        mEncoder.queueInputBuffer(index, 0, length, presentationTimeUs, 0);
    }

    /**
     * Hands every ready AAC frame to the muxer. Returns false when the muxer is not started once
     * output exists, which ends the encoding.
     */
    private boolean drainOutput() {
        while (true) {
            // A timeout of 0 never blocks. Other negative codes loop again; TRY_AGAIN_LATER
            // returns once everything ready has been handed over.
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                resetOutputFormat();
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return true;
            } else if (index >= 0) {
                // A sample is never written to a muxer that has not started. The buffer is still
                // given back before the encoding ends.
                if (!mMuxerWrapper.isStarted()) {
                    mEncoder.releaseOutputBuffer(index, false);
                    return false;
                }
                ByteBuffer outputBuffer = mEncoder.getOutputBuffer(index);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config was given to the muxer with the output format. Ignore it.
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0) {
                    // Position and limit frame exactly this sample's encoded bytes.
                    outputBuffer.position(mBufferInfo.offset);
                    outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxerWrapper.writeSample(mOutputTrackIndex, outputBuffer, mBufferInfo);
                }
                mEncoder.releaseOutputBuffer(index, false);
            }
        }
    }

    private void resetOutputFormat() {
        // The format may be set only once, before the muxer starts; a second change throws and
        // ends the recording.
        if (mMuxerWrapper.isStarted()) {
            throw new IllegalStateException("output format already changed!");
        }
        MediaFormat newFormat = mEncoder.getOutputFormat();
        Log.i(TAG, "output format changed.\n new format: " + newFormat.toString());
        // The track index must be set before waitForTracks returns, because samples are written
        // right after.
        mOutputTrackIndex = mMuxerWrapper.addTrack(newFormat);
        // Returns once the video track is added too and the muxer has started.
        mMuxerWrapper.waitForTracks();
    }

    private void release() {
        Log.d(TAG, "release!");
        // stop() can throw in a bad state. The catch lets release() still run, so the microphone
        // is always freed.
        if (mAudioRecord != null) {
            try {
                mAudioRecord.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }
        if (mEncoder != null) {
            // Same as for the recorder: a failing stop() must not skip release().
            try {
                mEncoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mEncoder.release();
            mEncoder = null;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        // Any failure in setup or encoding stops the whole recording, not only the audio.
        try {
            prepareEncoder();
            prepareAudioRecord();
            audioEncode();
        } catch (Exception e) {
            Log.e(TAG, "AudioEncoderService录音异常 error !!!", e);
            RecordControlManager.getInstance().stopRecord();
            RecordModule.getAppContext().sendBroadcast(new Intent("pelnemex_rec_screen_record_error"));
        } finally {
            // The file-saved event is sent by the video encoder, which ends with the same muxer.
            release();
        }
    }
}
