package com.norrelio.adapi;

interface IUserManager {
    const int VERSION = 20201022;

    int getRemoteVersion();
    String list(String data);
    String query(String data);
    String insert(String data);
    String update(String data);
    String delete(String data);
    boolean waitForServiceReady(long timeout);
    long verifyPassword(String name, String password);
    void disableSecureKeyguard();
    void ensureDeviceSecure();
    boolean hasPendingSystemPasswordReset();
}
