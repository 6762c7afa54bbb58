/*
 * Defines a binder interface for a service hosted in another package, together with the two halves
 * that carry its calls between processes. A caller turns an IBinder into an ISignageService with
 * Stub.asInterface. That returns the local object when the binder lives in the same process and
 * otherwise wraps it in Proxy. Proxy writes the interface token and arguments into a Parcel, sends
 * them under a fixed transaction code and reads back an exception header and then the result,
 * while Stub.onTransact checks the token, reads the arguments in the same order, calls the
 * implementation and writes the reply. Both sides must agree on every code and on the order and
 * type of each parcel field, and a process-wide default such as Default answers calls the remote
 * side reports as unhandled.
 */
package com.norrelio.adapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Every method declares RemoteException because, through Proxy, each one is a synchronous binder
 * call into another process that can fail or die mid-call.
 */
public interface ISignageService extends IInterface {
    /**
     * Package and fully qualified class of the component hosting the implementation; nothing in
     * this file reads these two constants, they are exposed for callers.
     */
    public static final String SERVICE_PACKAGE_NAME = "com.norrelio.console";
    public static final String SERVICE_CLASS_NAME = "com.norrelio.console.SignageService";
    /**
     * Fixed int exposed to callers; nothing in this file compares it with the value returned by
     * getRemoteVersion.
     */
    public static final int VERSION = 20210730;

    /**
     * Sent under FIRST_CALL_TRANSACTION + 3, not + 0: the wire codes come from the constants in
     * Stub, not from the order of declarations here.
     */
    public int getRemoteVersion() throws RemoteException;
    /**
     * The origin string is sent unchanged and the reply string is whatever the service writes;
     * Parcel strings can carry null in both directions.
     */
    public String getMagicToken(String origin) throws RemoteException;
    /**
     * Same shape as getMagicToken: one string argument out, one string back, under its own
     * transaction code.
     */
    public String getSessionData(String key) throws RemoteException;
    /**
     * The boolean comes back as an int, and any non-zero value reads as true on the calling side.
     */
    public boolean isServiceReady() throws RemoteException;
    /**
     * Sends a string and then an int; the int is passed through unchanged, and the caller gets
     * back only whatever exception the service reports.
     */
    public void requestPermission(String perm, int grantedValue) throws RemoteException;
    /**
     * Only the path string crosses the process boundary, so the service process is the one that
     * interprets it.
     */
    public void saveBugReport(String path) throws RemoteException;

    /**
     * Each manager getter returns a separate binder interface whose object lives on the service
     * side; calls on it are further transactions, and a null manager arrives as null.
     */
    public ICertificateManager getCertificateManager() throws RemoteException;
    public ICalendarManager getCalendarManager() throws RemoteException;
    public ISessionManager getSessionManager() throws RemoteException;
    public ISolutionManager getSolutionManager() throws RemoteException;
    public ITaskManager getTaskManager() throws RemoteException;
    /**
     * Unlike the neighbouring getters, this one returns a plain string rather than a binder.
     */
    public String getServicePolicy() throws RemoteException;
    public IUserManager getUserManager() throws RemoteException;
    public ILogManager getLogManager() throws RemoteException;
    public IProxyManager getProxyManager() throws RemoteException;
    public ILicenseManager getLicenseManager() throws RemoteException;
    public ISystemUpdateManager getSystemUpdateManager() throws RemoteException;

    /**
     * Scopes travel as a string list after the app string; a null list is read back as null on the
     * service side.
     */
    public boolean setDelegatedScopes(String app, List<String> scopes) throws RemoteException;
    /**
     * The certificate travels as a raw byte array copied into the request parcel, so its size
     * counts against the binder transaction buffer.
     */
    public boolean installCaCert(byte[] certBuffer) throws RemoteException;
    public boolean uninstallCaCert(byte[] certBuffer) throws RemoteException;

    /**
     * Takes no arguments; the boolean result is carried as an int, as with the other boolean
     * calls.
     */
    public boolean uninstallAllUserCaCerts() throws RemoteException;
    /**
     * Returns another binder interface, rebuilt on the calling side through
     * ILocalService.Stub.asInterface.
     */
    public ILocalService getInputManagerInternal() throws RemoteException;


