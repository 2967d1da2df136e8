/*
 * Drives a MediaPlayer for the one video path in the launch intent and keeps VideoPlayerDelegate's
 * views in step with it. onPostSetup wires the listeners and starts asynchronous preparation.
 * onPrepared sets the seek bar range to the duration and starts playback. From then on, play,
 * pause, seek and completion share the prepared flag, the locked flag and a repeating progress
 * message on uiHandler. The display is attached only while the surface exists. onDestroy stops the
 * messages and releases the player, leaving player null.
 */
package com.pelnemex.apowerrec.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.ui.view.VideoPlayerDelegate;
import com.pelnemex.common.time.TimeUtils;
import com.pelnemex.mvpframe.base.Callback;

import java.io.IOException;

/**
 * Plays one recorded video on VideoPlayerDelegate's surface: play and pause, a seek bar with the
 * current and total time, full-screen toggle, lock and back. The bars hide after a few seconds and
 * come back on a tap; while locked a tap only brings back the lock icon.
 */
public class VideoPlayerActivity extends BaseActivity<VideoPlayerDelegate> {

    private final String TAG = "VideoPlayerActivity";
    /**
     * The intent extra VideoPlayerDelegate reads the title from.
     */
    private static final String KEY_VIDEO_PATH = "video_path";
    /**
     * This is the what code of the progress message: play sends it once, and onMessage sends it
     * again every progressInterval milliseconds while the player is playing.
     */
    private final int msgProgress = 1;
    private final int progressInterval = 500;

    private MediaPlayer player;
    /**
     * Becomes true in onPrepared. The play button, seek release and onPause check it before using
     * the player.
     */
    private boolean prepared;
    /**
     * Toggled by the lock button. It decides whether showBars brings back the full menu or only
     * the lock icon.
     */
    private boolean locked;

    /**
     * Starts the player for the video at path; the context may be the application, so the
     * activity gets its own task.
     */
    public static void launch(Context context, String path) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(KEY_VIDEO_PATH, path);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected Class<VideoPlayerDelegate> getDelegateClass() {
        return VideoPlayerDelegate.class;
    }

