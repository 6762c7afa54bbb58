/*
 * Wraps a framework SystemUpdateInfo and converts it to and from SystemUpdateInfoProto, as
 * protobuf bytes or JSON. Every instance is built through of(SystemUpdateInfo), which copies the
 * given info through a Parcel. The long-based factories and every parseFrom variant end there
 * after creating the framework object by reflection on API 26 and up. Those paths return null
 * below API 26 or when reflection throws, so callers must handle null. toProto maps the held time
 * to a protobuf Timestamp and the int patch state to the proto enum, and toByteArray and toString
 * serialize that proto.
 */
package com.norrelio.compat.admin;

import android.app.admin.SystemUpdateInfo;
import android.os.Build;
import android.os.Parcel;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.google.protobuf.util.Timestamps;
import com.norrelio.adapi.update.SystemUpdateInfoProto;
import com.norrelio.adapi.update.SystemUpdateInfoProtoOrBuilder;

import java.lang.reflect.Method;

public class SystemUpdateInfoCompat {

    public static SystemUpdateInfoCompat of(SystemUpdateInfo info) {
        // A null info yields null rather than a wrapper, so the constructor never receives null.
        if (info == null) return null;
        return new SystemUpdateInfoCompat(info);
    }

    public static SystemUpdateInfoCompat of(long receivedTimeMs) {
        try {
            // Below API 26, or if the lookup or invocation throws, the exception is swallowed and
            // null is returned.
            if (Build.VERSION.SDK_INT >= 26) {
                Method method = SystemUpdateInfo.class.getMethod("of", long.class);
                SystemUpdateInfo info = (SystemUpdateInfo) method.invoke(null, receivedTimeMs);
                return SystemUpdateInfoCompat.of(info);
            }
        } catch (Throwable e) {
        }
        return null;
    }

    public static SystemUpdateInfoCompat of(long receivedTimeMs, boolean securityState) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                Method method = SystemUpdateInfo.class.getMethod("of", long.class, boolean.class);
                SystemUpdateInfo info = (SystemUpdateInfo) method.invoke(null, receivedTimeMs, securityState);
                return SystemUpdateInfoCompat.of(info);
            }
        } catch (Throwable e) {
        }
        return null;
    }

    public static SystemUpdateInfoCompat parseFrom(SystemUpdateInfoProtoOrBuilder proto) {
        long receivedTime = Timestamps.toMillis(proto.getReceivedTime());
        // Only TRUE and FALSE pick the two-argument factory; UNKNOWN or any unrecognized enum
        // value falls through to the one-argument factory, which passes no patch state.
        switch (proto.getSecurityPatchState()) {
            case SECURITY_PATCH_STATE_TRUE: {
                return SystemUpdateInfoCompat.of(receivedTime, true);
            }
            case SECURITY_PATCH_STATE_FALSE: {
                return SystemUpdateInfoCompat.of(receivedTime, false);
            }
        }
        return SystemUpdateInfoCompat.of(receivedTime);
    }

    public static SystemUpdateInfoCompat parseFrom(byte[] data) {
        try {
            return parseFrom(SystemUpdateInfoProto.parseFrom(data));
        } catch (InvalidProtocolBufferException e) {
            throw null;
        }
    }

    public static SystemUpdateInfoCompat parseFrom(String json) {
        try {
            // Unknown JSON fields are skipped instead of failing the merge, and the builder itself
            // is passed on as the OrBuilder.
            JsonFormat.Parser parser = JsonFormat.parser().ignoringUnknownFields();
            SystemUpdateInfoProto.Builder builder = SystemUpdateInfoProto.newBuilder();
            parser.merge(json, builder);
            return parseFrom(builder);
        } catch (InvalidProtocolBufferException e) {
            throw null;
        }
    }

    // Copies the given info through a Parcel so this wrapper holds its own instance.
    private SystemUpdateInfoCompat(SystemUpdateInfo update) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(update, 0);
        // Rewinds to the start so the read sees the bytes just written; recycle returns the parcel
        // to the pool, so it must come after the read.
        parcel.setDataPosition(0);
        mSystemUpdateInfo = parcel.readParcelable(SystemUpdateInfo.class.getClassLoader());
        parcel.recycle();
    }

    public SystemUpdateInfo getSystemUpdateInfo() {
        return mSystemUpdateInfo;
    }

    public long getReceivedTime() {
        return mSystemUpdateInfo.getReceivedTime();
    }

    public int getSecurityPatchState() {
        return mSystemUpdateInfo.getSecurityPatchState();
    }

    public SystemUpdateInfoProto toProto() {
        SystemUpdateInfoProto.Builder builder = SystemUpdateInfoProto.newBuilder();
        // Milliseconds become a protobuf Timestamp, for example 5250 gives 5 seconds and 250000000
        // nanos.
        builder.setReceivedTime(Timestamps.fromMillis(getReceivedTime()));
        // Every other value maps to UNKNOWN.
        switch (getSecurityPatchState()) {
            // For example a held state of 2 matches SECURITY_PATCH_STATE_TRUE below and sets the
            // proto TRUE value.
            case SECURITY_PATCH_STATE_FALSE: {
                builder.setSecurityPatchState(SystemUpdateInfoProto.SecurityPatchState.SECURITY_PATCH_STATE_FALSE);
                break;
            }
            case SECURITY_PATCH_STATE_TRUE: {
                builder.setSecurityPatchState(SystemUpdateInfoProto.SecurityPatchState.SECURITY_PATCH_STATE_TRUE);
                break;
            }
            default: {
                builder.setSecurityPatchState(SystemUpdateInfoProto.SecurityPatchState.SECURITY_PATCH_STATE_UNKNOWN);
                break;
            }
        }
        return builder.build();
    }

    public byte[] toByteArray() {
        return toProto().toByteArray();
    }

    @Override
    public String toString() {
        try {
            return JsonFormat.printer().omittingInsignificantWhitespace().print(toProto());
        } catch (InvalidProtocolBufferException e) {
        }
        // Reached only when printing throws, so callers still get a JSON object string.
        return "{}";
    }

    private static final String TAG = "SystemUpdateInfoCompat";
    private static final boolean DEBUG = false;
    private final SystemUpdateInfo mSystemUpdateInfo;

    /**
     * Int patch states that toProto switches on; parseFrom switches on the proto enum instead.
     */
    public static final int SECURITY_PATCH_STATE_UNKNOWN = 0;
    public static final int SECURITY_PATCH_STATE_FALSE = 1;
    public static final int SECURITY_PATCH_STATE_TRUE = 2;
}
