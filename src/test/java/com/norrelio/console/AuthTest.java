/*
 * Checks the admin password, the OAuth2 token route and the magic token over HTTP against the
 * booted device. grant posts a password-grant form, and tokenOf extracts access_token from the
 * reply. authType reads the admin user with a given token and returns how that token
 * authenticated. magicToken sends a REQUEST_TOKEN broadcast and waits for the REPORT_TOKEN answer.
 * Tests that log in first set the admin password through adapi.
 */
package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Login, the admin's password and the magic token, through the ADAPI as the program joins them. */
public class AuthTest extends BootedDevice {
	private static final String ADMIN = "/v2/security/users/admin";

	private static String grant(String password) throws Exception {
		// The password is appended to the form as is. Test passwords therefore keep to characters
		// that form encoding leaves unchanged.
		return http("POST", "/v2/oauth2/token", "application/x-www-form-urlencoded",
				"grant_type=password&username=admin&password=" + password, null);
	}

	private static String tokenOf(String reply) throws Exception {
		// Skips the status prefix, for example "200 ", and throws if the reply has no
		// access_token.
		return new JSONObject(reply.substring(4)).getString("access_token");
	}

	private static String authType(String token) throws Exception {
		// The auth object's type shows how the token was issued: "password" after a grant, or
		// "none" for the magic token.
		return new JSONObject(http("GET", ADMIN, null, null, token).substring(4)).getJSONObject("auth").getString("type");
	}

	@Test
	public void passwordGrantGivesATokenAndRepeatedFailuresLockOut() throws Exception {
		adapi("POST", ADMIN, "{\"password\":\"s3cret\"}");
		assertEquals("password", authType(tokenOf(grant("s3cret"))));
		// Wrong attempts one to four fail with plain invalid_client. The fifth adds retry_timeout
		// 30, so lockout begins at the fifth failure in a row.
		for (int i = 1; i < 5; i++) assertEquals("400 {\"error\":\"invalid_client\"}", grant("wrong"));
		assertEquals("400 {\"error\":\"invalid_client\",\"retry_timeout\":30}", grant("wrong"));
		// locked out: the right password is refused too until the wait is over
		assertTrue(grant("s3cret").startsWith("400 {\"error\":\"invalid_client\",\"retry_timeout\":"));
	}

	@Test
	public void adminPasswordChangeTakesTheNewAndRefusesTheOld() throws Exception {
		adapi("POST", ADMIN, "{\"password\":\"first\"}");
		String token = tokenOf(grant("first"));
		// The change is sent with both a valid token and the old password. Its reply is not
		// checked; the grants that follow show the effect.
		http("POST", ADMIN, "application/json", "{\"password\":\"second\",\"oldPassword\":\"first\"}", token);
		assertEquals("password", authType(tokenOf(grant("second"))));
		// After the change, the old password fails like any other wrong one.
		assertEquals("400 {\"error\":\"invalid_client\"}", grant("first"));
	}

	/** The token that the app reports to a REQUEST_TOKEN broadcast. */
	private static String magicToken() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String[] token = new String[1];
		// Registered before the request is sent, so the REPORT_TOKEN answer cannot arrive unheard.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				token[0] = intent.getStringExtra("token");
			}
		}, new IntentFilter("norrelio.intent.action.REPORT_TOKEN"));
		app.sendBroadcast(new Intent("norrelio.intent.action.REQUEST_TOKEN"));
		// Delivery is asynchronous, so this polls until the receiver has stored a token. The
		// second argument bounds the wait.
		waitFor(() -> token[0] != null, 5000);
		return token[0];
	}

	@Test
	public void requestTokenBroadcastReportsAWorkingToken() throws Exception {
		// The magic token works on the admin route and authenticates with type none rather than
		// password.
		assertEquals("none", authType(magicToken()));
	}

	@Test
	public void aWrongOldPasswordLeavesThePasswordAsItWas() throws Exception {
		adapi("POST", ADMIN, "{\"password\":\"first\"}");
		String reply = http("POST", ADMIN, "application/json", "{\"password\":\"second\",\"oldPassword\":\"bad\"}",
				tokenOf(grant("first")));
		// A wrong old password still answers 200, with the SecurityException's class named in the
		// body.
		assertEquals("200 {\"error\":\"exception\",\"exception\":{\"className\":\"java.lang.SecurityException\"}}", reply);
		// The new password was not stored, so it fails, while the first password still grants a
		// password-type token.
		assertEquals("400 {\"error\":\"invalid_client\"}", grant("second"));
		assertEquals("password", authType(tokenOf(grant("first"))));
	}

	@Test
	public void missingUnknownAndExpiredTokensAreRefused() throws Exception {
		String magic = magicToken();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("norrelio.intent.action.EXPIRE_TOKEN")
				.putExtra("permission", SignageService.PERMISSION_CLOUD_SERVICE).putExtra("token", magic));
		// Runs pending work so that the expiry is handled before the requests below.
		Device.idle(0);
		// the only key being "error", the reply's status becomes 400 (AdapiServlet.print)
		for (String token : new String[] {null, "bogus", magic}) {
			assertEquals("400 {\"error\":\"ACCESSVIOLATION\"}", http("GET", ADMIN, null, null, token));
		}
		// These routes refuse with 403 and a quoted string in single-quote JSON, so the refusal
		// format depends on the route.
		assertEquals("403 \"{'error':'ACCESSVIOLATION'}\"", http("GET", "/v2/app/settings/list", null, null, magic));
		assertEquals("403 \"{'error':'ACCESSVIOLATION'}\"", http("POST", "/v2/android.content.pm.PackageManager/getPackageInfo",
				"application/json", "{\"packageName\":\"com.norrelio.console.general\"}", null));
	}

	@Test
	public void tokenEndpointRefusesUnknownGrantTypesAndClients() throws Exception {
		String form = "application/x-www-form-urlencoded";
		// An unknown grant_type gets unsupported_grant_type. A client_credentials request with a
		// client the server does not accept gets invalid_client, the same error as a wrong
		// password.
		assertEquals("400 {\"error\":\"unsupported_grant_type\"}", http("POST", "/v2/oauth2/token", form, "grant_type=magic", null));
		assertEquals("400 {\"error\":\"invalid_client\"}", http("POST", "/v2/oauth2/token", form,
				"grant_type=client_credentials&client_id=app&client_secret=x", null));
	}
}
