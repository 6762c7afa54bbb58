/*
 * Defines the ethernet control contract that callers use: read the state, enable or disable, read
 * the saved configuration as an EthernetDevInfo, and write one back. getInstance picks the backend
 * from the API level and the device family.
 */
package com.norrelio.adapi.proxy;

import android.content.Context;
import android.os.Build;

import com.norrelio.adapi.servlet.AdapiServlet;

public abstract class EthernetManagerProxy {

    public static final int ETH_STATE_UNKNOWN = 0;
    public static final int ETH_STATE_DISABLED = 1;
    public static final int ETH_STATE_ENABLED = 2;

    /**
     * On KitKat, the RK3188 and RK3288 families get the settings-and-reflection backend. Every
     * other case, including those families on other API levels, gets the compat backend. Each call
     * builds a new instance.
     */
    public static EthernetManagerProxy getInstance(Context context) {
        if (Build.VERSION.SDK_INT==Build.VERSION_CODES.KITKAT) {
            switch (AdapiServlet.FAMILY) {
            case RK3188_ADAPI:
            case RK3288_ADAPI:
                return new RockchipEthernetManagerProxy19(context);
            default:
                break;
            }
        }
        return new EthernetManagerProxyCompat(context);
    }

    /**
     * ethState:
     * - ETH_STATE_ENABLED
     * - ETH_STATE_DISABLED
     * - ETH_STATE_UNKNOWN
     * @return the current ethernet state
     */
    public abstract int getEthState();
    public abstract void setEthEnabled(boolean enabled);
    public abstract EthernetDevInfo getSavedEthConfig();
    public abstract void updateEthDevInfo(EthernetDevInfo ethConfig);

}
