package com.norrelio.adapi;

import com.norrelio.adapi.IGeneralCallbackProto;

interface ISystemUpdateManager {
    const int VERSION = 20210730;

    int getRemoteVersion();
    String setSystemUpdatePolicy(String json);
    String getSystemUpdatePolicy();
    String getSystemUpdateInfo();
    String checkForSystemUpdate(String json);
    String installSystemUpdate(String json);
    void setSystemUpdatePolicyProto(in byte[] value);
    byte[] getSystemUpdatePolicyProto();
    byte[] getSystemUpdateInfoProto();
    void checkForSystemUpdateProto(in byte[] value);
    void installSystemUpdateProto(in byte[] value);
    void addSystemUpdateCallback(IGeneralCallbackProto callback);
    void removeSystemUpdateCallback(IGeneralCallbackProto callback);
}
