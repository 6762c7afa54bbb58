package com.norrelio.adapi;

import com.norrelio.adapi.LicenseState;

interface ILicenseManager {
    const int VERSION = 20210617;

    int getRemoteVersion();
    String getStatus();
    String getDeviceSignature();
    String activate(String arguments);
    String renew(String arguments);
    LicenseState getState();
}
