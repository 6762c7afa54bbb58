/*
 * Drives the reboot schedule and the calendars through the ADAPI, then checks their effects. It
 * reads the alarm set in the shadow AlarmManager, and the player starts from the lines the device
 * prints.
 */
package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The reboot schedule and the calendars, through the ADAPI as the program joins them. */
public class ScheduleTest extends BootedDevice {

	/** The time of the reboot alarm that is set, or null. */
	private static Long rebootAlarm() {
		// Returns the trigger time of the first RTC alarm whose saved Intent has the reboot
		// action.
		for (ScheduledAlarm alarm : shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class))
				.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (SignageService.ACTION_REBOOT.equals(intent.getAction()) && alarm.type == AlarmManager.RTC) {
				return alarm.triggerAtTime;
			}
		}
		return null;
	}

	@Test
	public void rebootScheduleIsStoredAndTheAlarmSetForTheNextMatchingDay() throws Exception {
		LocalDate today = LocalDate.now();
		// The first day is sent as a lowercase three-letter abbreviation and the second as a full
		// uppercase name, so both spellings are exercised; for a Monday the days are "mon" and
		// "WEDNESDAY".
		String schedule = "{\"days\":[\"" + today.getDayOfWeek().name().substring(0, 3).toLowerCase(Locale.ROOT)
				+ "\",\"" + today.plusDays(2).getDayOfWeek() + "\"],\"time\":\"00:00\"}";
		adapi("POST", "/v2/schedule/reboot", schedule);
		// The GET answers the stored schedule unchanged.
		assertEquals("200 " + schedule, adapi("GET", "/v2/schedule/reboot", null));
		// today's midnight has passed: the day after tomorrow comes first
		long expected = today.plusDays(2).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		// The alarm is set asynchronously, so the test waits for it before reading its time.
		waitFor(() -> rebootAlarm() != null, 10000);
		// Drops the milliseconds before comparing, so 1700000000123 becomes 1700000000000.
		assertEquals(expected, rebootAlarm() / 1000 * 1000);
	}

	@Test
	public void anUnusableRebootScheduleLeavesNoAlarm() throws Exception {
		// One schedule has an unknown day and the other a time that cannot be parsed.
		for (String unusable : new String[] {"{\"days\":[\"SUN\",\"someday\"],\"time\":\"04:00\"}",
				"{\"days\":[\"SUN\"],\"time\":\"4 o'clock\"}"}) {
			// A valid schedule is set first, so an alarm exists that the unusable schedule must
			// then clear.
			adapi("POST", "/v2/schedule/reboot", "{\"days\":[\"SUN\"],\"time\":\"04:00\"}");
			waitFor(() -> rebootAlarm() != null, 10000);
			adapi("POST", "/v2/schedule/reboot", unusable);
			waitFor(() -> rebootAlarm() == null, 10000);
		}
	}

	private static String ical(long begin, long end) {
		// Times are written in UTC with a Z suffix, and lines end in CRLF as iCalendar uses.
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:lobby-1\r\n"
				+ "DTSTAMP:" + utc.format(new Date(begin)) + "\r\nDTSTART:" + utc.format(new Date(begin))
				+ "\r\nDTEND:" + utc.format(new Date(end))
				+ "\r\nDESCRIPTION:@content={\"data\":\"http://lobby.example/\"}\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
	}

	/** Whether the player started last plays the given host's content (the runner's "Device: start" lines). */
	private static boolean playing(List<String> lines, String host) {
		String last = null;
		// Only the last "Device: start" line counts, so the content started most recently decides.
		for (String line : lines) if (line.startsWith("Device: start ")) last = line;
		return last != null && last.contains("dat=http://" + host + "/");
	}

	@Test
	public void anActiveEventsContentDrivesTheSessionUntilItsCalendarIsDeleted() throws Exception {
		List<String> lines = SessionTest.printed();
		adapi("POST", "/v2/app/start", "{\"data\":\"http://start.example/\"}");
		adapi("POST", "/v2/app/switch", "{\"mode\":\"start\"}");
		waitFor(() -> playing(lines, "start.example"), 30000);
		long now = System.currentTimeMillis();
		// The event runs from an hour ago to an hour ahead, so it is active at insert time.
		JSONObject calendar = new JSONObject().put("name", "lobby").put("ical", ical(now - 3600000, now + 3600000));
		adapi("POST", "/v2/schedule/calendars/insert", calendar.toString());
		waitFor(() -> playing(lines, "lobby.example"), 30000);
		adapi("POST", "/v2/schedule/calendars/delete", "{\"name\":\"lobby\"}");
		waitFor(() -> playing(lines, "start.example"), 30000);
		// Once the calendar is deleted, the list of calendars is empty.
		assertEquals("200 []", adapi("POST", "/v2/schedule/calendars/list", "{}"));
	}
}
