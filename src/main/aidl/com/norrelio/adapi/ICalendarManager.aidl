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
    String list2(String arg, boolean unrestricted);
    String query2(String arg, boolean unrestricted);
    String insert2(String arg, boolean unrestricted);
    String update2(String arg, boolean unrestricted);
    String delete2(String arg, boolean unrestricted);
    int getDataCount();
    String getActiveEvents();
    void addActiveEventsChangeCallback(IGeneralCallback callback);
    void removeActiveEventsChangeCallback(IGeneralCallback callback);
}
