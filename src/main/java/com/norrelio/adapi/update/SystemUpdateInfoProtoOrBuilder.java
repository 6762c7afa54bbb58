package com.norrelio.adapi.update;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read access to the device's current update state. For each enum field, the Value getter returns
 * the raw number. The enum getter maps that number and yields UNRECOGNIZED for a number this build
 * does not know.
 */
public interface SystemUpdateInfoProtoOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.norrelio.update.SystemUpdateInfoProto)
    MessageOrBuilder {

  /**
   * <pre>
   * 当前的系统更新状态
   * </pre>
   *
   * <code>.com.norrelio.update.SystemUpdateInfoProto.UpdateStatus update_status = 1;</code>
   */
  int getUpdateStatusValue();
  /**
   * <pre>
   * 当前的系统更新状态
   * </pre>
   *
   * <code>.com.norrelio.update.SystemUpdateInfoProto.UpdateStatus update_status = 1;</code>
   */
  SystemUpdateInfoProto.UpdateStatus getUpdateStatus();

  /**
   * <pre>
   * 当前的安全状态
   * </pre>
   *
   * <code>.com.norrelio.update.SystemUpdateInfoProto.SecurityPatchState security_patch_state = 2;</code>
   */
  int getSecurityPatchStateValue();
  /**
   * <pre>
   * 当前的安全状态
   * </pre>
   *
   * <code>.com.norrelio.update.SystemUpdateInfoProto.SecurityPatchState security_patch_state = 2;</code>
   */
  SystemUpdateInfoProto.SecurityPatchState getSecurityPatchState();

  /**
   * <pre>
   * 当前的固件OS信息
   * </pre>
   *
   * <code>.com.norrelio.update.FirmwareInfoProto firmware = 3;</code>
   */
  boolean hasFirmware();
  /**
   * <pre>
   * 当前的固件OS信息
   * </pre>
   *
   * <code>.com.norrelio.update.FirmwareInfoProto firmware = 3;</code>
   */
  FirmwareInfoProto getFirmware();
  /**
   * <pre>
   * 当前的固件OS信息
   * </pre>
   *
   * <code>.com.norrelio.update.FirmwareInfoProto firmware = 3;</code>
   */
  FirmwareInfoProtoOrBuilder getFirmwareOrBuilder();

  /**
   * <pre>
   * 当前的候选更新包的到达时间(本地时间)
   * </pre>
   *
   * <code>.google.protobuf.Timestamp received_time = 4;</code>
   */
  boolean hasReceivedTime();
  /**
   * <pre>
   * 当前的候选更新包的到达时间(本地时间)
   * </pre>
   *
   * <code>.google.protobuf.Timestamp received_time = 4;</code>
   */
  com.google.protobuf.Timestamp getReceivedTime();
  /**
   * <pre>
   * 当前的候选更新包的到达时间(本地时间)
   * </pre>
   *
   * <code>.google.protobuf.Timestamp received_time = 4;</code>
   */
  com.google.protobuf.TimestampOrBuilder getReceivedTimeOrBuilder();

  /**
   * <pre>
   * 当前的连续安装失败次数
   * </pre>
   *
   * <code>int32 install_times = 5;</code>
   */
  int getInstallTimes();

  /**
   * <pre>
   * 当前的上次检查更新时间(本地时间)
   * </pre>
   *
   * <code>.google.protobuf.Timestamp last_check_time = 6;</code>
   */
  boolean hasLastCheckTime();
  /**
   * <pre>
   * 当前的上次检查更新时间(本地时间)
   * </pre>
   *
   * <code>.google.protobuf.Timestamp last_check_time = 6;</code>
   */
  com.google.protobuf.Timestamp getLastCheckTime();
  /**
   * <pre>
   * 当前的上次检查更新时间(本地时间)
   * </pre>
   *
   * <code>.google.protobuf.Timestamp last_check_time = 6;</code>
   */
  com.google.protobuf.TimestampOrBuilder getLastCheckTimeOrBuilder();
}
