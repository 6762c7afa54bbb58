package com.norrelio.adapi;

/** Delivers one JSON text to the party that registered it. */
oneway interface IGeneralCallback {
    void onCallback(String json);
}
