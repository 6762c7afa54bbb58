/*
 * Holds one named calendar record: iCal text, event defaults, sync data, a database id, a sequence
 * id and a validity snapshot. JSON comes in through update, which changes only the keys present.
 * Event input is first filtered by normalizeJsonEventObject, and toJson writes the record back
 * with empty parts left out.
 */
package com.norrelio.console;

import com.norrelio.android.IntentUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarData {
    public static final String TABLE_NAME = "CalendarData";

    /**
     * The epoch date, used as the unset value for snapshot bounds.
     */
    public static final Date NULL_DATE = new Date(0);

    public static final int PRIORITY_MAX = 9;
    public static final int PRIORITY_MIN = 1;
    /**
     * Means no priority; EventColumns turns it into null.
     */
    public static final int PRIORITY_NULL = 0;

    /**
     * Example: "adapi:feed" and "" are restricted, "lobby" is not.
     */
    public static boolean isNameRestricted(final String name) {
        return name == null || name.isEmpty() || name.startsWith("adapi:");
    }

    public final long id;

    public final long sequenceId;

    public final String name;

    public final Snapshot snapshot;

    public String ical;

    public CalendarData.EventColumns event;

    public JSONObject syncData;

    public CalendarData(final long id, final long sequenceId, final String name, final Snapshot snapshot) {
        this.id = id;
        this.sequenceId = sequenceId;
        this.name = name;
        this.snapshot = snapshot;
    }

    public CalendarData(final String name) {
        this(0L, 0L, name, new Snapshot());
    }

    /**
     * Unlike the name-only constructor, this one leaves snapshot null.
     */
    public CalendarData(final JSONObject jsConsole) throws JSONException {
        this(0L, 0L, asString(jsConsole.opt("name")), null);
        update(jsConsole);
    }

    private static String asString(final Object obj) {
        return obj instanceof String ? (String) obj : null;
    }

    /**
     * Non-numbers and out-of-range values give null; fractions are truncated first, so 3.7 becomes
     * 3 and 10 is rejected when the maximum is 9.
     */
    private static Integer asInteger(final Object value, final int min, final int max) {
        if (value instanceof Number) {
            final int intValue = ((Number) value).intValue();
            if (min <= intValue && intValue <= max) {
                return intValue;
            }
        }

        return null;
    }

    private static JSONObject asNonEmptyJsonObject(final Object value) {
        return value instanceof JSONObject && ((JSONObject) value).length() > 0 ? (JSONObject) value : null;
    }

    /**
     * Builds a new object with only the three known keys, dropping any others. An out-of-range
     * priority is omitted, and null input or a JSON error returns null.
     */
    public static JSONObject normalizeJsonEventObject(final JSONObject jsEvent) {
        if (jsEvent != null) {
            try {
                final Integer priority = asInteger(jsEvent.opt("defaultPriority"), PRIORITY_MIN, PRIORITY_MAX);

                return new JSONObject()
                        .putOpt("defaultContent", IntentUtil.normalizeIntentObject(jsEvent.optJSONObject("defaultContent")))
                        .putOpt("defaultTask", jsEvent.optJSONObject("defaultTask"))
                        .putOpt("defaultPriority", priority);
            } catch (final JSONException e) {
            }
        }

        return null;
    }

    public CalendarData update(final JSONObject jsConsole) {
        if (jsConsole != null) {
            // Checking has() keeps absent fields unchanged, while a present non-string "ical"
            // clears it to null.
            if (jsConsole.has("ical")) {
                ical = asString(jsConsole.opt("ical"));
            }

            if (jsConsole.has("event")) {
                // A present "event" that is not an object normalizes to null, giving columns with
                // every field null.
                event = new CalendarData.EventColumns(normalizeJsonEventObject(jsConsole.optJSONObject("event")));
            }

            if (jsConsole.has("syncData")) {
                syncData = jsConsole.optJSONObject("syncData");
            }
        }

        return this;
    }

    public JSONObject toJson() {
        return toJson(null);
    }

    public JSONObject toJson(final CalendarAccess calendar) {
        try {
            JSONObject jsEvent = null;
            if (event != null) {
                jsEvent = event.toJson();
            }

            // The event is written only when at least one column is set.
            return new JSONObject()
                    .put("name", name)
                    .putOpt("ical", ical)
                    .putOpt("event", asNonEmptyJsonObject(jsEvent))
                    .putOpt("syncData", syncData);
        } catch (JSONException e) {
        }

        return null;
    }

    public static class Snapshot {
        /**
         * A fresh snapshot is aged, with both bounds at NULL_DATE.
         */
        public Date notBefore = CalendarData.NULL_DATE;

        public Date notAfter = CalendarData.NULL_DATE;

        public boolean aged = true;

        public boolean floating = false;

        public String timeZone = null;
    }

    public static class EventColumns {
        public JSONObject defaultContent;
        public JSONObject defaultTask;

        public Integer defaultPriority;

        public EventColumns() {
        }

        public EventColumns(final JSONObject jsEvent) {
            if (jsEvent != null) {
                defaultContent = jsEvent.optJSONObject("defaultContent");
                defaultTask = jsEvent.optJSONObject("defaultTask");
                // A missing priority or one equal to zero becomes null here.
                defaultPriority = jsEvent.optInt("defaultPriority", CalendarData.PRIORITY_NULL);
                if (defaultPriority == CalendarData.PRIORITY_NULL) {
                    defaultPriority = null;
                }
            }
        }

        /**
         * putOpt skips null fields, so columns with nothing set produce an empty object.
         */
        public JSONObject toJson() {
            try {
                return new JSONObject()
                        .putOpt("defaultContent", defaultContent)
                        .putOpt("defaultTask", defaultTask)
                        .putOpt("defaultPriority", defaultPriority);
            } catch (JSONException e) {
            }

            return null;
        }
    }
}
