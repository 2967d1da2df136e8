/*
 * Carries control calls from clients to RecordService over binder. Each proxy call writes the
 * interface token, then its arguments in a fixed order, and sends them under one transaction code.
 * onTransact in the service process checks the token, reads the arguments in the same order, calls
 * the real method, and writes a no-exception marker followed by any result. Proxy, stub and code
 * constants must change together: a method changed in one but not the others makes calls land on
 * the wrong case or read the wrong bytes. Parcelable arguments travel behind an int flag so that
 * null can be sent.
 */
package com.pelnemex.recordmodule.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelnemex.recordmodule.listener.RecordListener;
import com.pelnemex.recordmodule.model.InitAppInfo;
import com.pelnemex.recordmodule.model.RecordResourceInfo;

/**
 * Control interface of RecordService, which runs in the ':recordService' process. Written like
 * AIDL output: the service returns a {@link RecordServiceStub}, and a client in another process
 * gets a proxy from {@link RecordServiceStub#asInterface(IBinder)} that marshals each call through
 * a Parcel.
 */
public interface IRecordService extends IInterface {

    /**
     * Sets up the muxer and encoders for info; false when a session was already set up (it is
     * then torn down).
     */
    boolean initResource(RecordResourceInfo info) throws RemoteException;

    /**
     * Updates the capture parameters; zero or empty values keep the current ones.
     */
    void updateResource(RecordResourceInfo info) throws RemoteException;

    /**
     * Starts recording.
     */
    void start() throws RemoteException;

    /**
     * Pauses recording.
     */
    void pause() throws RemoteException;

    /**
     * Resumes a paused recording.
     */
    void resume() throws RemoteException;

    /**
     * Stops recording; the file is reported through RecordListener.onFileSaved.
     */
    void stop() throws RemoteException;

    /**
     * Hands the app's settings to the record process.
     */
    void init(InitAppInfo info) throws RemoteException;

    /**
     * True while recording, paused or in screensaver state.
     */
    boolean isRecording() throws RemoteException;

    /**
     * Whether recording is supported, as the service answers it.
     */
    boolean isSupported() throws RemoteException;

    /**
     * Ordinal of the current RecordState.
     */
    int getState() throws RemoteException;

    /**
     * Recorded time in milliseconds.
     */
    long getElapsedTime() throws RemoteException;

    /**
     * Whether recording is paused, as the service answers it.
     */
    boolean isPaused() throws RemoteException;

    /**
     * Releases the muxer and resets the state to IDLE.
     */
    void release() throws RemoteException;

    /**
     * Asks for screen-capture permission and prepares recording into path.
     */
    void requestScreenPermission(String path) throws RemoteException;

    /**
     * Sets the listener that receives the recording events.
     */
    void registerCallback(RecordListener cb) throws RemoteException;

    /**
     * Status code of the service.
     */
    int getStatus() throws RemoteException;

    /**
     * Local-side implementation of IRecordService.
     */
    abstract class RecordServiceStub extends Binder implements IRecordService {
        /**
         * Written first into every request and checked by enforceInterface; it is also the key
         * under which the stub registers itself for queryLocalInterface, so client and service
         * must hold the identical string.
         */
        private static final String DESCRIPTOR = "com.pelnemex.recordmodule.ipc.IRecordService";

        /**
         * One code per method, counted up from FIRST_CALL_TRANSACTION. Only these numbers pick the
         * method on the service side, so a client and a service built with different offsets would
         * run the wrong method.
         */
        static final int TRANSACTION_initResource = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_updateResource = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_resume = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_init = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_isRecording = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_isSupported = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getElapsedTime = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_isPaused = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_requestScreenPermission = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION + 15;

        /**
         * Registers this object under DESCRIPTOR, which lets asInterface return it directly to
         * callers in the same process.
         */
        public RecordServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder into an IRecordService, making a proxy when the binder lives in another
         * process.
         */
        public static IRecordService asInterface(IBinder obj) {
            // A null binder gives null rather than a proxy, so callers must check the result.
            if (obj == null) {
                return null;
            }
            // In the service's own process this finds the stub the constructor registered, and
            // calls then run directly without any Parcel.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRecordService) {
                // Same-process callers get the stub itself, so their argument objects reach the
                // implementation directly instead of being marshalled.
                return (IRecordService) iin;
            }
            // A proxy forwards each call to the other process, so any method can fail with
            // RemoteException once that process is gone.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub object is itself the binder that clients reach.
            return this;
        }

