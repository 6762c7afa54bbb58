/*
 * IInterface contract passing a BLE advertising setting as one string.
 */
package com.norrelio.console;

import android.os.IInterface;

interface IBleManagerInternal extends IInterface {
    void setBleAdvertising(String bleAdvertising);
}
