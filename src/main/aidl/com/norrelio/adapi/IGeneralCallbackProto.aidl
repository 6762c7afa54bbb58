package com.norrelio.adapi;

/** Delivers one serialized protobuf message to the party that registered it. */
oneway interface IGeneralCallbackProto {
    void onCallback(in byte[] reply);
}
