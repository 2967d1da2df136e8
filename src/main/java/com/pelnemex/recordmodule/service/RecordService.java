/*
 * Bound service that exposes the recording singleton to clients through a binder stub. Each binder
 * call forwards to RecordControlManager and returns false, 0, the IDLE ordinal or nothing while
 * the controller is not set. onCreate puts the service in the foreground with the module's
 * notification before fetching the controller. The service keeps no recording state of its own;
 * start, pause, resume and stop return before they run because the controller posts them to its
 * worker thread, while queries read its current state.
 */
package com.pelnemex.recordmodule.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.pelnemex.recordmodule.RecordModule;
import com.pelnemex.recordmodule.listener.RecordListener;
import com.pelnemex.recordmodule.ipc.IRecordService.RecordServiceStub;
import com.pelnemex.recordmodule.model.InitAppInfo;
import com.pelnemex.recordmodule.model.RecordResourceInfo;
import com.pelnemex.recordmodule.model.RecordState;

/**
 * 录制服务
 */

public class RecordService extends Service {

    private final String tag = "RecordService";

    /**
     * One binder instance is returned to every client, so all clients drive the same controller.
     */
    private final IBinder binder = new RecordService.ControlBinder();

    /**
     * Set in onCreate; binder methods check it for null because the binder exists from
     * construction.
     */
    private RecordControlManager controller;


    public RecordService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * 当服务创建的时候调用这个方法
     */
    @Override
    public void onCreate() {
        Log.d(tag, "onCreate");
        super.onCreate();
        // 设置为前台服务
        startForeground(RecordModule.getInstance().getNotificationId(), RecordModule.getInstance().getNotification());

        controller = RecordControlManager.getInstance();
    }

    /**
     * 当服务启动的时候调用这个方法
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(tag, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 当服务被销毁的时候调用的方法
     */
    @Override
    public void onDestroy() {
        Log.d(tag, "onDestroy");
        super.onDestroy();
        // Passing false keeps the notification shown; recording is neither stopped nor released
        // here.
        stopForeground(false);
    }

    private class ControlBinder extends RecordServiceStub {

        @Override
        public boolean initResource(RecordResourceInfo info) throws RemoteException {
            if(controller==null){
                return false;
            }
            // Besides returning false for an already initialized session, this can throw
            // RuntimeException when the muxer cannot be created.
            return controller.initRecordResource(info);
        }

        @Override
        public void updateResource(RecordResourceInfo info) throws RemoteException {
            if(controller==null){
                return;
            }
            controller.updateRecordResource(info);
        }

        @Override
        public void start() throws RemoteException {
            if(controller==null){
                return;
            }
            // Returns before the start has run; getState shows RECORDING only once the worker
            // thread has handled it.
            controller.startRecord();
        }

        @Override
        public void pause() throws RemoteException {
            if(controller==null){
                return;
            }
            controller.pauseRecord();
        }

        @Override
        public void resume() throws RemoteException {
            if(controller==null){
                return;
            }
            controller.resumeRecord();
        }

        @Override
        public void stop() throws RemoteException {
            if(controller==null){
                return;
            }
            controller.stopRecord();
        }

        @Override
        public void init(InitAppInfo info) {
            if(controller==null){
                return;
            }
            controller.setInitAppInfo(info);
        }

        @Override
        public boolean isRecording() throws RemoteException {
            if(controller==null){
                return false;
            }
            return controller.isRecording();
        }

        @Override
        public boolean isSupported() throws RemoteException {
            if(controller==null){
                return false;
            }
            // Screen capture needs MediaProjection, which Android has from Lollipop on.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }

        @Override
        public int getState() throws RemoteException {
            if(controller==null){
                return RecordState.IDLE.ordinal();
            }
            return controller.getStateOrdinal();
        }

        @Override
        public long getElapsedTime() throws RemoteException {
            if(controller==null){
                return 0;
            }
            // While recording the value is elapsed microseconds divided by 1000, which is
            // milliseconds.
            return controller.getRecordedMillis();
        }

        @Override
        public boolean isPaused() {
            if(controller==null){
                return false;
            }
            return controller.isPaused();
        }

        @Override
        public void release() throws RemoteException {
            if(controller==null){
                return;
            }
            // Resets state and frees the muxer but does not stop the projection.
            controller.releaseRecord();
        }

        @Override
        public void requestScreenPermission(String path) throws RemoteException {
            if(controller==null){
                return;
            }
            // Starts the screen-permission flow; recording into this path is prepared once
            // permission is granted.
            controller.startRecordWithPermission(path);
        }

        @Override
        public void registerCallback(RecordListener cb) throws RemoteException {
            if(controller==null){
                return;
            }
            // Keeps only one listener, so a later registration replaces the earlier client's; a
            // muxer already built keeps the listener it was given.
            controller.setRecordListener(cb);
        }

        @Override
        public int getStatus() throws RemoteException {
            // The recorder's status is its RecordState ordinal, as getState reports it.
            if(controller==null){
                return RecordState.IDLE.ordinal();
            }
            return controller.getStateOrdinal();
        }
    }


}
