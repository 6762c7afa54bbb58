/*
 * Checks DeviceLogData's event rows: an event created for time zero is stored as protobuf bytes,
 * wrapped in a row with id 7, put into a log message with that id as its sequence, and printed
 * with JsonFormat. The sequence prints as the string "7" because protobuf's JSON form writes
 * 64-bit integers as strings. Bytes that do not parse give the default event.
 */
package com.norrelio.console;

import static org.junit.Assert.assertEquals;

import com.google.protobuf.util.JsonFormat;
import com.norrelio.adapi.logging.DeviceLogProto;

import org.junit.Test;

import java.util.Date;

/** The event log keeps each event as bytes and lists them as JSON. */
public class DeviceLogDataTest {

	@Test
	public void storedEventListsAsJson() throws Exception {
		byte[] stored = DeviceLogData.createEvent(new Date(0), 1, "started", null).toByteArray();
		DeviceLogData row = new DeviceLogData.AdapiEventLogData(7, stored);
		DeviceLogProto log = DeviceLogProto.parseFrom(DeviceLogProto.newBuilder()
				.setTag("uuid:1").setType(DeviceLogProto.LogType.ADAPI_EVENT_LOG)
				.addEvents(row.getEvent().toBuilder().setSequence(row.id)).build().toByteArray());
		assertEquals("{\"tag\":\"uuid:1\",\"type\":\"ADAPI_EVENT_LOG\",\"events\":[{\"sequence\":\"7\","
				+ "\"timestamp\":\"1970-01-01T00:00:00Z\",\"category\":1,\"stringValue\":\"started\"}]}",
				JsonFormat.printer().omittingInsignificantWhitespace().print(log));
	}

	@Test
	public void unreadableBytesGiveTheDefaultEvent() {
		// A single 0xff byte is not a readable message; getEvent answers the default instance
		// instead of throwing.
		DeviceLogData row = new DeviceLogData.AdapiEventLogData(new byte[] {(byte) 0xff});
		assertEquals(DeviceLogProto.Event.getDefaultInstance(), row.getEvent());
	}
}
