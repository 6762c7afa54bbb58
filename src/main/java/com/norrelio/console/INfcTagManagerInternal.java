/*
 * IInterface contract passing an NFC tag payload as one string.
 */
package com.norrelio.console;

import android.os.IInterface;

interface INfcTagManagerInternal extends IInterface {
    void setNfcTag(String payload);
}
