/*
 * Schedules and performs weekly reboots from a JSON schedule kept in the "adapi_servlet"
 * preferences under REBOOT_SCHEDULE, such as {"days":["MON","fri"],"time":"03:30"}. scheduleReboot
 * first cancels any existing alarm for the given PendingIntent, then sets one exact wall-clock
 * alarm at the next matching weekday and time. When that alarm's receiver calls onPendingReboot,
 * the device is rebooted after an optional 15-second wait for a local database-close request.
 * Since setExact is one-shot, each following reboot needs scheduleReboot to be called again.
 */
package com.norrelio.console;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.norrelio.admin.DeviceAdmin;
import com.norrelio.compat.os.BuildCompat;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RebootScheduler {
  private static final String TAG = "RebootScheduler";

  private static final long MINIMUM_ELAPSED_REALTIME = 10 * 60 * 1000; // 10 min
  private static final Set<String> factoryDefaults = BuildCompat.ADAPI.FACTORY_DEFAULTS;
  /**
   * Maps both full weekday names and their first three letters to Calendar day constants, for
   * example "MONDAY" and "MON" to Calendar.MONDAY; lookups uppercase the input first.
   */
  private static final HashMap<String, Integer> weekdays = new HashMap<String, Integer>();

  static {
    String[] weekdayNames = "SUNDAY,MONDAY,TUESDAY,WEDNESDAY,THURSDAY,FRIDAY,SATURDAY".split(",");

    for (String name:weekdayNames) {
      try {
        // Reads the static Calendar constant whose name matches, so no manual table of day numbers
        // is needed.
        Integer v = (Integer)Calendar.class.getField(name).get(Calendar.class);
        weekdays.put(name, v);
        weekdays.put(name.substring(0, 3), v);
      } catch (Exception ex) {
        // ignore exceptions, should not reach here
      }
    }
  }

  public static void unscheduleReboot(Context context, PendingIntent operation) {
    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    am.cancel(operation);
  }

  /**
   * Cancels before parsing so an invalid or empty schedule leaves no stale alarm behind; a missing
   * preference parses as {} and returns true with nothing scheduled.
   */
  public static boolean scheduleReboot(Context context, PendingIntent operation) {
    unscheduleReboot(context, operation);

    try {
      JSONObject schedule = new JSONObject(context
              .getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE)
              .getString("REBOOT_SCHEDULE", "{}"));
      return scheduleReboot(context, schedule, operation);
    } catch (JSONException ex) {
      Log.e(TAG, "scheduleReboot error", ex);
    }

    return false;
  }

  private static boolean scheduleReboot(
          Context context, JSONObject schedule, PendingIntent operation) {
    JSONArray daysJson = schedule.optJSONArray("days");

    // An empty days list or time is taken as "no reboot" and reported as success, not as an error.
    if (daysJson == null || daysJson.length() <= 0)
      return true;

    String time = schedule.optString("time", null);
    if (time == null || time.length() <= 0)
      return true;

    HashSet<Integer> days = new HashSet<Integer>();

    for (int i = 0; i < daysJson.length(); ++i) {
      String dow = daysJson.optString(i, "");
      // Any single unknown day name rejects the whole schedule, so no partial set of days is ever
      // used.
      Integer day = weekdays.get(dow.toUpperCase());
      if (day == null) {
        Log.e(TAG, "scheduleReboot: invalid days["+i+"] = "+dow);
        return false;
      }
      days.add(day);
    }

    int hour = 0, minute = 0, second = 0;

    try {
      // "03:30" gives hour 3, minute 30, second 0; "3" alone has no hms[1], throws, and is
      // rejected; parts are not range-checked here.
      String[] hms = time.split(":", 3);
      hour = Integer.parseInt(hms[0], 10);
      minute = Integer.parseInt(hms[1], 10);
      second = hms.length < 3 ? 0 : Integer.parseInt(hms[2], 10);
    } catch (Exception ex) {
      Log.e(TAG, "scheduleReboot: invalid time = "+time);
      return false;
    }

    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, hour);
    c.set(Calendar.MINUTE, minute);
    c.set(Calendar.SECOND, second);

    // If today's time has already passed (or is now), the search starts tomorrow: at Wednesday
    // 04:00 with time 03:30 and days MON, it starts Thursday and advances four more days to
    // Monday.
    if (c.getTimeInMillis() <= System.currentTimeMillis()) {
      c.add(Calendar.DATE, 1);
    }

    for (int i = 0; i < 7; ++i) {
      int dow = c.get(Calendar.DAY_OF_WEEK);
      if (days.contains(dow)) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.setExact(AlarmManager.RTC, c.getTimeInMillis(), operation);
        Log.i(TAG, "schedule reboot at "+
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(c.getTime()));
        return true;
      }

      c.add(Calendar.DATE, 1);
    }

    Log.e(TAG, "scheduleReboot: cannot match day of week");

    return false;
  }

  /**
   * Returns false without rebooting when uptime is under ten minutes, so an alarm that fires
   * shortly after a boot does not cause another reboot.
   */
  public static boolean onPendingReboot(Context context) {
    // ignore the alarm if the device has not been up for the minimum time since boot
    if (SystemClock.elapsedRealtime() < MINIMUM_ELAPSED_REALTIME) {
      return false;
    }

    // Close and wait for complete all Scala database files accesses then reboot device.
    long delay = 0;

    // Only when the factory-default set contains this entry does it ask the local service to close
    // databases and wait 15 seconds; otherwise the reboot is posted with zero delay.
    if (factoryDefaults.contains("Scala")) {
      // Close all database
      new ScalaCloseDBTask().execute();
      delay = 15000;  // wait 15 seconds then reboot device
    }

    final DeviceAdmin deviceAdmin = new DeviceAdmin(context);
    // use a post delayed handler to reboot device later.
    Handler handler = new Handler();
    handler.postDelayed(new Runnable()
    {
      public void run()
      {
        deviceAdmin.reboot();
      }
    }, delay);

    return true;
  }

  private static class ScalaCloseDBTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      try {
        URL url = new URL("http://localhost:9090/close_all_db");
        // Bypasses any configured proxy so the request reaches the local port directly; only the
        // response code is read and logged, and failures are logged without retry.
        HttpURLConnection con = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        int responseCode = con.getResponseCode();
        con.disconnect();
        Log.d(TAG, "Response Code : " + responseCode);
      } catch (Exception ex) {
        Log.e(TAG, "HttpGet exception: " + ex + " " + ex.getMessage());
      }

      return null;
    }

    protected void onPostExecute(Long result) {
    }
  }
}
