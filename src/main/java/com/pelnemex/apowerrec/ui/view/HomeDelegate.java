/*
 * Drives the home screen's views: a two-page pager with a bottom tab bar, a record button that
 * opens a sliding menu, a recording background that opens a second sliding menu, and a first-use
 * tips overlay. initViews binds everything and restores the elapsed time if a recording is already
 * running. After that, setupPager must be called with a fragment manager before paging works.
 * showIdleState, showRecordingState and the resume/pause methods swap the idle and recording
 * controls, reading the live state from RecordServiceManager. Clicks on the orientation options,
 * resume/pause, stop and the tips overlay itself are not handled here and go to the base class
 * callback.
 */
package com.pelnemex.apowerrec.ui.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.common.time.TimeUtils;
import com.pelnemex.apowerrec.GlobalApplication;
import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.ui.presenter.SettingPresenter;
import com.pelnemex.apowerrec.ui.presenter.VideoListPresenter;
import com.pelnemex.mvpframe.base.BaseDelegate;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordServiceManager;

public class HomeDelegate extends BaseDelegate implements View.OnClickListener {
    LinearLayout videoLayout;
    LinearLayout settingLayout;
    ViewPager viewPager;
    HomePagerAdapter pagerAdapter;
    ImageView startRecordImage;
    ImageView recordStateImage;
    TextView recordStateText;
    /**
     * Within this class it is written only once, in initViews, and only when a recording is
     * already running.
     */
    public TextView recordingTimeText;
    LinearLayout resumePauseLayout;
    LinearLayout stopLayout;
    ImageView recordingBgImage;
    ImageView blackBgImage;
    LinearLayout recordVerticalLayout;
    LinearLayout recordHorizontalLayout;
    ImageView recordCloseImage;
    ImageView closeMenuImage;
    public LinearLayout bottomLayout;
    public View lineView;
    RelativeLayout recordMenu;
    RelativeLayout recordingMenu;
    public RelativeLayout firstTipsLayout;
    TextView tip1Text;
    TextView tip2Text;
    TextView tip3Text;
    TextView tip4Text;


    private final String TAG = "HomeDelegate";
    /**
     * Page indices shared by the tab clicks and the page listener; they match the positions for
     * which HomePagerAdapter builds fragments.
     */
    private final int pageVideo = 0;
    private final int pageSetting = 1;

    /**
     * Captured in initViews and passed to the pager adapter, so setupPager must follow initViews.
     */
    private Activity activity;

    @Override
    public int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    public void initViews() {
        super.initViews();
        activity = getActivity();
        viewPager = findView(R.id.vp_main);
        startRecordImage = findView(R.id.iv_start_record);
        videoLayout = findView(R.id.ll_video);
        settingLayout = findView(R.id.ll_setting);
        bottomLayout = findView(R.id.ll_bottom);
        firstTipsLayout = findView(R.id.rl_first_tips);
        tip1Text = findView(R.id.tv_tip1);
        tip2Text = findView(R.id.tv_tip2);
        tip3Text = findView(R.id.tv_tip3);
        tip4Text = findView(R.id.tv_tip4);

        // The overlay is made visible only on first use while the tips flag is still unset;
        // otherwise it keeps the layout's default visibility.
        if (SettingManager.getInstance().isFirstUse() && !SettingManager.getInstance().tipsShown) {
            firstTipsLayout.setVisibility(View.VISIBLE);
        }

        recordMenu = findView(R.id.rl_record_menu);
        recordVerticalLayout = findView(R.id.ll_record_v);
        recordHorizontalLayout = findView(R.id.ll_record_h);
        closeMenuImage = findView(R.id.iv_close_menu);

        recordingMenu = findView(R.id.rl_recording_menu);
        resumePauseLayout = findView(R.id.ll_resume_pause);
        recordStateImage = findView(R.id.iv_record_state);
        recordStateText = findView(R.id.tv_record_state);
        stopLayout = findView(R.id.ll_stop);
        recordCloseImage = findView(R.id.iv_record_close_menu);
        recordingTimeText = findView(R.id.tv_recording_time);
        // When the screen is rebuilt mid-recording, this fills in the formatted elapsed time at
        // once instead of leaving the laid-out text.
        if (RecordServiceManager.getInstance().isRecording()) {
            recordingTimeText.setText(TimeUtils.formatTime(RecordServiceManager.getInstance().getRecordTime()));
        }
        recordingBgImage = findView(R.id.iv_recording_bg);

        blackBgImage = findView(R.id.iv_black_bg);
        blackBgImage.setOnClickListener(this);
        // The dim overlay starts hidden and is shown only by the two show-menu methods.
        blackBgImage.setVisibility(View.GONE);

        // The video tab is marked selected to match the pager's first page.
        videoLayout.setSelected(true);
        startRecordImage.setOnClickListener(this);
        videoLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        recordVerticalLayout.setOnClickListener(this);
        recordHorizontalLayout.setOnClickListener(this);
        closeMenuImage.setOnClickListener(this);
        resumePauseLayout.setOnClickListener(this);
        stopLayout.setOnClickListener(this);
        recordCloseImage.setOnClickListener(this);
        recordingBgImage.setOnClickListener(this);

        lineView = findView(R.id.v_line);

        // Only the tip texts that advance the sequence are handled in onClick; a tap on the
        // overlay itself falls through to the callback.
        firstTipsLayout.setOnClickListener(this);
        tip2Text.setOnClickListener(this);
        tip4Text.setOnClickListener(this);
    }


