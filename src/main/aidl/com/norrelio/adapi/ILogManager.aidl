package com.norrelio.adapi;

import com.norrelio.adapi.IDeviceLogger;

interface ILogManager {
    const int VERSION = 20210203;

    int getRemoteVersion();
    String list(String json);
    String query(String json);
    byte[] listDeviceLog();
    byte[] queryDeviceLog(int type, String key, long lastId, boolean unseenOnly, int limit);
    IDeviceLogger getDeviceLogger(int type);
}
