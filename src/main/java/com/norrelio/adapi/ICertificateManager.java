/*
 * Defines a string-based Binder contract for certificate operations, along with both ends of it. A
 * client turns an IBinder into this interface with Stub.asInterface. It gets the local Stub when
 * the binder was attached in the same process, and a Proxy otherwise. Each Proxy method writes the
 * interface token, its string argument and, for the methods ending in 2, a boolean encoded as an
 * int, then sends them under a fixed transaction code and reads back an exception marker and the
 * result. Stub.onTransact matches the code, checks the token, reads the arguments in the same
 * order, calls the concrete subclass and writes the reply. All proxies share one optional fallback
 * set through Stub.setDefaultImpl, and Default supplies empty answers.
 */
package com.norrelio.adapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 证书信息管理
 */
public interface ICertificateManager extends IInterface {
    /**
     * AIDL BINDER版本信息
     */
    int VERSION = 20200903;
    /**
     * 用于连接的应用的包名
     */
    String SERVICE_PACKAGE_NAME = "com.norrelio.console";
    /**
     * 服务包名内的全路径类名，注意对大小写敏感
     */
    String SERVICE_CLASS_NAME = SERVICE_PACKAGE_NAME + ".CertificateManagerService";


    /**
     * 获取服务端的AIDL BINDER接口的版本信息
     */
    int getRemoteVersion() throws RemoteException;


    /**
     * 获取证书
     */
    String list(String strJSON) throws RemoteException;

    /**
     * 查询证书状态
     */
    String query(String strJSON) throws RemoteException;

    /**
     * 插入证书
     */
    String insert(String strJSON) throws RemoteException;

    /**
     * 修改证书
     */
    String update(String strJSON) throws RemoteException;


    /**
     * 删除证书
     */
    String delete(String strJSON) throws RemoteException;


    /**
     * 签发证书
     */
    String enroll(String strJSON) throws RemoteException;


    /**
     * 续期证书
     */
    String renew(String strJSON) throws RemoteException;

    /**
     * 同步证书状态
     */
    String sync(String strJSON) throws RemoteException;


    /**
     * 取消证书申请
     */
    String cancel(String strJSON) throws RemoteException;

    /**
     * 获取证书
     */
    String list2(String strJSON, boolean bCMSData) throws RemoteException;


    /**
     * 查询证书状态
     */
    String query2(String strJSON, boolean bCMSData) throws RemoteException;

    /**
     * 插入证书
     */
    String insert2(String strCMSData, boolean bCMSData) throws RemoteException;

    /**
     * 修改证书
     */
    String update2(String strCMSData, boolean bCMSData) throws RemoteException;


    /**
     * 删除证书
     */
    String delete2(String strCMSData, boolean bCMSData) throws RemoteException;


    /**
     * 签发证书
     */
    String enroll2(String strCMSData, boolean bCMSData) throws RemoteException;


    /**
     * 续期证书
     */
    String renew2(String strCMSData, boolean bCMSData) throws RemoteException;

    /**
     * 同步证书状态
     */
    String sync2(String strCMSData, boolean bCMSData) throws RemoteException;