    /**
     * Idle: the start button replaces the elapsed time and the recording background.
     */
    public void showIdleState() {
        startRecordImage.setVisibility(View.VISIBLE);
        recordingTimeText.setVisibility(View.GONE);
        recordingBgImage.setVisibility(View.GONE);
    }

    public void showRecordingState() {
        startRecordImage.setVisibility(View.GONE);
        recordingTimeText.setVisibility(View.VISIBLE);
        recordingBgImage.setVisibility(View.VISIBLE);

        // A paused recording shows the resume variant (image selected), and any other state shows
        // the pause variant, so the button offers the opposite of the current state.
        if (RecordServiceManager.getInstance().getRecordState() == RecordState.PAUSED) {
            showResumeState();
        } else {
            showPauseState();
        }
    }

    public void showResumeState() {
        recordStateImage.setSelected(true);
        recordStateText.setText(R.string.record_state_resume);
    }

    public void showPauseState() {
        recordStateImage.setSelected(false);
        recordStateText.setText(R.string.record_state_pause);
    }

    /**
     * Creates the adapter and keeps the tab bar in step with swipes. Page 0 selects the video tab;
     * any other position selects settings and refreshes the settings fragment if it exists.
     */
    public void setupPager(FragmentManager fragmentManager) {
        pagerAdapter = new HomePagerAdapter(activity, fragmentManager);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == pageVideo) {
                    settingLayout.setSelected(false);
                    videoLayout.setSelected(true);
                } else {
                    // getItem creates the fragment lazily, so it can still be null when this
                    // fires.
                    if (pagerAdapter != null && pagerAdapter.settingFragment != null) {
                        pagerAdapter.settingFragment.refresh();
                    }
                    settingLayout.setSelected(true);
                    videoLayout.setSelected(false);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    public void showRecordMenu() {
        // Acts only when the menu is not already visible, so repeated taps do not restart the
        // slide; a call made during the hide animation also does nothing, because the menu stays
        // VISIBLE until that animation ends.
        if (recordMenu != null && recordMenu.getVisibility() != View.VISIBLE && blackBgImage != null) {
            blackBgImage.setVisibility(View.VISIBLE);
            recordMenu.clearAnimation();
            recordMenu.setVisibility(View.VISIBLE);
            // Slides in from 500 px below its resting position to 0 over 300 ms.
            TranslateAnimation animation = new TranslateAnimation(0, 0, 500, 0);
            animation.setDuration(300);
            recordMenu.startAnimation(animation);
        }
    }

    public void hideRecordMenu() {
        // The overlay hides at once, while the menu slides down 500 px and is set GONE only in
        // onAnimationEnd.
        if (recordMenu != null && recordMenu.getVisibility() != View.GONE && blackBgImage != null) {
            blackBgImage.setVisibility(View.GONE);
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 500);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    recordMenu.clearAnimation();
                    recordMenu.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // A running slide-in is cleared first, so the slide-out starts from the menu's resting
            // position.
            recordMenu.clearAnimation();
            recordMenu.startAnimation(animation);
        }
    }


