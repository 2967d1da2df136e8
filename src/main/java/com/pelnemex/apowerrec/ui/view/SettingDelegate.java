/*
 * Settings screen that shows the recording options and lets the user change them. initViews binds
 * the views, fills them from SettingManager through refreshState, and only then attaches click
 * listeners. Rows for resolution, bit rate and frame rate open a SettingDialog whose listener
 * stores the chosen value and relabels the row. The switches flip their selected state, save it
 * and update the open/close text beside them; the touch switch writes the system "show_touches"
 * setting instead. Clicks that onClick does not handle itself go to the shared callback.
 */
package com.pelnemex.apowerrec.ui.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.ui.dialog.SettingDialog;
import com.pelnemex.apowerrec.ui.dialog.SettingDialogData;
import com.pelnemex.apowerrec.ui.fab.FloatActionBtnManager;
import com.pelnemex.apowerrec.util.AppUtils;
import com.pelnemex.apowerrec.util.CommonUtil;
import com.pelnemex.mvpframe.base.BaseDelegate;

import java.text.DecimalFormat;

/**
 * @description: 设置界面视图
 */

public class SettingDelegate extends BaseDelegate implements View.OnClickListener {
    /**
     * Row containers that open option dialogs; folderLayout is looked up but never given a click
     * listener here.
     */
    RelativeLayout resolutionLayout, bitLayout, frameLayout, folderLayout;
    TextView resolutionText, bitText, frameText, voiceStateText, cameraStateText, touchStateText, countDownStateText, fabStateText, memoryText, folderPathText, fabShotStateText, intelligentRecordText;
    /**
     * Each switch stores its on/off state as the view's selected flag, and the matching state text
     * is derived from that flag.
     */
    ImageView micSwitch, cameraSwitch, touchSwitch, countDownSwitch, fabSwitch, fabShotSwitch;
    RelativeLayout feedbackLayout;
    private Activity activity;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_setting;
    }

    @Override
    public void initViews() {
        super.initViews();
        activity = getActivity();
        // Views are bound and filled before listeners are attached, so no click can run against an
        // unbound field.
        bindViews();
        refreshState();
        bindClickListeners();
    }

    private void bindViews() {
        resolutionLayout = findView(R.id.rl_record_resolution);
        bitLayout = findView(R.id.rl_record_bit);
        frameLayout = findView(R.id.rl_record_frame);

        folderLayout = findView(R.id.rl_out_folder);

        resolutionText = findView(R.id.tv_resolution);
        bitText = findView(R.id.tv_bit);
        frameText = findView(R.id.tv_frame);
        voiceStateText = findView(R.id.tv_voice_state);
        cameraStateText = findView(R.id.tv_camera_state);
        touchStateText = findView(R.id.tv_touch_state);
        countDownStateText = findView(R.id.tv_count_down_state);
        fabStateText = findView(R.id.tv_fab_state);
        memoryText = findView(R.id.tv_memory);
        folderPathText = findView(R.id.tv_folder_path);

        micSwitch = findView(R.id.iv_mic_switch);
        cameraSwitch = findView(R.id.iv_camera_switch);
        touchSwitch = findView(R.id.iv_touch_switch);
        countDownSwitch = findView(R.id.iv_count_down_switch);
        fabSwitch = findView(R.id.iv_fab_switch);

        fabShotSwitch = findView(R.id.iv_fab_switch_shot);
        fabShotStateText = findView(R.id.tv_fab_state_shot);

        intelligentRecordText = findView(R.id.tv_intelligent_record);

        feedbackLayout = findView(R.id.rl_feedback);
    }

    private void bindClickListeners() {
        resolutionLayout.setOnClickListener(this);
        bitLayout.setOnClickListener(this);
        frameLayout.setOnClickListener(this);

        micSwitch.setOnClickListener(this);
        cameraSwitch.setOnClickListener(this);
        touchSwitch.setOnClickListener(this);
        countDownSwitch.setOnClickListener(this);
        fabSwitch.setOnClickListener(this);
        fabShotSwitch.setOnClickListener(this);

        intelligentRecordText.setOnClickListener(this);

        feedbackLayout.setOnClickListener(this);
    }

    /**
     * Public so the host can re-read every value from SettingManager and the system, for example
     * after settings change elsewhere.
     */
    public void refreshState() {
        micSwitch.setSelected(SettingManager.getInstance().isAddAudio());
        cameraSwitch.setSelected(SettingManager.getInstance().isOpenCamera());
        // Reading "show_touches" can throw. When it does, the touch switch keeps its previous
        // selected state, and the state text below is still set from that state.
        try {
            int showTouches = android.provider.Settings.System.getInt(getActivity().getContentResolver(), "show_touches");
            touchSwitch.setSelected(showTouches == 1);
        } catch (Exception e) {
            Logger.warn("修改 设置 里面 触摸圆点没有权限！" + e.getMessage());
        }


        countDownSwitch.setSelected(SettingManager.getInstance().isCountDownEnabled());
        fabSwitch.setSelected(SettingManager.getInstance().isShowFab());
        fabShotSwitch.setSelected(SettingManager.getInstance().isShowFabShot());

        // Each label is built by appending a unit suffix to the stored number, e.g. 30 becomes
        // "30FPS".
        resolutionText.setText(SettingManager.getInstance().getRecordResolution() + "P");
        bitText.setText(SettingManager.getInstance().getBitRate() + "Mbps");
        frameText.setText(SettingManager.getInstance().getFrameRate() + "FPS");
        voiceStateText.setText(micSwitch.isSelected() ? R.string.set_switch_open : R.string.set_switch_close);
        cameraStateText.setText(cameraSwitch.isSelected() ? R.string.set_switch_open : R.string.set_switch_close);
        touchStateText.setText(touchSwitch.isSelected() ? R.string.set_switch_open : R.string.set_switch_close);
        countDownStateText.setText(countDownSwitch.isSelected() ? R.string.set_switch_open : R.string.set_switch_close);
        fabStateText.setText(fabSwitch.isSelected() ? R.string.set_switch_open : R.string.set_switch_close);
        fabShotStateText.setText(fabShotSwitch.isSelected() ? R.string.set_switch_open : R.string.set_switch_close);
        memoryText.setText(getActivity().getString(R.string.set_memory, formatMemory()));
        folderPathText.setText(SettingManager.getInstance().getOutFolder());
    }

    /**
     * Chooses the largest unit that the byte count strictly exceeds and prints one decimal place.
     * For example, 1610612736 bytes is above 1024³, so it becomes 1.5 and the result is "1.5G".
     * Exactly 1024 bytes is not above 1024, so it prints "1024B". The division is done in float.
     */
    private String formatMemory() {
        DecimalFormat formatKb = new DecimalFormat("0.0");
        long memory = CommonUtil.getAvailableStorageSize(false);
        if (memory > 1024 * 1024 * 1024) {
            return formatKb.format(memory * 1.0f / (1024 * 1024 * 1024)) + "G";
        } else if (memory > 1024 * 1024) {
            return formatKb.format(memory * 1.0f / (1024 * 1024)) + "M";
        } else if (memory > 1024) {
            return formatKb.format(memory * 1.0f / (1024)) + "Kb";
        } else {
            return memory + "B";
        }
    }

    @Override
    public void onClick(View view) {
        // Each dialog branch reuses the title, tips, dialogData and dialog locals declared in the
        // first case of the switch.
        switch (view.getId()) {

            case R.id.rl_record_resolution://分辨率设置
                String title = getActivity().getString(R.string.set_rotate);
                // The dialog receives the option labels and the index of the current value. On
                // selection, the index is mapped back to a resolution through AppUtils, saved, and
                // the label is refreshed from SettingManager rather than from the index.
                SettingDialogData dialogData = new SettingDialogData(title, "", AppUtils.getResolutionOptions(), AppUtils.getResolutionIndex(), new SettingDialogData.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index) {
                        SettingManager.getInstance().setRecordResolution(getActivity(), AppUtils.getResolution(index));
                        resolutionText.setText(SettingManager.getInstance().getRecordResolution() + "P");
                    }
                });
                SettingDialog dialog = new SettingDialog(getActivity(), dialogData);
                dialog.show();
                break;
            case R.id.rl_record_bit:
                title = getActivity().getString(R.string.set_bit);
                String tips = getActivity().getString(R.string.set_dialog_bit_tips);
                // Same pattern as the resolution row, but with an extra tips line shown in the
                // dialog.
                dialogData = new SettingDialogData(title, tips, AppUtils.getBitOptions(), AppUtils.getBitIndex(), new SettingDialogData.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index) {
                        SettingManager.getInstance().setBitRate(getActivity(), AppUtils.getBitRate(index));
                        bitText.setText(SettingManager.getInstance().getBitRate() + "Mbps");
                    }
                });
                dialog = new SettingDialog(getActivity(), dialogData);
                dialog.show();
                break;
            case R.id.rl_record_frame://帧率设置
                title = getActivity().getString(R.string.set_frame);
                tips = getActivity().getString(R.string.set_dialog_frame_tips);
                // Frame-rate choice is saved through AppUtils.getFrameRate and then read back for
                // the label.
                dialogData = new SettingDialogData(title, tips, AppUtils.getFrameOptions(), AppUtils.getFrameIndex(), new SettingDialogData.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index) {
                        SettingManager.getInstance().setFrameRate(getActivity(), AppUtils.getFrameRate(index));
                        frameText.setText(SettingManager.getInstance().getFrameRate() + "FPS");
                    }
                });
                dialog = new SettingDialog(getActivity(), dialogData);
                dialog.show();
                break;
            case R.id.iv_mic_switch:
                // The selected flag is flipped first, so the saved value and the label both
                // reflect the new state.
                micSwitch.setSelected(!micSwitch.isSelected());
                SettingManager.getInstance().setAddAudio(getActivity(), micSwitch.isSelected());
                voiceStateText.setText(micSwitch.isSelected() ? R.string.set_switch_open : R.string.set_switch_close);
                break;
            case R.id.iv_camera_switch:
                cameraSwitch.setSelected(!cameraSwitch.isSelected());
                SettingManager.getInstance().setOpenCamera(getActivity(), cameraSwitch.isSelected());
                cameraStateText.setText(cameraSwitch.isSelected() ? R.string.set_switch_open : R.string.set_switch_close);
                break;
            case R.id.iv_touch_switch://触摸圆点设置
                try {
                    // The current system value is read first and the opposite is written. If it
                    // was 0, the switch becomes selected; if it was 1, it becomes unselected. Any
                    // exception, from either the read or the write, leaves the switch unchanged
                    // and shows a permission toast.
                    int showTouches = android.provider.Settings.System.getInt(getActivity().getContentResolver(), "show_touches");

                    android.provider.Settings.System.putInt(getActivity().getContentResolver(), "show_touches", showTouches == 0 ? 1 : 0);

                    touchSwitch.setSelected(showTouches != 1);
                    touchStateText.setText(touchSwitch.isSelected() ? R.string.set_switch_open : R.string.set_switch_close);
                } catch (Exception e) {
                    Toast.makeText(activity, R.string.permission_tips_touch, Toast.LENGTH_SHORT).show();
                    Logger.warn("修改 设置 里面 触摸圆点没有权限！" + e.getMessage());
                }
                break;
            case R.id.iv_count_down_switch://倒计时设置
                countDownSwitch.setSelected(!countDownSwitch.isSelected());
                // The stored type is inverted relative to the switch: the switch on saves 0 and
                // the switch off saves 2.
                SettingManager.getInstance().setCountDownTimerType(getActivity(), !countDownSwitch.isSelected() ? 2 : 0);
                countDownStateText.setText(countDownSwitch.isSelected() ? R.string.set_switch_open : R.string.set_switch_close);


                break;
            case R.id.iv_fab_switch://fab开关
                fabSwitch.setSelected(!fabSwitch.isSelected());
                SettingManager.getInstance().setShowFab(getActivity(), fabSwitch.isSelected());
                fabStateText.setText(fabSwitch.isSelected() ? R.string.set_switch_open : R.string.set_switch_close);
                // Besides saving the flag, the floating button is hidden or shown immediately to
                // match the new state.
                if (!fabSwitch.isSelected()) {
                    FloatActionBtnManager.getInstance().hideFab();
                } else {
                    FloatActionBtnManager.getInstance().showFab();
                }
                break;

            case R.id.iv_fab_switch_shot: //截屏fab开关
                fabShotSwitch.setSelected(!fabShotSwitch.isSelected());
                SettingManager.getInstance().setShowFabShot(getActivity(), fabShotSwitch.isSelected());
                fabShotStateText.setText(fabShotSwitch.isSelected() ? R.string.set_switch_open : R.string.set_switch_close);
                // Same as the main floating button, applied to the screenshot floating button.
                if (!fabShotSwitch.isSelected()) {
                    FloatActionBtnManager.getInstance().hideShotFab();
                } else {
                    FloatActionBtnManager.getInstance().showShotFab();
                }
                break;
            default:
                // Reached by the intelligent-record text and the feedback row, whose handling
                // lives in the callback owner.
                if (callback != null) {
                    callback.accept(view);
                }
                break;
        }
    }
}
