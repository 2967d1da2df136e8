/*
 * Runs the smart-recording screen: an on/off switch saved through SettingManager, a grid of apps
 * chosen from stored package names, and a first-use tips overlay. initViews sets the views from
 * stored settings and starts a spinning loading image, and it must run before the other methods
 * because they use the activity field it sets. loadSelectedApps matches stored package names
 * against installed apps, sorts the matches, appends an add entry and posts a message; the
 * main-thread handler then stops the spinner and shows either the grid or a tip. Toggling the
 * switch shows or hides the add control and opens accessibility settings when that service is off;
 * switching off also stops IntelliRecordService.
 */
package com.pelnemex.apowerrec.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnemex.apowerrec.GlobalApplication;
import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.model.AppInfo;
import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.service.IntelliRecordService;
import com.pelnemex.apowerrec.ui.adapter.SelectedItemAdapter;
import com.pelnemex.apowerrec.util.AppUtils;
import com.pelnemex.apowerrec.util.FileComparator;
import com.pelnemex.apowerrec.util.PermissionChecker;
import com.pelnemex.mvpframe.base.BaseDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 智能录制的View层
 */
public class IntelliRecordDelegate extends BaseDelegate implements View.OnClickListener {
    private ImageView switchImage;
    private ImageView addAppImage;
    private TextView permissionSettingText;
    private ImageView backImage;
    private TextView intelliStateText;
    private TextView addAppText;
    private RecyclerView selectedAppList;
    private GridLayoutManager layoutManager;
    /**
     * Matched apps, sorted, followed by a trailing add entry when any matched; it is never
     * reassigned, so onClick always has a list to check.
     */
    private List<AppInfo> selectedApps = new ArrayList<>();
    private List<String> selectedPackages;
    private List<AppInfo> allApps;
    private SelectedItemAdapter adapter;
    private LinearLayout tipLayout;
    private Activity activity;
    private ImageView loadingImage;
    private RelativeLayout firstTipsLayout;
    private TextView tip1Text;
    private TextView tip2Text;
    private TextView tip3Text;
    private TextView tip4Text;

