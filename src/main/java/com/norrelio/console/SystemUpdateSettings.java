/*
 * Entry point that only forwards to SystemUpdateActivity and then finishes. It takes the package
 * URI from the first non-empty of the intent's data string, the url extra and the uri extra, and
 * passes it on as EXTRA_UPDATE_PACKAGE_URI; with none of them, the update screen opens without a
 * package. FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target on, so whoever started
 * it receives SystemUpdateActivity's result.
 */
package com.norrelio.console;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class SystemUpdateSettings extends Activity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_URI = "uri";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setFlags replaces any flags, leaving only the result forwarding.
        Intent intent = new Intent(this, SystemUpdateActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        Intent extra = getIntent();

        if (extra != null) {
            String packageUri = extra.getDataString();
            if (TextUtils.isEmpty(packageUri)) {
                packageUri = extra.getStringExtra(EXTRA_URL);
                if (TextUtils.isEmpty(packageUri)) {
                    packageUri = extra.getStringExtra(EXTRA_URI);
                    if (!TextUtils.isEmpty(packageUri)) {
                        intent.putExtra(SystemUpdateActivity.EXTRA_UPDATE_PACKAGE_URI, packageUri);
                    }

                } else {
                    intent.putExtra(SystemUpdateActivity.EXTRA_UPDATE_PACKAGE_URI, packageUri);
                }

            } else {
                intent.putExtra(SystemUpdateActivity.EXTRA_UPDATE_PACKAGE_URI, packageUri);
            }
        }

        startActivity(intent);

        finish();
    }
}
