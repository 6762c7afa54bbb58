package com.norrelio.cloud;

/** The remote-care app's service, as the console reads its status. */
interface NorreLioCareAidlInterface {
    String getStatus();
}