    private final int msgShowSelectedApps = 0; //显示已选App的消息
    /**
     * Bound to the main looper, so showSelectedApps touches views on the UI thread whichever
     * thread calls loadSelectedApps.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgShowSelectedApps:
                    showSelectedApps();
                    break;
            }
        }
    };


    /**
     * Stops the spinner, then builds a 4-column grid and a new adapter over selectedApps. For
     * example, 5 apps plus the add entry fill one row of 4 and two cells of the next. With no
     * entries the tip shows, and the list goes INVISIBLE so it keeps its space.
     */
    private void showSelectedApps() {
        loadingImage.clearAnimation();
        loadingImage.setVisibility(View.GONE);

        if (selectedApps != null && selectedApps.size() > 0) {
            tipLayout.setVisibility(View.GONE);
            selectedAppList.setVisibility(View.VISIBLE);

            layoutManager = new GridLayoutManager(activity, 4);
            selectedAppList.setLayoutManager(layoutManager);

            adapter = new SelectedItemAdapter(activity, selectedApps);
            selectedAppList.setAdapter(adapter);
        } else {
            tipLayout.setVisibility(View.VISIBLE);
            selectedAppList.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        switchImage = findView(R.id.iv_intelli_switch);
        // The switch, the plain add button and its label all start from the stored on/off setting;
        // the plain add controls take the place of the grid's add entry when the grid is empty.
        switchImage.setSelected(SettingManager.getInstance().isOpenIntelliRecord());
        addAppImage = findView(R.id.iv_add_app);
        addAppImage.setVisibility(SettingManager.getInstance().isOpenIntelliRecord() ? View.VISIBLE : View.INVISIBLE);
        backImage = findView(R.id.iv_back);
        intelliStateText = findView(R.id.tv_intelli_state);
        intelliStateText.setText(switchImage.isSelected() ? R.string.set_switch_open : R.string.set_switch_close);
        permissionSettingText = findView(R.id.tv_permission_setting);
        addAppText = findView(R.id.tv_add_app);
        addAppText.setVisibility(SettingManager.getInstance().isOpenIntelliRecord() ? View.VISIBLE : View.INVISIBLE);
        selectedAppList = findView(R.id.rv_selected_app);
        tipLayout = findView(R.id.ll_tip);
        loadingImage = findView(R.id.loading_img);
        loadingImage = findView(R.id.loading_img);
        // Turns a full circle about its centre every 600 ms and repeats until showSelectedApps
        // clears it.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(600);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        loadingImage.startAnimation(rotateAnimation);
        firstTipsLayout = findView(R.id.rl_first_tips);
        tip1Text = findView(R.id.tv_tip1);
        tip2Text = findView(R.id.tv_tip2);
        tip3Text = findView(R.id.tv_tip3);
        tip4Text = findView(R.id.tv_tip4);

        switchImage.setOnClickListener(this);
        addAppImage.setOnClickListener(this);
        backImage.setOnClickListener(this);
        intelliStateText.setOnClickListener(this);
        permissionSettingText.setOnClickListener(this);
        // Used by showSelectedApps, loadSelectedApps and onClick, so initViews must run before any
        // of them.
        activity = getActivity();

        firstTipsLayout.setOnClickListener(this);
        tip1Text.setOnClickListener(this);
        tip3Text.setOnClickListener(this);

        // Shows a warning when the feature is stored as on but the accessibility service is not
        // enabled.
        if (switchImage.isSelected() && !PermissionChecker.isAccessibilityServiceEnabled(activity)) {
            Toast.makeText(activity, R.string.permission_tips, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_intellirecord;
    }

    /**
     * 加载已选App。根据存储中的包名，获取相应App信息，再通知界面显示
     */
    public void loadSelectedApps() {
        // The loop stops once the count of matches equals the count of stored packages; for
        // example, 2 stored packages among 80 installed apps end the loop at the second match. A
        // stored package that is not installed, or one listed twice, keeps the counts apart, so
        // the loop then runs through every app.
        allApps = AppUtils.getInstalledApps(getActivity());
        selectedPackages = SettingManager.getInstance().getProtectList();
        selectedApps.clear();
        for (AppInfo app : allApps) {
            if (selectedPackages.contains(app.getPackageName())) {
                selectedApps.add(app);
                Log.d("IntelliRecordDelegate","initSelectedApp: " + app.getAppName());
            }
            if (selectedApps.size() == selectedPackages.size()) {
                break;
            }
        }
        // The add entry has only a name and an icon, and it is appended after sorting so it sits
        // last, the position onClick looks up. With no matches nothing is appended, and
        // showSelectedApps falls back to the tip.
        if (selectedApps.size() > 0) {
            FileComparator comparator = new FileComparator();
            Collections.sort(selectedApps, comparator);

            AppInfo info = new AppInfo();
            info.setAppName(activity.getResources().getString(R.string.icon_add_app));
            info.setIcon(activity.getDrawable(R.mipmap.icon_add_app));
            selectedApps.add(info);
        }
        handler.sendEmptyMessage(msgShowSelectedApps);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_intelli_switch:
                // The new state is stored at once, and the label follows it.
                switchImage.setSelected(!switchImage.isSelected());
                SettingManager.getInstance().setOpenIntelliRecord(switchImage.isSelected());
                intelliStateText.setText(switchImage.isSelected() ? R.string.set_switch_open : R.string.set_switch_close);
                if (switchImage.isSelected()) {
                    if (selectedApps.size() > 0) {
                        // The last cell is the add entry; it is shown only while the feature is
                        // on, and is null if not yet laid out or scrolled off screen (the adapter
                        // then shows or hides it when it binds it).
                        View addEntryView = layoutManager == null ? null : layoutManager.findViewByPosition(selectedApps.size() - 1);
                        if (addEntryView != null) {
                            addEntryView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        addAppImage.setVisibility(View.VISIBLE);
                        addAppText.setVisibility(View.VISIBLE);
                    }
                    // Turning the feature on while the accessibility service is disabled opens the
                    // system accessibility settings screen.
                    if (!PermissionChecker.isAccessibilityServiceEnabled(activity)) {
                        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        activity.startActivity(intent);
                    }
                } else {
                    if (selectedApps.size() > 0) {
                        View addEntryView = layoutManager == null ? null : layoutManager.findViewByPosition(selectedApps.size() - 1);
                        if (addEntryView != null) {
                            addEntryView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // With an empty grid, the plain add button and its label are hidden
                        // instead of a grid cell.
                        addAppImage.setVisibility(View.INVISIBLE);
                        addAppText.setVisibility(View.INVISIBLE);
                    }
                    // Switching off stops IntelliRecordService; stopService has no effect if the
                    // service is not running.
                    activity.stopService(new Intent(GlobalApplication.getAppContext(), IntelliRecordService.class));
                }

                // The overlay appears only when switching on, and only while isIntelliFirstTips
                // returns true.
                if (switchImage.isSelected() && SettingManager.getInstance().isIntelliFirstTips()) {
                    firstTipsLayout.setVisibility(View.VISIBLE);
                }
                break;

            // The first tap moves from tips 1 and 2 to tips 3 and 4; a tap on tv_tip3 then hides
            // the overlay and stores false through setIntelliFirstTips.
            case R.id.tv_tip1:
                tip1Text.setVisibility(View.INVISIBLE);
                tip2Text.setVisibility(View.INVISIBLE);
                tip3Text.setVisibility(View.VISIBLE);
                tip4Text.setVisibility(View.VISIBLE);
                break;

            case R.id.tv_tip3:
                tip3Text.setVisibility(View.INVISIBLE);
                tip4Text.setVisibility(View.INVISIBLE);
                firstTipsLayout.setVisibility(View.GONE);
                SettingManager.getInstance().setIntelliFirstTips(GlobalApplication.getAppContext(), false);
                break;

            //其余点击交给基类中设置的监听处理
            default:
                if (callback != null) {
                    callback.accept(view);
                }
                break;
        }
    }

}