    /**
     * Service-side base class. An implementation extends Stub and supplies the interface methods,
     * and Binder delivers incoming transactions to onTransact, which decodes them into those
     * methods.
     */
    abstract public static class Stub extends Binder implements ISignageService
    {
        /**
         * Token that Proxy writes first into every request and that enforceInterface checks in
         * onTransact; if the two sides differ, every call is rejected with a SecurityException.
         */
        private static final String DESCRIPTOR = "com.norrelio.adapi.ISignageService";

        /**
         * FIRST_CALL_TRANSACTION is 1, so getMagicToken is code 1, getSessionData 2,
         * isServiceReady 3 and getRemoteVersion 4. Proxy and onTransact share these constants, so
         * changing an offset changes the wire code for both sides at once but breaks peers built
         * with the old numbering.
         */
        static final int TRANSACTION_getRemoteVersion = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getMagicToken = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getSessionData = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isServiceReady = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_requestPermission = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_saveBugReport = IBinder.FIRST_CALL_TRANSACTION + 5;

        static final int TRANSACTION_getCertificateManager = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getCalendarManager = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getSessionManager = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getSolutionManager = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getTaskManager = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getServicePolicy = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getUserManager = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getLogManager = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getProxyManager = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_getLicenseManager = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_getSystemUpdateManager = IBinder.FIRST_CALL_TRANSACTION + 16;


        /**
         * This group starts at offset 1000, so setDelegatedScopes is code 1001 and
         * getInputManagerInternal is 1005, well apart from the first group's codes 1 to 17.
         */
        static final int TRANSACTION_setDelegatedScopes = IBinder.FIRST_CALL_TRANSACTION + 1000;
        static final int TRANSACTION_installCaCert = IBinder.FIRST_CALL_TRANSACTION + 1001;
        static final int TRANSACTION_uninstallCaCert = IBinder.FIRST_CALL_TRANSACTION + 1002;
        static final int TRANSACTION_uninstallAllUserCaCerts = IBinder.FIRST_CALL_TRANSACTION + 1003;
        static final int TRANSACTION_getInputManagerInternal = IBinder.FIRST_CALL_TRANSACTION + 1004;

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface in
            // asInterface finds it for callers in the same process; this literal must stay equal
            // to DESCRIPTOR.
            this.attachInterface((IInterface)this, "com.norrelio.adapi.ISignageService");
        }

