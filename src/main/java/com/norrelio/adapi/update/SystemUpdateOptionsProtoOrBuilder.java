package com.norrelio.adapi.update;

import com.google.protobuf.MessageOrBuilder;

/**
 * firmware and update_package are alternative sources, and getSourceCase reports which one is set.
 * When neither is set, the candidate from the last update check is used. A set source takes
 * precedence over that candidate.
 */
public interface SystemUpdateOptionsProtoOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.norrelio.update.SystemUpdateOptionsProto)
    MessageOrBuilder {

  /**
   * <pre>
   * optional: 为空时使用上次检查更新的候选固件更新包，为非空时由远程指定固件更新包，
   *  与上次检查更新的候选固件更新包冲突时后者优先
   * </pre>
   *
   * <code>.com.norrelio.update.FirmwareInfoProto firmware = 1;</code>
   */
  boolean hasFirmware();
  /**
   * <pre>
   * optional: 为空时使用上次检查更新的候选固件更新包，为非空时由远程指定固件更新包，
   *  与上次检查更新的候选固件更新包冲突时后者优先
   * </pre>
   *
   * <code>.com.norrelio.update.FirmwareInfoProto firmware = 1;</code>
   */
  FirmwareInfoProto getFirmware();
  /**
   * <pre>
   * optional: 为空时使用上次检查更新的候选固件更新包，为非空时由远程指定固件更新包，
   *  与上次检查更新的候选固件更新包冲突时后者优先
   * </pre>
   *
   * <code>.com.norrelio.update.FirmwareInfoProto firmware = 1;</code>
   */
  FirmwareInfoProtoOrBuilder getFirmwareOrBuilder();

  /**
   * <pre>
   * optional: 为空时使用上次检查更新的候选固件更新包，为非空时为更新包绝对路径，
   *  与上次检查更新的候选固件更新包冲突时后者优先
   * </pre>
   *
   * <code>string update_package = 2;</code>
   */
  String getUpdatePackage();
  /**
   * <pre>
   * optional: 为空时使用上次检查更新的候选固件更新包，为非空时为更新包绝对路径，
   *  与上次检查更新的候选固件更新包冲突时后者优先
   * </pre>
   *
   * <code>string update_package = 2;</code>
   */
  com.google.protobuf.ByteString
      getUpdatePackageBytes();

  /**
   * Tells whether a remote firmware description, an absolute package path, or neither was
   * supplied.
   */
  public SystemUpdateOptionsProto.SourceCase getSourceCase();
}
