/*
 * Reads, holds and writes a system update report as a protobuf message with six fields: two
 * optional timestamps, an optional firmware sub-message, two enum states kept as raw ints, and an
 * install count. Every static parseFrom variant goes through PARSER to the private stream
 * constructor, which reads tags until input ends and keeps any unlisted field as an unknown field.
 * Instances expose only getters, so values are assembled in the nested Builder, whose buildPartial
 * copies its state into a new instance. writeTo and getSerializedSize emit only fields that differ
 * from their defaults, and the two nested enums map wire numbers to constants.
 */
package com.norrelio.adapi.update;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampOrBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Each message field is null when absent, and each enum field holds the raw wire number, so
 * numbers outside the enum survive a parse and re-serialize unchanged; memoizedSize and
 * memoizedHashCode cache results because nothing here changes a built instance.
 */
public final class SystemUpdateInfoProto extends GeneratedMessageV3
        implements SystemUpdateInfoProtoOrBuilder {
    private static final long serialVersionUID = 0L;

    /**
     * Used by Builder.buildPartial, which assigns every field of the result directly after this
     * constructor returns.
     */
    private SystemUpdateInfoProto(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Sets both enums to 0, the UNKNOWN constant of each, and leaves the message fields null, so a
     * fresh instance matches the default and serializes to zero bytes of its own.
     */
    private SystemUpdateInfoProto() {
        securityPatchState_ = 0;
        updateStatus_ = 0;
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(UnusedPrivateParameter unused) {
        return new SystemUpdateInfoProto();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Reached only through PARSER; it fills the fields tag by tag and collects tags it does not
     * know into unknownFields, so an older reader passes newer fields through untouched.
     */
    private SystemUpdateInfoProto(
            CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // A null registry fails here with NullPointerException, before any input is consumed.
        Objects.requireNonNull(extensionRegistry);
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        boolean done = false;
        try {
            while (!done) {
                // readTag returns 0 once the input is exhausted, which case 0 turns into the loop
                // exit.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Tag 10 is field 1 with wire type 2 (1 << 3 | 2 = 10), the length-delimited
                    // form every sub-message uses.
                    case 10: {
                        Timestamp.Builder subBuilder = null;
                        // If field 1 occurs more than once, the later copy is merged onto the
                        // earlier one rather than replacing it, following protobuf rules for
                        // repeated singular message fields.
                        if (receivedTime_ != null) {
                            subBuilder = receivedTime_.toBuilder();
                        }
                        receivedTime_ = input.readMessage(Timestamp.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            // The freshly read value is merged over the old builder, so fields set
                            // in the later copy win and fields it leaves at default keep their
                            // earlier values.
                            subBuilder.mergeFrom(receivedTime_);
                            receivedTime_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    // Tag 16 is field 2 as a varint (2 << 3 | 0).
                    case 16: {
                        int rawValue = input.readEnum();

                        // The number is stored without checking it against SecurityPatchState; for
                        // example a raw 7 is kept as 7 and the typed getter later reports
                        // UNRECOGNIZED.
                        securityPatchState_ = rawValue;
                        break;
                    }
                    // Tag 26 is field 3, length-delimited (3 << 3 | 2); a repeated occurrence
                    // merges the same way as field 1.
                    case 26: {
                        FirmwareInfoProto.Builder subBuilder = null;
                        if (firmware_ != null) {
                            subBuilder = firmware_.toBuilder();
                        }
                        firmware_ = input.readMessage(FirmwareInfoProto.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(firmware_);
                            firmware_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    // Tag 34 is field 4, length-delimited (4 << 3 | 2).
                    case 34: {
                        Timestamp.Builder subBuilder = null;
                        if (lastCheckTime_ != null) {
                            subBuilder = lastCheckTime_.toBuilder();
                        }
                        lastCheckTime_ = input.readMessage(Timestamp.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(lastCheckTime_);
                            lastCheckTime_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    // Tag 40 is field 5 as a varint (5 << 3 | 0); like field 2 the raw number is
                    // kept as is.
                    case 40: {
                        int rawValue = input.readEnum();

                        updateStatus_ = rawValue;
                        break;
                    }
                    // Tag 48 is field 6 as a varint (6 << 3 | 0); a repeated occurrence simply
                    // overwrites the earlier count.
                    case 48: {

                        installTimes_ = input.readInt32();
                        break;
                    }
                    // Any other tag, including a known field number sent with an unexpected wire
                    // type, is handed to the unknown-field set; a false return means an end-group
                    // tag, which also stops the loop.
                    default: {
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaching this partly filled instance lets callers such as Builder.mergeFrom recover
            // whatever was read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Any other I/O failure is rewrapped so every parse path reports
            // InvalidProtocolBufferException carrying the partial message.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and failure alike, so even a partial message carries the unknown
            // fields collected up to the error.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
        return UpdateProto.internal_static_adapi_update_SystemUpdateInfoProto_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // The accessor table backs reflective get/set by field descriptor and is initialized on
        // first use for both this class and its Builder.
        return UpdateProto.internal_static_adapi_update_SystemUpdateInfoProto_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        SystemUpdateInfoProto.class, Builder.class);
    }

    /**
     * Each field-number constant matches the number encoded in the tags read by the stream
     * constructor and written by writeTo.
     */
    public static final int RECEIVED_TIME_FIELD_NUMBER = 1;
    private Timestamp receivedTime_;

    @Override
    public boolean hasReceivedTime() {
        // Presence is tracked only by nullness; a present but all-zero Timestamp still counts as
        // set and is still written.
        return receivedTime_ != null;
    }

    @Override
    public Timestamp getReceivedTime() {
        // Absent fields read as the shared default Timestamp instead of null, so callers can chain
        // getters without null checks.
        return receivedTime_ == null ? Timestamp.getDefaultInstance() : receivedTime_;
    }

    @Override
    public TimestampOrBuilder getReceivedTimeOrBuilder() {
        return getReceivedTime();
    }

    public static final int SECURITY_PATCH_STATE_FIELD_NUMBER = 2;
    /**
     * Raw enum number; 0 means unset and is never written to the wire.
     */
    private int securityPatchState_;

    @Override public int getSecurityPatchStateValue() {
        return securityPatchState_;
    }

    /**
     * Maps the stored number through forNumber; anything outside 0 to 2 comes back as UNRECOGNIZED
     * rather than null.
     */
    @Override public SecurityPatchState getSecurityPatchState() {
        @SuppressWarnings("deprecation")
        SecurityPatchState result = SecurityPatchState.valueOf(securityPatchState_);
        return result == null ? SecurityPatchState.UNRECOGNIZED : result;
    }

    public static final int FIRMWARE_FIELD_NUMBER = 3;
    private FirmwareInfoProto firmware_;

    @Override
    public boolean hasFirmware() {
        return firmware_ != null;
    }

    @Override
    public FirmwareInfoProto getFirmware() {
        return firmware_ == null ? FirmwareInfoProto.getDefaultInstance() : firmware_;
    }

    @Override
    public FirmwareInfoProtoOrBuilder getFirmwareOrBuilder() {
        return getFirmware();
    }

    public static final int LAST_CHECK_TIME_FIELD_NUMBER = 4;
    private Timestamp lastCheckTime_;

    @Override
    public boolean hasLastCheckTime() {
        return lastCheckTime_ != null;
    }

    @Override
    public Timestamp getLastCheckTime() {
        return lastCheckTime_ == null ? Timestamp.getDefaultInstance() : lastCheckTime_;
    }

    @Override
    public TimestampOrBuilder getLastCheckTimeOrBuilder() {
        return getLastCheckTime();
    }

    public static final int UPDATE_STATUS_FIELD_NUMBER = 5;
    /**
     * Raw number for UpdateStatus; values 0 to 9 map to constants, others read as UNRECOGNIZED.
     */
    private int updateStatus_;

    @Override public int getUpdateStatusValue() {
        return updateStatus_;
    }

    @Override public UpdateStatus getUpdateStatus() {
        @SuppressWarnings("deprecation")
        UpdateStatus result = UpdateStatus.valueOf(updateStatus_);
        return result == null ? UpdateStatus.UNRECOGNIZED : result;
    }

    public static final int INSTALL_TIMES_FIELD_NUMBER = 6;
    /**
     * Plain int32 with no range check; 0 doubles as unset.
     */
    private int installTimes_;

    @Override
    public int getInstallTimes() {
        return installTimes_;
    }

    /**
     * Cache for isInitialized: -1 not yet computed, 1 known true, 0 known false.
     */
    private byte memoizedIsInitialized = -1;

    /**
     * No field here is checked, so the first call stores 1 and every call returns true.
     */
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Fields go out in field-number order, message fields only when non-null and scalars only when
     * non-zero, then the unknown fields, so a parse-then-write round trip keeps data this class
     * does not know.
     */
    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        if (receivedTime_ != null) {
            output.writeMessage(1, getReceivedTime());
        }
        // An enum at its zero value is skipped, matching proto3 rules; a reader then sees the
        // default 0 again.
        if (securityPatchState_ != SecurityPatchState.SECURITY_PATCH_STATE_UNKNOWN.getNumber()) {
            output.writeEnum(2, securityPatchState_);
        }
        if (firmware_ != null) {
            output.writeMessage(3, getFirmware());
        }
        if (lastCheckTime_ != null) {
            output.writeMessage(4, getLastCheckTime());
        }
        if (updateStatus_ != UpdateStatus.UPDATE_STATUS_UNKNOWN.getNumber()) {
            output.writeEnum(5, updateStatus_);
        }
        // Example: 3 is written as one tag byte 48 and one value byte; a negative count still
        // writes and takes the full ten-byte varint.
        if (installTimes_ != 0) {
            output.writeInt32(6, installTimes_);
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until the first call; because a built instance never changes, the
        // cached size stays valid.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        // Each present message field costs its tag, a length prefix and its own encoded size.
        if (receivedTime_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(1, getReceivedTime());
        }
        if (securityPatchState_ != SecurityPatchState.SECURITY_PATCH_STATE_UNKNOWN.getNumber()) {
            size += CodedOutputStream
                    .computeEnumSize(2, securityPatchState_);
        }
        if (firmware_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(3, getFirmware());
        }
        if (lastCheckTime_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(4, getLastCheckTime());
        }
        if (updateStatus_ != UpdateStatus.UPDATE_STATUS_UNKNOWN.getNumber()) {
            size += CodedOutputStream
                    .computeEnumSize(5, updateStatus_);
        }
        if (installTimes_ != 0) {
            // For example installTimes of 3 adds 2 bytes: one for tag 48 and one for the varint 3.
            size += CodedOutputStream
                    .computeInt32Size(6, installTimes_);
        }
        // Unknown fields count too, matching what writeTo emits after the known fields.
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SystemUpdateInfoProto)) {
            // A different class falls back to the superclass comparison, which works through
            // descriptors rather than these fields.
            return super.equals(obj);
        }
        SystemUpdateInfoProto other = (SystemUpdateInfoProto) obj;

        if (hasReceivedTime() != other.hasReceivedTime()) {
            return false;
        }
        if (hasReceivedTime()) {
            if (!getReceivedTime()
                    .equals(other.getReceivedTime())) {
                return false;
            }
        }
        // Enums are compared as raw ints, so two different unrecognized numbers are unequal even
        // though both read as UNRECOGNIZED.
        if (securityPatchState_ != other.securityPatchState_) {
            return false;
        }
        if (hasFirmware() != other.hasFirmware()) {
            return false;
        }
        if (hasFirmware()) {
            if (!getFirmware()
                    .equals(other.getFirmware())) {
                return false;
            }
        }
        if (hasLastCheckTime() != other.hasLastCheckTime()) {
            return false;
        }
        if (hasLastCheckTime()) {
            if (!getLastCheckTime()
                    .equals(other.getLastCheckTime())) {
                return false;
            }
        }
        if (updateStatus_ != other.updateStatus_) {
            return false;
        }
        if (getInstallTimes()
                != other.getInstallTimes()) {
            return false;
        }
        if (!unknownFields.equals(other.unknownFields)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Mixing in the descriptor's hash separates this type from another message type with the
        // same field values.
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasReceivedTime()) {
            // Message fields add their number and hash only when present, mirroring equals, which
            // ignores the contents of absent fields.
            hash = (37 * hash) + RECEIVED_TIME_FIELD_NUMBER;
            hash = (53 * hash) + getReceivedTime().hashCode();
        }
        hash = (37 * hash) + SECURITY_PATCH_STATE_FIELD_NUMBER;
        hash = (53 * hash) + securityPatchState_;
        if (hasFirmware()) {
            hash = (37 * hash) + FIRMWARE_FIELD_NUMBER;
            hash = (53 * hash) + getFirmware().hashCode();
        }
        if (hasLastCheckTime()) {
            hash = (37 * hash) + LAST_CHECK_TIME_FIELD_NUMBER;
            hash = (53 * hash) + getLastCheckTime().hashCode();
        }
        hash = (37 * hash) + UPDATE_STATUS_FIELD_NUMBER;
        hash = (53 * hash) + updateStatus_;
        hash = (37 * hash) + INSTALL_TIMES_FIELD_NUMBER;
        hash = (53 * hash) + getInstallTimes();
        // Unknown fields take part as well, since equals compares them too.
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every parseFrom overload delegates to PARSER; the in-memory forms report bad input as
     * InvalidProtocolBufferException.
     */
    public static SystemUpdateInfoProto parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static SystemUpdateInfoProto parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SystemUpdateInfoProto parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static SystemUpdateInfoProto parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SystemUpdateInfoProto parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static SystemUpdateInfoProto parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Stream variants read to the end of the stream and surface I/O failures as IOException.
     */
    public static SystemUpdateInfoProto parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static SystemUpdateInfoProto parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * The delimited form first reads a varint length and then only that many bytes, so several
     * messages can follow one another on a single stream.
     */
    public static SystemUpdateInfoProto parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static SystemUpdateInfoProto parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static SystemUpdateInfoProto parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static SystemUpdateInfoProto parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starts from the default instance, which toBuilder turns into an empty Builder.
     */
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * Only fields set in prototype are copied: present message fields and non-zero scalars.
     */
    public static Builder newBuilder(SystemUpdateInfoProto prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // The default instance skips the merge because it has nothing to copy.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Mutable counterpart of the message. Each message field lives either in its plain field or,
     * once a nested builder has been requested, in a SingleFieldBuilderV3, and the code nulls the
     * plain field whenever the nested builder is created so only one holds the value.
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            SystemUpdateInfoProtoOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            return UpdateProto.internal_static_adapi_update_SystemUpdateInfoProto_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return UpdateProto.internal_static_adapi_update_SystemUpdateInfoProto_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            SystemUpdateInfoProto.class, Builder.class);
        }

        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            if (SystemUpdateInfoProto.alwaysUseFieldBuilders) {
            }
        }
        @Override
        public Builder clear() {
            super.clear();
            if (receivedTimeBuilder_ == null) {
                receivedTime_ = null;
            } else {
                receivedTime_ = null;
                receivedTimeBuilder_ = null;
            }
            securityPatchState_ = 0;

            if (firmwareBuilder_ == null) {
                firmware_ = null;
            } else {
                firmware_ = null;
                firmwareBuilder_ = null;
            }
            if (lastCheckTimeBuilder_ == null) {
                lastCheckTime_ = null;
            } else {
                lastCheckTime_ = null;
                lastCheckTimeBuilder_ = null;
            }
            updateStatus_ = 0;

            installTimes_ = 0;

            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return UpdateProto.internal_static_adapi_update_SystemUpdateInfoProto_descriptor;
        }

        @Override
        public SystemUpdateInfoProto getDefaultInstanceForType() {
            return SystemUpdateInfoProto.getDefaultInstance();
        }

        @Override
        public SystemUpdateInfoProto build() {
            SystemUpdateInfoProto result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public SystemUpdateInfoProto buildPartial() {
            SystemUpdateInfoProto result = new SystemUpdateInfoProto(this);
            if (receivedTimeBuilder_ == null) {
                result.receivedTime_ = receivedTime_;
            } else {
                result.receivedTime_ = receivedTimeBuilder_.build();
            }
            result.securityPatchState_ = securityPatchState_;
            if (firmwareBuilder_ == null) {
                result.firmware_ = firmware_;
            } else {
                result.firmware_ = firmwareBuilder_.build();
            }
            if (lastCheckTimeBuilder_ == null) {
                result.lastCheckTime_ = lastCheckTime_;
            } else {
                result.lastCheckTime_ = lastCheckTimeBuilder_.build();
            }
            result.updateStatus_ = updateStatus_;
            result.installTimes_ = installTimes_;
            // Tells the base builder a message has been built from its current state.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            return super.clone();
        }
        @Override
        public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return super.setField(field, value);
        }
        @Override
        public Builder clearField(
                Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }
        @Override
        public Builder clearOneof(
                Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }
        @Override
        public Builder setRepeatedField(
                Descriptors.FieldDescriptor field,
                int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }
        @Override
        public Builder addRepeatedField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return super.addRepeatedField(field, value);
        }
        @Override
        public Builder mergeFrom(Message other) {
            if (other instanceof SystemUpdateInfoProto) {
                return mergeFrom((SystemUpdateInfoProto)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Message fields merge recursively, while scalars overwrite only when the other side is
         * non-zero; for example with installTimes 5 here, merging an installTimes of 0 keeps 5,
         * but merging 2 gives 2.
         */
        public Builder mergeFrom(SystemUpdateInfoProto other) {
            // The shared default instance has nothing set, so the identity check skips all work.
            if (other == SystemUpdateInfoProto.getDefaultInstance()) {
                return this;
            }
            if (other.hasReceivedTime()) {
                mergeReceivedTime(other.getReceivedTime());
            }
            if (other.securityPatchState_ != 0) {
                setSecurityPatchStateValue(other.getSecurityPatchStateValue());
            }
            if (other.hasFirmware()) {
                mergeFirmware(other.getFirmware());
            }
            if (other.hasLastCheckTime()) {
                mergeLastCheckTime(other.getLastCheckTime());
            }
            if (other.updateStatus_ != 0) {
                setUpdateStatusValue(other.getUpdateStatusValue());
            }
            if (other.getInstallTimes() != 0) {
                setInstallTimes(other.getInstallTimes());
            }
            // Unknown fields from other are added to this builder's own rather than replacing
            // them.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            SystemUpdateInfoProto parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (SystemUpdateInfoProto) e.getUnfinishedMessage();
                // unwrapIOException rethrows the underlying IOException if the parse failure was
                // caused by one, otherwise the parse exception itself.
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Plain value of field 1 while no nested builder exists; null means absent.
         */
        private Timestamp receivedTime_;
        private SingleFieldBuilderV3<
                Timestamp, Timestamp.Builder, TimestampOrBuilder> receivedTimeBuilder_;

        public boolean hasReceivedTime() {
            // Presence is true as soon as a nested builder exists, so calling
            // getReceivedTimeBuilder alone makes the field present and it will be written.
            return receivedTimeBuilder_ != null || receivedTime_ != null;
        }
        public Timestamp getReceivedTime() {
            if (receivedTimeBuilder_ == null) {
                return receivedTime_ == null ? Timestamp.getDefaultInstance() : receivedTime_;
            } else {
                return receivedTimeBuilder_.getMessage();
            }
        }
        /**
         * Replaces the whole timestamp; in plain mode a null argument throws NullPointerException
         * before any state changes.
         */
        public Builder setReceivedTime(Timestamp value) {
            if (receivedTimeBuilder_ == null) {
                Objects.requireNonNull(value);
                receivedTime_ = value;
                onChanged();
            } else {
                receivedTimeBuilder_.setMessage(value);
            }

            return this;
        }
        /**
         * builderForValue is built once here, so later edits to that builder do not reach this
         * field.
         */
        public Builder setReceivedTime(
                Timestamp.Builder builderForValue) {
            if (receivedTimeBuilder_ == null) {
                receivedTime_ = builderForValue.build();
                onChanged();
            } else {
                receivedTimeBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * When a value is already set the two are merged, with non-default parts of value winning;
         * when nothing is set, value is adopted as is.
         */
        public Builder mergeReceivedTime(Timestamp value) {
            if (receivedTimeBuilder_ == null) {
                if (receivedTime_ != null) {
                    receivedTime_ =
                            Timestamp.newBuilder(receivedTime_).mergeFrom(value).buildPartial();
                } else {
                    receivedTime_ = value;
                }
                onChanged();
            } else {
                receivedTimeBuilder_.mergeFrom(value);
            }

            return this;
        }
        /**
         * In builder mode the nested builder is dropped, so any Timestamp.Builder handed out
         * earlier no longer affects this field.
         */
        public Builder clearReceivedTime() {
            if (receivedTimeBuilder_ == null) {
                receivedTime_ = null;
                onChanged();
            } else {
                receivedTime_ = null;
                receivedTimeBuilder_ = null;
            }

            return this;
        }
        /**
         * Switches field 1 into nested-builder mode and marks it present; edits made through the
         * returned builder show up in the next build.
         */
        public Timestamp.Builder getReceivedTimeBuilder() {

            onChanged();
            return getReceivedTimeFieldBuilder().getBuilder();
        }
        @Override
        public TimestampOrBuilder getReceivedTimeOrBuilder() {
            if (receivedTimeBuilder_ != null) {
                return receivedTimeBuilder_.getMessageOrBuilder();
            } else {
                return receivedTime_ == null ?
                    Timestamp.getDefaultInstance() : receivedTime_;
            }
        }
        /**
         * Creates the nested builder on first call, seeded with the current value or the default,
         * and nulls the plain field to keep one home for the value; isClean tells the nested
         * builder whether this builder's state has already been reported.
         */
        private SingleFieldBuilderV3<
                Timestamp, Timestamp.Builder, TimestampOrBuilder>
                getReceivedTimeFieldBuilder() {
            if (receivedTimeBuilder_ == null) {
                receivedTimeBuilder_ = new SingleFieldBuilderV3<>(
                        getReceivedTime(),
                        getParentForChildren(),
                        isClean());
                receivedTime_ = null;
            }
            return receivedTimeBuilder_;
        }

        /**
         * Raw enum number; 0 is the unset state.
         */
        private int securityPatchState_ = 0;

        @Override public int getSecurityPatchStateValue() {
            return securityPatchState_;
        }

        /**
         * Accepts any int, including numbers SecurityPatchState does not list; such values are
         * stored and written as given and read back as UNRECOGNIZED.
         */
        public Builder setSecurityPatchStateValue(int value) {
            securityPatchState_ = value;
            onChanged();
            return this;
        }

        @Override
        public SecurityPatchState getSecurityPatchState() {
            @SuppressWarnings("deprecation")
            SecurityPatchState result = SecurityPatchState.valueOf(securityPatchState_);
            return result == null ? SecurityPatchState.UNRECOGNIZED : result;
        }

        /**
         * Passing UNRECOGNIZED throws IllegalArgumentException from getNumber, so only listed
         * constants can be set this way.
         */
        public Builder setSecurityPatchState(SecurityPatchState value) {
            Objects.requireNonNull(value);
            securityPatchState_ = value.getNumber();
            onChanged();
            return this;
        }

        public Builder clearSecurityPatchState() {

            securityPatchState_ = 0;
            onChanged();
            return this;
        }

        /**
         * Same plain-value-or-nested-builder pair as field 1, here for the firmware sub-message.
         */
        private FirmwareInfoProto firmware_;
        private SingleFieldBuilderV3<
                FirmwareInfoProto, FirmwareInfoProto.Builder, FirmwareInfoProtoOrBuilder> firmwareBuilder_;

        public boolean hasFirmware() {
            // True once a nested firmware builder exists, even if nothing was set through it.
            return firmwareBuilder_ != null || firmware_ != null;
        }
        public FirmwareInfoProto getFirmware() {
            if (firmwareBuilder_ == null) {
                return firmware_ == null ? FirmwareInfoProto.getDefaultInstance() : firmware_;
            } else {
                return firmwareBuilder_.getMessage();
            }
        }
        /**
         * Replaces the firmware wholesale; a null argument in plain mode throws
         * NullPointerException.
         */
        public Builder setFirmware(FirmwareInfoProto value) {
            if (firmwareBuilder_ == null) {
                Objects.requireNonNull(value);
                firmware_ = value;
                onChanged();
            } else {
                firmwareBuilder_.setMessage(value);
            }

            return this;
        }
        public Builder setFirmware(
                FirmwareInfoProto.Builder builderForValue) {
            if (firmwareBuilder_ == null) {
                firmware_ = builderForValue.build();
                onChanged();
            } else {
                firmwareBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * Merges into an existing value through a temporary FirmwareInfoProto builder;
         * buildPartial there skips any required-field check of the merged result.
         */
        public Builder mergeFirmware(FirmwareInfoProto value) {
            if (firmwareBuilder_ == null) {
                if (firmware_ != null) {
                    firmware_ =
                            FirmwareInfoProto.newBuilder(firmware_).mergeFrom(value).buildPartial();
                } else {
                    firmware_ = value;
                }
                onChanged();
            } else {
                firmwareBuilder_.mergeFrom(value);
            }

            return this;
        }
        /**
         * Drops the nested builder if one exists, so field 3 becomes absent again.
         */
        public Builder clearFirmware() {
            if (firmwareBuilder_ == null) {
                firmware_ = null;
                onChanged();
            } else {
                firmware_ = null;
                firmwareBuilder_ = null;
            }

            return this;
        }
        /**
         * Puts field 3 into nested-builder mode and makes it present.
         */
        public FirmwareInfoProto.Builder getFirmwareBuilder() {

            onChanged();
            return getFirmwareFieldBuilder().getBuilder();
        }
        @Override
        public FirmwareInfoProtoOrBuilder getFirmwareOrBuilder() {
            if (firmwareBuilder_ != null) {
                return firmwareBuilder_.getMessageOrBuilder();
            } else {
                return firmware_ == null ?
                    FirmwareInfoProto.getDefaultInstance() : firmware_;
            }
        }
        private SingleFieldBuilderV3<
                FirmwareInfoProto, FirmwareInfoProto.Builder, FirmwareInfoProtoOrBuilder>
                getFirmwareFieldBuilder() {
            // Seeds the nested builder with the current firmware or its default and nulls the
            // plain field.
            if (firmwareBuilder_ == null) {
                firmwareBuilder_ = new SingleFieldBuilderV3<>(
                        getFirmware(),
                        getParentForChildren(),
                        isClean());
                firmware_ = null;
            }
            return firmwareBuilder_;
        }

        /**
         * Field 4 follows the same two-mode storage as field 1.
         */
        private Timestamp lastCheckTime_;
        private SingleFieldBuilderV3<
                Timestamp, Timestamp.Builder, TimestampOrBuilder> lastCheckTimeBuilder_;

        public boolean hasLastCheckTime() {
            return lastCheckTimeBuilder_ != null || lastCheckTime_ != null;
        }
        public Timestamp getLastCheckTime() {
            if (lastCheckTimeBuilder_ == null) {
                return lastCheckTime_ == null ? Timestamp.getDefaultInstance() : lastCheckTime_;
            } else {
                return lastCheckTimeBuilder_.getMessage();
            }
        }
        public Builder setLastCheckTime(Timestamp value) {
            if (lastCheckTimeBuilder_ == null) {
                Objects.requireNonNull(value);
                lastCheckTime_ = value;
                onChanged();
            } else {
                lastCheckTimeBuilder_.setMessage(value);
            }

            return this;
        }
        public Builder setLastCheckTime(
                Timestamp.Builder builderForValue) {
            if (lastCheckTimeBuilder_ == null) {
                lastCheckTime_ = builderForValue.build();
                onChanged();
            } else {
                lastCheckTimeBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * Merges field-wise when a last-check time is already set, otherwise adopts value.
         */
        public Builder mergeLastCheckTime(Timestamp value) {
            if (lastCheckTimeBuilder_ == null) {
                if (lastCheckTime_ != null) {
                    lastCheckTime_ =
                            Timestamp.newBuilder(lastCheckTime_).mergeFrom(value).buildPartial();
                } else {
                    lastCheckTime_ = value;
                }
                onChanged();
            } else {
                lastCheckTimeBuilder_.mergeFrom(value);
            }

            return this;
        }
        public Builder clearLastCheckTime() {
            if (lastCheckTimeBuilder_ == null) {
                lastCheckTime_ = null;
                onChanged();
            } else {
                lastCheckTime_ = null;
                lastCheckTimeBuilder_ = null;
            }

            return this;
        }
        /**
         * Puts field 4 into nested-builder mode and makes it present.
         */
        public Timestamp.Builder getLastCheckTimeBuilder() {

            onChanged();
            return getLastCheckTimeFieldBuilder().getBuilder();
        }
        @Override
        public TimestampOrBuilder getLastCheckTimeOrBuilder() {
            if (lastCheckTimeBuilder_ != null) {
                return lastCheckTimeBuilder_.getMessageOrBuilder();
            } else {
                return lastCheckTime_ == null ?
                    Timestamp.getDefaultInstance() : lastCheckTime_;
            }
        }
        private SingleFieldBuilderV3<
                Timestamp, Timestamp.Builder, TimestampOrBuilder>
                getLastCheckTimeFieldBuilder() {
            // Seeds from the current value or the default Timestamp, then clears the plain field.
            if (lastCheckTimeBuilder_ == null) {
                lastCheckTimeBuilder_ = new SingleFieldBuilderV3<>(
                        getLastCheckTime(),
                        getParentForChildren(),
                        isClean());
                lastCheckTime_ = null;
            }
            return lastCheckTimeBuilder_;
        }

        private int updateStatus_ = 0;

        @Override public int getUpdateStatusValue() {
            return updateStatus_;
        }

        /**
         * Stores any int as is, including numbers outside UpdateStatus, which later read as
         * UNRECOGNIZED.
         */
        public Builder setUpdateStatusValue(int value) {
            updateStatus_ = value;
            onChanged();
            return this;
        }

        @Override
        public UpdateStatus getUpdateStatus() {
            @SuppressWarnings("deprecation")
            UpdateStatus result = UpdateStatus.valueOf(updateStatus_);
            return result == null ? UpdateStatus.UNRECOGNIZED : result;
        }

        /**
         * UNRECOGNIZED is rejected with IllegalArgumentException from getNumber.
         */
        public Builder setUpdateStatus(UpdateStatus value) {
            Objects.requireNonNull(value);
            updateStatus_ = value.getNumber();
            onChanged();
            return this;
        }

        public Builder clearUpdateStatus() {

            updateStatus_ = 0;
            onChanged();
            return this;
        }

        private int installTimes_;

        @Override
        public int getInstallTimes() {
            return installTimes_;
        }

        /**
         * Any int is accepted, negatives included; 0 is indistinguishable from unset on the wire.
         */
        public Builder setInstallTimes(int value) {

            installTimes_ = value;
            onChanged();
            return this;
        }

        public Builder clearInstallTimes() {

            installTimes_ = 0;
            onChanged();
            return this;
        }
        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }
    }

    /**
     * Shared blank instance returned by getDefaultInstance and used by newBuilder and by the
     * identity checks in toBuilder and mergeFrom.
     */
    private static final SystemUpdateInfoProto DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new SystemUpdateInfoProto();
    }

    public static SystemUpdateInfoProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Sole parser for this type: every parseFrom, parseDelimitedFrom and Builder.mergeFrom path
     * ends in the stream constructor below, with AbstractParser handling the byte, buffer and
     * stream conversions.
     */
    private static final Parser<SystemUpdateInfoProto>
            PARSER = new AbstractParser<SystemUpdateInfoProto>() {
    @Override
    public SystemUpdateInfoProto parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return new SystemUpdateInfoProto(input, extensionRegistry);
    }
  };

    public static Parser<SystemUpdateInfoProto> parser() {
        return PARSER;
    }

    @Override
    public Parser<SystemUpdateInfoProto> getParserForType() {
        return PARSER;
    }

    @Override
    public SystemUpdateInfoProto getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Enum for field 2 with three wire numbers; UNRECOGNIZED stands for any number outside them
     * and has no wire value of its own.
     */
    public enum SecurityPatchState
            implements ProtocolMessageEnum {
        SECURITY_PATCH_STATE_UNKNOWN(0),
        SECURITY_PATCH_STATE_FALSE(1),
        SECURITY_PATCH_STATE_TRUE(2),
        UNRECOGNIZED(-1),
        ;

        public static final int SECURITY_PATCH_STATE_UNKNOWN_VALUE = 0;
        public static final int SECURITY_PATCH_STATE_FALSE_VALUE = 1;
        public static final int SECURITY_PATCH_STATE_TRUE_VALUE = 2;

        @Override
        public final int getNumber() {
            // UNRECOGNIZED has no number, so asking for one throws instead of returning -1.
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException(
                        "Can't get the number of an unknown enum value.");
            }
            return value;
        }

        @Deprecated
        public static SecurityPatchState valueOf(int value) {
            return forNumber(value);
        }

        /**
         * Returns null for numbers outside 0 to 2; the message and builder getters turn that null
         * into UNRECOGNIZED.
         */
        public static SecurityPatchState forNumber(int value) {
            switch (value) {
                case 0: return SECURITY_PATCH_STATE_UNKNOWN;
                case 1: return SECURITY_PATCH_STATE_FALSE;
                case 2: return SECURITY_PATCH_STATE_TRUE;
                default: return null;
            }
        }

        public static Internal.EnumLiteMap<SecurityPatchState>
        internalGetValueMap() {
            return internalValueMap;
        }
        /**
         * Lets the protobuf runtime look up constants by number without reflection.
         */
        private static final Internal.EnumLiteMap<
                SecurityPatchState> internalValueMap =
                new Internal.EnumLiteMap<SecurityPatchState>() {
                    @Override
                    public SecurityPatchState findValueByNumber(int number) {
                        return SecurityPatchState.forNumber(number);
                    }
                };

        @Override
        public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
            // Uses ordinal() as the index into the descriptor's values, which holds because the
            // listed constants are declared in descriptor order and UNRECOGNIZED comes last.
            if (this == UNRECOGNIZED) {
                throw new IllegalStateException(
                        "Can't get the descriptor of an unrecognized enum value.");
            }
            return getDescriptor().getValues().get(ordinal());
        }
        @Override
        public final Descriptors.EnumDescriptor
        getDescriptorForType() {
            return getDescriptor();
        }
        public static final Descriptors.EnumDescriptor
        getDescriptor() {
            // Index 0 is the first enum declared inside this message; UpdateStatus uses index 1.
            return SystemUpdateInfoProto.getDescriptor().getEnumTypes().get(0);
        }

        private static final SecurityPatchState[] VALUES = values();

        /**
         * Index -1 maps to UNRECOGNIZED; otherwise the index selects from VALUES, for example
         * index 2 gives SECURITY_PATCH_STATE_TRUE.
         */
        public static SecurityPatchState valueOf(
                Descriptors.EnumValueDescriptor desc) {
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            return VALUES[desc.getIndex()];
        }

        private final int value;

        SecurityPatchState(int value) {
            this.value = value;
        }
    }

    /**
     * Enum for field 5 with ten wire numbers, 0 to 9, plus UNRECOGNIZED for any other number.
     */
    public enum UpdateStatus
            implements ProtocolMessageEnum {
        UPDATE_STATUS_UNKNOWN(0),
        WAITING_CHECK(1),
        CHECKING(2),
        CHECK_FAILED(3),
        WAITING_INSTALL(4),
        DOWNLOADING(5),
        DOWNLOAD_FAILED(6),
        INSTALLING(7),
        INSTALL_FAILED(8),
        WAITING_REBOOT(9),
        UNRECOGNIZED(-1),
        ;

        public static final int UPDATE_STATUS_UNKNOWN_VALUE = 0;
        public static final int WAITING_CHECK_VALUE = 1;
        public static final int CHECKING_VALUE = 2;
        public static final int CHECK_FAILED_VALUE = 3;
        public static final int WAITING_INSTALL_VALUE = 4;
        public static final int DOWNLOADING_VALUE = 5;
        public static final int DOWNLOAD_FAILED_VALUE = 6;
        public static final int INSTALLING_VALUE = 7;
        public static final int INSTALL_FAILED_VALUE = 8;
        public static final int WAITING_REBOOT_VALUE = 9;

        @Override
        public final int getNumber() {
            // As in SecurityPatchState, UNRECOGNIZED has no number to return.
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException(
                        "Can't get the number of an unknown enum value.");
            }
            return value;
        }

        @Deprecated
        public static UpdateStatus valueOf(int value) {
            return forNumber(value);
        }

        /**
         * For example 5 gives DOWNLOADING, while 10 or -1 gives null, which callers map to
         * UNRECOGNIZED.
         */
        public static UpdateStatus forNumber(int value) {
            switch (value) {
                case 0: return UPDATE_STATUS_UNKNOWN;
                case 1: return WAITING_CHECK;
                case 2: return CHECKING;
                case 3: return CHECK_FAILED;
                case 4: return WAITING_INSTALL;
                case 5: return DOWNLOADING;
                case 6: return DOWNLOAD_FAILED;
                case 7: return INSTALLING;
                case 8: return INSTALL_FAILED;
                case 9: return WAITING_REBOOT;
                default: return null;
            }
        }

        public static Internal.EnumLiteMap<UpdateStatus>
        internalGetValueMap() {
            return internalValueMap;
        }
        private static final Internal.EnumLiteMap<
                UpdateStatus> internalValueMap =
                new Internal.EnumLiteMap<UpdateStatus>() {
                    @Override
                    public UpdateStatus findValueByNumber(int number) {
                        return UpdateStatus.forNumber(number);
                    }
                };

        @Override
        public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
            // Relies on declaration order matching the descriptor, so ordinal 9 is
            // WAITING_REBOOT's descriptor entry.
            if (this == UNRECOGNIZED) {
                throw new IllegalStateException(
                        "Can't get the descriptor of an unrecognized enum value.");
            }
            return getDescriptor().getValues().get(ordinal());
        }
        @Override
        public final Descriptors.EnumDescriptor
        getDescriptorForType() {
            return getDescriptor();
        }
        public static final Descriptors.EnumDescriptor
        getDescriptor() {
            // Index 1 selects the second enum declared in this message.
            return SystemUpdateInfoProto.getDescriptor().getEnumTypes().get(1);
        }

        private static final UpdateStatus[] VALUES = values();

        /**
         * Index -1 maps to UNRECOGNIZED; for example index 9 returns WAITING_REBOOT.
         */
        public static UpdateStatus valueOf(
                Descriptors.EnumValueDescriptor desc) {
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            return VALUES[desc.getIndex()];
        }

        private final int value;

        UpdateStatus(int value) {
            this.value = value;
        }
    }

}
