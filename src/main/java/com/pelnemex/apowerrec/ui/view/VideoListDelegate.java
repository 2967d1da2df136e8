/*
 * Lists the recorded videos from the configured output folder as a four-column grid, grouped under
 * date headers, with a multi-select mode. loadData runs on a named pool thread: it finds the media
 * folder whose name matches the output folder, converts each valid file to a RecordItem, and
 * builds a flat list of headers and items plus a map from date to items. It then posts message 1
 * to the main-thread handler, which calls refreshList to show either the empty state or the grid.
 * The mode field decides whether an item tap plays the video or toggles its selection.
 * updateSelectMode and updateSelectCount keep the title bar, option bar and an EventBus event in
 * step with the selection.
 */
package com.pelnemex.apowerrec.ui.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.common.thread.ThreadPoolManager;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.apowerrec.GlobalApplication;
import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.model.ResultEvent;
import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.ui.activity.VideoPlayerActivity;
import com.pelnemex.apowerrec.ui.adapter.OnItemClickListener;
import com.pelnemex.apowerrec.ui.adapter.VideoListAdapter;
import com.pelnemex.apowerrec.ui.model.RecordItem;
import com.pelnemex.mvpframe.base.BaseDelegate;
import com.pelnemex.recordmodule.service.RecordServiceManager;
import com.mediastore.core.model.MediaFile;
import com.mediastore.core.model.MediaFolder;
import com.mediastore.core.provider.impl.VideoLoadHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * @description: 视频列表界面视图
 */

public class VideoListDelegate extends BaseDelegate implements View.OnClickListener {
    RecyclerView videoView;
    /**
     * Flat list fed to the adapter: each run of items with the same date string is preceded by a
     * header item.
     */
    List<RecordItem> videoItems;
    /**
     * Maps a date string to that date's videos; header items are not included.
     */
    Map<String, List<RecordItem>> videoGroups;
    RelativeLayout selectTitleLayout;
    TextView selectText, cancelText;
    RelativeLayout emptyLayout;
    ImageView loadingImage;
    /**
     * Holds modeNormal or modeSelect; it is written from the loader thread and from click
     * handling.
     */
    int mode;
    TextView selectCountText;
    ImageView guideImage;
    public RelativeLayout optionLayout;
    ImageView deleteIcon, shareIcon;
    TextView selectAllText;
    /**
     * Only ever turned from true to false in refreshList; nothing in this class reads it
     * otherwise.
     */
    boolean showGuide = true;
    VideoListAdapter videoAdapter;
    private Activity activity;
    private RelativeLayout loadingLayout;

