package com.norrelio.adapi;

interface ISessionManager {
    const int VERSION = 20191206;

    int getRemoteVersion();
    String getAppStart();
    String setAppStart(String content);
    String getAppFallback();
    String setAppFallback(String content);
    String switchMode(String params);
    String startActivity(String params);
    void removeToken();
    String getToken();
    void failSafe();
    String extendContent(String content);
}
