/*
 * Walks the settings flow as a user would, from the password dialog to the settings page. It sets
 * the admin password through the API, starts the app's settings intent and waits for a LoginDialog
 * to be shown. It then types that password and confirms, waits until a SignageSettings activity is
 * resumed, and checks the page it loaded. Finally it reads the token from the page's JavaScript
 * bridge and reads the admin user back from the HTTP API with it.
 */
package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.norrelio.adapi.android.LoginDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collection;

/** The settings UI: MainActivity's password dialog, then the launcher page in SignageSettings. */
public class SettingsUiTest extends BootedDevice {

	/**
	 * Returns the first item that is an instance of type, or null when none is; the shown dialogs
	 * and the resumed activities are both searched with it.
	 */
	private static <T> T find(Collection<?> items, Class<T> type) {
		for (Object item : items) if (type.isInstance(item)) return type.cast(item);
		return null;
	}

	/**
	 * Null until a SignageSettings activity has reached RESUMED, which is what the wait below
	 * polls for.
	 */
	private static SignageSettings settings() {
		return find(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED), SignageSettings.class);
	}

	@Test
	public void settingsWithThePasswordOpensTheLauncherPageWhoseBridgeGivesTheToken() throws Exception {
		// The password must be set before the dialog opens, because the dialog is answered with
		// this same value.
		adapi("POST", "/v2/security/users/admin", "{\"password\":\"s3cret\"}");
		SignageServiceApp app = (SignageServiceApp) RuntimeEnvironment.getApplication();
		app.startActivity(app.getSettingsIntent());
		waitFor(() -> find(ShadowDialog.getShownDialogs(), LoginDialog.class) != null, 10000);
		Dialog dialog = find(ShadowDialog.getShownDialogs(), LoginDialog.class);
		// LoginDialog's password box (id 22) and OK button (id 33)
		((EditText) dialog.findViewById(22)).setText("s3cret");
		dialog.findViewById(33).performClick();
		waitFor(() -> settings() != null, 10000);
		WebView page = settings().findViewById(R.id.webview);
		// The page must be exactly the launcher's basic settings page on the local server.
		assertEquals("http://localhost:8080/launcher/basicsettings.html", shadowOf(page).getLastLoadedUrl());
		// The bridge is registered under the name "ia"; its access_token entry is the credential
		// the page would use.
		String token = ((SignageSettings.JsExtender) shadowOf(page).getJavascriptInterface("ia")).get("access_token");
		String admin = http("GET", "/v2/security/users/admin", null, null, token);
		// The first four characters of the response are skipped before it is parsed as JSON; a
		// password auth type shows the token was accepted for the admin's record.
		assertEquals("password", new JSONObject(admin.substring(4)).getJSONObject("auth").getString("type"));
	}
}
