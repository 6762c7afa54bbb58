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
    String list2(String requestJson, boolean processed);
    String query2(String requestJson, boolean processed);
    String insert2(String requestJson, boolean processed);
    String update2(String requestJson, boolean processed);
    String delete2(String requestJson, boolean processed);
    String sync2(String requestJson, boolean processed);
    void addSolutionChangeCallback(IGeneralCallback callback);
    void removeSolutionChangeCallback(IGeneralCallback callback);
}
