/*
 * Defines the storage queries for calendar records as abstract methods and builds JSON-level list,
 * insert, update, query and delete operations on top of them. Each JSON operation reads the record
 * name from the request's "name" key. Unless the caller passes unrestricted, names that
 * CalendarData.isNameRestricted rejects are skipped or refused. Update merges the request into the
 * stored record, writes it, then bumps its sequence id.
 */
package com.norrelio.console;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CalendarAccess {
    private static final boolean ENABLE_UNRESTRICTED_QUERY_OVERRIDE = true;
    private static final boolean LIST_SUMMARY = true;

    /**
     * Non-string values give null, so a request like {"name": 5} is treated as having no name.
     */
    private static String asString(final Object obj) {
        return obj instanceof String ? (String) obj : null;
    }

    public abstract int countData();

    public abstract CalendarData[] listDataOrderByName();

    public abstract CalendarSummary[] listSummaryOrderByName();

    public abstract CalendarData queryDataByName(final String name);

    public abstract CalendarData queryDataById(final long id);

    public abstract CalendarSummary querySummaryById(final long id);

    public abstract long[] insertData(final CalendarData... data);

    public abstract int updateData(final CalendarData... data);

    public abstract int updateDataSequenceId(final long id);

    public abstract int deleteDataByName(final String name);

    public abstract int updateDataSnapshot(final long id, final long sequenceId, final Date notBefore,
                                           final Date notAfter, final boolean floating, final String timeZone);

    public abstract Date queryDataSnapshotExpirationTime();

    public abstract CalendarData[] listDataSnapshotNotInRange(final Date notBefore, final Date notAfter, final int limit);

    public abstract int expireDataSnapshot(final long id);

    public abstract int expireFloatingDataSnapshot();

    public abstract int expireTimeZoneMismatchedDataSnapshot(final String primaryTimeZone);

    public abstract int deleteEventInstanceByDataId(final long dataId);

    public abstract int deleteThisEventInstance(final long dataId, final String dataUid, final Date beginTime);

    public abstract int deleteThisAndFutureEventInstance(final long dataId, final String dataUid, final Date excludeBeforeBeginTime);

    public abstract long[] insertEventInstance(final CalendarEventInstance... instances);

    public abstract Date querySubsequentEventInstanceBeginTime(final Date time);

    public abstract CalendarEventInstance[] queryActiveEventInstances(final Date time, final int limit);

    /**
     * Null summaries are skipped. When restricted, names that are empty or start with "adapi:" are
     * left out; an empty store gives an empty array.
     */
    public JSONArray list(final JSONObject jsConsole, final boolean unrestricted) {
        JSONArray jsResult = new JSONArray();

        final CalendarSummary[] summaries = listSummaryOrderByName();
        for (CalendarSummary summary : summaries) {
            if (summary != null) {
                if (!unrestricted
                        && CalendarData.isNameRestricted(summary.name)) {
                    continue;
                }

                jsResult.put(summary.toJson(this));
            }
        }

        return jsResult;
    }

    /**
     * Returns null when the name is missing or restricted, or when the first returned row id is
     * not positive. Example: {"name":"adapi:x"} with unrestricted false inserts nothing.
     */
    public JSONObject insert(final JSONObject jsConsole, final boolean unrestricted) {
        final String name = asString(jsConsole.opt("name"));
        if (name != null
                && (unrestricted || !CalendarData.isNameRestricted(name))) {
            final CalendarData data = new CalendarData(name);
            data.update(jsConsole);
            if (insertData(data)[0] > 0) {
                // Serialized without a calendar argument; the record object still holds id 0
                // because its id is final.
                return data.toJson();
            }
        }

        return null;
    }

    public JSONObject update(final JSONObject jsConsole, final boolean unrestricted) {
        final String name = asString(jsConsole.opt("name"));
        if (name != null
                && (unrestricted || !CalendarData.isNameRestricted(name))) {
            // Only keys present in the request overwrite the loaded record's fields.
            final CalendarData data = queryDataByName(name);
            if (data != null) {
                data.update(jsConsole);

                // The sequence id is bumped only when exactly one row changed; otherwise the
                // method returns null.
                if (1 == updateData(data)) {
                    updateDataSequenceId(data.id);

                    return data.toJson(this);
                }
            }
        }

        return null;
    }

    public JSONObject query(final JSONObject jsConsole, final boolean unrestricted) {
        final String name = asString(jsConsole.opt("name"));
        if (name != null
                && (unrestricted || !CalendarData.isNameRestricted(name))) {
            CalendarData data = queryDataByName(name);
            if (data != null) {
                return data.toJson(this);
            }
        }

        return null;
    }

    /**
     * Always returns null, whether or not a row was removed; restricted names are ignored without
     * error.
     */
    public JSONObject delete(final JSONObject jsConsole, final boolean unrestricted) {
        final String name = asString(jsConsole.opt("name"));
        if (name != null
                && (unrestricted || !CalendarData.isNameRestricted(name))) {
            deleteDataByName(name);
        }

        return null;
    }
}
