/*
 * Binds ScreensaverManagerService directly and checks that a config set through its internal
 * binder is read back unchanged and that exactly one package-scoped change broadcast is sent.
 */
package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The screensaver config as SignageService sets it and ScreensaverDreamService reads it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensaverManagerServiceTest {

    @Test
    public void setConfigIsReadBackAndAnnounced() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created and bound directly, without any device boot, so the only
        // broadcast is the one from setConfig.
        IScreensaverManagerInternal manager = (IScreensaverManagerInternal) Robolectric
                .buildService(ScreensaverManagerService.class).create().get().onBind(new Intent());

        Bundle options = new Bundle();
        options.putInt("adapi:screensaver.mode", 3);
        options.putString("adapi:screensaver.content", "{\"data\":\"http://example.com/\"}");
        manager.setConfig(options);

        Bundle config = manager.getConfig();
        // The default of 2 differs from the 3 that was set, so a passing check proves the mode was
        // stored.
        assertEquals(3, config.getInt("adapi:screensaver.mode", 2));
        assertEquals("{\"data\":\"http://example.com/\"}", config.getString("adapi:screensaver.content"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly one broadcast, scoped to the app's own package.
        assertEquals(1, sent.size());
        assertEquals("com.norrelio.console.action.SCREENSAVER_CHANGED", sent.get(0).getAction());
        assertEquals(app.getPackageName(), sent.get(0).getPackage());
    }
}
