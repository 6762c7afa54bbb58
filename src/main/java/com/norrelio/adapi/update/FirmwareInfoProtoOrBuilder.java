package com.norrelio.adapi.update;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read access shared by the firmware info message and its builder. String getters never return
 * null, and the Bytes variants return the same text as UTF-8.
 */
public interface FirmwareInfoProtoOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.norrelio.update.FirmwareInfoProto)
    MessageOrBuilder {

  /**
   * <pre>
   * 固件/系统/软件版本描述，如 1.5.3/LTS-Ltd0520-2019-05-12
   * </pre>
   *
   * <code>string firmware_version = 1;</code>
   */
  String getFirmwareVersion();
  /**
   * <pre>
   * 固件/系统/软件版本描述，如 1.5.3/LTS-Ltd0520-2019-05-12
   * </pre>
   *
   * <code>string firmware_version = 1;</code>
   */
  com.google.protobuf.ByteString
      getFirmwareVersionBytes();

  /**
   * <pre>
   * 固件/系统/软件适用的硬件型号名，如 CE43N0
   * </pre>
   *
   * <code>string model_name = 2;</code>
   */
  String getModelName();
  /**
   * <pre>
   * 固件/系统/软件适用的硬件型号名，如 CE43N0
   * </pre>
   *
   * <code>string model_name = 2;</code>
   */
  com.google.protobuf.ByteString
      getModelNameBytes();

  /**
   * <pre>
   * 固件/系统/软件适用的硬件型号描述，如 CE43N0
   * </pre>
   *
   * <code>string model_description = 3;</code>
   */
  String getModelDescription();
  /**
   * <pre>
   * 固件/系统/软件适用的硬件型号描述，如 CE43N0
   * </pre>
   *
   * <code>string model_description = 3;</code>
   */
  com.google.protobuf.ByteString
      getModelDescriptionBytes();

  /**
   * <pre>
   * 固件/系统/软件版本发布时间(远程服务器时间)
   * </pre>
   *
   * <code>.google.protobuf.Timestamp release_time = 4;</code>
   */
  boolean hasReleaseTime();
  /**
   * <pre>
   * 固件/系统/软件版本发布时间(远程服务器时间)
   * </pre>
   *
   * <code>.google.protobuf.Timestamp release_time = 4;</code>
   */
  com.google.protobuf.Timestamp getReleaseTime();
  /**
   * <pre>
   * 固件/系统/软件版本发布时间(远程服务器时间)
   * </pre>
   *
   * <code>.google.protobuf.Timestamp release_time = 4;</code>
   */
  com.google.protobuf.TimestampOrBuilder getReleaseTimeOrBuilder();

  /**
   * <pre>
   * 固件/系统/软件版本标记，如 gold、stable、beta、alpha
   * </pre>
   *
   * <code>repeated string tag = 5;</code>
   */
  java.util.List<String>
      getTagList();
  /**
   * <pre>
   * 固件/系统/软件版本标记，如 gold、stable、beta、alpha
   * </pre>
   *
   * <code>repeated string tag = 5;</code>
   */
  int getTagCount();
  /**
   * <pre>
   * 固件/系统/软件版本标记，如 gold、stable、beta、alpha
   * </pre>
   *
   * <code>repeated string tag = 5;</code>
   */
  String getTag(int index);
  /**
   * <pre>
   * 固件/系统/软件版本标记，如 gold、stable、beta、alpha
   * </pre>
   *
   * <code>repeated string tag = 5;</code>
   */
  com.google.protobuf.ByteString
      getTagBytes(int index);

  /**
   * <pre>
   * 固件/系统/软件版本兼容性描述
   * </pre>
   *
   * <code>.com.norrelio.update.CompatibleInfo compatible = 6;</code>
   */
  boolean hasCompatible();
  /**
   * <pre>
   * 固件/系统/软件版本兼容性描述
   * </pre>
   *
   * <code>.com.norrelio.update.CompatibleInfo compatible = 6;</code>
   */
  com.norrelio.adapi.update.FirmwareInfoProto.CompatibleInfo getCompatible();
  /**
   * <pre>
   * 固件/系统/软件版本兼容性描述
   * </pre>
   *
   * <code>.com.norrelio.update.CompatibleInfo compatible = 6;</code>
   */
  com.norrelio.adapi.update.FirmwareInfoProto.CompatibleInfoOrBuilder getCompatibleOrBuilder();

  /**
   * <pre>
   * 固件/系统/软件版本更新提示或详细描述
   * </pre>
   *
   * <code>string notice = 7;</code>
   */
  String getNotice();
  /**
   * <pre>
   * 固件/系统/软件版本更新提示或详细描述
   * </pre>
   *
   * <code>string notice = 7;</code>
   */
  com.google.protobuf.ByteString
      getNoticeBytes();

  /**
   * <pre>
   * 固件/系统/软件更新包下载链接
   * </pre>
   *
   * <code>string link = 8;</code>
   */
  String getLink();
  /**
   * <pre>
   * 固件/系统/软件更新包下载链接
   * </pre>
   *
   * <code>string link = 8;</code>
   */
  com.google.protobuf.ByteString
      getLinkBytes();

  /**
   * <pre>
   * 其他补充信息
   * </pre>
   *
   * <code>map&lt;string, string&gt; metadata = 9;</code>
   */
  int getMetadataCount();
  /**
   * <pre>
   * 其他补充信息
   * </pre>
   *
   * <code>map&lt;string, string&gt; metadata = 9;</code>
   */
  boolean containsMetadata(
      String key);
  /**
   * Use {@link #getMetadataMap()} instead.
   */
  @Deprecated
  java.util.Map<String, String>
  getMetadata();
  /**
   * <pre>
   * 其他补充信息
   * </pre>
   *
   * <code>map&lt;string, string&gt; metadata = 9;</code>
   */
  java.util.Map<String, String>
  getMetadataMap();
  /**
   * <pre>
   * 其他补充信息
   * </pre>
   *
   * <code>map&lt;string, string&gt; metadata = 9;</code>
   */
  String getMetadataOrDefault(
      String key,
      String defaultValue);
  /**
   * <pre>
   * 其他补充信息
   * </pre>
   *
   * <code>map&lt;string, string&gt; metadata = 9;</code>
   */
  String getMetadataOrThrow(
      String key);
}