    private final int initialMode = 1;
    private final int modeNormal = 0;
    private final int modeSelect = 1;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_video;
    }

    @Override
    public void initViews() {
        Log.d("VideoListDelegate", "initWidget");
        super.initViews();
        activity = getActivity();
        videoView = findView(R.id.rv_video);
        selectTitleLayout = findView(R.id.rl_video_select_title);
        emptyLayout = findView(R.id.rl_video_empty);
        loadingLayout = findView(R.id.rl_loading);
        loadingImage = findView(R.id.iv_loading);
        guideImage = findView(R.id.iv_guild);

        selectText = findView(R.id.tv_select);
        selectText.setOnClickListener(this);
        cancelText = findView(R.id.lv_cancel);
        cancelText.setOnClickListener(this);
        selectCountText = findView(R.id.tv_select_text);

        deleteIcon = findView(R.id.iv_delete);
        deleteIcon.setOnClickListener(this);
        shareIcon = findView(R.id.iv_share);
        shareIcon.setOnClickListener(this);
        optionLayout = findView(R.id.ll_option);

        selectAllText = findView(R.id.tv_select_all);
        selectAllText.setSelected(false);
        selectAllText.setOnClickListener(this);

        loadData();

    }

    public void showGuideAnimation() {
        guideImage.clearAnimation();
        guideImage.setVisibility(View.VISIBLE);
        // Slides the guide image down from 50 px above its place to its place in 500 ms, repeating
        // at a constant speed.
        TranslateAnimation anim = new TranslateAnimation(0, 0, -50, 0);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(500);
        anim.setRepeatCount(Animation.INFINITE);

        guideImage.startAnimation(anim);
    }

    public void hideGuide() {
        guideImage.clearAnimation();
        guideImage.setVisibility(View.GONE);
    }

    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingImage.clearAnimation();
        // Two full turns every 300 ms around the image's centre, repeating until hideLoading
        // clears the animation.
        RotateAnimation anim = new RotateAnimation(0, 360 * 2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(300);
        loadingImage.startAnimation(anim);
    }

    public void hideLoading() {
        loadingImage.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
    }

    public void loadData() {

        Logger.debug("VideoListDelegate", "loadData");
        // Runs on a named executor; views are only touched after message 1 reaches the main-thread
        // handler.
        ThreadPoolManager.getExecutor("LoadVideoData").execute(new Runnable() {
            @Override
            public void run() {
                mode = modeNormal;
                VideoLoadHelper videoLoadHelper = new VideoLoadHelper(getActivity(), false);
                List<MediaFolder> videoFolders = videoLoadHelper.loadFolders();
                // A null folder list yields empty lists, which refresh shows as the empty state.
                if (videoFolders == null) {
                    videoItems = new ArrayList<>();
                    videoGroups = new HashMap<>();
                    handler.sendEmptyMessage(1);
                    return;
                }

                // Drops the last character of the configured output folder so it can be compared
                // with media folder names.
                String outFolderName = SettingManager.getInstance().getOutFolder().substring(0, SettingManager.getInstance().getOutFolder().length() - 1);
                String folderId = null;
                for (MediaFolder folder : videoFolders) {
                    if (folder.name.equals(outFolderName)) {
                        folderId = folder.id;
                        break;
                    }
                }
                // When no media folder matches, empty lists are posted the same way as when there
                // are no folders, and the empty state is shown.
                if (folderId == null) {
                    videoItems = new ArrayList<>();
                    videoGroups = new HashMap<>();
                    handler.sendEmptyMessage(1);
                    return;
                }
                List<MediaFile> videos = videoLoadHelper.loadFiles(folderId);
                RecordItem videoItem;
                String lastDate = "";
                videoItems = new ArrayList<>();
                videoGroups = new HashMap<>();

                for (MediaFile video : videos) {
                    // Files marked invalid are skipped entirely and produce neither an item nor a
                    // header.
                    if (!video.valid) continue;
                    videoItem = toVideoItem(video);
                    // A header is inserted whenever the date string differs from the previous
                    // item's, so items must arrive grouped by date to get a single header per
                    // date. The header copies the date name and the time of the first video under
                    // it.
                    if (!videoItem.getName().equals(lastDate)) {
                        RecordItem divider = new RecordItem();
                        divider.setName(videoItem.getName());
                        divider.setTime(videoItem.getTime());
                        divider.setHeader(true);
                        videoItems.add(divider);
                        lastDate = videoItem.getName();
                    }

                    videoItem.setHeader(false);
                    videoItems.add(videoItem);

                    // 将视频添加到分组
                    if (videoGroups.containsKey(videoItem.getName())) {
                        videoGroups.get(videoItem.getName()).add(videoItem);
                    } else {
                        List<RecordItem> group = new ArrayList<>();
                        group.add(videoItem);
                        videoGroups.put(videoItem.getName(), group);
                    }
                }

                handler.sendEmptyMessage(1);
            }
        });
    }

    public List<RecordItem> getSelectedVideos() {
        return videoAdapter.getSelectedVideos();
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                refreshList();
            }
        }
    };

    private void refreshList() {
        // Guards against a message arriving before loadData has filled both collections.
        if (videoItems == null || videoGroups == null) {
            return;
        }
        loadingLayout.setVisibility(View.GONE);
        // Every reload drops back to normal mode, hiding the selection bar before the new adapter
        // is built.
        resetMode();
        if (videoItems.size() == 0) {
            selectText.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // With no videos, the guide animation is shown unless a recording is in progress.
            if (RecordServiceManager.getInstance().isRecording()) {
                hideGuide();
            } else {
                showGuideAnimation();
            }
        } else {
            hideGuide();
            selectText.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
            // Header rows span all four columns and video rows take one. Positions outside the
            // list fall back to one column.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (videoItems.size() == 0 || position < 0 || position >= videoItems.size()) {
                        return 1;
                    }
                    return videoItems.get(position).isHeader() ? 4 : 1;
                }
            });
            videoView.setLayoutManager(layoutManager);
            videoAdapter = new VideoListAdapter(getActivity(), videoItems);
            videoAdapter.clearSelection();
            videoAdapter.setGroupedVideos(videoGroups);
            videoAdapter.setSelectionListener(new VideoListAdapter.SelectionListener() {
                @Override
                public void onSelectionChanged() {
                    updateSelectCount();
                }
            });
            videoAdapter.setItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    // Ignores taps whose position is outside the current list.
                    if (position < 0 || position > videoItems.size() - 1) {
                        return;
                    }

                    if (mode == modeNormal) {
                        // In normal mode only view type 0 launches the player, so taps on headers
                        // do nothing. In select mode every tapped item is passed to
                        // toggleSelection.
                        if (videoAdapter.getItemViewType(position) == 0) {
                            VideoPlayerActivity.launch(GlobalApplication.getAppContext(), videoItems.get(position).getPath());
                        }
                    } else {
                        videoAdapter.toggleSelection(videoItems.get(position));
                    }

                }
            });
            videoView.setAdapter(videoAdapter);

            // When the intent carries "finish_record_key" with value 0, the guide flag is cleared.
            if (getActivity().getIntent().getIntExtra("finish_record_key", -1) == 0) {
                if (showGuide) {
                    showGuide = false;
                }
            }
        }
    }

    private void updateSelectMode() {
        if (videoAdapter == null) {
            return;
        }

        // The adapter flag drives how every row draws, so the whole list is redrawn before the
        // title bar visibility is set from the same flag.
        videoAdapter.selectionMode = (mode == modeSelect);
        videoAdapter.notifyDataSetChanged();
        selectTitleLayout.setVisibility(videoAdapter.selectionMode ? View.VISIBLE : View.GONE);
        if (!videoAdapter.selectionMode) {
            // Out of selection mode, the next selection starts with select all offered again.
            selectAllText.setSelected(false);
            selectAllText.setText(R.string.video_select_all);
        }

        // Recomputes the count text, option bar and event for the new mode.
        updateSelectCount();
    }

    private void updateSelectCount() {
        if (videoAdapter == null || selectCountText == null) {
            return;
        }

        selectCountText.setText(activity.getString(R.string.video_select_text, videoAdapter.getSelectedCount()));

        final ResultEvent event = new ResultEvent();
        // With at least one item selected, the option bar is shown and the event carries code 67;
        // with none, the bar is hidden and the code is 65. The event is posted on every call, even
        // if the count did not change.
        if (videoAdapter.getSelectedCount() > 0) {
            optionLayout.setVisibility(View.VISIBLE);
            event.code = 67;
        } else {
            optionLayout.setVisibility(View.GONE);
            event.code = 65;
        }

        EventBus.getDefault().post(event);
    }

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    private RecordItem toVideoItem(MediaFile video) {
        RecordItem item = new RecordItem();
        item.setPath(video.path);
        // dateAdded is treated as seconds since the epoch. For example, 86400 gives a time of
        // 86400000 ms and a day value of 1. The name is that moment formatted as yyyy/MM/dd in the
        // default time zone, and it serves as both the header label and the group key.
        item.setName(dateFormat.format(new Date(video.dateAdded * 1000L)));
        item.setTime(video.dateAdded * 1000L);
        item.setDay(video.dateAdded / 86400L);//秒为单位，86400秒为1天，转换成天为单位。
        item.setDuration((int) video.duration);
        return item;
    }

    public void resetSelection() {
        if (videoAdapter == null) {
            return;
        }

        videoAdapter.clearSelection();
    }

    /**
     * Public so the host can leave selection mode; it does not clear the selected items, which
     * resetSelection does.
     */
    public void resetMode() {
        mode = modeNormal;
        updateSelectMode();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_select:
                mode = modeSelect;
                updateSelectMode();
                break;
            case R.id.lv_cancel:
                mode = modeNormal;
                // Cancel clears the selection before leaving selection mode, so the count update
                // in updateSelectMode reports zero.
                resetSelection();
                updateSelectMode();
                break;
            case R.id.tv_select_all:
                // The view's selected flag records whether everything is selected. The label
                // switches to the opposite action, and the adapter is filled or cleared to match.
                // updateSelectMode keeps selection mode on, because mode is unchanged, and
                // refreshes the count.
                boolean isSelected = selectAllText.isSelected();
                selectAllText.setSelected(!isSelected);
                selectAllText.setText(isSelected ? R.string.video_select_all : R.string.video_select_none);
                if (!isSelected) {
                    videoAdapter.selectAllVideos();
                } else {
                    videoAdapter.clearSelection();
                }
                videoAdapter.notifyDataSetChanged();
                updateSelectMode();
                break;
            default:
                // Taps on the delete and share icons land here, so their handling belongs to the
                // callback owner.
                if (callback != null) {
                    callback.accept(view);
                }
                break;
        }
    }
}
