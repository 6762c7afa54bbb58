/*
 * Keeps a device event log in one table: row 1 holds a tag event whose string value names the log,
 * and rows from 2 upward hold the logged events. prepare must run first. It loads the stored tag,
 * or else wipes the data rows and writes a fresh time-based UUID tag, and it registers the log in
 * the in-memory map that later calls consult. insertDeviceLog stores events and trims old rows
 * once a count passes a cap. queryDeviceLog pages through rows by id and sets each event's
 * sequence to its row id. list and query turn loosely typed JSON arguments into those calls.
 */
package com.norrelio.console;

import android.content.Context;

import com.google.protobuf.util.JsonFormat;
import com.norrelio.adapi.logging.DeviceLogCollectionProto;
import com.norrelio.adapi.logging.DeviceLogProto;
import com.norrelio.compat.os.BuildCompat;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DeviceLogAccess {

    /**
     * Once the running count passes this, a purge deletes data rows more than
     * MIN_PRESERVED_ENTRIES (100000) ids below the highest id.
     */
    private static final int MAX_PRESERVED_ENTRIES = 200000;
    private static final int MIN_PRESERVED_ENTRIES = (MAX_PRESERVED_ENTRIES / 2);
    /**
     * Row id reserved for the tag event; data queries never read below MIN_DATA_ID.
     */
    private static final long METADATA_ID = 1L;
    private static final long MIN_DATA_ID = METADATA_ID + 1;
    private static final long MAX_DATA_ID = Long.MAX_VALUE;

    /**
     * Deletes data rows from MIN_DATA_ID up to the highest id minus fallbackRows, so 0 deletes
     * every data row.
     */
    protected abstract int purgeAdapiEventLogData(int fallbackRows);

    /**
     * An id of 0 asks for a new row id; the returned ids line up with the input, and a positive id
     * counts as stored.
     */
    protected abstract long[] insertAdapiEventLogData(DeviceLogData.AdapiEventLogData... events);

    protected abstract DeviceLogData.AdapiEventLogData queryAdapiEventLogDataById(long id);

    /**
     * Bounds are inclusive and at most limit rows come back, newest first here and oldest first in
     * the next method.
     */
    protected abstract DeviceLogData.AdapiEventLogData[] listAdapiEventLogDataDesc(long minId, long maxId, int limit);

    protected abstract DeviceLogData.AdapiEventLogData[] listAdapiEventLogDataAsc(long minId, long maxId, int limit);

    protected abstract int countAdapiEventLogData();

    /**
     * One registered log: its type, its tag from row 1, and a running count of data rows that
     * decides when to purge.
     */
    private static class LogMetadata {

        public final DeviceLogProto.LogType type;

        public final String tag;

        public int size;

        public LogMetadata(DeviceLogProto.LogType type, String tag, int size) {
            this.type = type;
            this.tag = tag;
            this.size = size;
        }

    }

    /**
     * Only prepare adds entries, and only under ADAPI_EVENT_LOG; while the map is empty, queries
     * return null and inserts store nothing.
     */
    private final HashMap<DeviceLogProto.LogType, LogMetadata> mLogMetadata = new HashMap<>();

    /**
     * Takes numbers (fractions truncated) or numeric strings; null, other types or unparsable text
     * give null, so the query uses its default start.
     */
    private static Long asLong(Object v) {

        try {

            if (v instanceof Number) {
                return ((Number) v).longValue();
            } else if (v instanceof String) {
                return Long.parseLong((String) v);
            }

        } catch (Exception e) { /* Ignored */ }

        return null;

    }

    private static String asString(Object v) {
        return (v instanceof String) ? (String) v : null;
    }

    /**
     * Null stays null so queryDeviceLog can fall back to the tag; an unknown name or another type
     * becomes UNKNOWN_LOG, which has no map entry, so the query returns null.
     */
    private static DeviceLogProto.LogType asLogType(Object v) {

        if (v == null) {
            return null;
        }

        try {

            if (v instanceof Number) {
                return DeviceLogProto.LogType.valueOf(((Number) v).intValue());
            } else if (v instanceof String) {
                return DeviceLogProto.LogType.valueOf((String) v);
            }

        } catch (Exception e) { /* Ignored */ }

        return DeviceLogProto.LogType.UNKNOWN_LOG;

    }

    public void prepare(Context context) {

        try {

            // If row 1 is missing, getEvent is called on null; the exception is caught and the
            // fresh-tag path below runs.
            String tag = queryAdapiEventLogDataById(METADATA_ID)
                    .getEvent().getStringValue();

            // An empty tag, as from an unparsable tag row, counts as no tag.
            if (!tag.isEmpty()) {
                mLogMetadata.put(DeviceLogProto.LogType.ADAPI_EVENT_LOG, new LogMetadata(DeviceLogProto.LogType.ADAPI_EVENT_LOG, tag, countAdapiEventLogData()));
            }

        } catch (Exception e) { /* Ignored */ }

        if (!mLogMetadata.containsKey(DeviceLogProto.LogType.ADAPI_EVENT_LOG)) {

            // Existing data rows are dropped so that none of them is reported under the new tag.
            purgeAdapiEventLogData(0);

            Date date = new Date();

            String tag = "uuid:" + timeBasedUUID(context, date).toString().toLowerCase();

            DeviceLogProto.Event event = DeviceLogData.createEvent(
                    date,
                    0,
                    tag,
                    null
            );

            // Id METADATA_ID replaces any old row 1; the log is registered only if the insert
            // reports a positive id.
            if (insertAdapiEventLogData(new DeviceLogData.AdapiEventLogData(METADATA_ID, event))[0] > 0) {
                mLogMetadata.put(DeviceLogProto.LogType.ADAPI_EVENT_LOG, new LogMetadata(DeviceLogProto.LogType.ADAPI_EVENT_LOG, tag, countAdapiEventLogData()));
            }

        }

    }

    /**
     * Shared by every call; only its low 14 bits reach the UUID, so the value repeats every 16384
     * calls.
     */
    private static int gTimeBasedUUIDSequence;

    /**
     * Builds a version-1 style UUID. The high half carries the time fields and the version. The
     * low half carries the variant bit, a 14-bit sequence and a 48-bit node taken from the player
     * id.
     */
    private static UUID timeBasedUUID(Context context, Date date) {

        long sequence = (gTimeBasedUUIDSequence++) & 0x3fff;
        // Milliseconds times 10000 gives 100-nanosecond units; for example, 1500 ms becomes
        // 15000000 before the fixed offset is added.
        long timestamp = date.getTime() * 10000L + 0x01b21dd213814000L;

        // The low 32 timestamp bits go to bits 32-63, the next 16 bits to bits 16-31, and bits
        // 48-59 to bits 0-11, which leaves bits 12-15 for the version.
        long timestamp0 = (((timestamp >> 0) & 0xffffffffL) << 32);
        long timestamp1 = (((timestamp >> 32) & 0xffffL) << 16);
        long timestamp2 = (((timestamp >> 48) & 0x0fffL) << 0);
        long timestamp3 = 0x1000L;                                  // bit 12-15: version, 1 = time-based

        long serialLsb = 0;

        try {
            String playerId = BuildCompat.ADAPI.getPlayerId(context);
            // Reads the fifth dash-separated part of the player id as hex; a missing id, too few
            // parts or non-hex text leaves the node at 0.
            serialLsb = Long.parseLong(playerId.split("-")[4], 16);
            serialLsb = ((serialLsb & 0xffffffffffffL) << 0);       // bit 0-47: node, e.g. mac-address, player id, etc.
        } catch (Exception e) { /* Ignored */ }

        long m0 = timestamp0 | timestamp1 | timestamp2 | timestamp3;
        long m1 = 0x8000000000000000L             // bit 63 : variant bit
                | ((sequence & 0x3fffL) << 48) // bit 48 - 61 : sequence
                | serialLsb;

        return new UUID(m0, m1);

    }

    public DeviceLogCollectionProto listDeviceLog() {

        DeviceLogCollectionProto.Builder builder = DeviceLogCollectionProto.newBuilder();

        for (LogMetadata metadata : mLogMetadata.values()) {
            builder.addLogsBuilder()
                    .setType(metadata.type)
                    .setTag(metadata.tag);
        }

        return builder.build();

    }

    /**
     * whence is an inclusive row id to start from; null means the oldest row when ascending and
     * the newest row when descending.
     */
    public DeviceLogProto queryDeviceLog(DeviceLogProto.LogType type, String tag, Long whence, boolean ascending, int limit) {

        LogMetadata metadata = null;

        if (type != null) {
            metadata = mLogMetadata.get(type);
        } else if (tag != null) {
            metadata = mLogMetadata.values().stream().filter(m -> tag.equals(m.tag)).findFirst().orElse(null);
        }

        // A tag given together with a type must match that type's tag, so a tag from an earlier
        // prepare gets null.
        if ((metadata == null) || ((tag != null) && !tag.equals(metadata.tag))) {
            return null;
        }

        // A zero or negative limit becomes 100, and every limit is capped at 1000 below; for
        // example, limit 5000 ascending from whence 1 reads at most 1000 rows starting at id 2.
        if (limit <= 0) {
            limit = 100;
        }

        DeviceLogData[] data = null;

        switch (metadata.type) {

            case ADAPI_EVENT_LOG:

                // Ascending never starts below MIN_DATA_ID, which keeps row 1 hidden; descending
                // runs from whence down to MIN_DATA_ID, so a whence below 2 returns no events.
                if (ascending) {

                    data = listAdapiEventLogDataAsc(
                            Math.max((whence != null) ? whence : MIN_DATA_ID, MIN_DATA_ID),
                            MAX_DATA_ID,
                            Math.min(limit, 1000)
                    );

                } else {

                    data = listAdapiEventLogDataDesc(
                            MIN_DATA_ID,
                            Math.min((whence != null) ? whence : MAX_DATA_ID, MAX_DATA_ID),
                            Math.min(limit, 1000)
                    );

                }

                break;

        }

        DeviceLogProto.Builder builder = DeviceLogProto.newBuilder()
                .setType(metadata.type)
                .setTag(metadata.tag);

        if (data != null) {

            for (DeviceLogData event : data) {
                // The row id becomes the event's sequence, which a caller can use to choose the
                // next whence.
                builder.addEvents(event.getEvent().toBuilder().setSequence(event.id));
            }

        }

        return builder.build();

    }

    /**
     * Each byte array is stored unchanged with id 0, so each gets a fresh row id; returns the
     * number stored, or 0 for a null or unregistered type.
     */
    public int insertDeviceLog(DeviceLogProto.LogType type, byte[]... events) {

        if (type == null) {
            return 0;
        }

        LogMetadata metadata = mLogMetadata.get(type);

        if (metadata == null) {
            return 0;
        }

        switch (metadata.type) {

            case ADAPI_EVENT_LOG: {

                DeviceLogData.AdapiEventLogData[] data = new DeviceLogData.AdapiEventLogData[events.length];

                for (int i = 0; i < events.length; ++i) {
                    data[i] = new DeviceLogData.AdapiEventLogData(events[i]);
                }

                long[] ids = insertAdapiEventLogData(data);

                int n = 0;

                for (int i = 0; i < ids.length; ++i) {
                    if (ids[i] > 0) {
                        ++n;
                    }
                }

                metadata.size += n;

                if (metadata.size > MAX_PRESERVED_ENTRIES) {
                    // Removes data rows more than MIN_PRESERVED_ENTRIES ids below the highest id.
                    purgeAdapiEventLogData(MIN_PRESERVED_ENTRIES);
                }

                return n;

            }

        }

        return 0;

    }

    /**
     * The protobuf printer leaves out an empty repeated field, so with no logs there is no logs
     * key and an empty array is returned; any exception also gives an empty array.
     */
    public JSONArray list(JSONObject args) {

        try {

            JsonFormat.Printer printer = JsonFormat.printer().omittingInsignificantWhitespace();
            JSONArray logs = new JSONObject(printer.print(listDeviceLog())).optJSONArray("logs");

            if (logs == null) {
                return new JSONArray();
            }

            return logs;

        } catch (Exception e) { /* Ignored */ }

        return new JSONArray();

    }

    /**
     * A missing ascending flag means false, so newest first; a missing limit means 0, which
     * becomes 100.
     */
    public DeviceLogProto query(JSONObject args) {

        return queryDeviceLog(
                asLogType(args.opt("type")),
                asString(args.opt("tag")),
                asLong(args.opt("whence")),
                args.optBoolean("ascending"),
                args.optInt("limit")
        );

    }

}
