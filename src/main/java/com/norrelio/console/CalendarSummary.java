/*
 * Read-only projection of CalendarData through the CalendarSummary view: it leaves out ical and
 * the snapshot_ columns and folds the event_ columns into an embedded EventColumns object, and
 * toJson turns it into JSON.
 */
package com.norrelio.console;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.DatabaseView;
import androidx.room.Embedded;
import androidx.room.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseView(viewName = CalendarSummary.VIEW_NAME, value = "SELECT " + CalendarSummary.COLUMNS + " FROM CalendarData")
public class CalendarSummary {

    public static final String VIEW_NAME = "CalendarSummary";

    /**
     * Spliced into the view SQL; the resulting text must equal the CREATE VIEW statement that
     * validateMigration compares verbatim.
     */
    public static final String COLUMNS = "id, sequenceId, name, event_defaultContent, event_defaultTask, event_defaultPriority, syncData";

    @PrimaryKey
    public final long id;

    @ColumnInfo
    public final long sequenceId;

    @ColumnInfo
    @NonNull
    public final String name;

    /**
     * Not set by the constructor; Room fills it from the event_ columns and leaves it null when
     * all of them are null.
     */
    @Embedded(prefix = "event_")
    @Nullable
    public CalendarData.EventColumns event;

    @ColumnInfo
    @Nullable
    public final JSONObject syncData;

    public CalendarSummary(long id, long sequenceId, @NonNull String name, @Nullable JSONObject syncData) {
        this.id = id;
        this.sequenceId = sequenceId;
        this.name = name;
        this.syncData = syncData;
    }

    public JSONObject toJson() {
        return toJson(null);
    }

    public JSONObject toJson(CalendarAccess access) {
        try {
            JSONObject value = new JSONObject();

            // putOpt skips null values, so a missing event or syncData leaves its key out; id and
            // sequenceId are not included, and a JSONException yields null rather than a partial
            // object.
            value.put("name", name).putOpt("event", event == null ? null : event.toJson()).putOpt("syncData", syncData);

            return value;
        } catch (JSONException e) {
            return null;
        }
    }
}
