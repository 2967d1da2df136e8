package com.pelnemex.recordmodule.callback;

import com.pelnemex.recordmodule.ipc.IRecordService;

/**
 * Told when the connection to RecordService is ready, with the service interface to call.
 */
public interface RecordCallback {

    /**
     * Calls on service can throw RemoteException when it is a proxy and the record process has
     * died.
     */
    void onServiceReady(IRecordService service);
}
