package com.norrelio.adapi.logging;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view shared by the log message and its builder. getTag and getTagBytes read the same
 * field. getTypeValue gives the raw enum number even when LogType has no constant for it, while
 * getType maps such numbers to the proto3 UNRECOGNIZED constant.
 */
public interface DeviceLogProtoOrBuilder extends
        MessageOrBuilder {

    /**
     * <pre>
     * tag
     * </pre>
     *
     * <code>string tag = 1;</code>
     */
    String getTag();

    /**
     * <pre>
     * tag
     * </pre>
     *
     * <code>string tag = 1;</code>
     */
    com.google.protobuf.ByteString
    getTagBytes();

    /**
     * <pre>
     * type
     * </pre>
     *
     * <code>.adapi.logging.DeviceLogProto.LogType type = 2;</code>
     */
    int getTypeValue();

    /**
     * <pre>
     * type
     * </pre>
     *
     * <code>.adapi.logging.DeviceLogProto.LogType type = 2;</code>
     */
    DeviceLogProto.LogType getType();

    /**
     * <pre>
     * events
     * </pre>
     *
     * <code>repeated .adapi.logging.DeviceLogProto.Event events = 3;</code>
     */
    java.util.List<DeviceLogProto.Event>
    getEventsList();

    /**
     * <pre>
     * events
     * </pre>
     *
     * <code>repeated .adapi.logging.DeviceLogProto.Event events = 3;</code>
     */
    DeviceLogProto.Event getEvents(int index);

    /**
     * <pre>
     * events
     * </pre>
     *
     * <code>repeated .adapi.logging.DeviceLogProto.Event events = 3;</code>
     */
    int getEventsCount();

    /**
     * <pre>
     * events
     * </pre>
     *
     * <code>repeated .adapi.logging.DeviceLogProto.Event events = 3;</code>
     */
    java.util.List<? extends DeviceLogProto.EventOrBuilder>
    getEventsOrBuilderList();

    /**
     * <pre>
     * events
     * </pre>
     *
     * <code>repeated .adapi.logging.DeviceLogProto.Event events = 3;</code>
     */
    DeviceLogProto.EventOrBuilder getEventsOrBuilder(
            int index);
}
