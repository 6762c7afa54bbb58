/*
 * Forwards package-metadata compatibility checks to RecoverySystemEx once its extension version
 * reaches a fixed threshold. Otherwise it throws GeneralSecurityException, so an unsupported
 * platform is reported as a failed verification.
 */
package com.norrelio.compat.os;

import android.os.RecoverySystemEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;

import java.security.GeneralSecurityException;

import org.json.JSONObject;

public class RecoverySystemCompat {
    private static final String TAG = "RecoverySystemCompat";
    private static final boolean DEBUG = false;
    
    public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.os.RecoverySystemEx");
    
    public static void verifyNorreLioPackageCompatibility(JSONObject metadata) throws GeneralSecurityException {
        if (EX_VERSION >= 20210723) {
            RecoverySystemEx.verifyNorreLioPackageCompatibility(metadata);
            return;
        }

        throw new GeneralSecurityException("not implemented");
    }
}
