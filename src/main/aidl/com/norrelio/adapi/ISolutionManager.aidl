package com.norrelio.adapi;

import com.norrelio.adapi.IGeneralCallback;

interface ISolutionManager {
    const int VERSION = 20200903;

    int getRemoteVersion();
    String list(String requestJson);
    String query(String requestJson);
    String insert(String requestJson);
    String update(String requestJson);
    String delete(String requestJson);
    String sync(String requestJson);
    String list2(String requestJson, boolean unrestricted);
    String query2(String requestJson, boolean unrestricted);
    String insert2(String requestJson, boolean unrestricted);
    String update2(String requestJson, boolean unrestricted);
    String delete2(String requestJson, boolean unrestricted);
    String sync2(String requestJson, boolean unrestricted);
    void addSolutionChangeCallback(IGeneralCallback callback);
    void removeSolutionChangeCallback(IGeneralCallback callback);
}
