/*
 * Defines the Binder callback channel from the record process to the app, with a Stub that
 * receives calls and a Proxy that sends them. Stub.asInterface turns an IBinder into a listener:
 * in the same process it returns the Stub itself, so calls are direct; otherwise it wraps the
 * binder in a Proxy. Each Proxy method packs the interface token and argument into a Parcel and
 * sends it under a fixed code. Stub.onTransact checks the token, reads the argument in the same
 * order and calls the app's implementation.
 */
package com.pelnemex.recordmodule.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Recording events sent from the record process back to the app. Written like AIDL output: the app
 * implements {@link Stub}, hands it to the service as a binder, and the service calls it through a
 * {@link Stub.Proxy}.
 */
public interface RecordListener extends IInterface {

    /**
     * The muxer has all its tracks and has started writing.
     */
    void onStart() throws RemoteException;

    /**
     * Recorded time so far, in milliseconds.
     */
    void onProgress(long time) throws RemoteException;

    /**
     * The screen-capture projection was stopped by the system.
     */
    void onStop() throws RemoteException;

    /**
     * The recording ended; the video is at savePath.
     */
    void onFileSaved(String savePath) throws RemoteException;

    /**
     * Local-side implementation of RecordListener.
     */
    abstract class Stub extends Binder implements RecordListener {
        /**
         * Interface token written first into every request and checked by enforceInterface on
         * receipt; a mismatched token makes the receiving side throw SecurityException instead of
         * dispatching.
         */
        private static final String DESCRIPTOR = "com.pelnemex.recordmodule.listener.RecordListener";

        /**
         * Consecutive codes from FIRST_CALL_TRANSACTION; Proxy and onTransact pair on these
         * numbers, so both processes must use the same numbering or calls reach the wrong method.
         */
        static final int TRANSACTION_onStart = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onStop = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onFileSaved = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registers this object under DESCRIPTOR, which lets queryLocalInterface in
            // asInterface return it directly when caller and listener share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder into a RecordListener, making a proxy when the binder lives in another
         * process.
         */
        public static RecordListener asInterface(IBinder obj) {
            // A null binder gives null, not a proxy, so callers must check the result.
            if (obj == null) {
                return null;
            }
            // Non-null only for a local Stub registered under the same descriptor; a binder from
            // another process gives null and falls through to a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof RecordListener) {
                return (RecordListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each known code checks the token, reads arguments in the order Proxy wrote them, calls
         * the listener and writes the success header that Proxy's readException consumes.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onStart:
                    data.enforceInterface(DESCRIPTOR);
                    this.onStart();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onProgress:
                    data.enforceInterface(DESCRIPTOR);
                    this.onProgress(data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onStop:
                    data.enforceInterface(DESCRIPTOR);
                    this.onStop();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFileSaved:
                    data.enforceInterface(DESCRIPTOR);
                    this.onFileSaved(data.readString());
                    reply.writeNoException();
                    return true;
            }
            // Unhandled codes go to Binder's default handling, which covers the framework's
            // built-in transactions and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements RecordListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returning the remote binder keeps the original listener's identity when this
                // proxy is passed on.
                return remote;
            }

            @Override
            public void onStart() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous: the calling thread blocks until the
                    // listener method returns.
                    remote.transact(TRANSACTION_onStart, data, reply, 0);
                    // Rethrows an exception that the listener side wrote into the reply; after
                    // writeNoException it only skips the header.
                    reply.readException();
                } finally {
                    // Recycled in finally so both pooled parcels are returned even when transact
                    // throws because the other process died.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onProgress(long time) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(time);
                    remote.transact(TRANSACTION_onProgress, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onStop, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onFileSaved(String savePath) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null path is sent as null and readString in onTransact gives back null.
                    data.writeString(savePath);
                    remote.transact(TRANSACTION_onFileSaved, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
