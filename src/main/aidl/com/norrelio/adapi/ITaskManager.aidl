package com.norrelio.adapi;

import com.norrelio.adapi.IGeneralCallback;

interface ITaskManager {
    const int VERSION = 20200528;

    int getRemoteVersion();
    String clearCache(String requestJson, IGeneralCallback callback);
}
