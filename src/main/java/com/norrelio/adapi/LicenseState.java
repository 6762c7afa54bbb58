package com.norrelio.adapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of the device's licence, as ILicenseManager.getState() hands it across Binder.
 * activated is true for the states in which the licence is in force.
 */
public enum LicenseState implements Parcelable {
    UNKNOWN(false),
    TRIAL(false),
    ACTIVATING(false),
    ACTIVATED(true),
    RENEWING(true),
    EXPIRED(false);

    public final boolean activated;

    LicenseState(boolean activated) {
        this.activated = activated;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Creator<LicenseState> CREATOR = new Creator<LicenseState>() {
        @Override
        public LicenseState createFromParcel(Parcel source) {
            return LicenseState.valueOf(source.readString());
        }

        @Override
        public LicenseState[] newArray(int size) {
            return new LicenseState[size];
        }
    };
}