    /**
     * Same guard and slide-in as showRecordMenu, applied to the menu opened from the recording
     * background.
     */
    public void showRecordingMenu() {
        if (recordingMenu != null && recordingMenu.getVisibility() != View.VISIBLE && blackBgImage != null) {
            blackBgImage.setVisibility(View.VISIBLE);
            recordingMenu.clearAnimation();
            recordingMenu.setVisibility(View.VISIBLE);
            TranslateAnimation animation = new TranslateAnimation(0, 0, 500, 0);
            animation.setDuration(300);
            recordingMenu.startAnimation(animation);
        }
    }

    /**
     * Same slide-out as hideRecordMenu; the menu becomes GONE only when the animation ends.
     */
    public void hideRecordingMenu() {
        if (recordingMenu != null && recordingMenu.getVisibility() != View.GONE && blackBgImage != null) {
            blackBgImage.setVisibility(View.GONE);
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 500);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    recordingMenu.clearAnimation();
                    recordingMenu.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            recordingMenu.clearAnimation();
            recordingMenu.startAnimation(animation);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_video:
                viewPager.setCurrentItem(pageVideo);
                break;
            case R.id.ll_setting:
                viewPager.setCurrentItem(pageSetting);
                break;

            // The shared overlay closes the recording menu while recording and the record menu
            // otherwise.
            case R.id.iv_black_bg:
                Log.d(TAG, "iv_black_bg click");
                if (RecordServiceManager.getInstance().isRecording()) {
                    hideRecordingMenu();
                } else {
                    hideRecordMenu();
                }
                break;

            case R.id.iv_start_record:
                showRecordMenu();
                break;

            case R.id.iv_close_menu:
                hideRecordMenu();
                break;

            case R.id.iv_recording_bg:
                showRecordingMenu();
                break;

            case R.id.iv_record_close_menu:
                hideRecordingMenu();
                break;

            // Moves from the first pair of tips to the second; a tap on tv_tip4 then ends the
            // sequence.
            case R.id.tv_tip2:
                tip1Text.setVisibility(View.INVISIBLE);
                tip2Text.setVisibility(View.INVISIBLE);
                tip3Text.setVisibility(View.VISIBLE);
                tip4Text.setVisibility(View.VISIBLE);
                break;
            case R.id.tv_tip4:
                tip3Text.setVisibility(View.INVISIBLE);
                tip4Text.setVisibility(View.INVISIBLE);
                firstTipsLayout.setVisibility(View.GONE);
                // Stores the end of the tips through SettingManager with a false flag.
                SettingManager.getInstance().setRecordInit(GlobalApplication.getAppContext(), false);
                break;

            //其余点击交给基类中设置的监听处理
            default:
                if (callback != null) {
                    callback.accept(v);
                }
                break;
        }
    }

    /**
     * Two fixed pages. getItem caches each fragment in a field so the page listener can reach the
     * settings fragment and refresh it. Positions other than 0 and 1 get null.
     */
    public class HomePagerAdapter extends FragmentPagerAdapter {
        private final int pageVideoIndex = 0;
        private final int pageSettingIndex = 1;
        VideoListPresenter videoFragment;
        public SettingPresenter settingFragment;

        public HomePagerAdapter(Context context, FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case pageVideoIndex:
                    if (videoFragment == null) {
                        videoFragment = new VideoListPresenter();
                    }
                    return videoFragment;
                case pageSettingIndex:
                    if (settingFragment == null) {
                        settingFragment = new SettingPresenter();
                    }
                    return settingFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every page gets an empty title; the bottom tab bar outside the pager labels them.
            return "";
        }
    }

}
