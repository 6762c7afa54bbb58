/*
 * Holds an immutable protocol buffer message with five fields: an enum policy type, two UTF-8
 * strings, an int32 hour count and a repeated string list. Bytes come in through PARSER, which
 * calls the stream constructor; that constructor reads tags until the input ends and then freezes
 * the list. Bytes go out through writeTo and getSerializedSize, which must agree field by field
 * and which skip any field equal to its default. The nested Builder collects values, uses one bit
 * to track whether it owns its list, and buildPartial hands its values to a new message. String
 * fields hold either a String or a ByteString, and each getter switches the field to the form it
 * returns.
 */
package com.norrelio.adapi.update;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * After construction, typed fields are written only by the constructors and Builder.buildPartial.
 * Later calls change only the cached string forms and the memoized size, hash and initialization
 * flag.
 */
public final class SystemUpdatePolicyProto extends GeneratedMessageV3 implements SystemUpdatePolicyProtoOrBuilder {

    private static final long serialVersionUID = 0L;

    /**
     * All fields are at their defaults. toBuilder and Builder.mergeFrom compare against this
     * object by identity to skip work.
     */
    private static final SystemUpdatePolicyProto DEFAULT_INSTANCE = new SystemUpdatePolicyProto();

    /**
     * Every static parseFrom overload goes through this parser. Because it builds through the
     * stream constructor, a failed parse carries the partly read message on its exception.
     */
    private static final Parser<SystemUpdatePolicyProto> PARSER = new AbstractParser<SystemUpdatePolicyProto>() {
        @Override
        public SystemUpdatePolicyProto parsePartialFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return new SystemUpdatePolicyProto(input, extensionRegistry);
        }
    };

    public static final int POLICY_TYPE_FIELD_NUMBER = 1;
    /**
     * Holds the raw wire number rather than the enum. A number unknown to PolicyType therefore
     * survives a parse and is written back unchanged.
     */
    private int policyType_;

    public static final int INSTALL_WINDOW_FIELD_NUMBER = 2;
    /**
     * Holds either a String or a ByteString. It is volatile so that a converted form written by
     * one thread is visible to other threads.
     */
    private volatile Object installWindow_;

    public static final int OTA_SERVER_FIELD_NUMBER = 3;
    private volatile Object otaServer_;

    public static final int CHECK_INTERVAL_HOURS_FIELD_NUMBER = 4;
    private int checkIntervalHours_;

    public static final int FREEZE_PERIODS_FIELD_NUMBER = 5;
    /**
     * Starts as the shared LazyStringArrayList.EMPTY. A parse replaces it with a fresh list only
     * when field 5 actually appears.
     */
    private LazyStringList freezePeriods_;
    /**
     * -1 means not yet computed, 1 means initialized and 0 means not initialized. isInitialized
     * only ever stores 1.
     */
    private byte memoizedIsInitialized = -1;

    /**
     * Leaves the typed fields at Java defaults. Builder.buildPartial fills them right after this
     * call.
     */
    private SystemUpdatePolicyProto(final GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Sets field defaults, while checkIntervalHours_ keeps the Java default of zero.
     * DEFAULT_INSTANCE, newInstance and the parsing constructor all start here.
     */
    private SystemUpdatePolicyProto() {
        this.policyType_ = 0;
        this.installWindow_ = "";
        this.otaServer_ = "";
        this.freezePeriods_ = LazyStringArrayList.EMPTY;
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(final GeneratedMessageV3.UnusedPrivateParameter unused) {
        return new SystemUpdatePolicyProto();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Reads one encoded message. Each tag is the field number shifted left by three, OR'd with the
     * wire type. For example, 18 is field 2 with wire type 2, a length-delimited string. Input
     * bytes 08 02 give tag 8, which is field 1 as a varint, and set policyType_ to 2.
     */
    private SystemUpdatePolicyProto(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        this();
        // The registry must be non-null even though this message declares no extensions, because
        // it is handed to parseUnknownField.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // bit 0 set once freezePeriods_ holds a list of its own
        int mutableBitField0 = 0;
        boolean readFlag0 = false;
        final com.google.protobuf.UnknownFieldSet.Builder unknownFields = com.google.protobuf.UnknownFieldSet.newBuilder();
        try {
            // The loop stops on tag 0, which means end of input. It also stops when
            // parseUnknownField returns false, which happens on an end-group tag.
            while (!readFlag0) {
                final int readTag = input.readTag();
                switch (readTag) {
                    case 0:
                        readFlag0 = true;
                        break;
                    case 8: {
                        // readEnum returns the raw int without checking it against PolicyType. A 7
                        // on the wire is kept as 7, and getPolicyType then reports UNRECOGNIZED.
                        this.policyType_ = input.readEnum();
                        break;
                    }
                    case 18: {
                        // readStringRequireUtf8 throws InvalidProtocolBufferException on malformed
                        // UTF-8, which ends the whole parse.
                        final java.lang.String s = input.readStringRequireUtf8();
                        // If a field appears more than once, each later occurrence overwrites the
                        // earlier one, so the last value wins.
                        this.installWindow_ = s;
                        break;
                    }
                    case 26: {
                        final java.lang.String s = input.readStringRequireUtf8();
                        this.otaServer_ = s;
                        break;
                    }
                    case 32: {
                        this.checkIntervalHours_ = input.readInt32();
                        break;
                    }
                    // Each occurrence of field 5 appends one element. Entries "x" then "y" on the
                    // wire produce the list [x, y] in that order.
                    case 42: {
                        final java.lang.String s = input.readStringRequireUtf8();
                        {
                            // The first element swaps the shared EMPTY list for a new list,
                            // because EMPTY must not be written to.
                            if ((mutableBitField0 & 0x1) == 0) {
                                this.freezePeriods_ = new LazyStringArrayList();
                                mutableBitField0 |= 0x1;
                            }
                            this.freezePeriods_.add(s);
                        }
                        break;
                    }
                    default:
                        // Unrecognized field numbers are kept in unknownFields so that writeTo
                        // emits them again.
                        if (!parseUnknownField(input, unknownFields, extensionRegistry, readTag)) {
                            readFlag0 = true;
                        }
                        break;
                }
            }
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // Attaches the partly filled object to the exception.
            // Builder.mergeFrom(CodedInputStream, ...) uses it to keep whatever fields were read
            // before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            // Any other I/O failure is wrapped the same way, so callers always see
            // InvalidProtocolBufferException.
            throw new com.google.protobuf.InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // This finally block runs on both success and failure. Even an unfinished message
            // therefore ends up with a read-only list and built unknown fields.
            if ((mutableBitField0 & 0x1) != 0) {
                this.freezePeriods_ = this.freezePeriods_.getUnmodifiableView();
            }

            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor getDescriptor() {
        // The descriptor is shared with Builder and is used by reflection, hashCode and
        // PolicyType.getDescriptor.
        return UpdateProto.internal_static_adapi_update_SystemUpdatePolicyProto_descriptor;
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return UpdateProto.internal_static_adapi_update_SystemUpdatePolicyProto_fieldAccessorTable.ensureFieldAccessorsInitialized(SystemUpdatePolicyProto.class, Builder.class);
    }

    @Override
    public int getPolicyTypeValue() {
        return this.policyType_;
    }

    @Override
    public PolicyType getPolicyType() {
        // valueOf(int) is the deprecated alias of forNumber. It returns null for any number
        // outside 0 to 3, and that null is reported as UNRECOGNIZED.
        final PolicyType result = PolicyType.valueOf(this.policyType_);
        return result == null ? PolicyType.UNRECOGNIZED : result;
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public String getInstallWindow() {
        // Reads the volatile field once into a local, so the type test and the cast see the same
        // object.
        final Object ref = this.installWindow_;
        if (ref instanceof java.lang.String) {
            return (java.lang.String) ref;
        } else {
            final com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
            // Decodes the bytes and caches the String, so later calls skip the decode until a
            // bytes getter switches the field back.
            final java.lang.String s = bs.toStringUtf8();
            this.installWindow_ = s;
            return s;
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public com.google.protobuf.ByteString getInstallWindowBytes() {
        final Object ref = this.installWindow_;
        if (ref instanceof java.lang.String) {
            // Encodes the string and caches the ByteString in place of the String. Alternating
            // calls to the two getters convert the field back and forth each time.
            final com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((java.lang.String) ref);
            this.installWindow_ = b;
            return b;
        }
        return (com.google.protobuf.ByteString) ref;
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public String getOtaServer() {
        final Object ref = this.otaServer_;
        if (ref instanceof java.lang.String) {
            return (java.lang.String) ref;
        } else {
            final com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
            final java.lang.String s = bs.toStringUtf8();
            this.otaServer_ = s;
            return s;
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public com.google.protobuf.ByteString getOtaServerBytes() {
        final Object ref = this.otaServer_;
        if (ref instanceof String) {
            final com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((java.lang.String) ref);
            this.otaServer_ = b;
            return b;
        }
        return (com.google.protobuf.ByteString) ref;
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public int getCheckIntervalHours() {
        return this.checkIntervalHours_;
    }

    @Override
    public com.google.protobuf.ProtocolStringList getFreezePeriodsList() {
        // Returns the list object the message holds, not a copy.
        return this.freezePeriods_;
    }

    @Override
    public int getFreezePeriodsCount() {
        return this.freezePeriods_.size();
    }

    @Override
    public String getFreezePeriods(final int index) {
        return this.freezePeriods_.get(index);
    }

    @Override
    public ByteString getFreezePeriodsBytes(final int index) {
        // Returns the element's UTF-8 bytes, converting it if the element is stored as a String.
        return this.freezePeriods_.getByteString(index);
    }

    /**
     * No field is required, so the result is always true. The memo only saves the repeat check.
     */
    @Override
    public final boolean isInitialized() {
        final byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        this.memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(final CodedOutputStream output) throws java.io.IOException {
        // Writes fields in number order, then the unknown fields. A field equal to its default is
        // not written, and it reads back as that default. A message with policy 0, empty strings,
        // 0 hours, no freeze periods and no unknown fields writes zero bytes.
        if (this.policyType_ != PolicyType.DEFAULT_INSTALL_POLICY.getNumber()) {
            output.writeEnum(1, this.policyType_);
        }
        // getInstallWindowBytes caches the encoded form, so writeString can reuse the ByteString
        // instead of encoding the string again.
        if (!getInstallWindowBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 2, this.installWindow_);
        }
        if (!getOtaServerBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 3, this.otaServer_);
        }
        if (this.checkIntervalHours_ != 0) {
            output.writeInt32(4, this.checkIntervalHours_);
        }
        for (int i = 0; i < this.freezePeriods_.size(); i++) {
            // getRaw returns the element in its stored form, String or ByteString, without
            // converting it.
            GeneratedMessageV3.writeString(output, 5, this.freezePeriods_.getRaw(i));
        }
        this.unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // The result is memoized in memoizedSize. This is valid only because the typed fields do
        // not change after construction.
        int size = this.memoizedSize;
        if (size != -1) return size;

        size = 0;
        // Each condition must match the one in writeTo. For example, policyType_ 2 costs one tag
        // byte plus one varint byte, for a total of 2.
        if (this.policyType_ != PolicyType.DEFAULT_INSTALL_POLICY.getNumber()) {
            size += CodedOutputStream.computeEnumSize(1, this.policyType_);
        }
        if (!getInstallWindowBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(2, this.installWindow_);
        }
        if (!getOtaServerBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(3, this.otaServer_);
        }
        if (this.checkIntervalHours_ != 0) {
            size += CodedOutputStream.computeInt32Size(4, this.checkIntervalHours_);
        }
        {
            // List elements are sized without their tag: each costs a length prefix plus its UTF-8
            // bytes. The tag for field 5 is 42, which fits in one varint byte, hence the one byte
            // per element added below. For example, ["ab", "c"] gives 3 + 2 = 5 data bytes plus 2
            // tag bytes, for 7 in total.
            int dataSize = 0;
            for (int i = 0; i < this.freezePeriods_.size(); i++) {
                dataSize += computeStringSizeNoTag(this.freezePeriods_.getRaw(i));
            }
            size += dataSize;
            size += 1 * this.getFreezePeriodsList().size();
        }
        size += this.unknownFields.getSerializedSize();
        this.memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // Strings are compared in decoded form, so a String and a ByteString holding the same text
        // compare equal. Objects of other types are passed to super.equals.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SystemUpdatePolicyProto)) {
            return super.equals(obj);
        }
        final SystemUpdatePolicyProto other = (SystemUpdatePolicyProto) obj;

        // Compares raw numbers. Two different unknown numbers are therefore unequal even though
        // both report UNRECOGNIZED.
        if (this.policyType_ != other.policyType_) return false;
        if (!getInstallWindow().equals(other.getInstallWindow())) return false;
        if (!getOtaServer().equals(other.getOtaServer())) return false;
        if (getCheckIntervalHours() != other.getCheckIntervalHours()) return false;
        if (!getFreezePeriodsList().equals(other.getFreezePeriodsList())) return false;
        if (!this.unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The hash is memoized in memoizedHashCode, where 0 means not yet computed. A hash that
        // comes out as exactly 0 is recomputed on each call.
        if (this.memoizedHashCode != 0) {
            return this.memoizedHashCode;
        }
        int hash = 41;
        // Mixes in the descriptor, then each field's number and value. Field 5 is mixed in only
        // when non-empty, which stays consistent with equals because all empty lists are equal.
        hash = hash * 19 + getDescriptor().hashCode();
        hash = hash * 37 + 1;
        hash = hash * 53 + this.policyType_;
        hash = hash * 37 + 2;
        hash = hash * 53 + getInstallWindow().hashCode();
        hash = hash * 37 + 3;
        hash = hash * 53 + getOtaServer().hashCode();
        hash = hash * 37 + 4;
        hash = hash * 53 + getCheckIntervalHours();
        if (getFreezePeriodsCount() > 0) {
            hash = hash * 37 + 5;
            hash = hash * 53 + getFreezePeriodsList().hashCode();
        }
        hash = hash * 29 + this.unknownFields.hashCode();
        this.memoizedHashCode = hash;
        return hash;
    }

    @SuppressWarnings({"unused"})
    public static SystemUpdatePolicyProto parseFrom(final ByteBuffer data) throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    @SuppressWarnings({"unused"})
    public static SystemUpdatePolicyProto parseFrom(final ByteBuffer data, final com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    @SuppressWarnings({"unused"})
    public static SystemUpdatePolicyProto parseFrom(final com.google.protobuf.ByteString data) throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    @SuppressWarnings({"unused"})
    public static SystemUpdatePolicyProto parseFrom(final com.google.protobuf.ByteString data, final com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    @SuppressWarnings({"unused"})
    public static SystemUpdatePolicyProto parseFrom(final byte[] data) throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    @SuppressWarnings({"unused"})
    public static SystemUpdatePolicyProto parseFrom(final byte[] data, final com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    @SuppressWarnings({"unused"})
    public static SystemUpdatePolicyProto parseFrom(final InputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    @SuppressWarnings({"unused"})
    public static SystemUpdatePolicyProto parseFrom(final InputStream input, final com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @SuppressWarnings({"unused"})
    public static SystemUpdatePolicyProto parseDelimitedFrom(final InputStream input) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    @SuppressWarnings({"unused"})
    public static SystemUpdatePolicyProto parseDelimitedFrom(final InputStream input, final com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    @SuppressWarnings({"unused"})
    public static SystemUpdatePolicyProto parseFrom(final CodedInputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    @SuppressWarnings({"unused"})
    public static SystemUpdatePolicyProto parseFrom(final CodedInputStream input, final com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // Starting from DEFAULT_INSTANCE gives a builder with every field at its default.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(final SystemUpdatePolicyProto prototype) {
        // Copies only prototype's non-default values, following the rules in
        // Builder.mergeFrom(SystemUpdatePolicyProto).
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // Skips the merge for DEFAULT_INSTANCE, since merging it would copy nothing.
        return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(final GeneratedMessageV3.BuilderParent parent) {
        // Creates a builder tied to a parent builder, which the base class notifies through
        // onChanged.
        return new Builder(parent);
    }

    @SuppressWarnings({"unused"})
    public static SystemUpdatePolicyProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @SuppressWarnings({"unused"})
    public static Parser<SystemUpdatePolicyProto> parser() {
        return PARSER;
    }

    @Override
    public Parser<SystemUpdatePolicyProto> getParserForType() {
        return PARSER;
    }

    @Override
    public SystemUpdatePolicyProto getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    @SuppressWarnings("SpellCheckingInspection")
    public enum PolicyType implements ProtocolMessageEnum {
        DEFAULT_INSTALL_POLICY(0),
        AUTOMATIC_INSTALL_POLICY(1),
        WINDOWED_INSTALL_POLICY(2),
        POSTPONE_INSTALL_POLICY(3),
        /**
         * Stands for any wire number that has no constant. getNumber and getValueDescriptor both
         * throw for it.
         */
        UNRECOGNIZED(-1);

        public static final int DEFAULT_INSTALL_POLICY_VALUE = 0;
        public static final int AUTOMATIC_INSTALL_POLICY_VALUE = 1;
        public static final int WINDOWED_INSTALL_POLICY_VALUE = 2;
        public static final int POSTPONE_INSTALL_POLICY_VALUE = 3;

        @Override
        public final int getNumber() {
            // Throws because -1 is not a real wire value. This means
            // Builder.setPolicyType(UNRECOGNIZED) fails with IllegalArgumentException.
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
            }
            return this.value;
        }

        @Deprecated
        public static PolicyType valueOf(final int value) {
            return forNumber(value);
        }

        public static PolicyType forNumber(final int value) {
            // Returns null for numbers with no constant. Both getPolicyType methods map that null
            // to UNRECOGNIZED.
            switch (value) {
                case 0:
                    return DEFAULT_INSTALL_POLICY;
                case 1:
                    return AUTOMATIC_INSTALL_POLICY;
                case 2:
                    return WINDOWED_INSTALL_POLICY;
                case 3:
                    return POSTPONE_INSTALL_POLICY;
                default:
                    return null;
            }
        }

        public static Internal.EnumLiteMap<PolicyType> internalGetValueMap() {
            return internalValueMap;
        }

        /**
         * This lookup map lets the protobuf runtime resolve a wire number to a constant through
         * forNumber.
         */
        private static final Internal.EnumLiteMap<PolicyType> internalValueMap =
                new Internal.EnumLiteMap<PolicyType>() {
                    @Override
                    public PolicyType findValueByNumber(int number) {
                        return PolicyType.forNumber(number);
                    }
                };

        @Override
        public final Descriptors.EnumValueDescriptor getValueDescriptor() {
            if (this == UNRECOGNIZED) {
                throw new IllegalStateException("Can't get the descriptor of an unrecognized enum value.");
            }
            // Indexes descriptor values by ordinal. This works only while the declaration order of
            // the four real constants matches their order in the descriptor.
            return getDescriptor().getValues().get(ordinal());
        }

        @Override
        public final Descriptors.EnumDescriptor getDescriptorForType() {
            return getDescriptor();
        }

        public static final Descriptors.EnumDescriptor getDescriptor() {
            // Takes the first enum type nested in the message descriptor, which must be
            // PolicyType.
            return SystemUpdatePolicyProto.getDescriptor().getEnumTypes().get(0);
        }

        /**
         * Cached because values() allocates a new array on every call.
         */
        private static final PolicyType[] VALUES = values();

        public static PolicyType valueOf(final Descriptors.EnumValueDescriptor desc) {
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
            }
            // An index of -1 marks a descriptor value that is not one of the declared constants.
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            return VALUES[desc.getIndex()];
        }

        private final int value;

        PolicyType(final int value) {
            this.value = value;
        }
    }

    /**
     * A mutable counterpart of the message that implements the same read interface. Bit 0 of
     * bitField0_ is set only while freezePeriods_ is a list this builder owns and may change in
     * place.
     */
    public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements SystemUpdatePolicyProtoOrBuilder {

        private int bitField0_;
        private int policyType_ = 0;
        private Object installWindow_ = "";
        private Object otaServer_ = "";
        private int checkIntervalHours_;
        /**
         * Holds EMPTY, or a list shared with a built or merged message, until
         * ensureFreezePeriodsIsMutable copies it.
         */
        private com.google.protobuf.LazyStringList freezePeriods_ = LazyStringArrayList.EMPTY;

        public static final Descriptors.Descriptor getDescriptor() {
            return UpdateProto.internal_static_adapi_update_SystemUpdatePolicyProto_descriptor;
        }

        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return UpdateProto.internal_static_adapi_update_SystemUpdatePolicyProto_fieldAccessorTable.ensureFieldAccessorsInitialized(SystemUpdatePolicyProto.class, Builder.class);
        }

        private Builder() {
            this.maybeForceBuilderInitialization();
        }

        private Builder(GeneratedMessageV3.BuilderParent parent) {
            super(parent);
            this.maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            if (SystemUpdatePolicyProto.alwaysUseFieldBuilders) {
            }
        }

        @Override
        public Builder clear() {
            super.clear();
            this.policyType_ = 0;
            this.installWindow_ = "";
            this.otaServer_ = "";
            this.checkIntervalHours_ = 0;
            this.freezePeriods_ = LazyStringArrayList.EMPTY;
            this.bitField0_ = (this.bitField0_ & ~0x00000001);
            return this;
        }

        @Override
        public Descriptors.Descriptor getDescriptorForType() {
            return UpdateProto.internal_static_adapi_update_SystemUpdatePolicyProto_descriptor;
        }

        @Override
        public SystemUpdatePolicyProto getDefaultInstanceForType() {
            return SystemUpdatePolicyProto.getDefaultInstance();
        }

        @Override
        public SystemUpdatePolicyProto build() {
            // isInitialized always returns true for this type, so this check never throws here.
            final SystemUpdatePolicyProto result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public SystemUpdatePolicyProto buildPartial() {
            // Hands the current values to a new message. Strings are passed in whatever form they
            // are currently stored in.
            final SystemUpdatePolicyProto result = new SystemUpdatePolicyProto(this);
            result.policyType_ = this.policyType_;
            result.installWindow_ = this.installWindow_;
            result.otaServer_ = this.otaServer_;
            result.checkIntervalHours_ = this.checkIntervalHours_;
            if ((this.bitField0_ & 0x00000001) != 0) {
                // Freezes the owned list and clears the ownership bit. The message and the builder
                // now share the list, and the next builder edit copies it first instead of
                // changing what the message holds.
                this.freezePeriods_ = this.freezePeriods_.getUnmodifiableView();
                this.bitField0_ = (this.bitField0_ & ~0x00000001);
            }
            result.freezePeriods_ = this.freezePeriods_;
            this.onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            return super.clone();
        }

        @Override
        public Builder setField(final Descriptors.FieldDescriptor field, Object value) {
            return super.setField(field, value);
        }

        @Override
        public Builder clearField(final Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }

        @Override
        public Builder clearOneof(final Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }

        @Override
        public Builder setRepeatedField(final Descriptors.FieldDescriptor field, final int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }

        @Override
        public Builder addRepeatedField(final Descriptors.FieldDescriptor field, Object value) {
            return super.addRepeatedField(field, value);
        }

        @Override
        public Builder mergeFrom(final Message other) {
            // Uses the typed merge for this message type and the reflective merge of the base
            // class for any other message.
            if (other instanceof SystemUpdatePolicyProto) {
                return mergeFrom((SystemUpdatePolicyProto) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(final SystemUpdatePolicyProto other) {
            // A scalar or string field is overwritten only when other's value is not the default,
            // while lists are appended. For example, if this builder has 24 hours and other has 0,
            // the result stays 24; if other has 6, it becomes 6.
            if (other == SystemUpdatePolicyProto.getDefaultInstance()) return this;
            if (other.policyType_ != 0) {
                setPolicyTypeValue(other.getPolicyTypeValue());
            }
            if (!other.getInstallWindow().isEmpty()) {
                this.installWindow_ = other.installWindow_;
                this.onChanged();
            }
            if (!other.getOtaServer().isEmpty()) {
                this.otaServer_ = other.otaServer_;
                this.onChanged();
            }
            if (other.getCheckIntervalHours() != 0) {
                setCheckIntervalHours(other.getCheckIntervalHours());
            }
            if (!other.freezePeriods_.isEmpty()) {
                // When this builder's list is empty, it takes other's list by reference and clears
                // the ownership bit, so any later edit copies the list first.
                if (this.freezePeriods_.isEmpty()) {
                    this.freezePeriods_ = other.freezePeriods_;
                    this.bitField0_ = (this.bitField0_ & ~0x00000001);
                } else {
                    this.ensureFreezePeriodsIsMutable();
                    this.freezePeriods_.addAll(other.freezePeriods_);
                }
                this.onChanged();
            }
            this.mergeUnknownFields(other.unknownFields);
            this.onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public Builder mergeFrom(final CodedInputStream input, final com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws IOException {
            SystemUpdatePolicyProto parsedMessage = null;
            try {
                // If parsing fails, the finally block still merges the partly read message into
                // this builder. unwrapIOException then rethrows the underlying IOException when
                // one was wrapped.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                parsedMessage = (SystemUpdatePolicyProto) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    this.mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        @Override
        public int getPolicyTypeValue() {
            return this.policyType_;
        }

        public Builder setPolicyTypeValue(final int value) {
            // Accepts any int, including numbers PolicyType does not know. Those numbers are
            // written as-is.
            this.policyType_ = value;
            this.onChanged();
            return this;
        }

        @Override
        public PolicyType getPolicyType() {
            final PolicyType result = PolicyType.valueOf(this.policyType_);
            return result == null ? PolicyType.UNRECOGNIZED : result;
        }

        @SuppressWarnings("unused")
        public Builder setPolicyType(final PolicyType value) {
            // Rejects null. UNRECOGNIZED is rejected too, by the throw in getNumber.
            if (value == null) {
                throw new NullPointerException();
            }

            this.policyType_ = value.getNumber();
            this.onChanged();
            return this;
        }

        @SuppressWarnings("unused")
        public Builder clearPolicyType() {
            this.policyType_ = 0;
            this.onChanged();
            return this;
        }

        @SuppressWarnings("unused")
        public String getInstallWindow() {
            final Object ref = this.installWindow_;
            if (!(ref instanceof java.lang.String)) {
                final com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
                final java.lang.String s = bs.toStringUtf8();
                this.installWindow_ = s;
                return s;
            } else {
                return (java.lang.String) ref;
            }
        }

        @SuppressWarnings("unused")
        public ByteString getInstallWindowBytes() {
            final Object ref = this.installWindow_;
            if (ref instanceof String) {
                final com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((java.lang.String) ref);
                this.installWindow_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        @SuppressWarnings("unused")
        public Builder setInstallWindow(final String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            this.installWindow_ = value;
            this.onChanged();
            return this;
        }

        @SuppressWarnings("unused")
        public Builder clearInstallWindow() {
            // Restores the default instance's value, which is the empty string.
            this.installWindow_ = SystemUpdatePolicyProto.getDefaultInstance().getInstallWindow();
            this.onChanged();
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setInstallWindowBytes(final ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // checkByteStringIsUtf8 throws IllegalArgumentException on invalid UTF-8 before
            // anything is stored.
            checkByteStringIsUtf8(value);

            this.installWindow_ = value;
            this.onChanged();
            return this;
        }

        public String getOtaServer() {
            final Object ref = this.otaServer_;
            if (!(ref instanceof String)) {
                final com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
                final java.lang.String s = bs.toStringUtf8();
                this.otaServer_ = s;
                return s;
            } else {
                return (java.lang.String) ref;
            }
        }

        public ByteString getOtaServerBytes() {
            final Object ref = this.otaServer_;
            if (ref instanceof String) {
                final com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((java.lang.String) ref);
                this.otaServer_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        @SuppressWarnings("unused")
        public Builder setOtaServer(final String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            this.otaServer_ = value;
            this.onChanged();
            return this;
        }

        @SuppressWarnings("unused")
        public Builder clearOtaServer() {
            // Restores the default instance's value, which is the empty string.
            this.otaServer_ = SystemUpdatePolicyProto.getDefaultInstance().getOtaServer();
            this.onChanged();
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setOtaServerBytes(final ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // The same UTF-8 check as setInstallWindowBytes, applied before the bytes are stored.
            checkByteStringIsUtf8(value);

            this.otaServer_ = value;
            this.onChanged();
            return this;
        }

        @SuppressWarnings("unused")
        public int getCheckIntervalHours() {
            return this.checkIntervalHours_;
        }

        public Builder setCheckIntervalHours(final int value) {
            this.checkIntervalHours_ = value;
            this.onChanged();
            return this;
        }

        @SuppressWarnings("unused")
        public Builder clearCheckIntervalHours() {
            this.checkIntervalHours_ = 0;
            this.onChanged();
            return this;
        }

        private void ensureFreezePeriodsIsMutable() {
            // Copies the current list once and marks it as owned. After that, edits go in place
            // until buildPartial or a merge clears the bit. For example, adding "x" right after
            // buildPartial copies the list, then appends.
            if ((this.bitField0_ & 0x00000001) == 0) {
                this.freezePeriods_ = new LazyStringArrayList(this.freezePeriods_);
                this.bitField0_ |= 0x00000001;
            }
        }

        @SuppressWarnings("unused")
        public ProtocolStringList getFreezePeriodsList() {
            // Returns a read-only view, so callers cannot change the builder's list through it.
            return this.freezePeriods_.getUnmodifiableView();
        }

        @Override
        public int getFreezePeriodsCount() {
            return this.freezePeriods_.size();
        }

        @Override
        public String getFreezePeriods(final int index) {
            return this.freezePeriods_.get(index);
        }

        @Override
        public ByteString getFreezePeriodsBytes(final int index) {
            return this.freezePeriods_.getByteString(index);
        }

        @SuppressWarnings("unused")
        public Builder setFreezePeriods(final int index, final String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureFreezePeriodsIsMutable();
            this.freezePeriods_.set(index, value);
            this.onChanged();
            return this;
        }

        @SuppressWarnings("unused")
        public Builder addFreezePeriods(final String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureFreezePeriodsIsMutable();
            this.freezePeriods_.add(value);
            this.onChanged();
            return this;
        }

        @SuppressWarnings("unused")
        public Builder addAllFreezePeriods(final Iterable<String> values) {
            // Appends each element of values in iteration order.
            ensureFreezePeriodsIsMutable();
            AbstractMessageLite.Builder.addAll(values, this.freezePeriods_);
            this.onChanged();
            return this;
        }

        @SuppressWarnings("unused")
        public Builder clearFreezePeriods() {
            // Goes back to the shared EMPTY list and drops ownership, so nothing is copied until
            // the next add.
            this.freezePeriods_ = LazyStringArrayList.EMPTY;
            this.bitField0_ = (this.bitField0_ & ~0x00000001);
            this.onChanged();
            return this;
        }

        @SuppressWarnings("unused")
        public Builder addFreezePeriodsBytes(final ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Stores the element as a ByteString after the UTF-8 check. getFreezePeriods decodes
            // it when it is read.
            checkByteStringIsUtf8(value);
            ensureFreezePeriodsIsMutable();
            this.freezePeriods_.add(value);
            this.onChanged();
            return this;
        }

        @Override
        public final Builder setUnknownFields(final UnknownFieldSet unknownFields) {
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
            // Builder.mergeFrom(SystemUpdatePolicyProto) calls this to fold in the other message's
            // unknown fields.
            return super.mergeUnknownFields(unknownFields);
        }
    }
}
