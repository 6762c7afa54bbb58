package com.norrelio.adapi.update;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read access to the automatic update policy. getPolicyType returns UNRECOGNIZED for an unknown
 * number, while getPolicyTypeValue keeps the raw number. check_interval_hours is in hours, so 24
 * means one check per day. ota_server is the proxy used for downloads.
 */
public interface SystemUpdatePolicyProtoOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.norrelio.update.SystemUpdatePolicyProto)
    MessageOrBuilder {

  /**
   * <pre>
   * 自动更新策略
   * </pre>
   *
   * <code>.com.norrelio.update.SystemUpdatePolicyProto.PolicyType policy_type = 1;</code>
   */
  int getPolicyTypeValue();
  /**
   * <pre>
   * 自动更新策略
   * </pre>
   *
   * <code>.com.norrelio.update.SystemUpdatePolicyProto.PolicyType policy_type = 1;</code>
   */
  SystemUpdatePolicyProto.PolicyType getPolicyType();

  /**
   * <pre>
   * 检查更新的间隔小时数
   * </pre>
   *
   * <code>int32 check_interval_hours = 2;</code>
   */
  int getCheckIntervalHours();

  /**
   * <pre>
   * 更新包下载连接时的使用的代理服务器
   * </pre>
   *
   * <code>string ota_server = 3;</code>
   */
  String getOtaServer();
  /**
   * <pre>
   * 更新包下载连接时的使用的代理服务器
   * </pre>
   *
   * <code>string ota_server = 3;</code>
   */
  com.google.protobuf.ByteString
      getOtaServerBytes();

  /**
   * <pre>
   * 重启安装时间段，格式：HHMM + - + HHMM，如 0000-0700，本地时间，
   * 不设置则不限制
   * </pre>
   *
   * <code>string install_window = 4;</code>
   */
  String getInstallWindow();
  /**
   * <pre>
   * 重启安装时间段，格式：HHMM + - + HHMM，如 0000-0700，本地时间，
   * 不设置则不限制
   * </pre>
   *
   * <code>string install_window = 4;</code>
   */
  com.google.protobuf.ByteString
      getInstallWindowBytes();

  /**
   * <pre>
   * 冻结时间段，格式为时间PERIOD的ISO 8601互换格式(ISO 8601:2004)
   * 如2019-08-23T23:59:59，表示2019-08-23零点零分零秒到此刻，不设置则不限制
   * </pre>
   *
   * <code>repeated string freeze_periods = 5;</code>
   */
  java.util.List<String>
      getFreezePeriodsList();
  /**
   * <pre>
   * 冻结时间段，格式为时间PERIOD的ISO 8601互换格式(ISO 8601:2004)
   * 如2019-08-23T23:59:59，表示2019-08-23零点零分零秒到此刻，不设置则不限制
   * </pre>
   *
   * <code>repeated string freeze_periods = 5;</code>
   */
  int getFreezePeriodsCount();
  /**
   * <pre>
   * 冻结时间段，格式为时间PERIOD的ISO 8601互换格式(ISO 8601:2004)
   * 如2019-08-23T23:59:59，表示2019-08-23零点零分零秒到此刻，不设置则不限制
   * </pre>
   *
   * <code>repeated string freeze_periods = 5;</code>
   */
  String getFreezePeriods(int index);
  /**
   * <pre>
   * 冻结时间段，格式为时间PERIOD的ISO 8601互换格式(ISO 8601:2004)
   * 如2019-08-23T23:59:59，表示2019-08-23零点零分零秒到此刻，不设置则不限制
   * </pre>
   *
   * <code>repeated string freeze_periods = 5;</code>
   */
  com.google.protobuf.ByteString
      getFreezePeriodsBytes(int index);
}
