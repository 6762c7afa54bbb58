/*
 * Defines a Binder IPC contract with four calls: a version query, enable with an optional Bundle,
 * disable and a status check. It also defines the receiving-side Stub and the calling-side Proxy
 * that marshal those calls. A caller hands an IBinder to Stub.asInterface, which yields either the
 * local object or a Proxy. Each Proxy method writes the interface token and its arguments into a
 * Parcel, sends it under a transaction code, then reads an exception marker followed by the
 * result. Stub.onTransact reads in the same order, so both sides must agree on codes and parcel
 * layout. A process-wide fallback, set once, answers calls the remote side leaves unhandled.
 */
package com.norrelio.adapi;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IProxyAuthenticator extends IInterface {
    /**
     * Constant version stamp of this contract, available for comparison with the value
     * getRemoteVersion obtains from the other side.
     */
    int VERSION = 20210303;

    int getRemoteVersion() throws RemoteException;

    boolean enable(Bundle b) throws RemoteException;
    boolean disable() throws RemoteException;
    boolean isEnabled() throws RemoteException;

    public static abstract class Stub extends Binder implements IProxyAuthenticator {
        /**
         * Token written first into every request and checked by enforceInterface, and also the
         * answer to INTERFACE_TRANSACTION, so it must be identical on both sides.
         */
        private static final String DESCRIPTOR = "com.norrelio.adapi.IProxyAuthenticator";

        /**
         * Codes shared by Stub and Proxy; renumbering one side alone makes onTransact route a
         * request to the wrong method or to the default branch.
         */
        static final int TRANSACTION_getRemoteVersion = 2;
        static final int TRANSACTION_enable = 3;
        static final int TRANSACTION_disable = 4;
        static final int TRANSACTION_isEnabled = 5;

        public Stub() {
            // Registering this object under the descriptor is what lets queryLocalInterface in
            // asInterface return it directly when caller and implementation share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a local object is used as is with no marshalling, and any
         * other binder is wrapped in a Proxy that sends transactions.
         */
        public static IProxyAuthenticator asInterface(IBinder obj) {
            if (obj == null)
                return null;

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && iin instanceof IProxyAuthenticator))
                return (IProxyAuthenticator) iin;

            return new IProxyAuthenticator.Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getRemoteVersion: {
                    // Rejects a parcel whose leading token does not match the descriptor before
                    // any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int result = getRemoteVersion();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_enable: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle b;
                    // The Proxy writes 1 before a Bundle and 0 for null, so a zero flag means no
                    // Bundle bytes follow.
                    if(data.readInt() != 0)
                        b = Bundle.CREATOR.createFromParcel(data);
                    else
                        b = null;

                    boolean result = enable(b);
                    // writeNoException must come before the result because the Proxy calls
                    // readException before reading the value; booleans travel as 1 or 0.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_disable: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = disable();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isEnabled();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default: {
                    // Unrecognised codes go to Binder's own handling, which returns false for
                    // codes it does not know.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IProxyAuthenticator {
            /**
             * Remote binder that every call is sent through, and the value asBinder reports.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int getRemoteVersion() throws RemoteException {
                // Parcels come from a framework pool and are handed back by recycle in the finally
                // block on every path, including the early fallback return.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // transact returning false means the remote did not handle the code; a
                    // registered fallback then answers instead, otherwise the reply is read.
                    if(!mRemote.transact(Stub.TRANSACTION_getRemoteVersion, data, reply, 0) && IProxyAuthenticator.Stub.getDefaultImpl() != null)
                        return IProxyAuthenticator.Stub.getDefaultImpl().getRemoteVersion();

                    // Rethrows an exception the remote side recorded in place of writeNoException,
                    // before the int result is read.
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean enable(Bundle b) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // Null-flag prefix matching the readInt check in onTransact: 1 then the
                    // Bundle, or just 0.
                    if(b != null) {
                        data.writeInt(1);
                        b.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if(!mRemote.transact(Stub.TRANSACTION_enable, data, reply, 0) && IProxyAuthenticator.Stub.getDefaultImpl() != null)
                        return IProxyAuthenticator.Stub.getDefaultImpl().enable(b);

                    reply.readException();
                    // Any nonzero int counts as true, matching the 1 or 0 the Stub writes.
                    result = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean disable() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    if(!mRemote.transact(Stub.TRANSACTION_disable, data, reply, 0) && IProxyAuthenticator.Stub.getDefaultImpl() != null)
                        return IProxyAuthenticator.Stub.getDefaultImpl().disable();

                    reply.readException();
                    result = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean isEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    if(!mRemote.transact(Stub.TRANSACTION_isEnabled, data, reply, 0) && IProxyAuthenticator.Stub.getDefaultImpl() != null)
                        return IProxyAuthenticator.Stub.getDefaultImpl().isEnabled();

                    reply.readException();
                    result = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Process-wide fallback shared by every Proxy of this interface, written only through
             * setDefaultImpl.
             */
            public static IProxyAuthenticator sDefaultImpl;
        }
        public static boolean setDefaultImpl(IProxyAuthenticator impl) {
            // Set-once: only the first non-null implementation is stored and returns true; later
            // calls and null leave it unchanged and return false.
            if(Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IProxyAuthenticator getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Answers locally without IPC: version 0, false from each switch call, and a null binder.
     */
    class Default implements IProxyAuthenticator {
        @Override
        public int getRemoteVersion() throws RemoteException {
            return 0;
        }

        @Override
        public boolean enable(Bundle b) throws RemoteException {
            return false;
        }

        @Override
        public boolean disable() throws RemoteException {
            return false;
        }

        @Override
        public boolean isEnabled() throws RemoteException {
            return false;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
