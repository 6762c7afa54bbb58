package com.norrelio.adapi.update;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read access shared by the firmware collection message and its builder. firmwares holds the
 * candidate OS upgrades. An unset list reads as empty with count 0. getFirmwares(index) needs 0 <=
 * index < getFirmwaresCount().
 */
public interface FirmwareCollectionProtoOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.norrelio.update.FirmwareCollectionProto)
    MessageOrBuilder {

  /**
   * <pre>
   * 候选OS升级（固件、系统版本、软件版本）列表
   * </pre>
   *
   * <code>repeated .com.norrelio.update.FirmwareInfoProto firmwares = 1;</code>
   */
  java.util.List<com.norrelio.adapi.update.FirmwareInfoProto> 
      getFirmwaresList();
  /**
   * <pre>
   * 候选OS升级（固件、系统版本、软件版本）列表
   * </pre>
   *
   * <code>repeated .com.norrelio.update.FirmwareInfoProto firmwares = 1;</code>
   */
  com.norrelio.adapi.update.FirmwareInfoProto getFirmwares(int index);
  /**
   * <pre>
   * 候选OS升级（固件、系统版本、软件版本）列表
   * </pre>
   *
   * <code>repeated .com.norrelio.update.FirmwareInfoProto firmwares = 1;</code>
   */
  int getFirmwaresCount();
  /**
   * <pre>
   * 候选OS升级（固件、系统版本、软件版本）列表
   * </pre>
   *
   * <code>repeated .com.norrelio.update.FirmwareInfoProto firmwares = 1;</code>
   */
  java.util.List<? extends com.norrelio.adapi.update.FirmwareInfoProtoOrBuilder> 
      getFirmwaresOrBuilderList();
  /**
   * <pre>
   * 候选OS升级（固件、系统版本、软件版本）列表
   * </pre>
   *
   * <code>repeated .com.norrelio.update.FirmwareInfoProto firmwares = 1;</code>
   */
  com.norrelio.adapi.update.FirmwareInfoProtoOrBuilder getFirmwaresOrBuilder(
      int index);
}
