package com.norrelio.adapi;

/** Logs events of one log type; the calls may wait for room in the buffer, so none blocks the caller. */
interface IDeviceLogger {
    const int VERSION = 20210203;

    int getRemoteVersion();
    oneway void logEvent(in byte[] serialized);
    oneway void log(int id, String jsonAdditionalFields);
    oneway void logBool(int id, boolean value, String jsonAdditionalFields);
    oneway void logInt(int id, int value, String jsonAdditionalFields);
    oneway void logLong(int id, long value, String jsonAdditionalFields);
    oneway void logDouble(int id, double value, String jsonAdditionalFields);
    oneway void logString(int id, String value, String jsonAdditionalFields);
}
