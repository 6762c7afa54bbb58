/*
 * Defines a Binder contract through which a caller fetches the other side's version and a default
 * IProxyAuthenticator, using the same Stub and Proxy pattern as IProxyAuthenticator. The
 * authenticator crosses the process boundary as a binder reference. The Stub writes its asBinder
 * value, and the Proxy turns the received binder back into an interface through
 * IProxyAuthenticator.Stub.asInterface. Codes, descriptor and parcel layout must match between
 * Stub and Proxy. A set-once fallback answers transactions the remote leaves unhandled.
 */
package com.norrelio.adapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IProxyManager extends IInterface {
    public static final int VERSION = 20210303;

    int getRemoteVersion() throws RemoteException;

    IProxyAuthenticator getDefaultAuthenticator() throws RemoteException;

    public abstract static class Stub extends Binder implements IProxyManager {
        /**
         * Codes that Stub and Proxy must share; they are numbered independently of
         * IProxyAuthenticator's because each Stub dispatches only under its own descriptor.
         */
        static final int TRANSACTION_getRemoteVersion = 2;
        static final int TRANSACTION_getDefaultAuthenticator = 3;

        private static final String DESCRIPTOR = "com.norrelio.adapi.IProxyManager";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IProxyManager asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // instanceof is false for a null result, so a remote binder, or one registered under
            // another descriptor, is wrapped in a Proxy.
            return iin instanceof IProxyManager ? (IProxyManager) iin : new IProxyManager.Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getRemoteVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    int version = getRemoteVersion();
                    reply.writeNoException();
                    reply.writeInt(version);
                    return true;
                }
                case TRANSACTION_getDefaultAuthenticator: {
                    data.enforceInterface(DESCRIPTOR);
                    IProxyAuthenticator authenticator = getDefaultAuthenticator();
                    reply.writeNoException();
                    // Sends the authenticator as a binder reference rather than a copy, and a null
                    // authenticator is written as a null binder.
                    reply.writeStrongBinder(authenticator != null ? authenticator.asBinder() : null);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IProxyManager {
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int getRemoteVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // getDefaultImpl here is Stub's static accessor; the fallback is used only
                    // when transact reports the code unhandled.
                    if(!mRemote.transact(Stub.TRANSACTION_getRemoteVersion, data, reply, 0) && getDefaultImpl() != null)
                        return getDefaultImpl().getRemoteVersion();

                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public IProxyAuthenticator getDefaultAuthenticator() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IProxyAuthenticator authenticator;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    if(!mRemote.transact(Stub.TRANSACTION_getDefaultAuthenticator, data, reply, 0) && getDefaultImpl() != null)
                        return getDefaultImpl().getDefaultAuthenticator();

                    // Rethrows an exception the remote recorded instead of writeNoException,
                    // before the binder is read.
                    reply.readException();
                    // Gives null for a null binder, the local object when the authenticator lives
                    // in this process, or a Proxy that calls the remote authenticator.
                    authenticator = IProxyAuthenticator.Stub.asInterface(reply.readStrongBinder());
                }finally {
                    reply.recycle();
                    data.recycle();
                }

                return authenticator;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Process-wide fallback shared by all Proxy instances of this interface, stored only
             * through setDefaultImpl.
             */
            public static IProxyManager sDefaultImpl;
        }

        public static boolean setDefaultImpl(IProxyManager impl) {
            // Only the first non-null implementation is kept; it returns true once, and false
            // afterwards or for null.
            if(Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IProxyManager getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Answers locally with version 0, no authenticator and a null binder, so it performs no IPC.
     */
    class Default implements IProxyManager {
        @Override
        public int getRemoteVersion() throws RemoteException {
            return 0;
        }

        @Override
        public IProxyAuthenticator getDefaultAuthenticator() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
