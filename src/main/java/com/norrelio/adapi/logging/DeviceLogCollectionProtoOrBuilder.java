package com.norrelio.adapi.logging;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view shared by the collection message and its builder, so callers can read logs from
 * either. getLogs(index) expects an index from 0 to getLogsCount() - 1.
 */
public interface DeviceLogCollectionProtoOrBuilder extends
        MessageOrBuilder {

    /**
     * <pre>
     * logs
     * </pre>
     *
     * <code>repeated .adapi.logging.DeviceLogProto logs = 1;</code>
     */
    java.util.List<DeviceLogProto>
    getLogsList();

    /**
     * <pre>
     * logs
     * </pre>
     *
     * <code>repeated .adapi.logging.DeviceLogProto logs = 1;</code>
     */
    DeviceLogProto getLogs(int index);

    /**
     * <pre>
     * logs
     * </pre>
     *
     * <code>repeated .adapi.logging.DeviceLogProto logs = 1;</code>
     */
    int getLogsCount();

    /**
     * <pre>
     * logs
     * </pre>
     *
     * <code>repeated .adapi.logging.DeviceLogProto logs = 1;</code>
     */
    java.util.List<? extends DeviceLogProtoOrBuilder>
    getLogsOrBuilderList();

    /**
     * <pre>
     * logs
     * </pre>
     *
     * <code>repeated .adapi.logging.DeviceLogProto logs = 1;</code>
     */
    DeviceLogProtoOrBuilder getLogsOrBuilder(
            int index);
}