        /**
         * Runs in the service process for each incoming call from a Proxy; it returns true once it
         * has handled a code and written its reply.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query. This code carries no token, so it is
                // handled without enforceInterface.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_initResource: {
                    // Throws SecurityException when the leading token is not DESCRIPTOR, so a
                    // parcel meant for another interface is refused before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int is the presence flag the proxy wrote. 0 means the caller
                    // passed null and no fields follow; any other value means a RecordResourceInfo
                    // is read from the following bytes.
                    RecordResourceInfo info = data.readInt() != 0 ? RecordResourceInfo.CREATOR.createFromParcel(data) : null;
                    boolean result = this.initResource(info);
                    // The marker goes before the result because the proxy calls readException
                    // first and only then reads the int.
                    reply.writeNoException();
                    // Booleans cross as int 1 or 0, and the proxy reads any non-zero value as
                    // true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_updateResource: {
                    data.enforceInterface(DESCRIPTOR);
                    // This uses the same flag as initResource, so a null info sent by the client
                    // reaches updateResource as null.
                    RecordResourceInfo info = data.readInt() != 0 ? RecordResourceInfo.CREATOR.createFromParcel(data) : null;
                    this.updateResource(info);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    // Calls without arguments read nothing after the token. Their reply holds only
                    // the no-exception marker, which the proxy still reads so that service-side
                    // exceptions surface.
                    this.start();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resume: {
                    data.enforceInterface(DESCRIPTOR);
                    this.resume();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_init: {
                    data.enforceInterface(DESCRIPTOR);
                    // InitAppInfo uses the same 1/0 flag before its fields as the resource info.
                    InitAppInfo info = data.readInt() != 0 ? InitAppInfo.CREATOR.createFromParcel(data) : null;
                    this.init(info);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isRecording: {
                    data.enforceInterface(DESCRIPTOR);
                    // Each query case writes the marker and then exactly one value, which the
                    // matching proxy method reads.
                    boolean result = this.isRecording();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isSupported();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getState();
                    reply.writeNoException();
                    // The state ordinal is written as a plain int and passed back unchanged;
                    // neither side checks its range.
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getElapsedTime: {
                    data.enforceInterface(DESCRIPTOR);
                    long result = this.getElapsedTime();
                    reply.writeNoException();
                    // Written as a long, so the proxy must read it with readLong; reading an int
                    // here would take only four of the eight bytes.
                    reply.writeLong(result);
                    return true;
                }
                case TRANSACTION_isPaused: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isPaused();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_release: {
                    data.enforceInterface(DESCRIPTOR);
                    this.release();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestScreenPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    // The path is read straight after the token, matching the single writeString
                    // in the proxy; a null path stays null.
                    String path = data.readString();
                    this.requestScreenPermission(path);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as a binder and is turned back into a RecordListener,
                    // through which the service can call the client.
                    RecordListener cb = RecordListener.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(cb);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getStatus();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
            }
            // Codes not listed above go to Binder.onTransact, which handles the framework's own
            // codes and reports any others as unhandled.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client half of the interface. It holds the service's binder and turns each method into
         * one blocking transact on it, with a fresh request and reply Parcel for every call.
         */
        private static class Proxy implements IRecordService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than this proxy, so the binder passed on
                // elsewhere is the service's own.
                return remote;
            }

            @Override
            public boolean initResource(RecordResourceInfo info) throws RemoteException {
                // Parcels come from a pool, and the finally block recycles both even when transact
                // or readException throws, so none are lost on failure.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    // The token must come first because enforceInterface on the service side reads
                    // it before any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes flag 1 and then the fields, or only flag 0 for null; onTransact reads
                    // them back in the same order.
                    if (info != null) {
                        data.writeInt(1);
                        // Flags 0 marks a plain write rather than a return value.
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes the call two-way: the calling thread waits until the service
                    // has run initResource and replied.
                    remote.transact(TRANSACTION_initResource, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply; otherwise it moves
                    // past the marker so the result int comes next.
                    reply.readException();
                    // Read inside the try, because recycle in the finally block clears the reply.
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void updateResource(RecordResourceInfo info) throws RemoteException {
                // Same shape as initResource but with no result, so the reply is left unread after
                // readException.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The call is still two-way, so the caller waits for updateResource to finish
                    // in the service even though nothing comes back.
                    remote.transact(TRANSACTION_updateResource, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void start() throws RemoteException {
                // start, pause, resume, stop and release send only the token; the code alone names
                // the action.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_start, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void pause() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_pause, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void resume() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_resume, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_stop, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void init(InitAppInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same 1/0 flag as the resource info, read back by the TRANSACTION_init case.
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_init, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isRecording() throws RemoteException {
                // The query methods differ only in their code and in how the reply is read, and
                // each blocks until the service answers.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isRecording, data, reply, 0);
                    reply.readException();
                    // Any non-zero int counts as true, mirroring the 1 or 0 that onTransact
                    // writes.
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean isSupported() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isSupported, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getState, data, reply, 0);
                    reply.readException();
                    // The ordinal comes back exactly as getState in the service returned it;
                    // turning it into a RecordState is left to the caller.
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public long getElapsedTime() throws RemoteException {
                // Like every proxy call, this fails with RemoteException if the record process has
                // died.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getElapsedTime, data, reply, 0);
                    reply.readException();
                    // readLong pairs with writeLong in onTransact.
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean isPaused() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isPaused, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void release() throws RemoteException {
                // release has no arguments and no result; the reply is read only for an exception.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_release, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestScreenPermission(String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sent without a presence flag; writeString carries a null path as null.
                    data.writeString(path);
                    remote.transact(TRANSACTION_requestScreenPermission, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(RecordListener cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the listener's binder, not the object itself; a null listener goes as
                    // a null binder.
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    remote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getStatus() throws RemoteException {
                // Last code in the table; like getState, its reply is a marker followed by an int.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getStatus, data, reply, 0);
                    reply.readException();
                    // The status code is read as a plain int, and its value is not checked.
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
