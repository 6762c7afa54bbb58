/*
 * An Android bound service that stores calendars in a Room database and exposes list, query,
 * insert, update and delete through an ICalendarManager binder. A background refresh thread parses
 * each stored iCalendar with biweekly and expands its events into concrete instances for a rolling
 * seven-day window, called a snapshot. When no snapshot needs work, the thread collects the
 * instances active now, publishes them as a JSON array to registered callbacks and sleeps until
 * the next begin, end or expiry. Binder writes and clock or time zone broadcasts close a ready
 * condition and wake the thread. Fields shared across threads are guarded by mLock.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.room.Room;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.io.TimezoneAssignment;
import biweekly.io.TimezoneInfo;
import biweekly.parameter.Range;
import biweekly.property.Description;
import biweekly.property.Priority;
import biweekly.property.RecurrenceDates;
import biweekly.property.RecurrenceId;
import biweekly.util.Duration;
import biweekly.util.ICalDate;
import biweekly.util.ICalDateFormat;
import biweekly.util.Period;
import biweekly.util.com.google.ical.compat.javautil.DateIterator;

import com.norrelio.adapi.ICalendarManager;
import com.norrelio.adapi.IGeneralCallback;
import com.norrelio.android.IntentUtil;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.util.JsonStringFunction;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CalendarManagerService
extends Service {
    private static final String TAG = "CalendarManagerService";
    private static final boolean DEBUG = true;
    private static final boolean VERBOSE = false;

    // converts recurrence periods into recurrence dates before iterating the recurrences
    private static final boolean ENABLE_RECURRENCE_PERIODS_TO_DATES_WORKAROUND = true;

    /**
     * Longest time getActiveEvents blocks waiting for a fresh list; also reused as the shortest
     * refresh sleep and as the pause after a burst of snapshots.
     */
    private static final long GET_ACTIVE_EVENTS_DEFAULT_TIMEOUT = 5000L;
    private static final long SNAPSHOT_DURATION_DAYS = 7;
    /**
     * 7 * 86,400,000 = 604,800,000 ms: each snapshot covers instances from now until seven days
     * later.
     */
    private static final long SNAPSHOT_DURATION = SNAPSHOT_DURATION_DAYS * DateUtils.DAY_IN_MILLIS;
    /**
     * One day of lead time: snapshots are requested for the window now..now+1 day, and the thread
     * wakes one day before the earliest snapshot expiry.
     */
    private static final long TAKE_SNAPSHOT_BEFORE_EXPIRATION = 1 * DateUtils.DAY_IN_MILLIS;
    /**
     * Computed sleeps are clamped into 5 s .. 1 h, so a delay of 200 ms becomes 5000 ms and one of
     * three hours becomes one hour.
     */
    private static final long REFRESH_THREAD_MIN_DELAY_MILLIS = GET_ACTIVE_EVENTS_DEFAULT_TIMEOUT;
    private static final long REFRESH_THREAD_MAX_DELAY_MILLIS = 1 * DateUtils.HOUR_IN_MILLIS;
    private static final long REFRESH_THREAD_JOIN_TIMEOUT_MILLIS = 30000L;

    /**
     * At most four stale snapshots are fetched per pass; the outer loop fetches more on the next
     * pass.
     */
    private static final int LIST_DATA_SNAPSHOT_NOT_IN_RANGE_LIMIT = 4;
    /**
     * After eight snapshots taken without an idle pass, the thread pauses before the next one.
     */
    private static final int MAX_SNAPSHOTS_IN_A_ROW = 8;   // maximum number of snapshots to update in a row
    private static final int MAX_ACTIVE_EVENTS = 64;
    /**
     * While false, callbacks run synchronously on the refresh thread while mLock is held, rather
     * than being posted to mHandler.
     */
    private static final boolean NOTIFY_ACTIVE_EVENTS_CHANGE_IN_HANDLER = false;

    private static final Pattern INLINE_DESCRIPTION_CONTENT_PATTERN =
            Pattern.compile("(?<=^@content=)\\{.*", Pattern.DOTALL | Pattern.MULTILINE);
    private static final Pattern INLINE_DESCRIPTION_TASK_PATTERN =
            Pattern.compile("(?<=^@task=)\\{.*", Pattern.DOTALL | Pattern.MULTILINE);

    /**
     * Guards the quit flag, data count, active event array and time zone sequence id, and is the
     * monitor the refresh thread waits on; notify() on it wakes that wait early.
     */
    private final Object mLock = new Object();
    private BroadcastReceiver mBroadcastReceiver;
    private CalendarDatabase mCalendarDatabase;
    private CalendarAccess mCalendarAccess;
    private Thread mRefreshThread;
    private boolean mRefreshThreadQuit;
    private Handler mHandler;
    /**
     * Closed whenever data or the clock changes and opened by setActiveEvents or onDestroy, so
     * getActiveEvents waits for a recomputed list instead of returning one computed before the
     * change.
     */
    private ConditionVariable mActiveEventsReady;
    /**
     * Format with two %s slots, filled with the URI-encoded calendar name and event id.
     */
    private String mCalendarEventReferenceFormat;
    /**
     * Stays -1 until the refresh thread's first pass counts the stored data.
     */
    private int mDataCount;
    private JSONArray mActiveEvents;
    private HashSet<IGeneralCallback> mActiveEventsChangeCallbacks;
    /**
     * Bumped on each time zone broadcast; the thread and takeSnapshot keep their own copy and
     * compare it to detect a zone change.
     */
    private long mDefaultTimeZoneSequenceId;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // If opening fails, the error is only logged and mCalendarAccess stays null.
            mCalendarDatabase = Room.databaseBuilder(this, CalendarDatabase.class, "Calendar").build();
            mCalendarAccess = mCalendarDatabase.getCalendarAccess();
        } catch (Exception e) {
            Log.e(TAG, "database open: " + e);
        }
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A zone change bumps the sequence id so the thread re-reads the default zone and
                // expires zone-dependent snapshots. A clock change only invalidates. Any other
                // action returns before invalidating.
                switch (intent.getAction()) {
                    case Intent.ACTION_TIMEZONE_CHANGED:
                        synchronized (mLock) {
                            ++mDefaultTimeZoneSequenceId;
                        }
                        break;

                    case Intent.ACTION_TIME_CHANGED:
                        break;
                    
                    default:
                        return;
                }
                invalidateActiveEvents();
            }
        };
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        broadcastFilter.addAction(Intent.ACTION_TIME_CHANGED);
        registerReceiver(mBroadcastReceiver, broadcastFilter);
        mHandler = new Handler();

        mCalendarEventReferenceFormat = BuildCompat.ADAPI.getUriFor(this, "schedule/calendars#%s?event=%s");
        // All shared state is set before start(), because the thread reads it at once.
        mRefreshThreadQuit = false;
        mDataCount = -1;
        mActiveEventsReady = new ConditionVariable(false);
        mActiveEvents = new JSONArray();
        mActiveEventsChangeCallbacks = new HashSet<>();
        mDefaultTimeZoneSequenceId = 0L;
        mRefreshThread = new Thread(this::refreshThreadProc, "CalendarManagerService");
        mRefreshThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The service runs while bound; once the system kills it, a start request is not
        // redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            // ok
        }
        // Set the quit flag, open the condition so blocked getActiveEvents callers return, and
        // wake the thread from its wait so it sees the flag.
        synchronized (mLock) {
            mRefreshThreadQuit = true;
            mActiveEventsReady.open();
            mLock.notify();
        }
        try {
            // Bounded join; the database is closed after it returns, whether or not the thread has
            // ended.
            mRefreshThread.join(REFRESH_THREAD_JOIN_TIMEOUT_MILLIS);
        } catch (Exception e) {
            // ok
        }
        try {
            mCalendarDatabase.close();
        } catch (Exception e) {
            Log.e(TAG, "database close: " + e);
        }
        mRefreshThread = null;
        mBroadcastReceiver = null;
        mCalendarAccess = null;
        mCalendarDatabase = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Each one-argument method delegates to its two-argument form with unrestricted set to false.
     */
    private final ICalendarManager.Stub mBinder = new ICalendarManager.Stub() {
        @Override
        public String list(final String arg) {
            return list2(arg, false);
        }

        @Override
        public String query(final String arg) {
            return query2(arg, false);
        }

        @Override
        public String insert(final String arg) {
            return insert2(arg, false);
        }

        @Override
        public String update(final String arg) {
            return update2(arg, false);
        }

        @Override
        public String delete(final String arg) {
            return delete2(arg, false);
        }

        @Override
        public String list2(final String arg, final boolean unrestricted) {
            // The cast chooses the JsonStringFunction overload whose function takes the parsed
            // argument plus the Boolean flag, so the access method is exposed as string in and
            // string out.
            return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObjectEx<Boolean>) CalendarManagerService.this.mCalendarAccess::list)
                    .apply(arg, unrestricted);
        }

        @Override
        public String query2(final String arg, final boolean unrestricted) {
            return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObjectEx<Boolean>) CalendarManagerService.this.mCalendarAccess::query)
                    .apply(arg, unrestricted);
        }

        @Override
        public String insert2(final String arg, final boolean unrestricted) {
            // Invalidation runs in finally, so every write attempt, including a failing one,
            // triggers a recompute of active events.
            try {
                return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObjectEx<Boolean>) CalendarManagerService.this.mCalendarAccess::insert)
                        .apply(arg, unrestricted);
            } finally {
                invalidateActiveEvents();
            }
        }

        @Override
        public String update2(final String arg, final boolean unrestricted) {
            try {
                return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObjectEx<Boolean>) CalendarManagerService.this.mCalendarAccess::update)
                        .apply(arg, unrestricted);
            } finally {
                invalidateActiveEvents();
            }
        }

        @Override
        public String delete2(final String arg, final boolean unrestricted) {
            try {
                return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObjectEx<Boolean>) CalendarManagerService.this.mCalendarAccess::delete)
                        .apply(arg, unrestricted);
            } finally {
                invalidateActiveEvents();
            }
        }

        @Override
        public int getDataCount() {
            return CalendarManagerService.this.getDataCount();
        }

        @Override
        public String getActiveEvents() {
            // May block for up to the default timeout while the refresh thread recomputes.
            return JsonStringFunction.create(() -> CalendarManagerService.this.getActiveEvents()).get();
        }

        @Override
        public void addActiveEventsChangeCallback(final IGeneralCallback callback) {
            CalendarManagerService.this.addActiveEventsChangeCallback(callback);
        }

        @Override
        public void removeActiveEventsChangeCallback(final IGeneralCallback callback) {
            CalendarManagerService.this.removeActiveEventsChangeCallback(callback);
        }

        @Override
        public int getRemoteVersion() {
            return 20200903;
        }
    };

    /**
     * Closing the condition makes later getActiveEvents calls wait for the next publish. No wakeup
     * is lost: the thread holds mLock from refreshActiveEvents until its wait, and a notify sent
     * during a snapshot pass is not needed because the loop recomputes before waiting again. After
     * quit it returns at once, so the condition stays open.
     */
    private void invalidateActiveEvents() {
        synchronized (mLock) {
            if (mRefreshThreadQuit)
                return;
            mActiveEventsReady.close();
            mLock.notify();
        }
    }

    private void refreshThreadProc() {
        Log.d(TAG, "refresh thread started");
        // Counts snapshots taken since the last idle pass or pause, and drives the burst limit.
        int totalCount = 0;
        // The -1 and null values force the default zone to be read on the first pass.
        long currentTimeZoneSequenceId = -1;
        TimeZone currentTimeZone = null;
        for (;;) {
            final Date now;
            final Date range;
            final Date snapshotEnd;
            try {
                final CalendarData[] dataSnapshotList;
                synchronized (mLock) {
                    if (mRefreshThreadQuit) {
                        Log.d(TAG, "refresh thread stopped");
                        return;
                    }
                    mDataCount = mCalendarAccess.countData();

                    // On the first pass or after a zone broadcast, snapshots recorded under a
                    // different zone id are expired, so the events that followed the old default
                    // zone are expanded again.
                    if (currentTimeZone == null || currentTimeZoneSequenceId != mDefaultTimeZoneSequenceId) {
                        currentTimeZone = TimeZone.getDefault();
                        currentTimeZoneSequenceId = mDefaultTimeZoneSequenceId;
                        mCalendarAccess.expireTimeZoneMismatchedDataSnapshot(currentTimeZone.getID());
                        Log.d(TAG, "update default time zone");
                    }

                    long now_millis = System.currentTimeMillis();
                    // Snapshots are requested against the window now..now+1 day; each new snapshot
                    // covers now..now+7 days.
                    long range_millis = now_millis + TAKE_SNAPSHOT_BEFORE_EXPIRATION;
                    now = new Date(now_millis);
                    range = new Date(range_millis);
                    snapshotEnd = new Date(now_millis + SNAPSHOT_DURATION);
                    dataSnapshotList = mCalendarAccess.listDataSnapshotNotInRange(now, range, LIST_DATA_SNAPSHOT_NOT_IN_RANGE_LIMIT);
                    // No snapshot needs work, so publish active events and sleep until the next
                    // change. For example, a return of now+90 s sleeps 90,000 ms; Long.MAX_VALUE
                    // (nothing pending) clamps to one hour; a return of 0 gives a negative delay
                    // that clamps to 5 s.
                    if (dataSnapshotList.length == 0) {
                        long refreshDelay = refreshActiveEvents(now_millis) - now_millis;
                        refreshDelay = Math.max(REFRESH_THREAD_MIN_DELAY_MILLIS, refreshDelay);
                        refreshDelay = Math.min(REFRESH_THREAD_MAX_DELAY_MILLIS, refreshDelay);
                        mLock.wait(refreshDelay);
                        totalCount = 0;
                        continue;
                    }
                }

                // Snapshots are taken outside mLock, so binder calls and broadcasts are not
                // blocked during parsing.
                for (CalendarData dataSnapshot : dataSnapshotList) {
                    // The ninth snapshot in a row first waits up to 5 s, which an invalidation can
                    // cut short, and then restarts the count.
                    if (totalCount < MAX_SNAPSHOTS_IN_A_ROW) {
                        ++totalCount;
                    }
                    else synchronized (mLock) {
                        // hold a while before the next snapshot
                        mLock.wait(REFRESH_THREAD_MIN_DELAY_MILLIS);
                        totalCount = 0;
                    }//sync
                    // Stops partway through the list once the service is destroyed; the loop top
                    // then returns.
                    if (mRefreshThreadQuit) {
                        break;
                    }
                    takeSnapshot(dataSnapshot, now, snapshotEnd);
                }//for(dataSnapshot)
            } catch (Exception e) {
                // Any failure is logged and the loop continues with the next pass.
                Log.e(TAG, "exception occurred in refresh thread", e);
            }
        }//for(;;)
    }

    /**
     * Called with mLock held. Publishes the instances active at now_millis and returns the
     * earliest time the list or the snapshots may next change: the soonest end of an active
     * instance, the next instance begin, or one day before the earliest snapshot expiry.
     */
    private long refreshActiveEvents(long now_millis) throws Exception {
        long updateRefreshTime = Long.MAX_VALUE;

        final Date now = new Date(now_millis);
        final JSONArray activeEvents = new JSONArray();

        // At most 64 active instances are considered.
        for (CalendarEventInstance instance : mCalendarAccess.queryActiveEventInstances(now, MAX_ACTIVE_EVENTS)) {
            // check calendar data existance
            CalendarSummary calendar = mCalendarAccess.querySummaryById(instance.dataId);
            // Both early returns give 0 without publishing, so the caller's clamp retries in 5 s
            // once the stale instances or snapshot have been handled.
            if (calendar == null) {
                Log.d(TAG, "calendar of active event has been deleted");
                mCalendarAccess.deleteEventInstanceByDataId(instance.dataId);
                return 0;
            }
            // The instance was built from an older version of its calendar; expiring the snapshot
            // makes the next pass rebuild it.
            if (calendar.sequenceId != instance.dataSequenceId) {
                Log.d(TAG, "calendar of active event has been changed");
                mCalendarAccess.expireDataSnapshot(instance.dataId);
                return 0;
            }

            final String ref;
            // For restricted names the reference is built from the calendar's sync "ref" URI. Its
            // fragment is read as a relative URI, the event id is appended as an "event" query
            // parameter, and the result is put back as the fragment: fragment "cal/a" with event
            // "E1" becomes "cal/a?event=E1".
            if (CalendarData.isNameRestricted(calendar.name)) {
                final Uri calendarRef = (calendar.syncData == null ? Uri.EMPTY : Uri.parse(calendar.syncData.optString("ref")));
                final String relativeRef = calendarRef.getEncodedFragment();
                final Uri relativeRefUri = (relativeRef == null ? Uri.EMPTY : Uri.parse(relativeRef));
                final String absoluteRef = relativeRefUri.buildUpon().appendQueryParameter("event", instance.eventId).build().toString();
                ref = calendarRef.buildUpon().encodedFragment(absoluteRef).build().toString();
            }
            else {
                ref = String.format(mCalendarEventReferenceFormat, Uri.encode(calendar.name), Uri.encode(instance.eventId));
            }

            // putOpt skips null values, so absent fields are omitted. Content and task fall back
            // to the calendar's event defaults when the instance has none.
            activeEvents.put(
                        new JSONObject()
                                .putOpt("id", instance.eventId)
                                .putOpt("begin", instance.begin)
                                .putOpt("end", instance.end)
                                .putOpt("priority", instance.priority)
                                .putOpt("content", instance.content != null ? instance.content : (calendar.event != null ? calendar.event.defaultContent : null))
                                .putOpt("task", instance.task != null ? instance.task : (calendar.event != null ? calendar.event.defaultTask : null))
                                .putOpt("calendar",
                                        new JSONObject()
                                                .putOpt("name", calendar.name)
                                                .putOpt("sequenceId", calendar.sequenceId)
                                )
                                .putOpt("ref", ref)
            );

            if (instance.end != null) {
                updateRefreshTime = Math.min(updateRefreshTime, instance.end.getTime());
            }
        }

        // Published before the wake time is computed, which also opens the ready condition.
        setActiveEvents(activeEvents);

        Date EventInstanceBegin = mCalendarAccess.querySubsequentEventInstanceBeginTime(now);
        if (EventInstanceBegin != null) {
            updateRefreshTime = Math.min(updateRefreshTime, EventInstanceBegin.getTime());
        }

        Date dataSnapshotExpiration = mCalendarAccess.queryDataSnapshotExpirationTime();
        if (dataSnapshotExpiration != null) {
            // If the earliest expiry is already less than a day away, this time is in the past and
            // the caller clamps the sleep to 5 s.
            updateRefreshTime = Math.min(updateRefreshTime, dataSnapshotExpiration.getTime() - TAKE_SNAPSHOT_BEFORE_EXPIRATION);
        }

        return updateRefreshTime;
    }

    private Reader openReader(String arg) throws FileNotFoundException {
        if (arg.startsWith("content://")) {
            return new InputStreamReader(getContentResolver().openInputStream(Uri.parse(arg)), StandardCharsets.UTF_8);
        }
        else {
            return new StringReader(arg);
        }
    }

    /**
     * Rebuilds all instances of one calendar for begin..end, then records the snapshot's range,
     * sequence id and zone dependence in finally.
     */
    private void takeSnapshot(CalendarData dataSnapshot, Date begin, Date end) {
        long currentTimeZoneSequenceId;
        TimeZone currentTimeZone;
        // The zone and its sequence id are captured together; finally compares the id again to
        // tell whether the zone changed mid-snapshot.
        synchronized (mLock) {
            currentTimeZone = TimeZone.getDefault();
            currentTimeZoneSequenceId = mDefaultTimeZoneSequenceId;
        }

        boolean calendarHasDefaultTimeZone = false;
        try {
            // Existing instances are removed first, so the rebuild starts empty. The finally block
            // still records the snapshot when parsing throws, or when the ical text is null or
            // empty.
            mCalendarAccess.expireDataSnapshot(dataSnapshot.id);
            mCalendarAccess.deleteEventInstanceByDataId(dataSnapshot.id);

            if (dataSnapshot.ical != null && !dataSnapshot.ical.isEmpty()) {
                try (Reader reader = new BufferedReader(openReader(dataSnapshot.ical))) {
                    // Only the first calendar in the stream is expanded.
                    ICalendar ical = Biweekly.parse(reader).first();
                    TimezoneInfo tzInfo = ical.getTimezoneInfo();
                    final int priorityRangeFrom = CalendarData.PRIORITY_MIN;
                    final int priorityRangeTo = CalendarData.PRIORITY_MAX;
                    // The fallback priority is 5; a calendar default outside the
                    // PRIORITY_MIN..PRIORITY_MAX range is also replaced by 5.
                    int defaultPriority = 5;    // normal
                    if (dataSnapshot.event != null && dataSnapshot.event.defaultPriority != null) {
                        defaultPriority = dataSnapshot.event.defaultPriority;
                        if (defaultPriority < priorityRangeFrom || priorityRangeTo < defaultPriority) {
                            defaultPriority = 5;
                        }
                    }
                    for (VEvent ev : ical.getEvents()) {
                        final String id = ev.getUid().getValue();
                        // Events without DTSTART produce no instances.
                        if (ev.getDateStart() == null) {
                            continue;
                        }
                        ICalDate startICalDate = ev.getDateStart().getValue();
                        // The event's start zone comes from the calendar's time zone definitions.
                        // Floating or unknown starts use the current default and mark the snapshot
                        // as zone dependent, so it is stored with that zone id and expired when
                        // the zone changes.
                        TimezoneAssignment tz = tzInfo == null ? null : tzInfo.getTimezone(ev.getDateStart());
                        TimeZone startTimeZone = currentTimeZone;
                        Duration duration = null;
                        TimeZone durationTimeZone;
                        if (tz != null && tz.getTimeZone() != null) {
                            startTimeZone = tz.getTimeZone();
                        }
                        else {
                            // events without a known time zone follow the default time zone
                            calendarHasDefaultTimeZone = true;
                        }
                        // null duration time zone means the duration is added as plain milliseconds
                        if (ev.getDateEnd() != null) {
                            // DTEND gives an exact difference added as milliseconds. DURATION is
                            // added by calendar fields in the start zone, so a one-day duration
                            // keeps wall-clock time across a DST shift. A timed start with neither
                            // lasts zero; an all-day start lasts one calendar day.
                            duration = Duration.diff(startICalDate, ev.getDateEnd().getValue());
                            durationTimeZone = null;
                        }
                        else if (ev.getDuration() != null) {
                            duration = ev.getDuration().getValue();
                            durationTimeZone = startTimeZone;
                        }
                        else if (startICalDate.hasTime()) {
                            duration = Duration.fromMillis(0);
                            durationTimeZone = null;
                        }
                        else {
                            duration = new Duration.Builder().days(1).build();
                            durationTimeZone = startTimeZone;
                        }
                        JSONObject content = null;
                        JSONObject task = null;
                        Description description = ev.getDescription();
                        if (description != null) {
                            String descriptionText = description.getValue();
                            content = getContentFromDescription(descriptionText);
                            task = getTaskFromDescription(descriptionText);
                        }
                        // An event priority outside the allowed range falls back to the calendar
                        // default.
                        int priority = defaultPriority;
                        final Priority calendarPriority = ev.getPriority();
                        if (calendarPriority != null) {
                            priority = calendarPriority.getValue();
                            if (priority < priorityRangeFrom || priorityRangeTo < priority) {
                                priority = defaultPriority;
                            }
                        }

                        {
                            // An override removes instances already inserted for the same uid at
                            // that start, or at that start and later for THISANDFUTURE, before its
                            // own instances are added.
                            final RecurrenceId recurrenceId = ev.getRecurrenceId();
                            if (recurrenceId != null) {
                                final Date startDateTimeUtc = recurrenceId.getValue();
                                if (recurrenceId.getRange() == Range.THIS_AND_FUTURE) {
                                    mCalendarAccess.deleteThisAndFutureEventInstance(dataSnapshot.id, id, startDateTimeUtc);
                                }
                                else {
                                    mCalendarAccess.deleteThisEventInstance(dataSnapshot.id, id, startDateTimeUtc);
                                }
                            }
                        }

                        // RecurrenceDates
                        Map<Date,Date> rDateEndMap = new HashMap<>();
                        // Iteration starts one duration before begin, so occurrences that started
                        // earlier but are still running are kept. With a 2 h duration and begin at
                        // 10:00, iteration starts at 08:00 and an occurrence from 09:00 to 11:00
                        // is included.
                        Date firstRecurrenceBegin = subtractDurationFromDate(durationTimeZone, duration, begin);
                        for (RecurrenceDates rDate : ev.getRecurrenceDates()) {
                            List<Period> periodList = rDate.getPeriods();
                            List<ICalDate> dateList = rDate.getDates();
                            // Each RDATE period is turned into a plain date plus an entry in
                            // rDateEndMap holding its own end, and the period list is cleared, so
                            // the iterator sees dates only. Periods starting after end or ending
                            // before begin are dropped.
                            if (ENABLE_RECURRENCE_PERIODS_TO_DATES_WORKAROUND) {
                                for (Period period : periodList) {
                                    ICalDate rBegin = period.getStartDate();
                                    if (rBegin.after(end)) {
                                        continue;
                                    }
                                    Date rEnd = null;
                                    if (period.getDuration() != null) {
                                        // The period's duration uses the event's duration zone,
                                        // which is null when DTEND was given, making it a plain
                                        // millisecond addition.
                                        rEnd = addDurationToDate(durationTimeZone, period.getDuration(), rBegin);
                                    }
                                    else if (period.getEndDate() != null) {
                                        rEnd = period.getEndDate();
                                    }
                                    else {
                                        rEnd = rBegin;
                                    }
                                    if (rEnd.before(rBegin) || rEnd.before(begin)) {
                                        continue;
                                    }
                                    dateList.add(rBegin);
                                    rDateEndMap.put(rBegin, rEnd);
                                    // Lowers the iteration start to the earliest kept period, so
                                    // advanceTo cannot skip that period.
                                    if (rBegin.before(firstRecurrenceBegin)) {
                                        firstRecurrenceBegin = rBegin;
                                    }
                                }
                                periodList.clear();
                            }
                        }

                        // Occurrences are generated in the event's start zone; advanceTo skips
                        // those before the computed first start.
                        DateIterator recurrenceIterator = ev.getDateIterator(startTimeZone);
                        if (recurrenceIterator.hasNext()) {
                            recurrenceIterator.advanceTo(firstRecurrenceBegin);
                        }
                        while (recurrenceIterator.hasNext()) {
                            Date rBegin = recurrenceIterator.next();
                            // Occurrences arrive in ascending order, so the first one past end
                            // stops the event.
                            if (rBegin.after(end)) {
                                break;
                            }
                            Date rEnd;
                            // Occurrences from RDATE periods keep their own end; all others use
                            // the event duration.
                            if (rDateEndMap.containsKey(rBegin)) {
                                rEnd = rDateEndMap.get(rBegin);
                            }
                            else rEnd = addDurationToDate(durationTimeZone, duration, rBegin);
                            // Drops occurrences with a negative length and those that ended before
                            // the window begins.
                            if (rEnd.before(rBegin) || rEnd.before(begin)) {
                                continue;
                            }
                            mCalendarAccess.insertEventInstance(
                                    new CalendarEventInstance(
                                            dataSnapshot,
                                            id,
                                            rBegin,
                                            rEnd,
                                            content,
                                            task,
                                            priority
                                    )
                            );
                        }//while(recurrence)
                    }//for(event)
                }//try(reader)
            }
        }//try(snapshot)
        catch (Exception e) {
            // The log names the calendar and the window in UTC basic form.
            Log.e(TAG, String.format("exception occurred when taking snapshot of %s within time range from %s to %s"
                    , dataSnapshot.name
                    , asUtcTimeBasic(begin)
                    , asUtcTimeBasic(end)
            ), e);
        }
        finally {
            synchronized (mLock) {
                // If the zone changed meanwhile, nothing is recorded; the snapshot stays expired
                // and is taken again under the new zone.
                if (currentTimeZoneSequenceId != mDefaultTimeZoneSequenceId) {
                    Log.w(TAG, "default time zone changed when taking snapshot");
                    return;
                }
            }

            // A zone id is stored only when some event followed the default zone, so only those
            // snapshots are expired on a zone change.
            String timeZone = calendarHasDefaultTimeZone ? currentTimeZone.getID() : null;
            mCalendarAccess.updateDataSnapshot(dataSnapshot.id, dataSnapshot.sequenceId, begin, end, calendarHasDefaultTimeZone, timeZone);
        }
    }

    /**
     * The string forms are compared so callbacks fire only on a real change. The condition is
     * opened either way, so waiting getActiveEvents callers return even when nothing changed.
     */
    private void setActiveEvents(JSONArray activeEvents) {
        synchronized (mLock) {
            final String thisActiveEventsStr = String.valueOf(activeEvents);
            if (!thisActiveEventsStr.equals(String.valueOf(mActiveEvents))) {
                mActiveEvents = activeEvents;
                if (DEBUG) Log.d(TAG, "ACTIVE EVENTS CHANGED: " + thisActiveEventsStr);

                if (NOTIFY_ACTIVE_EVENTS_CHANGE_IN_HANDLER) {
                    mHandler.post(() -> notifyActiveEventsChange(thisActiveEventsStr));
                }
                else {
                    notifyActiveEventsChange(thisActiveEventsStr);
                }
            }


            mActiveEventsReady.open();
        }
    }

    /**
     * Callbacks are invoked on a copy of the set, so removing one during the loop is allowed. A
     * callback that throws is removed only when its binder is no longer alive. The do-while(false)
     * body runs once.
     */
    private void notifyActiveEventsChange(final String activeEventsStr) {
        do {
            final IGeneralCallback[] callbacks;
            synchronized (mActiveEventsChangeCallbacks) {
                callbacks = mActiveEventsChangeCallbacks.toArray(new IGeneralCallback[0]);
            }//synchronized
            for (final IGeneralCallback observer : callbacks) {
                try {
                    observer.onCallback(activeEventsStr);
                }
                catch (final Exception e) {
                    if (!observer.asBinder().isBinderAlive()) {
                        removeActiveEventsChangeCallback(observer);
                    }
                }
            }
        } while(false);
    }

    /**
     * Returns -1 before the refresh thread's first count.
     */
    private int getDataCount() {
        synchronized (mLock) {
            return mDataCount;
        }
    }

    private JSONArray getActiveEvents() {
        // After the timeout, the last published array is returned even if a recompute is still
        // pending.
        mActiveEventsReady.block(Math.max(1, GET_ACTIVE_EVENTS_DEFAULT_TIMEOUT));
        synchronized (mLock) {
            return mActiveEvents;
        }
    }

    /**
     * A HashSet keeps one entry for callbacks that are equal.
     */
    private void addActiveEventsChangeCallback(IGeneralCallback cb) {
        synchronized (mActiveEventsChangeCallbacks) {
            mActiveEventsChangeCallbacks.add(cb);
        }
    }

    private void removeActiveEventsChangeCallback(IGeneralCallback cb) {
        synchronized (mActiveEventsChangeCallbacks) {
            mActiveEventsChangeCallbacks.remove(cb);
        }
    }

    /**
     * The duration's own sign is folded into the direction, so subtracting a negative duration
     * adds it. With a zone, weeks, days, hours, minutes and seconds are added as calendar fields
     * in that order; without one, toMillis is applied directly. For PT1H30M with reverse set,
     * 5,400,000 ms is subtracted.
     */
    private static Date addDurationToDate(TimeZone timeZone, Duration duration, Date date, boolean reverse) {
        reverse ^= duration.isPrior();
        int sign = reverse ? -1 : 1;
        final Date resultDate;
        if (timeZone != null) {
            final Calendar calendar = Calendar.getInstance(timeZone);
            calendar.setTime(date);
            if (duration.getWeeks() != null) {
                calendar.add(Calendar.DATE, duration.getWeeks() * 7 * sign);
            }
            if (duration.getDays() != null) {
                calendar.add(Calendar.DATE, duration.getDays() * sign);
            }
            if (duration.getHours() != null) {
                calendar.add(Calendar.HOUR_OF_DAY, duration.getHours() * sign);
            }
            if (duration.getMinutes() != null) {
                calendar.add(Calendar.MINUTE, duration.getMinutes() * sign);
            }
            if (duration.getSeconds() != null) {
                calendar.add(Calendar.SECOND, duration.getSeconds() * sign);
            }
            resultDate = calendar.getTime();
        }
        else {
            long millis;
            millis = duration.toMillis() * sign;
            resultDate = new Date(date.getTime() + millis);
        }
        return resultDate;
    }

    private static Date addDurationToDate(TimeZone timeZone, Duration duration, Date date) {
        return addDurationToDate(timeZone, duration, date, false);
    }

    private static Date subtractDurationFromDate(TimeZone timeZone, Duration duration, Date date) {
        return addDurationToDate(timeZone, duration, date, true);
    }

    /**
     * Returns null when the pattern does not match. Malformed JSON throws JSONException, and a
     * value that is not an object throws ClassCastException; both callers catch these and return
     * null.
     */
    private static JSONObject matchJsonObject(Pattern pattern, String text) throws JSONException {
        Matcher matcher = pattern.matcher(text);
        JSONObject json = null;
        if (matcher.find()) {
            String jsonStr = matcher.group();
            json = (JSONObject) new JSONTokener(jsonStr).nextValue();
        }
        return json;
    }

    private static JSONObject getContentFromDescription(String description) {
        try {
            // The matched content object is passed through IntentUtil.normalizeIntentObject; any
            // exception yields null.
            return IntentUtil.normalizeIntentObject(matchJsonObject(INLINE_DESCRIPTION_CONTENT_PATTERN, description));
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject getTaskFromDescription(String description) {
        try {
            return matchJsonObject(INLINE_DESCRIPTION_TASK_PATTERN, description);
        } catch (Exception e) {
            return null;
        }
    }

    private static String asUtcTimeBasic(Date date) {
        // Formats the date in UTC basic iCalendar form for log messages.
        return ICalDateFormat.UTC_TIME_BASIC.format(date);
    }

}
