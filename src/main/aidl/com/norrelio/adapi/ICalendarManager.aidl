package com.norrelio.adapi;

import com.norrelio.adapi.IGeneralCallback;

interface ICalendarManager {
    const int VERSION = 20200903;

    int getRemoteVersion();
    String list(String arg);
    String query(String arg);
    String insert(String arg);
    String update(String arg);
    String delete(String arg);
    String list2(String arg, boolean perByte);
    String query2(String arg, boolean perByte);
    String insert2(String arg, boolean perByte);
    String update2(String arg, boolean perByte);
    String delete2(String arg, boolean perByte);
    int getDataCount();
    String getActiveEvents();
    void addActiveEventsChangeCallback(IGeneralCallback callback);
    void removeActiveEventsChangeCallback(IGeneralCallback callback);
}
