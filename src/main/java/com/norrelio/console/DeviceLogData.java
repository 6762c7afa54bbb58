/*
 * Wraps one stored log row: its id and the event in protobuf wire bytes, parsed into an Event only
 * when first asked for. AdapiEventLogData is the row type the table holds. createEvent builds the
 * Event messages that get stored, such as the tag event written by prepare.
 */
package com.norrelio.console;

import com.google.protobuf.Struct;
import com.google.protobuf.util.Timestamps;
import com.norrelio.adapi.logging.DeviceLogProto;

import java.util.Date;

public abstract class DeviceLogData {

    public static class AdapiEventLogData extends DeviceLogData {

        public static final String TABLE_NAME = "AdapiEventLogData";

        public AdapiEventLogData(long id, byte[] serializedEvent) {
            super(id, serializedEvent);
        }

        public AdapiEventLogData(long id, DeviceLogProto.Event event) {
            super(id, event);
        }

        /**
         * Id 0 makes the insert assign a new row id.
         */
        public AdapiEventLogData(byte[] serializedEventBytes) {
            this(0, serializedEventBytes);
        }

        public AdapiEventLogData(DeviceLogProto.Event event) {
            this(0, event);
        }

    }

    public final long id;

    public final byte[] serializedEvent;

    private DeviceLogProto.Event mEvent;

    protected DeviceLogData(long id, byte[] serializedEventBytes) {
        this.id = id;
        mEvent = null;
        // Null bytes are replaced by the default event's encoding, so the non-null event column
        // always gets a value.
        this.serializedEvent = (serializedEventBytes != null) ? serializedEventBytes : DeviceLogProto.Event.getDefaultInstance().toByteArray();
    }

    protected DeviceLogData(long id, DeviceLogProto.Event event) {
        this.id = id;
        mEvent = (event != null) ? event : DeviceLogProto.Event.getDefaultInstance();
        // Serialized at once, so the bytes and the cached event agree from the start.
        this.serializedEvent = mEvent.toByteArray();
    }

    /**
     * Synchronized so the bytes are parsed at most once. Unparsable bytes give the default event,
     * whose string value is empty, so prepare writes a new tag.
     */
    public synchronized DeviceLogProto.Event getEvent() {

        if (mEvent == null) {

            try {
                mEvent = DeviceLogProto.Event.parseFrom(serializedEvent);
            } catch (Exception e) {
                mEvent = DeviceLogProto.Event.getDefaultInstance();
            }

        }

        return mEvent;

    }

    /**
     * Sets the timestamp (now when null), the category, one value field chosen by type, and the
     * extras if given; for example, an Integer 7 is stored as the number 7.0.
     */
    public static DeviceLogProto.Event createEvent(Date timestamp, int category, Object value, Struct extras) {

        DeviceLogProto.Event.Builder builder = DeviceLogProto.Event.newBuilder();

        if (timestamp != null) {
            builder.setTimestamp(Timestamps.fromMillis(timestamp.getTime()));
        } else {
            builder.setTimestamp(Timestamps.fromMillis(System.currentTimeMillis()));
        }

        builder.setCategory(category);

        if (value != null) {
            if (value instanceof Boolean) {
                builder.setBoolValue((Boolean) value);
            } else if (value instanceof Long) {
                // Must be before Number, because Long is instance of Number
                builder.setLongValue((Long) value);
            } else if (value instanceof Number) {
                builder.setNumberValue(((Number) value).doubleValue());
            } else {
                builder.setStringValue(value.toString());
            }
        }

        if (extras != null) {
            builder.setExtras(extras);
        }

        return builder.build();

    }

}
