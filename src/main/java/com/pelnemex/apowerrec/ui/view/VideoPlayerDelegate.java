/*
 * Binds the video player screen's widgets from its layout, passes clicks on them to the callback,
 * and slides the title bar, bottom bar and lock icon in and out. initViews calls bindViews and
 * then setListeners, so listeners are attached only after binding has filled the fields.
 * startAutoHide runs a one-second Timer on its own thread. Once enough ticks pass without a reset,
 * it posts hideMenu and hideLock to a main-looper Handler so the views change on the UI thread.
 * The tick counter and the timer are shared by both threads and guarded by this object's lock.
 */
package com.pelnemex.apowerrec.ui.view;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnemex.apowerrec.R;
import com.pelnemex.mvpframe.base.BaseDelegate;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerDelegate extends BaseDelegate implements View.OnClickListener {


    //预览
    public RelativeLayout surfaceLayout;
    public SurfaceView videoSurface;

    public RelativeLayout volumeLayout;
    public ProgressBar volumeProgress;
    /**
     * Counts ticks since the last reset; startAutoHide zeroes it and the timer task advances it,
     * both under this object's lock.
     */
    public int hideCounter;
    public ImageView fullScreenButton;
    public ImageView volumeIcon;
    public ImageView lockIcon;
    public SeekBar seekBar;
    public ImageView playButton;
    public ImageView pauseButton;
    public RelativeLayout bottomLayout;
    LinearLayout backLayout;
    TextView tvTitle;
    public RelativeLayout titleLayout;
    public RelativeLayout allLayout;

    public TextView tvStart;

    public TextView tvEnd;
    public TextView tvNowTime;
    /**
     * Only portrait selects the full-screen icon in refreshFullScreenIcon; every other value,
     * including this starting sensor orientation, shows the normal-screen icon.
     */
    public int screenMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    private final String TAG = "VideoPlayerDelegate";
    /**
     * The controls hide on the tick where the counter first exceeds this value, which is the
     * fourth tick after a reset.
     */
    private final int hideThreshold = 3;
    private Timer hideTimer;
    /**
     * Tied to the main looper, so runnables posted from the timer thread run on the UI thread;
     * handleMessage adds nothing, and this class only posts runnables to it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public void initViews() {
        super.initViews();
        bindViews();

        setListeners();
    }

    private void bindViews() {
        titleLayout = findView(R.id.rl_title);
        bottomLayout = findView(R.id.rl_bottom);

        surfaceLayout = findView(R.id.rl_surface_v);

        allLayout = findView(R.id.rl_all);

        volumeLayout = findView(R.id.rl_volume);
        tvStart = findView(R.id.tv_start);
        tvEnd = findView(R.id.tv_end);

        volumeIcon = findView(R.id.iv_volume);
        lockIcon = findView(R.id.iv_lock);
        tvTitle = findView(R.id.title_tv);
        // The launching intent must carry a "video_path" extra: if it is missing, the value is
        // null and the File constructor throws NullPointerException. The title shows only the last
        // path segment.
        File file = new File(getActivity().getIntent().getStringExtra("video_path"));
        tvTitle.setText(file.getName());

        tvNowTime = findView(R.id.tv_nowtime);
        tvNowTime.setText("00:00");
        volumeProgress = findView(R.id.pb_volume);
        volumeProgress.setProgress(50);

        backLayout = findView(R.id.back_layout);

        playButton = findView(R.id.iv_play);
        pauseButton = findView(R.id.iv_pause);

        seekBar = findView(R.id.sb_player);
        seekBar.setProgress(0);

        fullScreenButton = findView(R.id.iv_full);
        videoSurface = findView(R.id.sv_video);
        // The root layout is registered here rather than in setListeners; its taps reach onClick
        // the same way as the buttons'.
        allLayout.setOnClickListener(this);
    }

    public void refreshFullScreenIcon() {
        if (fullScreenButton == null) {
            return;
        }
        if (screenMode == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            fullScreenButton.setImageResource(R.mipmap.video_player_full_screen);

        } else {
            fullScreenButton.setImageResource(R.mipmap.video_player_normal_screen);
        }
    }

    private void setListeners() {
        // Each view registered here goes through onClick to the callback; this must run after
        // bindViews, or these fields are still null.
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        lockIcon.setOnClickListener(this);
        backLayout.setOnClickListener(this);

    }

    /**
     * Resets the countdown on every call, but only the first call creates a timer; later calls
     * just push the hide back while that timer keeps running. The counter and the timer are
     * shared with the Timer's thread, so both sides use them under this delegate's lock.
     */
    public synchronized void startAutoHide() {
        hideCounter = 0;
        // A timer is created only when none exists, so repeated calls keep a single ticking
        // thread.
        if (hideTimer == null) {
            hideTimer = new Timer();
            hideTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (VideoPlayerDelegate.this) {
                        hideCounter++;
                        if (hideCounter > hideThreshold) {
                            // Runs while holding the same lock; it cancels this timer from inside
                            // its own task and clears the field, so the next startAutoHide creates
                            // a fresh one.
                            cancelAutoHide();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideMenu();
                                    hideLock();
                                }
                            }, 10);
                        }
                    }
                }
            }, 0, 1000);
        }
    }

    public synchronized void cancelAutoHide() {
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    public void hideMenu() {
        // Returns before the views are bound and when both bars are already gone; if only one bar
        // is gone, both still animate.
        if (titleLayout == null || bottomLayout == null) {
            return;
        }

        if (titleLayout.getVisibility() == View.GONE && bottomLayout.getVisibility() == View.GONE) {
            return;
        }
        // Stops any slide still running so the hide starts from the current position.
        titleLayout.clearAnimation();
        bottomLayout.clearAnimation();
        lockIcon.clearAnimation();
        Log.d(TAG, "hideMenu");

        // The title bar moves 120 pixels up over 300 ms; the bottom bar moves 120 down and the
        // lock icon 120 left.
        TranslateAnimation titleAnimation = new TranslateAnimation(0, 0, 0, -120);
        titleAnimation.setDuration(300);
        titleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility becomes GONE only when the slide ends, so for those 300 ms the bar
                // still reports VISIBLE to showMenu and hideMenu.
                titleLayout.clearAnimation();
                titleLayout.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        titleLayout.startAnimation(titleAnimation);

        TranslateAnimation bottomAnimation = new TranslateAnimation(0, 0, 0, 120);
        bottomAnimation.setDuration(300);
        bottomAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bottomLayout.clearAnimation();
                bottomLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        bottomLayout.startAnimation(bottomAnimation);

        TranslateAnimation lockAnimation = new TranslateAnimation(0, -120, 0, 0);
        lockAnimation.setDuration(300);
        lockAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lockIcon.clearAnimation();
                lockIcon.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        lockIcon.startAnimation(lockAnimation);
    }

    public void showMenu() {
        // Returns when both bars are visible and leaves the lock icon as it is; this also covers
        // the 300 ms while a hide slide is still running.
        if (titleLayout.getVisibility() == View.VISIBLE && bottomLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        Log.d(TAG, "showMenu");
        titleLayout.clearAnimation();
        bottomLayout.clearAnimation();
        lockIcon.clearAnimation();
        // The bars are made visible first, so each slide starts 120 pixels out and ends at the
        // resting position.
        titleLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        TranslateAnimation titleAnimation = new TranslateAnimation(0, 0, -120, 0);
        titleAnimation.setDuration(300);
        titleLayout.startAnimation(titleAnimation);
        TranslateAnimation bottomAnimation = new TranslateAnimation(0, 0, 120, 0);
        bottomAnimation.setDuration(300);
        bottomLayout.startAnimation(bottomAnimation);

        // Only the lock step is skipped here; the bars have already started sliding in.
        if (lockIcon.getVisibility() == View.VISIBLE) {
            return;
        }

        lockIcon.setVisibility(View.VISIBLE);
        TranslateAnimation lockAnimation = new TranslateAnimation(-120, 0, 0, 0);
        lockAnimation.setDuration(300);
        lockIcon.startAnimation(lockAnimation);
    }


    public void showLock() {
        if (lockIcon.getVisibility() == View.VISIBLE) {
            return;
        }
        Log.d(TAG, "showLock");
        lockIcon.clearAnimation();
        lockIcon.setVisibility(View.VISIBLE);
        TranslateAnimation lockAnimation = new TranslateAnimation(-120, 0, 0, 0);
        lockAnimation.setDuration(300);
        lockIcon.startAnimation(lockAnimation);
    }

    public void hideLock() {
        // The icon turns GONE only when the slide-out ends, so a call during that slide clears it
        // and starts it again.
        if (lockIcon.getVisibility() == View.GONE) {
            return;
        }
        lockIcon.clearAnimation();
        Log.d(TAG, "hideLock");

        TranslateAnimation lockAnimation = new TranslateAnimation(0, -120, 0, 0);
        lockAnimation.setDuration(300);
        lockAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                lockIcon.clearAnimation();
                lockIcon.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        lockIcon.startAnimation(lockAnimation);


    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped until setCallback supplies a callback; the clicked View itself is
        // passed on, so the receiver can tell the buttons apart.
        if (callback != null) {
            callback.accept(v);
        }
    }

    @Override
    public int getLayoutId() {
        // createView inflates this layout, so each id looked up in bindViews must exist in it.
        return R.layout.activity_video_player;
    }
}
