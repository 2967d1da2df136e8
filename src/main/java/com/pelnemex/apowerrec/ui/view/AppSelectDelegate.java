/*
 * Shows the device's installed apps in a vertical list, with the packages already on the protect
 * list preselected. initViews starts a spinning loading image and hands the loading to loadApps on
 * a pool thread. That thread fills apps and selectedApps, sorts apps and posts message 0 to the
 * main-thread handler, which calls showAppList to replace the spinner with the list.
 * getSelectedPackages later reads the package names back out of selectedApps, and the back button
 * is forwarded to the shared callback.
 */
package com.pelnemex.apowerrec.ui.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.pelnemex.common.thread.ThreadPoolManager;
import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.model.AppInfo;
import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.ui.adapter.ProListAdapter;
import com.pelnemex.apowerrec.util.AppUtils;
import com.pelnemex.apowerrec.util.FileComparator;
import com.pelnemex.mvpframe.base.BaseDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @description:
 * 应用选择页面
 */

public class AppSelectDelegate extends BaseDelegate implements View.OnClickListener{

    private Activity activity;
    private List<AppInfo> apps;
    private List<String> selectedPackages;
    private RecyclerView recyclerView;
    private ProListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private final int defaultIndex = 0;
    private List<AppInfo> selectedApps = new ArrayList<>();

    private ImageView backView;
    private ImageView loadingView;

    /**
     * Bound to the main looper so that showAppList, which touches views, runs on the UI thread
     * after the worker thread in loadApps posts message 0.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0){
                showAppList();
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_select;
    }

    @Override
    public void initViews() {
        super.initViews();
        activity = getActivity();

        recyclerView = findView(R.id.rv_app);
        backView = findView(R.id.iv_back);
        loadingView = findView(R.id.loading_img);

        // Rotates the loading image about its own centre, one full turn every 600 ms, repeating
        // until showAppList clears the animation.
        RotateAnimation anim = new RotateAnimation(0,360, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        anim.setDuration(600);
        anim.setRepeatCount(Animation.INFINITE);
        loadingView.startAnimation(anim);

        layoutManager = new LinearLayoutManager(activity);

        backView.setOnClickListener(this);

        loadApps();



    }

    private void loadApps(){
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread; apps and selectedApps are only handed to views once
                // message 0 reaches the main-thread handler.
                apps = AppUtils.getInstalledApps(getActivity());

                selectedPackages = SettingManager.getInstance().getProtectList();

                for(AppInfo item : apps){
                    if(selectedPackages.contains(item.getPackageName())){
                        selectedApps.add(item);
                    }
                    // The scan stops once the number of matched apps equals the size of the
                    // protect list. For example, with two protected packages, the loop ends as
                    // soon as both are found.
                    if(selectedApps.size() == selectedPackages.size()){
                        break;
                    }
                }

                // 排序
                FileComparator comparator = new FileComparator();
                // Sorting happens after the matching pass, so the scan order does not depend on
                // the comparator.
                Collections.sort(apps, comparator);

                handler.sendEmptyMessage(0);
            }
        });
    }

    public ArrayList<String> getSelectedPackages(){
        // Builds a new list on every call, so an empty selection returns an empty list rather than
        // null.
        ArrayList<String> packageList = new ArrayList<>();
        if(selectedApps != null){
            for(AppInfo item : selectedApps){
                packageList.add(item.getPackageName());
            }
        }

        return packageList;
    }

    private void showAppList() {
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);

        adapter = new ProListAdapter(activity, apps);

        // The adapter is given the same selectedApps list object that getSelectedPackages reads
        // from.
        adapter.setSelectedItems(selectedApps);
        // The layout manager gets this orientation before it is attached to the view.
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        // Only the back button registers this listener, so its click goes to the callback when one
        // is set.
        if (callback != null) {
            callback.accept(view);
        }
    }
}