    @Override
    protected void onPostSetup() {
        super.onPostSetup();
        delegate.setCallback(clickListener);
        delegate.seekBar.setOnSeekBarChangeListener(seekListener);
        delegate.videoSurface.getHolder().addCallback(surfaceCallback);
        // Starting from the real orientation lets the full-screen button flip the right way on its
        // first tap.
        delegate.screenMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        delegate.refreshFullScreenIcon();
        // Until the video is prepared, the play button shows.
        showPlaying(false);

        // All listeners are set before prepareAsync, so onPrepared cannot fire before it is
        // registered.
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // The seek bar works in milliseconds, the same unit as getDuration and
                // getCurrentPosition, so a progress value can go straight to seekTo.
                delegate.seekBar.setMax(mp.getDuration());
                delegate.tvStart.setText(TimeUtils.formatDuration(0));
                delegate.tvEnd.setText(TimeUtils.formatDuration(mp.getDuration()));
                // Playback starts by itself as soon as preparation ends.
                play();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Drops any pending tick; nothing sends a new one until play runs again.
                uiHandler.removeMessages(msgProgress);
                showPlaying(false);
                // Shows the exact end, since the last half-second tick can stop short of it.
                delegate.seekBar.setProgress(delegate.seekBar.getMax());
                delegate.tvNowTime.setText(TimeUtils.formatDuration(delegate.seekBar.getMax()));
                showBars();
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                fitSurface();
            }
        });
        try {
            player.setDataSource(getIntent().getStringExtra(KEY_VIDEO_PATH));
            player.prepareAsync();
        } catch (IOException e) {
            // If setDataSource fails, prepared stays false, so play, seek and onPause leave the
            // player alone and only the bars stay usable.
            Log.e(TAG, "cannot play " + getIntent().getStringExtra(KEY_VIDEO_PATH), e);
        }
        delegate.startAutoHide();
    }

    private Callback<View> clickListener = new Callback<View>() {
        @Override
        public void accept(View view) {
            switch (view.getId()) {
                case R.id.iv_play:
                    // Before preparation, a tap does nothing.
                    if (!prepared) {
                        break;
                    }
                    // After completion the position sits at the end, so playback starts again from
                    // 0.
                    if (player.getCurrentPosition() >= player.getDuration()) {
                        player.seekTo(0);
                    }
                    play();
                    delegate.startAutoHide();
                    break;
                case R.id.iv_pause:
                    // No prepared check is needed here: pause calls player.pause only while the
                    // player is playing.
                    pause();
                    delegate.startAutoHide();
                    break;
                case R.id.iv_full:
                    // Portrait (1) goes full screen in landscape, anything else back to portrait.
                    delegate.screenMode = delegate.screenMode == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    // The status bar is hidden only in landscape.
                    if (delegate.screenMode == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                    setRequestedOrientation(delegate.screenMode);
                    delegate.refreshFullScreenIcon();
                    delegate.startAutoHide();
                    break;
                case R.id.iv_lock:
                    // Locked, the bars stay hidden and the screen keeps its orientation.
                    locked = !locked;
                    delegate.lockIcon.setSelected(locked);
                    if (locked) {
                        // SCREEN_ORIENTATION_LOCKED holds whatever orientation the screen has at
                        // this moment.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                        delegate.cancelAutoHide();
                        delegate.hideMenu();
                    } else {
                        // Unlocking returns to the orientation chosen by the full-screen button.
                        setRequestedOrientation(delegate.screenMode);
                        showBars();
                    }
                    break;
                case R.id.back_layout:
                    finish();
                    break;
                case R.id.rl_all:
                    showBars();
                    break;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags update the time here; while playing, onMessage sets both the bar and the
            // time itself.
            if (fromUser) {
                delegate.tvNowTime.setText(TimeUtils.formatDuration(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The bars stay while the thumb is dragged.
            delegate.cancelAutoHide();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (prepared) {
                // The player seeks once, when the finger is lifted, not on every move.
                player.seekTo(seekBar.getProgress());
            }
            delegate.startAutoHide();
        }
    };

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The player draws only while a surface exists; surfaceDestroyed detaches it again.
            player.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            player.setDisplay(null);
        }
    };

    private void play() {
        player.start();
        showPlaying(true);
        uiHandler.sendEmptyMessage(msgProgress);
    }

    private void pause() {
        // player.pause is called only while playing; otherwise, for example after completion, only
        // the tick loop and the buttons change.
        if (player.isPlaying()) {
            player.pause();
        }
        uiHandler.removeMessages(msgProgress);
        showPlaying(false);
    }

    /**
     * Only one of the play and pause buttons shows: pause while playing.
     */
    private void showPlaying(boolean playing) {
        delegate.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        delegate.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void showBars() {
        if (locked) {
            delegate.showLock();
        } else {
            delegate.showMenu();
        }
        delegate.startAutoHide();
    }

    /**
     * Sizes the surface to the video's aspect ratio inside its layout.
     */
    private void fitSurface() {
        int videoWidth = player.getVideoWidth();
        int videoHeight = player.getVideoHeight();
        int boxWidth = delegate.surfaceLayout.getWidth();
        int boxHeight = delegate.surfaceLayout.getHeight();
        // A zero means the video size or the layout size is not known yet, and the scale cannot be
        // worked out. A later size change or configuration change calls this method again.
        if (videoWidth == 0 || videoHeight == 0 || boxWidth == 0 || boxHeight == 0) {
            return;
        }
        // The smaller factor fits the whole frame. For example, a 1920x1080 video in a 1080x1920
        // box gives min(0.5625, 1.78) = 0.5625, so the surface becomes 1080x608.
        float scale = Math.min((float) boxWidth / videoWidth, (float) boxHeight / videoHeight);
        ViewGroup.LayoutParams params = delegate.videoSurface.getLayoutParams();
        params.width = Math.round(videoWidth * scale);
        params.height = Math.round(videoHeight * scale);
        delegate.videoSurface.setLayoutParams(params);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout gets its new size on the next pass.
        delegate.surfaceLayout.post(new Runnable() {
            @Override
            public void run() {
                fitSurface();
            }
        });
    }

    /**
     * Moves the seek bar and the current time along while playing.
     */
    @Override
    protected void onMessage(Message msg) {
        super.onMessage(msg);
        // The null check covers a message handled after onDestroy. When playback stops, the loop
        // ends because this branch does not send another message.
        if (msg.what == msgProgress && player != null && player.isPlaying()) {
            int position = player.getCurrentPosition();
            delegate.seekBar.setProgress(position);
            delegate.tvNowTime.setText(TimeUtils.formatDuration(position));
            // Each tick schedules the next one, so only one progress message is pending at a time.
            uiHandler.sendEmptyMessageDelayed(msgProgress, progressInterval);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (prepared) {
            // Leaving the screen pauses playback and shows the play button; playback starts again
            // only through the play button.
            pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending tick so none runs against the released player.
        uiHandler.removeMessages(msgProgress);
        delegate.cancelAutoHide();
        player.release();
        // With player null, onMessage skips any later message.
        player = null;
    }
}
