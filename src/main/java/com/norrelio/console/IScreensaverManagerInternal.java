/*
 * IInterface contract that reads and writes screensaver configuration as a Bundle. It declares a
 * change broadcast action, two Bundle keys, and four mode constants numbered 0 to 3.
 */
package com.norrelio.console;

import android.os.Bundle;
import android.os.IInterface;

interface IScreensaverManagerInternal extends IInterface {
    String ACTION_SCREENSAVER_CHANGED = "com.norrelio.console.action.SCREENSAVER_CHANGED";

    String KEY_SCREENSAVER_MODE = "adapi:screensaver.mode";
    String KEY_SCREENSAVER_CONTENT = "adapi:screensaver.content";

    int SCREENSAVER_MODE_WAKEUP = 0;
    int SCREENSAVER_MODE_POWERSAVE = 1;
    int SCREENSAVER_MODE_STANDBY = 2;
    int SCREENSAVER_MODE_CUSTOM = 3;

    Bundle getConfig();

    void setConfig(Bundle bundle);
}
