/*
 * Presenter for the recorded-video list. It handles the delegate's share and delete buttons and
 * reloads the list when an EventBus event asks for it. Share and delete both work on the
 * delegate's current selection and show a toast instead when nothing is selected. Delete first
 * asks for confirmation in a DeleteDialog, then shows a loading state and removes the files on a
 * pooled background thread, reloading the list on success and hiding the loading state on failure.
 * The presenter registers with EventBus once its delegate is ready and unregisters in onDestroy.
 */
package com.pelnemex.apowerrec.ui.presenter;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pelnemex.common.thread.ThreadPoolManager;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.model.ResultEvent;
import com.pelnemex.apowerrec.ui.dialog.DeleteConfirmListener;
import com.pelnemex.apowerrec.ui.dialog.DeleteDialog;
import com.pelnemex.apowerrec.ui.model.RecordItem;
import com.pelnemex.apowerrec.ui.view.VideoListDelegate;
import com.pelnemex.apowerrec.util.CommonUtil;
import com.pelnemex.apowerrec.util.ShareUtil;
import com.pelnemex.mvpframe.base.Callback;
import com.pelnemex.mvpframe.presenter.PresenterFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class VideoListPresenter extends PresenterFragment<VideoListDelegate> {

    private final String TAG = "VideoListFragment";

    private Activity activity;

    Callback<View> clickListener = new Callback<View>() {
        @Override
        public void accept(View view) {
            switch (view.getId()) {
                case R.id.iv_share:
                    // An empty selection stops here with a toast, and the delete branch below does
                    // the same.
                    if (delegate.getSelectedVideos().size() == 0) {
                        Toast.makeText(getActivity(), R.string.toast_no_select, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    List<RecordItem> items = delegate.getSelectedVideos();
                    List<String> paths = new ArrayList<>();
                    for (RecordItem item : items) {
                        paths.add(item.getPath());
                    }
                    ShareUtil.shareFiles(getActivity(), paths, true);
                    // Selection and mode are reset as soon as shareFiles returns, not when sharing
                    // finishes.
                    delegate.resetSelection();
                    delegate.resetMode();
                    break;
                case R.id.iv_delete:
                    if (delegate.getSelectedVideos().size() == 0) {
                        Toast.makeText(getActivity(), R.string.toast_no_select, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Cancel does nothing, and only onSure starts deletion; DeleteDialog dismisses
                    // itself after either button.
                    new DeleteDialog(getActivity(), new DeleteConfirmListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onSure() {

                            delegate.showLoading();

                            // The work runs on the pool named deleteVideo, so file deletion stays
                            // off the main thread.
                            ThreadPoolManager.get("deleteVideo").execute(new Runnable() {
                                @Override
                                public void run() {

                                    Logger.d(TAG, "deleteVideo run start!");
                                    // The selection is read again here on the worker thread when
                                    // the task runs, not captured at the moment of the tap.
                                    List<RecordItem> items = delegate.getSelectedVideos();
                                    List<File> files = new ArrayList<>();
                                    // Files and paths are built in the same loop, so filePaths[i]
                                    // matches files.get(i); two selected items fill array slots 0
                                    // and 1.
                                    String[] filePaths = new String[items.size()];
                                    int i = 0;
                                    for (RecordItem item : items) {
                                        files.add(new File(item.getPath()));
                                        filePaths[i] = item.getPath();
                                        ++i;
                                    }

                                    if (CommonUtil.deleteFiles(getActivity(), files)) {
                                        // Asks the media scanner to re-check the deleted paths so
                                        // that media listings drop them; the null MIME types and
                                        // callback mean no result is awaited.
                                        MediaScannerConnection.scanFile(getActivity(), filePaths, null, null);
                                        Logger.d(TAG, "deleteVideo suc!");
                                        // On success the selection is cleared and the list is
                                        // reloaded from storage.
                                        delegate.resetSelection();
                                        delegate.loadData();
                                    } else {
                                        // On failure the loading indicator is hidden through
                                        // uiHandler after 50 ms, and the selection is left as it
                                        // was.
                                        uiHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                delegate.hideLoading();
                                            }
                                        }, 50);
                                        Logger.d(TAG, "deleteVideo fail!");
                                    }

                                    Logger.d(TAG, "deleteVideo run over!");
                                }
                            });
                        }
                    }).show();

                    break;
            }

        }
    };

    @Override
    protected Class<VideoListDelegate> getDelegateClass() {
        return VideoListDelegate.class;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
    }

    @Subscribe
    public void onUIEvent(ResultEvent result) {
        // Only events whose code is 17 reload the list; events with any other code are ignored.
        if (17 == result.code) {
            Logger.i(TAG, "刷新视频");
            delegate.loadData();
        }
    }

    @Override
    protected void onDelegateReady() {
        super.onDelegateReady();
        Log.d(TAG, "bindEventListener");
        activity = getActivity();
        this.delegate.setCallback(clickListener);
        // Registering here, after the delegate is set, means events reach onUIEvent only once a
        // delegate exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops EventBus from delivering events to this fragment after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }

}
