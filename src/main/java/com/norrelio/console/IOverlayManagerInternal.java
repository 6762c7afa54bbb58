/*
 * IInterface contract setting overlay content text and switching two overlay indicators on or off.
 */
package com.norrelio.console;

import android.os.IInterface;

interface IOverlayManagerInternal extends IInterface {
    void setOverlayContent(String content);
    void setStatusIndicatorState(boolean enabled);
    void setUnlockHelperState(boolean enabled);
}
