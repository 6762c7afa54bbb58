package com.norrelio.console;

import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The session's screensaver, dreamed by the device once the screen-off timeout passes. */
public class ScreensaverTest extends BootedDevice {

	/** A QR code screensaver: the dream's web view loads the QR code page with the content's data. */
	@Test
	public void qrCodeScreensaverDreamsTheQrCodePageOfItsData() throws Exception {
		List<String> lines = SessionTest.printed();
		adapi("POST", "/v2/app/start", "{\"data\":\"http://lobby.example/\",\"screensaver\":{\"data\":\"Lobby 7\",\"type\":\"qrcode\"}}");
		adapi("POST", "/v2/app/switch", "{\"mode\":\"start\"}");
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1000);
		waitFor(() -> lines.contains("Device: web view WebApp id/screensaver_webapp loads "
				+ "file:///android_asset/qrcode/qrcode.html?content=Lobby%207"), 30000);
	}
}
