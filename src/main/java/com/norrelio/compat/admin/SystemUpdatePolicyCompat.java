package com.norrelio.compat.admin;

import android.app.admin.FreezePeriod;
import android.app.admin.SystemUpdatePolicy;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.norrelio.adapi.update.SystemUpdatePolicyProto;

import java.time.LocalDate;
import java.time.MonthDay;
import java.util.ArrayList;
import java.util.List;

/**
 * The policy proto together with the platform policy built from it (null for type 0, no policy).
 * install_window is "HHMM-HHMM" in local time, e.g. "0000-0700", as the proto documents.
 * freeze_periods are ISO 8601 intervals "start/end" of dates, e.g. "2019-08-01/2019-08-23"; a
 * time part is ignored and a single date means that one day. The platform repeats freeze periods
 * every year, so only month and day are kept, and a platform period reads back as "--MM-dd/--MM-dd".
 */
public class SystemUpdatePolicyCompat {

    public static SystemUpdatePolicyCompat parseFrom(String json) throws InvalidProtocolBufferException {
        SystemUpdatePolicyProto.Builder builder = SystemUpdatePolicyProto.newBuilder();
        JsonFormat.parser().ignoringUnknownFields().merge(json, builder);
        return parseFrom(builder.build());
    }

    public static SystemUpdatePolicyCompat parseFrom(SystemUpdatePolicyProto proto) {
        SystemUpdatePolicy policy = null;
        switch (proto.getPolicyTypeValue()) {
            case SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC:
                policy = SystemUpdatePolicy.createAutomaticInstallPolicy();
                break;
            case SystemUpdatePolicy.TYPE_INSTALL_WINDOWED:
                // An empty window does not restrict the installation.
                if (proto.getInstallWindow().isEmpty()) {
                    policy = SystemUpdatePolicy.createAutomaticInstallPolicy();
                } else {
                    String[] window = proto.getInstallWindow().split("-");
                    int start = Integer.parseInt(window[0]);
                    int end = Integer.parseInt(window[1]);
                    policy = SystemUpdatePolicy.createWindowedInstallPolicy(
                            start / 100 * 60 + start % 100, end / 100 * 60 + end % 100);
                }
                break;
            case SystemUpdatePolicy.TYPE_POSTPONE:
                policy = SystemUpdatePolicy.createPostponeInstallPolicy();
                break;
        }
        if (policy != null && proto.getFreezePeriodsCount() > 0) {
            List<FreezePeriod> freezePeriods = new ArrayList<>();
            for (String period : proto.getFreezePeriodsList()) {
                String[] dates = period.split("/");
                freezePeriods.add(new FreezePeriod(parseMonthDay(dates[0]),
                        parseMonthDay(dates[dates.length - 1])));
            }
            policy.setFreezePeriods(freezePeriods);
        }
        return new SystemUpdatePolicyCompat(proto, policy);
    }

    /**
     * A null policy gives the default policy (type 0).
     */
    public static SystemUpdatePolicyCompat of(SystemUpdatePolicy policy) {
        if (policy == null) return createDefaultInstallPolicyCompat();
        SystemUpdatePolicyProto.Builder builder = SystemUpdatePolicyProto.newBuilder()
                .setPolicyTypeValue(policy.getPolicyType());
        if (policy.getPolicyType() == SystemUpdatePolicy.TYPE_INSTALL_WINDOWED) {
            int start = policy.getInstallWindowStart();
            int end = policy.getInstallWindowEnd();
            builder.setInstallWindow(String.format("%02d%02d-%02d%02d",
                    start / 60, start % 60, end / 60, end % 60));
        }
        for (FreezePeriod period : policy.getFreezePeriods()) {
            builder.addFreezePeriods(period.getStart() + "/" + period.getEnd());
        }
        return new SystemUpdatePolicyCompat(builder.build(), policy);
    }

    public static SystemUpdatePolicyCompat createDefaultInstallPolicyCompat() {
        return new SystemUpdatePolicyCompat(SystemUpdatePolicyProto.getDefaultInstance(), null);
    }

    public static SystemUpdatePolicyCompat createPostponeInstallPolicyCompat() {
        return parseFrom(SystemUpdatePolicyProto.newBuilder()
                .setPolicyType(SystemUpdatePolicyProto.PolicyType.POSTPONE_INSTALL_POLICY).build());
    }

    // "--08-23" is a month-day; otherwise a date, optionally followed by "T" and a time.
    private static MonthDay parseMonthDay(String text) {
        if (text.startsWith("--")) return MonthDay.parse(text);
        return MonthDay.from(LocalDate.parse(text.split("T")[0]));
    }

    private SystemUpdatePolicyCompat(SystemUpdatePolicyProto proto, SystemUpdatePolicy policy) {
        mProto = proto;
        mSystemUpdatePolicy = policy;
    }

    public SystemUpdatePolicy getSystemUpdatePolicy() {
        return mSystemUpdatePolicy;
    }

    public int getPolicyType() {
        return mProto.getPolicyTypeValue();
    }

    public String getOtaServer() {
        return mProto.getOtaServer();
    }

    public int getCheckIntervalHours() {
        return mProto.getCheckIntervalHours();
    }

    /**
     * Type 1 installs now, 3 postpones and -2 waits getEffectiveTime() ms (the platform's
     * TYPE_PAUSE, outside the window or in a freeze period). No policy installs now.
     */
    public InstallationOption getInstallationOptionAt(long nowMillis) {
        if (mSystemUpdatePolicy == null) {
            return new InstallationOption(SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC, Long.MAX_VALUE);
        }
        SystemUpdatePolicy.InstallationOption option = mSystemUpdatePolicy.getInstallationOptionAt(nowMillis);
        return new InstallationOption(option.getType() == SystemUpdatePolicy.TYPE_PAUSE ? -2 : option.getType(),
                option.getEffectiveTime());
    }

    public SystemUpdatePolicyProto toProto() {
        return mProto;
    }

    @Override
    public String toString() {
        try {
            return JsonFormat.printer().omittingInsignificantWhitespace().print(toProto());
        } catch (InvalidProtocolBufferException e) {
        }
        return "{}";
    }

    public static class InstallationOption {

        private InstallationOption(int type, long effectiveTime) {
            mType = type;
            mEffectiveTime = effectiveTime;
        }

        public int getType() {
            return mType;
        }

        public long getEffectiveTime() {
            return mEffectiveTime;
        }

        private final int mType;
        private final long mEffectiveTime;
    }

    private final SystemUpdatePolicyProto mProto;
    private final SystemUpdatePolicy mSystemUpdatePolicy;
}
