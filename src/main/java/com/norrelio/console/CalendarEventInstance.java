/*
 * Room entity for one occurrence of an event from a CalendarData row. It is stored with a
 * cascading foreign key on dataId and indices on (dataId, eventId, begin) and (begin, end). Room
 * builds rows through the full constructor, while new occurrences are made through the
 * CalendarData-based one.
 */
package com.norrelio.console;

import java.util.Date;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import org.json.JSONObject;

@Entity(
		tableName = CalendarEventInstance.TABLE_NAME,
		foreignKeys = @ForeignKey(
				entity = CalendarData.class,
				parentColumns = "id",
				childColumns = "dataId",
				onUpdate = ForeignKey.CASCADE,
				onDelete = ForeignKey.CASCADE
		),
		indices = {
				@Index(value = {"dataId", "eventId", "begin"}),
				@Index(value = {"begin", "end"})
		}
)
public class CalendarEventInstance {
    public static final String TABLE_NAME = "CalendarEventInstance";

    // With autoGenerate, an id of 0 on insert lets SQLite assign the next id.
    @PrimaryKey(autoGenerate = true)
    public final long id;

    @ColumnInfo
    public final long dataId;

    // Copy of the parent's sequenceId taken when this row was made, so rows built from an older
    // sequence can be told apart.
    @ColumnInfo
    public final long dataSequenceId;

    @ColumnInfo
    @NonNull
    public final String eventId;

    @ColumnInfo
    @NonNull
    public final Date begin;

    @ColumnInfo
    @NonNull
    public final Date end;

    @ColumnInfo
    public final JSONObject content;

    @ColumnInfo
    public final JSONObject task;

    @ColumnInfo
    public final int priority;

    public CalendarEventInstance(long id, long dataId, long dataSequenceId, @NonNull String eventId, @NonNull Date begin, @NonNull Date end, JSONObject content, JSONObject task, int priority) {
        this.id = id;
        this.dataId = dataId;
        this.dataSequenceId = dataSequenceId;
        this.eventId = eventId;
        this.begin = begin;
        this.end = end;
        this.content = content;
        this.task = task;
        this.priority = priority;
    }

    // @Ignore keeps Room from using this constructor. It passes id 0 so that insertion assigns a
    // fresh id, and it takes dataId and dataSequenceId from data, which must not be null.
    @Ignore
    public CalendarEventInstance(CalendarData data, @NonNull String eventId, @NonNull Date begin, @NonNull Date end, JSONObject content, JSONObject task, int priority) {
        this(0, data.id, data.sequenceId, eventId, begin, end, content, task, priority);
    }
}