    /**
     * 取消证书申请
     */
    String cancel2(String strJSON, boolean bCMSReturn) throws RemoteException;


    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements ICertificateManager {

        /**
         * Token that ties both ends together: attachInterface and queryLocalInterface key on it,
         * every Proxy request starts with it, and enforceInterface checks it, so client and
         * service builds must carry the identical string.
         */
        private static final String DESCRIPTOR = "com.norrelio.adapi.ICertificateManager";
        /**
         * Each code is FIRST_CALL_TRANSACTION plus a fixed offset: 0 for the version, 1 to 9 for
         * list through cancel, and 10 to 18 for list2 through cancel2. Proxy and onTransact must
         * agree on these numbers, so renumbering or reordering them breaks callers built against
         * the old values, and a new operation needs an offset not yet used.
         */
        static final int TRANSACTION_getRemoteVersion = (IBinder.FIRST_CALL_TRANSACTION + 0);

        // 获取证书
        static final int TRANSACTION_list = (IBinder.FIRST_CALL_TRANSACTION + 1);

        //查询证书状态
        static final int TRANSACTION_query = (IBinder.FIRST_CALL_TRANSACTION + 2);

        //插入证书
        static final int TRANSACTION_insert = (IBinder.FIRST_CALL_TRANSACTION + 3);

        // 修改证书
        static final int TRANSACTION_update = (IBinder.FIRST_CALL_TRANSACTION + 4);

        //删除证书
        static final int TRANSACTION_delete = (IBinder.FIRST_CALL_TRANSACTION + 5);

        //签发证书
        static final int TRANSACTION_enroll = (IBinder.FIRST_CALL_TRANSACTION + 6);

        //续期证书
        static final int TRANSACTION_renew = (IBinder.FIRST_CALL_TRANSACTION + 7);

        //同步状态
        static final int TRANSACTION_sync = (IBinder.FIRST_CALL_TRANSACTION + 8);

        //取消证书申请
        static final int TRANSACTION_cancel = (IBinder.FIRST_CALL_TRANSACTION + 9);

        // 获取证书
        static final int TRANSACTION_list2 = (IBinder.FIRST_CALL_TRANSACTION + 10);

        //查询证书状态
        static final int TRANSACTION_query2 = (IBinder.FIRST_CALL_TRANSACTION + 11);

        //插入证书
        static final int TRANSACTION_insert2 = (IBinder.FIRST_CALL_TRANSACTION + 12);

        // 修改证书
        static final int TRANSACTION_update2 = (IBinder.FIRST_CALL_TRANSACTION + 13);

        //删除证书
        static final int TRANSACTION_delete2 = (IBinder.FIRST_CALL_TRANSACTION + 14);

        //签发证书
        static final int TRANSACTION_enroll2 = (IBinder.FIRST_CALL_TRANSACTION + 15);

        //续期证书
        static final int TRANSACTION_renew2 = (IBinder.FIRST_CALL_TRANSACTION + 16);

        //同步状态
        static final int TRANSACTION_sync2 = (IBinder.FIRST_CALL_TRANSACTION + 17);

        //取消证书申请
        static final int TRANSACTION_cancel2 = (IBinder.FIRST_CALL_TRANSACTION + 18);

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // same-process callers of asInterface receive this object itself and skip parcel
            // marshalling entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.norrelio.adapi.ICertificateManager interface,
         * generating a proxy if needed.
         */
        public static ICertificateManager asInterface(IBinder obj) {
            // A null binder gives null rather than a proxy, so callers must check the result
            // before use.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns non-null only for a binder attached in this process; the
            // instanceof check also keeps out an object registered under the same descriptor that
            // does not implement this interface.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICertificateManager))) {
                return ((ICertificateManager) iin);
            }
            // Any other binder is treated as remote and gets a new Proxy; nothing is cached, so
            // repeated calls wrap the same binder in separate proxies that still share the one
            // static default implementation.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so handing it out exposes onTransact to whoever holds
            // the binder.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            // Dispatch runs through three switches in turn: a code not matched by one falls to the
            // next, and a code matched by none reaches Binder.onTransact. Each handled case
            // returns true to report that the reply parcel has been filled.
            switch (code) {
                // The descriptor query is answered with DESCRIPTOR alone and reads nothing from
                // data, so it needs no enforceInterface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getRemoteVersion: {
                    // enforceInterface must be the first read because Proxy writes the token
                    // before any argument; a request carrying a different token makes it throw a
                    // SecurityException before the method runs.
                    data.enforceInterface(DESCRIPTOR);
                    // The int comes from the concrete subclass and is read back with readInt in
                    // the Proxy's getRemoteVersion.
                    int result = this.getRemoteVersion();
                    // writeNoException goes before the payload because the Proxy calls
                    // readException first and only then reads the result; swapping the two would
                    // make the client misread the reply.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
            }

            switch (code) {
                case TRANSACTION_list2: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order Proxy wrote them, string then int; any
                    // non-zero int becomes true, so the 1 written for true reads back as true and
                    // 0 as false.
                    String result = this.list2(data.readString(), (data.readInt() != 0));
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_query2: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.query2(data.readString(), (data.readInt() != 0));
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_insert2: {
                    data.enforceInterface(DESCRIPTOR);
                    // Like the other two-argument cases, the string is passed on as read;
                    // readString gives null when the client wrote a null string, so the
                    // implementation must accept null.
                    String result = this.insert2(data.readString(), (data.readInt() != 0));
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_update2: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.update2(data.readString(), (data.readInt() != 0));
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_delete2: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.delete2(data.readString(), (data.readInt() != 0));
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_enroll2: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.enroll2(data.readString(), (data.readInt() != 0));
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_renew2: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.renew2(data.readString(), (data.readInt() != 0));
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_sync2: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.sync2(data.readString(), (data.readInt() != 0));
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_cancel2: {
                    data.enforceInterface(DESCRIPTOR);
                    // The flag here is called bCMSReturn, but the wire layout is the same
                    // string-then-int as the other methods ending in 2.
                    String result = this.cancel2(data.readString(), (data.readInt() != 0));
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
            }

            // Cases in this switch have no braces, so the String result declared under
            // TRANSACTION_list is in scope for every later case. Each case assigns it before
            // writing it, and a new case placed before TRANSACTION_list would not see the
            // declaration.
            switch (code) {
                case TRANSACTION_list:
                    data.enforceInterface(DESCRIPTOR);
                    String result = list(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;

                case TRANSACTION_query:
                    data.enforceInterface(DESCRIPTOR);
                    // The assignment reuses the variable declared in the list case; every case
                    // returns, so no value carries from one case into another.
                    result = query(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;

                case TRANSACTION_insert:
                    data.enforceInterface(DESCRIPTOR);
                    result = insert(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;

                case TRANSACTION_update:
                    data.enforceInterface(DESCRIPTOR);
                    result = update(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;

                case TRANSACTION_delete:
                    data.enforceInterface(DESCRIPTOR);
                    result = delete(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;

                case TRANSACTION_enroll:
                    data.enforceInterface(DESCRIPTOR);
                    result = enroll(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;

                case TRANSACTION_renew:
                    data.enforceInterface(DESCRIPTOR);
                    result = renew(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;

                case TRANSACTION_sync:
                    data.enforceInterface(DESCRIPTOR);
                    result = sync(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;

                case TRANSACTION_cancel:
                    data.enforceInterface(DESCRIPTOR);
                    result = cancel(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
            }
            // Codes unknown to all three switches go to Binder.onTransact, which returns false for
            // codes it does not handle. The Proxy treats that false from transact as the trigger
            // for its default fallback.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side wrapper for a remote binder. Each interface method becomes one synchronous
         * transaction on mRemote, and the class keeps no other state.
         */
        private static class Proxy implements ICertificateManager {
            /**
             * Set once by the constructor and never reassigned; asBinder hands it back.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not this wrapper, so passing the result back to
                // asInterface yields a fresh proxy over the same binder.
                return mRemote;
            }

            /**
             * Not part of the interface; it reports the local constant and does not ask the remote
             * side.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getRemoteVersion() throws RemoteException {
                // Both parcels come from Android's pool. The finally block recycles them on every
                // exit, including the early default return and exceptions from transact or
                // readException, so neither may be used after the method returns.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    // The token must precede the arguments because the Stub's enforceInterface
                    // reads it first.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous, blocking until the service replies;
                    // transact returns false when the remote side did not handle the code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getRemoteVersion, data, reply, 0);
                    // Only when the code went unhandled and a default implementation has been
                    // stored does the answer come from that object instead of the reply parcel.
                    if (!_status && ICertificateManager.Stub.getDefaultImpl() != null) {
                        return ICertificateManager.Stub.getDefaultImpl().getRemoteVersion();
                    }
                    // readException rethrows an exception the service recorded in the reply;
                    // otherwise it consumes the success marker so the following read lands on the
                    // payload.
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                // _result is assigned only after readException has passed, so a recorded remote
                // exception never produces a return value.
                return _result;
            }

            /**
             * Sends code FIRST_CALL_TRANSACTION + 1 with one string; a null strJSON is written as
             * a null string and reaches the service's list as null.
             */
            @Override
            public String list(String strJSON) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(strJSON);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_list, data, reply, 0);
                    if (!_status && ICertificateManager.Stub.getDefaultImpl() != null) {
                        // The fallback receives the same argument, so with a Default instance
                        // registered this call yields null.
                        return ICertificateManager.Stub.getDefaultImpl().list(strJSON);
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * Offset 2; the layout matches list, and only the code and the method called on the
             * default differ.
             */
            @Override
            public String query(String strJSON) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(strJSON);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_query, data, reply, 0);
                    if (!_status && ICertificateManager.Stub.getDefaultImpl() != null) {
                        return ICertificateManager.Stub.getDefaultImpl().query(strJSON);
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * Offset 3. The reply is read with readString, so a null returned by the service
             * reaches the caller as null.
             */
            @Override
            public String insert(String strJSON) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(strJSON);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_insert, data, reply, 0);
                    if (!_status && ICertificateManager.Stub.getDefaultImpl() != null) {
                        return ICertificateManager.Stub.getDefaultImpl().insert(strJSON);
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * Offset 4, one string in and one string out, like the other single-argument methods.
             */
            @Override
            public String update(String strJSON) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(strJSON);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_update, data, reply, 0);
                    if (!_status && ICertificateManager.Stub.getDefaultImpl() != null) {
                        return ICertificateManager.Stub.getDefaultImpl().update(strJSON);
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * Offset 5; a false from transact with no default stored falls through to
             * readException on a reply the service never wrote.
             */
            @Override
            public String delete(String strJSON) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(strJSON);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_delete, data, reply, 0);
                    if (!_status && ICertificateManager.Stub.getDefaultImpl() != null) {
                        return ICertificateManager.Stub.getDefaultImpl().delete(strJSON);
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * Offset 6, single string argument.
             */
            @Override
            public String enroll(String strJSON) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(strJSON);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_enroll, data, reply, 0);
                    if (!_status && ICertificateManager.Stub.getDefaultImpl() != null) {
                        return ICertificateManager.Stub.getDefaultImpl().enroll(strJSON);
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * Offset 7, single string argument.
             */
            @Override
            public String renew(String strJSON) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(strJSON);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_renew, data, reply, 0);
                    if (!_status && ICertificateManager.Stub.getDefaultImpl() != null) {
                        return ICertificateManager.Stub.getDefaultImpl().renew(strJSON);
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * The parameter is named strCMSData here, while the interface calls it strJSON; the
             * wire format is unchanged: one string under offset 8.
             */
            @Override
            public String sync(String strCMSData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(strCMSData);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_sync, data, reply, 0);
                    if (!_status && ICertificateManager.Stub.getDefaultImpl() != null) {
                        return ICertificateManager.Stub.getDefaultImpl().sync(strCMSData);
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * Offset 9, the last of the single-string methods.
             */
            @Override
            public String cancel(String strJSON) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(strJSON);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_cancel, data, reply, 0);
                    if (!_status && ICertificateManager.Stub.getDefaultImpl() != null) {
                        return ICertificateManager.Stub.getDefaultImpl().cancel(strJSON);
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * Offset 10, the first of the two-argument methods: the string goes first, then the
             * boolean as an int, matching the order the Stub reads them.
             */
            @Override
            public String list2(String strCMSData, boolean bCMSData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(strCMSData);
                    // The boolean travels as 1 or 0 because the Stub decodes it with readInt() !=
                    // 0; for example, bCMSData = true writes 1 and the service sees true.
                    data.writeInt(bCMSData ? 1 : 0);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_list2, data, reply, 0);
                    if (!_status && ICertificateManager.Stub.getDefaultImpl() != null) {
                        return ICertificateManager.Stub.getDefaultImpl().list2(strCMSData, bCMSData);
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * Offset 11, same string-then-int layout as list2.
             */
            @Override
            public String query2(String strCMSData, boolean bCMSData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(strCMSData);
                    data.writeInt(bCMSData ? 1 : 0);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_query2, data, reply, 0);
                    if (!_status && ICertificateManager.Stub.getDefaultImpl() != null) {
                        return ICertificateManager.Stub.getDefaultImpl().query2(strCMSData, bCMSData);
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * Offset 12, same string-then-int layout.
             */
            @Override
            public String insert2(String strCMSData, boolean bCMSData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(strCMSData);
                    data.writeInt(bCMSData ? 1 : 0);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_insert2, data, reply, 0);
                    if (!_status && ICertificateManager.Stub.getDefaultImpl() != null) {
                        return ICertificateManager.Stub.getDefaultImpl().insert2(strCMSData, bCMSData);
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * Offset 13, same string-then-int layout.
             */
            @Override
            public String update2(String strCMSData, boolean bCMSData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(strCMSData);
                    data.writeInt(bCMSData ? 1 : 0);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_update2, data, reply, 0);
                    if (!_status && ICertificateManager.Stub.getDefaultImpl() != null) {
                        return ICertificateManager.Stub.getDefaultImpl().update2(strCMSData, bCMSData);
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * Offset 14, same string-then-int layout.
             */
            @Override
            public String delete2(String strCMSData, boolean bCMSData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(strCMSData);
                    data.writeInt(bCMSData ? 1 : 0);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_delete2, data, reply, 0);
                    if (!_status && ICertificateManager.Stub.getDefaultImpl() != null) {
                        return ICertificateManager.Stub.getDefaultImpl().delete2(strCMSData, bCMSData);
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * Offset 15, same string-then-int layout.
             */
            @Override
            public String enroll2(String strCMSData, boolean bCMSData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(strCMSData);
                    data.writeInt(bCMSData ? 1 : 0);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_enroll2, data, reply, 0);
                    if (!_status && ICertificateManager.Stub.getDefaultImpl() != null) {
                        return ICertificateManager.Stub.getDefaultImpl().enroll2(strCMSData, bCMSData);
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * Offset 16, same string-then-int layout.
             */
            @Override
            public String renew2(String strCMSData, boolean bCMSData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(strCMSData);
                    data.writeInt(bCMSData ? 1 : 0);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_renew2, data, reply, 0);
                    if (!_status && ICertificateManager.Stub.getDefaultImpl() != null) {
                        return ICertificateManager.Stub.getDefaultImpl().renew2(strCMSData, bCMSData);
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * Offset 17, same string-then-int layout.
             */
            @Override
            public String sync2(String strCMSData, boolean bCMSData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(strCMSData);
                    data.writeInt(bCMSData ? 1 : 0);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_sync2, data, reply, 0);
                    if (!_status && ICertificateManager.Stub.getDefaultImpl() != null) {
                        return ICertificateManager.Stub.getDefaultImpl().sync2(strCMSData, bCMSData);
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * Offset 18; the flag is named bCMSReturn but is encoded the same way as bCMSData in
             * the other methods.
             */
            @Override
            public String cancel2(String strJSON, boolean bCMSReturn) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(strJSON);
                    data.writeInt(bCMSReturn ? 1 : 0);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_cancel2, data, reply, 0);
                    if (!_status && ICertificateManager.Stub.getDefaultImpl() != null) {
                        return ICertificateManager.Stub.getDefaultImpl().cancel2(strJSON, bCMSReturn);
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * Static, so it is shared by every proxy in the process. It stays null until
             * setDefaultImpl succeeds, and while it is null a false from transact goes on to
             * readException on the unanswered reply.
             */
            public static ICertificateManager sDefaultImpl;

        }

        /**
         * Keeps only the first non-null implementation: the first call with a non-null impl stores
         * it and returns true, while any later call, or any call with null, returns false and
         * leaves the stored value alone. For example, setDefaultImpl(a) followed by
         * setDefaultImpl(b) returns true, then false, and a stays in place.
         */
        public static boolean setDefaultImpl(ICertificateManager impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }


        /**
         * Read by each Proxy method when transact reports an unhandled code; it returns null until
         * setDefaultImpl has stored an implementation.
         */
        public static ICertificateManager getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Default implementation for ICertificateManager.
     */
    class Default implements ICertificateManager {
        /**
         * Every method of this inert implementation ignores its arguments and returns a fixed
         * value.
         */
        @Override
        public int getRemoteVersion() throws RemoteException {
            // Returns 0, which differs from VERSION, so a comparison against VERSION does not
            // match for this implementation.
            return 0;
        }

        // 获取证书
        @Override
        public String list(String strJSON) throws RemoteException {
            // Each string method here returns null, the same value a service may send back, so a
            // null result alone does not show which side answered.
            return null;
        }


        //查询证书状态
        @Override
        public String query(String strJSON) throws RemoteException {
            return null;
        }


        //插入证书
        @Override
        public String insert(String strJSON) throws RemoteException {
            return null;
        }


        // 修改证书
        @Override
        public String update(String strJSON) throws RemoteException {
            return null;
        }


        //删除证书
        @Override
        public String delete(String strJSON) throws RemoteException {
            return null;
        }


        //签发证书
        @Override
        public String enroll(String strJSON) throws RemoteException {
            return null;
        }

        //续期证书
        @Override
        public String renew(String strJSON) throws RemoteException {
            return null;
        }


        //同步状态
        @Override
        public String sync(String strCMSData) throws RemoteException {
            return null;
        }

        //取消证书申请
        @Override
        public String cancel(String strJSON) throws RemoteException {
            return null;
        }

        // 获取证书
        @Override
        public String list2(String strCMSData, boolean bCMSData) throws RemoteException {
            // The methods ending in 2 ignore the boolean flag as well and return null.
            return null;
        }


        //查询证书状态
        @Override
        public String query2(String strCMSData, boolean bCMSData) throws RemoteException {
            return null;
        }


        //插入证书
        @Override
        public String insert2(String strCMSData, boolean bCMSData) throws RemoteException {
            return null;
        }


        // 修改证书
        @Override
        public String update2(String strCMSData, boolean bCMSData) throws RemoteException {
            return null;
        }


        //删除证书
        @Override
        public String delete2(String strCMSData, boolean bCMSData) throws RemoteException {
            return null;
        }


        //签发证书
        @Override
        public String enroll2(String strCMSData, boolean bCMSData) throws RemoteException {
            return null;
        }

        //续期证书
        @Override
        public String renew2(String strCMSData, boolean bCMSData) throws RemoteException {
            return null;
        }


        //同步状态
        @Override
        public String sync2(String strCMSData, boolean bCMSData) throws RemoteException {
            return null;
        }

        //取消证书申请
        @Override
        public String cancel2(String strJSON, boolean bCMSReturn) throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            // asBinder yields null, so there is no binder behind this object to pass to another
            // process.
            return null;
        }
    }

}
