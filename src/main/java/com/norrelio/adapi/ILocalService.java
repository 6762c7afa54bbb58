package com.norrelio.adapi;

import android.os.IBinder;
import android.os.IInterface;

/**
 * A service object that lives in this process only: its binder is the object itself, so it
 * crosses no process boundary and has no proxy.
 */
public interface ILocalService extends IInterface {

    public static abstract class Stub {
        public static ILocalService asInterface(IBinder obj) {
            return (obj instanceof ILocalService) ? (ILocalService) obj : null;
        }
    }
}