        /**
         * Null in gives null out. A local Stub is returned directly, so calls become plain method
         * calls without parcels, and any other binder is wrapped in a new Proxy that marshals each
         * call.
         */
        public static ISignageService asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            }

            // queryLocalInterface returns the object attached in the Stub constructor only when
            // the binder belongs to this process; for a remote binder it returns null and the
            // proxy path is taken.
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if(iInterface != null && iInterface instanceof ISignageService) {
                return (ISignageService)iInterface;
            }

            return new ISignageService.Stub.Proxy(obj);
        }

        /**
         * Each call case checks the token, reads the arguments in the order Proxy wrote them,
         * calls the implementation, and then writes the no-exception header followed, for non-void
         * calls, by the result. Returning true marks the code as handled.
         */
        public boolean onTransact(int code, Parcel requestData, Parcel replyData, int flags)
                throws RemoteException {
            // Declared before the switch, while the other results are declared inside their cases;
            // all cases share the switch's single block scope either way.
            ICertificateManager certManager;

            // Local copy of the descriptor used for the token check and for the interface-name
            // reply; it must equal DESCRIPTOR, which Proxy writes as the token.
            String serviceClz = "com.norrelio.adapi.ISignageService";
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's query for the interface name; the
                // request carries no token, so no check is made before replying with the name.
                case INTERFACE_TRANSACTION:
                    replyData.writeString(serviceClz);
                    return true;
                case TRANSACTION_getRemoteVersion:
                    // enforceInterface reads the token Proxy wrote first and rejects the call if
                    // it names another interface, before any argument is read.
                    requestData.enforceInterface(serviceClz);
                    int version = getRemoteVersion();
                    // The header must come before the result because Proxy calls readException
                    // before reading the value. It is written only after the implementation
                    // returns, so a throwing implementation leaves no result in the reply.
                    replyData.writeNoException();
                    replyData.writeInt(version);
                    return true;
                case TRANSACTION_getMagicToken:
                    requestData.enforceInterface(serviceClz);
                    // One string argument, read in the same position Proxy wrote it, just after
                    // the token.
                    String origin = requestData.readString();
                    String result = getMagicToken(origin);
                    replyData.writeNoException();
                    replyData.writeString( result);
                    return true;
                case TRANSACTION_getSessionData:
                    requestData.enforceInterface(serviceClz);
                    String key = requestData.readString();
                    String data = getSessionData(key  );
                    replyData.writeNoException();
                    replyData.writeString( data );
                    return true;
                case TRANSACTION_isServiceReady:
                    requestData.enforceInterface(serviceClz);
                    boolean ready = isServiceReady();
                    replyData.writeNoException();
                    // Booleans travel as ints, 1 or 0, and Proxy turns any non-zero int back into
                    // true.
                    replyData.writeInt( ready ? 1 : 0 );
                    return true;
                // Void call: the reply holds only the no-exception header, which Proxy still reads
                // so that a service-side exception reaches the caller. Case order in the switch
                // has no effect on which code matches.
                case TRANSACTION_saveBugReport:
                    requestData.enforceInterface(serviceClz);
                    String reportPath = requestData.readString();
                    saveBugReport( reportPath );
                    replyData.writeNoException();

                    return true;
                case TRANSACTION_requestPermission:
                    requestData.enforceInterface(serviceClz);
                    // Reads the string and then the int, the same order Proxy writes them;
                    // swapping either side would misread the parcel.
                    String permName = requestData.readString();
                    int granted = requestData.readInt();
                    requestPermission( permName, granted );
                    replyData.writeNoException();
                    return true;


                case TRANSACTION_getCertificateManager:
                    requestData.enforceInterface(serviceClz);
                    certManager = getCertificateManager(  );
                    replyData.writeNoException();
                    // Sends the manager's binder rather than the object itself; a null manager is
                    // written as a null binder, so the caller receives null instead of an error.
                    replyData.writeStrongBinder( certManager!=null ? certManager.asBinder() : null);
                    return true;
                case TRANSACTION_getCalendarManager:
                    requestData.enforceInterface(serviceClz);
                    ICalendarManager calendarManager = getCalendarManager(  );
                    replyData.writeNoException();
                    // Same pattern as the certificate manager: the binder of the returned object,
                    // or null.
                    replyData.writeStrongBinder( calendarManager!=null ? calendarManager.asBinder() : null);
                    return true;
                case TRANSACTION_getSessionManager:
                    requestData.enforceInterface(serviceClz);
                    ISessionManager sessionManager = getSessionManager(  );
                    replyData.writeNoException();
                    replyData.writeStrongBinder( sessionManager!=null ? sessionManager.asBinder() : null);
                    return true;
                case TRANSACTION_getSolutionManager:
                    requestData.enforceInterface(serviceClz);
                    ISolutionManager solutionManager = getSolutionManager(  );
                    replyData.writeNoException();
                    replyData.writeStrongBinder( solutionManager!=null ? solutionManager.asBinder() : null);
                    return true;
                case TRANSACTION_getTaskManager:
                    requestData.enforceInterface(serviceClz);
                    ITaskManager taskManager = getTaskManager(  );
                    replyData.writeNoException();
                    replyData.writeStrongBinder( taskManager!=null ? taskManager.asBinder() : null);
                    return true;
                // Returns a string rather than a binder, so the reply uses writeString.
                case TRANSACTION_getServicePolicy:
                    requestData.enforceInterface(serviceClz);
                    String policyData = getServicePolicy(  );
                    replyData.writeNoException();
                    replyData.writeString( policyData );
                    return true;
                case TRANSACTION_getUserManager:
                    requestData.enforceInterface(serviceClz);
                    IUserManager userManager = getUserManager(  );
                    replyData.writeNoException();
                    // Binder of the user manager, or null when the implementation returns none.
                    replyData.writeStrongBinder( userManager!=null ? userManager.asBinder() : null);
                    return true;
                case TRANSACTION_getLogManager:
                    requestData.enforceInterface(serviceClz);
                    ILogManager logManager = getLogManager(  );
                    replyData.writeNoException();
                    replyData.writeStrongBinder( logManager!=null ? logManager.asBinder() : null);
                    return true;
                case TRANSACTION_getProxyManager:
                    requestData.enforceInterface(serviceClz);
                    IProxyManager proxyManager = getProxyManager(  );
                    replyData.writeNoException();
                    replyData.writeStrongBinder( proxyManager!=null ? proxyManager.asBinder() : null);
                    return true;

                case TRANSACTION_getLicenseManager:
                    requestData.enforceInterface(serviceClz);
                    ILicenseManager licenseManager = getLicenseManager(  );
                    replyData.writeNoException();
                    // Binder of the license manager, or null when the implementation returns none.
                    replyData.writeStrongBinder( licenseManager!=null ? licenseManager.asBinder() : null);
                    return true;

                case TRANSACTION_getSystemUpdateManager:
                    requestData.enforceInterface(serviceClz);
                    ISystemUpdateManager systemUpdateManager = getSystemUpdateManager(  );
                    replyData.writeNoException();
                    // Binder of the system update manager, or null when the implementation returns
                    // none.
                    replyData.writeStrongBinder( systemUpdateManager!=null ? systemUpdateManager.asBinder() : null);
                    return true;

                case TRANSACTION_setDelegatedScopes:
                    requestData.enforceInterface(serviceClz);
                    // The app string comes first and the list second, matching the write order in
                    // Proxy.setDelegatedScopes.
                    String appPkg = requestData.readString();
                    // createStringArrayList pairs with writeStringList on the calling side, so a
                    // null list sent by the caller is read back as null.
                    List<String> scopes = requestData.createStringArrayList();
                    boolean success = setDelegatedScopes(appPkg, scopes);
                    replyData.writeNoException();
                    replyData.writeInt( success ? 1:0);
                    return true;

                case TRANSACTION_installCaCert:
                    requestData.enforceInterface(serviceClz);
                    // createByteArray pairs with writeByteArray; a null array arrives as null and
                    // an empty one as a zero-length array.
                    byte[] buffer = requestData.createByteArray();
                    boolean success1 = installCaCert(buffer);
                    replyData.writeNoException();
                    replyData.writeInt( success1 ? 1:0);
                    return true;

                case TRANSACTION_uninstallCaCert:
                    requestData.enforceInterface(serviceClz);
                    // buffer was declared in the installCaCert case; switch cases share one block
                    // scope, so this case assigns it without a new declaration.
                    buffer = requestData.createByteArray();
                    boolean success2 = uninstallCaCert(buffer);
                    replyData.writeNoException();
                    replyData.writeInt( success2 ? 1:0);
                    return true;

                case TRANSACTION_uninstallAllUserCaCerts:
                    requestData.enforceInterface(serviceClz);
                    // No arguments to read after the token; only the boolean result is returned,
                    // encoded as 1 or 0.
                    boolean success3 = uninstallAllUserCaCerts();
                    replyData.writeNoException();
                    replyData.writeInt( success3 ? 1:0);
                    return true;


                case TRANSACTION_getInputManagerInternal:
                    requestData.enforceInterface(serviceClz);
                    ILocalService illocalservice = getInputManagerInternal();
                    replyData.writeNoException();
                    // Same binder-or-null encoding as the manager getters, read back through
                    // ILocalService.Stub.asInterface.
                    replyData.writeStrongBinder( illocalservice!=null ? illocalservice.asBinder() : null);
                    return true;

            }
            // Unknown codes go to Binder.onTransact, which handles the framework's built-in codes
            // and returns false for the rest, which Proxy then sees as an unhandled call.
            return super.onTransact(code, requestData, replyData, flags);
        }

        public IBinder asBinder() {
            // A Stub is its own binder, so writing it with writeStrongBinder publishes this very
            // object to the other process.
            return this;
        }

        /**
         * Calling side of the interface. It holds the remote binder and turns each method into one
         * transact call with flags 0, so the calling thread blocks until the service replies.
         */
        private static class Proxy implements ISignageService {

            /**
             * Remote binder supplied by asInterface; every call goes through it, and asBinder
             * returns it, so passing the proxy on sends the same remote object.
             */
            private IBinder mRemote;
            /**
             * Fallback shared by every Proxy in the process; it is set only through
             * Stub.setDefaultImpl and consulted only after transact returns false.
             */
            public static ISignageService sDefaultImpl;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                // Reports the same descriptor that each proxy method writes as its interface
                // token.
                return DESCRIPTOR;
            }


            /**
             * Every proxy method follows this pattern: obtain two pooled parcels, write the token
             * and arguments, transact, and recycle both in finally so they return to the pool even
             * when readException throws.
             */
            @Override
            public int getRemoteVersion() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);

                    boolean send = mRemote.transact(TRANSACTION_getRemoteVersion, request, reply, 0);
                    // transact returns false when the remote onTransact reports the code as
                    // unhandled, and the call is then answered by the default implementation if
                    // one is set. With no default set, the code falls through and reads the reply
                    // as usual.
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        return ISignageService.Stub.getDefaultImpl().getRemoteVersion();
                    }

                    // readException rethrows any exception the service wrote in place of the
                    // no-exception header, so readInt runs only on a clean reply.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }


            @Override
            public String getMagicToken(String origin) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    // The argument follows the token, in the position onTransact reads it.
                    request.writeString(origin);

                    boolean send = mRemote.transact(TRANSACTION_getMagicToken, request, reply, 0);
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        // The fallback receives the same argument the remote call was given.
                        return ISignageService.Stub.getDefaultImpl().getMagicToken(origin);
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public String getSessionData(String key) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    // The key is the only argument and is written after the token.
                    request.writeString(key);

                    boolean send = mRemote.transact(TRANSACTION_getSessionData, request, reply, 0);
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        return ISignageService.Stub.getDefaultImpl().getSessionData(key);
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public boolean isServiceReady() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);

                    boolean send = mRemote.transact(TRANSACTION_isServiceReady, request, reply, 0);
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        return ISignageService.Stub.getDefaultImpl().isServiceReady();
                    }
                    reply.readException();
                    // Any non-zero value is true, so 1 from onTransact gives true and 0 gives
                    // false.
                    int result = reply.readInt();
                    return result != 0;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public void requestPermission(String perm, int grantedValue) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeString(perm);
                    // The int follows the string, matching the read order in onTransact.
                    request.writeInt( grantedValue);

                    boolean send = mRemote.transact(TRANSACTION_requestPermission, request, reply, 0);
                    // In void methods the default implementation replaces the reply entirely.
                    // readException runs only on the else path, which also covers a false transact
                    // when no default is set.
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        ISignageService.Stub.getDefaultImpl().requestPermission(perm, grantedValue);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public void saveBugReport(String path) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    // The path is sent as a string; no file content crosses the boundary.
                    request.writeString(path);

                    boolean send = mRemote.transact(TRANSACTION_saveBugReport, request, reply, 0);
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        ISignageService.Stub.getDefaultImpl().saveBugReport(path);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public ICertificateManager getCertificateManager() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);

                    boolean send = mRemote.transact(TRANSACTION_getCertificateManager, request, reply, 0);
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        return ISignageService.Stub.getDefaultImpl().getCertificateManager();
                    }
                    reply.readException();
                    // The received binder, possibly null, is handed to
                    // ICertificateManager.Stub.asInterface to build the typed manager object.
                    ICertificateManager result = ICertificateManager.Stub.asInterface(reply.readStrongBinder());
                    return result;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public ICalendarManager getCalendarManager() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);

                    boolean send = mRemote.transact(TRANSACTION_getCalendarManager, request, reply, 0);
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        return ISignageService.Stub.getDefaultImpl().getCalendarManager();
                    }
                    reply.readException();
                    // Same conversion as the certificate manager, through the calendar manager's
                    // own Stub.
                    ICalendarManager result = ICalendarManager.Stub.asInterface(reply.readStrongBinder());
                    return result;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public ISessionManager getSessionManager() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);

                    boolean send = mRemote.transact(TRANSACTION_getSessionManager, request, reply, 0);
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        return ISignageService.Stub.getDefaultImpl().getSessionManager();
                    }
                    reply.readException();
                    ISessionManager result = ISessionManager.Stub.asInterface(reply.readStrongBinder());
                    return result;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public ISolutionManager getSolutionManager() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);

                    boolean send = mRemote.transact(TRANSACTION_getSolutionManager, request, reply, 0);
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        return ISignageService.Stub.getDefaultImpl().getSolutionManager();
                    }
                    reply.readException();
                    ISolutionManager result = ISolutionManager.Stub.asInterface(reply.readStrongBinder());
                    return result;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public ITaskManager getTaskManager() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);

                    boolean send = mRemote.transact(TRANSACTION_getTaskManager, request, reply, 0);
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        return ISignageService.Stub.getDefaultImpl().getTaskManager();
                    }
                    reply.readException();
                    ITaskManager result = ITaskManager.Stub.asInterface(reply.readStrongBinder());
                    return result;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public String getServicePolicy() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);

                    boolean send = mRemote.transact(TRANSACTION_getServicePolicy, request, reply, 0);
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        return ISignageService.Stub.getDefaultImpl().getServicePolicy();
                    }
                    reply.readException();
                    // Plain string reply, read directly with no binder conversion.
                    String result = reply.readString();
                    return result;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public IUserManager getUserManager() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);

                    boolean send = mRemote.transact(TRANSACTION_getUserManager, request, reply, 0);
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        return ISignageService.Stub.getDefaultImpl().getUserManager();
                    }
                    reply.readException();
                    // The user manager binder is rebuilt through IUserManager.Stub.asInterface.
                    IUserManager result = IUserManager.Stub.asInterface(reply.readStrongBinder());
                    return result;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public ILogManager getLogManager() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);

                    boolean send = mRemote.transact(TRANSACTION_getLogManager, request, reply, 0);
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        return ISignageService.Stub.getDefaultImpl().getLogManager();
                    }
                    reply.readException();
                    ILogManager result = ILogManager.Stub.asInterface(reply.readStrongBinder());
                    return result;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public IProxyManager getProxyManager() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);

                    boolean send = mRemote.transact(TRANSACTION_getProxyManager, request, reply, 0);
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        return ISignageService.Stub.getDefaultImpl().getProxyManager();
                    }
                    reply.readException();
                    IProxyManager result = IProxyManager.Stub.asInterface(reply.readStrongBinder());
                    return result;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public ILicenseManager getLicenseManager() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);

                    boolean send = mRemote.transact(TRANSACTION_getLicenseManager, request, reply, 0);
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        return ISignageService.Stub.getDefaultImpl().getLicenseManager();
                    }
                    reply.readException();
                    ILicenseManager result = ILicenseManager.Stub.asInterface(reply.readStrongBinder());
                    return result;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public ISystemUpdateManager getSystemUpdateManager() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);

                    boolean send = mRemote.transact(TRANSACTION_getSystemUpdateManager, request, reply, 0);
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        return ISignageService.Stub.getDefaultImpl().getSystemUpdateManager();
                    }
                    reply.readException();
                    // The system update manager binder is rebuilt through
                    // ISystemUpdateManager.Stub.asInterface.
                    ISystemUpdateManager result = ISystemUpdateManager.Stub.asInterface(reply.readStrongBinder());
                    return result;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public boolean setDelegatedScopes(String appPkg, List<String> scopes) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeString(appPkg);
                    // writeStringList pairs with createStringArrayList in onTransact; the order
                    // appPkg then scopes must match there.
                    request.writeStringList(scopes);

                    boolean send = mRemote.transact(TRANSACTION_setDelegatedScopes, request, reply, 0);
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        return ISignageService.Stub.getDefaultImpl().setDelegatedScopes(appPkg, scopes);
                    }
                    reply.readException();
                    int result = reply.readInt();
                    return result != 0;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public boolean installCaCert(byte[] certBuffer) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    // The array is copied into the parcel, so the service works on its own copy
                    // and later changes to certBuffer by the caller do not reach it.
                    request.writeByteArray(certBuffer);

                    boolean send = mRemote.transact(TRANSACTION_installCaCert, request, reply, 0);
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        return ISignageService.Stub.getDefaultImpl().installCaCert(certBuffer);
                    }
                    reply.readException();
                    int result = reply.readInt();
                    return result != 0;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public boolean uninstallCaCert(byte[] certBuffer) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    // Same encoding as installCaCert; only the code differs, so the service tells
                    // the two calls apart by code alone.
                    request.writeByteArray(certBuffer);

                    boolean send = mRemote.transact(TRANSACTION_uninstallCaCert, request, reply, 0);
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        return ISignageService.Stub.getDefaultImpl().uninstallCaCert(certBuffer);
                    }

                    reply.readException();
                    int result = reply.readInt();
                    return result != 0;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public boolean uninstallAllUserCaCerts() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);

                    // No arguments beyond the token; the boolean comes back as an int.
                    boolean send = mRemote.transact(TRANSACTION_uninstallAllUserCaCerts, request, reply, 0);
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        return ISignageService.Stub.getDefaultImpl().uninstallAllUserCaCerts();
                    }

                    reply.readException();
                    int result = reply.readInt();
                    return result != 0;
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            /**
             * The typed interface is built straight from the reply binder, with the same fallback
             * and exception handling as the other getters.
             */
            public ILocalService getInputManagerInternal() throws RemoteException
            {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(DESCRIPTOR);

                    boolean send = mRemote.transact(TRANSACTION_getInputManagerInternal, request, reply, 0);
                    if (!send && ISignageService.Stub.getDefaultImpl() != null) {
                        return ISignageService.Stub.getDefaultImpl().getInputManagerInternal();
                    }

                    reply.readException();
                    return ILocalService.Stub.asInterface(reply.readStrongBinder());

                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

        }

        /**
         * The fallback can be installed only once. Returns true for the first non-null impl and
         * false when impl is null or one is already set, keeping the existing one. Example:
         * setDefaultImpl(a) gives true, then setDefaultImpl(b) gives false and proxies keep using
         * a.
         */
        public static boolean setDefaultImpl(ISignageService impl) {
            if (ISignageService.Stub.Proxy.sDefaultImpl == null && impl != null) {
                ISignageService.Stub.Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static ISignageService getDefaultImpl() {
            // Read by every Proxy method after a false transact; it stays null until
            // setDefaultImpl succeeds.
            return ISignageService.Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * Implementation with no behaviour, usable with setDefaultImpl. Getters return null, 0 or
     * false and the void methods do nothing, so an unhandled remote call yields these neutral
     * values.
     */
    public static class Default implements ISignageService {

        public IBinder asBinder() {
            // Not backed by any binder; sending this object with writeStrongBinder would send a
            // null binder.
            return null;
        }

        @Override
        public int getRemoteVersion() throws RemoteException {
            // The 0 a caller sees from getRemoteVersion when Default answers instead of the
            // service.
            return 0;
        }

        @Override
        public String getMagicToken(String origin) throws RemoteException {
            return null;
        }

        @Override
        public String getSessionData(String key) throws RemoteException {
            return null;
        }

        @Override
        public boolean isServiceReady() throws RemoteException {
            // With Default installed, an unhandled readiness query reads as not ready.
            return false;
        }

        @Override
        public void requestPermission(String perm, int grantedValue) throws RemoteException {
        }

        @Override
        public void saveBugReport(String path) throws RemoteException {
        }

        @Override
        public ICertificateManager getCertificateManager() throws RemoteException {
            return null;
        }

        @Override
        public ICalendarManager getCalendarManager() throws RemoteException {
            return null;
        }

        @Override
        public ISessionManager getSessionManager() throws RemoteException {
            return null;
        }

        @Override
        public ISolutionManager getSolutionManager() throws RemoteException {
            return null;
        }

        @Override
        public ITaskManager getTaskManager() throws RemoteException {
            return null;
        }

        @Override
        public String getServicePolicy() throws RemoteException {
            return null;
        }

        @Override
        public IUserManager getUserManager() throws RemoteException {
            return null;
        }

        @Override
        public ILogManager getLogManager() throws RemoteException {
            return null;
        }

        @Override
        public IProxyManager getProxyManager() throws RemoteException {
            return null;
        }

        @Override
        public ILicenseManager getLicenseManager() throws RemoteException {
            return null;
        }

        @Override
        public ISystemUpdateManager getSystemUpdateManager() throws RemoteException {
            return null;
        }

        @Override
        public boolean setDelegatedScopes(String app, List<String> scopes) throws RemoteException {
            // Unhandled delegation requests report failure rather than success.
            return false;
        }

        @Override
        public boolean installCaCert(byte[] certBuffer) throws RemoteException {
            // Unhandled certificate installs report false, the same value a failed install returns
            // over the wire.
            return false;
        }

        @Override
        public boolean uninstallCaCert(byte[] certBuffer) throws RemoteException {
            return false;
        }

        @Override
        public boolean uninstallAllUserCaCerts() throws RemoteException {
            return false;
        }

        @Override
        public ILocalService getInputManagerInternal() throws RemoteException {
            // No local service object exists here, so callers must handle null as from a remote
            // that returns none.
            return null;
        }
    }

}
