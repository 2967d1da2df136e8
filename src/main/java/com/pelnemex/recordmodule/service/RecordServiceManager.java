/*
 * Keeps one process-wide binding to RecordService and forwards recording commands to it over the
 * IRecordService interface. init stores the context and builds the ServiceConnection, and
 * bindRecordService binds with it. onServiceConnected then fills remoteService, registers any
 * stored record listener and notifies the ready listener. Every command method checks
 * remoteService first and does nothing, or returns a default, while it is null, so calls made
 * before the connection arrives have no effect. stopRecord stops the service and then unbinds, and
 * the connection is rebuilt on the next bind.
 */
package com.pelnemex.recordmodule.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.recordmodule.callback.RecordCallback;
import com.pelnemex.recordmodule.ipc.IRecordService;
import com.pelnemex.recordmodule.listener.RecordListener;
import com.pelnemex.recordmodule.model.InitAppInfo;
import com.pelnemex.recordmodule.model.RecordResourceInfo;
import com.pelnemex.recordmodule.model.RecordState;

/**
 * Description  后台录制服务管理类
 */

public class RecordServiceManager {

    private final String TAG = "ServiceManager";
    private ServiceConnection connection;
    private Context context;
    private RecordCallback serviceReadyListener;

    public IRecordService remoteService;

    /**
     * 录制事件的监听器
     */
    RecordListener recordListener;

    private static class SingletonHolder {
        public static final RecordServiceManager INSTANCE = new RecordServiceManager();
    }

    private RecordServiceManager() {
    }

    public static RecordServiceManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * This must run before bindRecordService or unbindRecordService, because both use the stored
     * context without a null check.
     */
    public void init(Context context) {
        this.context = context;
        createConnection();
    }

    private void createConnection() {
        connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Android calls this when the connection is lost, such as when the service process
                // dies, but not on unbindService. The error broadcast tells receivers of that
                // action that the service went away.
                Logger.debug("ServiceManager", "onServiceDisconnected PackageName:" + name.getPackageName() + "ClassName:" + name.getClassName());
                context.sendBroadcast(new Intent("pelnemex_rec_screen_record_error"));
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The ready listener fires only if it was set before the connection arrives. A
                // listener set later is not called back. A record listener set before this
                // connection is registered with the newly connected service.
                remoteService = IRecordService.RecordServiceStub.asInterface(service);
                if (recordListener != null) {
                    setRecordListener(recordListener);
                }
                if (remoteService != null && serviceReadyListener != null) {
                    serviceReadyListener.onServiceReady(remoteService);
                }
            }
        };
    }

    /**
     * 连接录屏服务
     */
    public void bindRecordService() {
        Log.d(TAG, "connectService isContext == null" + (context == null) + "/is mConn == null" + (connection == null));
        Intent intent = new Intent(this.context, RecordService.class);
        // A connection cleared by an earlier unbind is rebuilt here, so the service can be bound
        // again after unbindRecordService.
        if (connection == null) {
            createConnection();
        }
        // BIND_AUTO_CREATE creates the service if it is not running. The connection callback
        // arrives later on the main thread, not during this call.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "connectRecordService");
    }

    /**
     * 解绑录屏服务
     */
    public void unbindRecordService() {
        // The ready listener is cleared first, so a later reconnection does not call back a
        // listener left over from the earlier session.
        setServiceReadyListener(null);
        if (connection != null) {
            this.context.unbindService(connection);
            connection = null;
        }
        // stopService runs even when no connection was held, so a service that was started, and
        // not only bound, is also stopped.
        this.context.stopService(new Intent(this.context, RecordService.class));
        Log.d(TAG, "disconnectRecordService");
    }

    /**
     * 设置录制资源信息
     */
    public void setResourceInfo(RecordResourceInfo resourceInfo) {
        // Resource info, like the app init data below, is dropped when the service is not
        // connected. Unlike the record listener, neither is stored for later.
        if (resourceInfo != null)
            if (remoteService != null) {
                try {
                    remoteService.updateResource(resourceInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

    }

    /**
     * app初始化信息
     */
    public void initApp(InitAppInfo appInfo) {
        if (appInfo != null) {
            if (remoteService != null) {
                try {
                    remoteService.init(appInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void startRecord() {
        if (remoteService != null) {
            try {
                remoteService.start();
            } catch (RemoteException e) {
                e.printStackTrace();
                // The caller treats a thrown start as a failed start.
                throw new IllegalStateException(e);
            }
        }
    }

    public void pauseRecord() {
        if (remoteService != null) {
            try {
                remoteService.pause();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void resumeRecord() {
        if (remoteService != null) {
            try {
                remoteService.resume();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopRecord() {
        try {
            // Waits half a second on the calling thread before stopping. An interrupt ends the
            // wait early and is otherwise ignored.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        if (remoteService != null) {
            try {
                remoteService.stop();
                if (connection != null) {
                    Logger.debug(TAG, "stopRecord: 断开连接");
                    unbindRecordService();
                }
            } catch (Exception e) {
                // Any exception from stop or from the unbind is caught and answered with the
                // recovery broadcast instead of being thrown.
                e.printStackTrace();
                context.sendBroadcast(new Intent("pelnemex_rec_record_service_recovery"));
            }
        }

    }

    public boolean isRecording() {
        if (remoteService != null) {
            try {
                Log.d(TAG, "isRecording service != null");
                return remoteService.isRecording();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // This is reached when the service is not connected or the remote call failed, so false
        // alone does not show that recording has stopped.
        return false;
    }

    public RecordState getRecordState() {
        if (remoteService != null) {
            try {
                // The remote int is used as the enum ordinal. A value outside the ordinals throws
                // ArrayIndexOutOfBoundsException, which is not caught here, while a
                // RemoteException falls back to IDLE.
                return RecordState.values()[remoteService.getState()];
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return RecordState.IDLE;
    }

    public long getRecordTime() {
        if (remoteService != null) {
            try {
                return remoteService.getElapsedTime();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // 0 is returned both when the service is not connected and when the remote call fails.
        return 0;
    }

    public void requestScreenPermission(String path) {
        if (remoteService != null) {
            try {
                //录制文件路径
                remoteService.requestScreenPermission(path);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setRecordListener(RecordListener listener) {
        // The listener is always stored; it is registered remotely now if the service is
        // already connected, else when the connection arrives.
        recordListener = listener;
        if (remoteService != null) {
            try {
                //录制事件的回调
                Logger.debug(TAG, "setRecordListener");
                remoteService.registerCallback(listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    public void setServiceReadyListener(RecordCallback listener) {
        serviceReadyListener = listener;
    }
}
