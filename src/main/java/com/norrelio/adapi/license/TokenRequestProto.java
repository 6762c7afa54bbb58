/*
 * Holds a token request message with four fields (a grant type kept as a raw enum number, an
 * optional nested device signature, a scope string and a list of accept-key strings) and converts
 * it to and from the protocol buffer wire format. Bytes enter through the static parseFrom
 * methods, which go through PARSER into the private streaming constructor; that constructor fills
 * the fields and freezes the key list. The nested Builder collects field values, and buildPartial
 * copies them into a new message, handing over the key list as an unmodifiable view. writeTo and
 * getSerializedSize walk the fields in the same order and skip the same default values, so the
 * counted size matches the bytes written.
 */
package com.norrelio.adapi.license;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Protobuf type {@code adapi.license.TokenRequestProto}
 */
public final class TokenRequestProto extends
        GeneratedMessageV3 implements
        TokenRequestProtoOrBuilder {
    /**
     * Field numbers as declared in the schema; hashCode mixes them in, and each one forms the
     * upper bits of the wire tag the parser switches on, e.g. 10 << 3 | 2 = 82 for scope.
     */
    public static final int GRANT_TYPE_FIELD_NUMBER = 1;
    public static final int DEVICE_SIGNATURE_FIELD_NUMBER = 2;
    public static final int SCOPE_FIELD_NUMBER = 10;
    public static final int ACCEPT_KEYS_FIELD_NUMBER = 11;
    /**
     * Shared empty message; newBuilder starts from it, and toBuilder checks identity against it to
     * skip a needless merge.
     */
    private static final TokenRequestProto DEFAULT_INSTANCE = new TokenRequestProto();
    /**
     * parsePartialFrom does no initialization check itself; the parseFrom helpers that use this
     * parser do, and for this type isInitialized always returns true, so that check passes.
     */
    private static final Parser<TokenRequestProto> PARSER = new AbstractParser<TokenRequestProto>() {
        @Override
        public TokenRequestProto parsePartialFrom(CodedInputStream input,
                                                  ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return new TokenRequestProto(input, extensionRegistry);
        }
    };
    private static final long serialVersionUID = 0L;
    /**
     * <code>.adapi.license.GrantTypeProto grant_type = 1;</code>
     */
    private int grantType_;
    /**
     * <code>.adapi.license.DeviceSignatureProto device_signature = 2;</code>
     */
    private DeviceSignatureProto deviceSignature_;
    /**
     * <code>string scope = 10;</code>
     */
    private volatile Object scope_;
    /**
     * <code>repeated string accept_keys = 11;</code>
     */
    private LazyStringList acceptKeys_;
    /**
     * Cached result of isInitialized: -1 means not yet computed, 1 means true, 0 means false.
     */
    private byte memoizedIsInitialized = -1;

    // Use TokenRequestProto.newBuilder() to construct.
    private TokenRequestProto(GeneratedMessageV3.Builder<?> builder) {
        // Field values are assigned by Builder.buildPartial right after this call; the super
        // constructor takes care of the builder's unknown fields.
        super(builder);
    }

    /**
     * Sets proto3 defaults: grant type number 0, empty scope and the shared empty key list, which
     * stays shared until a key is actually read or added.
     */
    private TokenRequestProto() {
        grantType_ = 0;
        scope_ = "";
        acceptKeys_ = LazyStringArrayList.EMPTY;
    }

    /**
     * Lets the reflective base create a blank instance through the no-argument constructor.
     */
    @Override
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        return new TokenRequestProto();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Streaming parse used by PARSER: reads tag after tag until the end of input and stores each
     * known field.
     */
    private TokenRequestProto(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Runs the default constructor first, so any field absent from the input keeps its default
        // value.
        this();
        // A null registry fails here before any byte is read.
        Objects.requireNonNull(extensionRegistry);
        // Bit 0x1 records whether acceptKeys_ already points at a list this constructor allocated,
        // so the shared empty list is never written to.
        int mutable_bitField0_ = 0;
        // Fields with numbers this type does not know are collected here and kept, so writeTo
        // emits them again unchanged.
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                // Each tag is the field number shifted left three bits plus the wire type: 8 is
                // field 1 as a varint, while 18, 82 and 90 are fields 2, 10 and 11 as
                // length-delimited data; tag 0 signals the end of input.
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    case 8: {
                        // The raw number is stored even if it has no GrantTypeProto constant, so
                        // getGrantType reports UNRECOGNIZED while getGrantTypeValue and writeTo
                        // keep the number.
                        int rawValue = input.readEnum();

                        grantType_ = rawValue;
                        break;
                    }
                    case 18: {
                        // When device_signature appears more than once, the later occurrence is
                        // merged into the earlier one instead of replacing it, following the
                        // nested message's merge rules.
                        DeviceSignatureProto.Builder subBuilder = null;
                        if (deviceSignature_ != null) {
                            subBuilder = deviceSignature_.toBuilder();
                        }
                        deviceSignature_ = input.readMessage(DeviceSignatureProto.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(deviceSignature_);
                            deviceSignature_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 82: {
                        // readStringRequireUtf8 throws InvalidProtocolBufferException on bytes
                        // that are not valid UTF-8; if scope appears more than once, the last
                        // value wins.
                        String s = input.readStringRequireUtf8();

                        scope_ = s;
                        break;
                    }
                    case 90: {
                        String s = input.readStringRequireUtf8();
                        // The first key allocates a fresh list; later keys append to it in wire
                        // order, and duplicates are kept.
                        if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                            acceptKeys_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        acceptKeys_.add(s);
                        break;
                    }
                    default: {
                        // parseUnknownField returns false when the tag ends a group, which also
                        // ends this message.
                        if (!parseUnknownField(input, unknownFields,
                                extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly filled message rides along on the exception so callers such as
            // Builder.mergeFrom can recover what was read.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Plain I/O errors are wrapped so every failure surfaces as
            // InvalidProtocolBufferException, also carrying the partial message.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and failure alike, so even a partial message ends up with an
            // unmodifiable key list and a built unknown-field set.
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                acceptKeys_ = acceptKeys_.getUnmodifiableView();
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    /**
     * The descriptor lives in LicenseProto; reflective access, hashCode and cross-type equals all
     * depend on it.
     */
    public static final Descriptors.Descriptor
    getDescriptor() {
        return LicenseProto.internal_static_adapi_license_TokenRequestProto_descriptor;
    }

    /**
     * Binds reflective field access to this class and its Builder on first use.
     */
    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        return LicenseProto.internal_static_adapi_license_TokenRequestProto_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        TokenRequestProto.class, Builder.class);
    }

    /**
     * <code>.adapi.license.GrantTypeProto grant_type = 1;</code>
     */
    @Override
    public int getGrantTypeValue() {
        return grantType_;
    }

    /**
     * <code>.adapi.license.GrantTypeProto grant_type = 1;</code>
     */
    @Override
    public GrantTypeProto getGrantType() {
        // valueOf returns null for a number with no matching constant, and that case is mapped to
        // UNRECOGNIZED instead of returning null.
        @SuppressWarnings("deprecation")
        GrantTypeProto result = GrantTypeProto.valueOf(grantType_);
        return result == null ? GrantTypeProto.UNRECOGNIZED : result;
    }

    /**
     * <code>.adapi.license.DeviceSignatureProto device_signature = 2;</code>
     */
    @Override
    public boolean hasDeviceSignature() {
        // Presence is tracked by null, unlike the scalar fields, which have no presence and simply
        // read as their defaults.
        return deviceSignature_ != null;
    }

    /**
     * <code>.adapi.license.DeviceSignatureProto device_signature = 2;</code>
     */
    @Override
    public DeviceSignatureProto getDeviceSignature() {
        // Never returns null: an absent signature reads as the nested type's default instance, so
        // use hasDeviceSignature to tell absent from empty.
        return deviceSignature_ == null ? DeviceSignatureProto.getDefaultInstance() : deviceSignature_;
    }

    /**
     * <code>.adapi.license.DeviceSignatureProto device_signature = 2;</code>
     */
    @Override
    public DeviceSignatureProtoOrBuilder getDeviceSignatureOrBuilder() {
        return getDeviceSignature();
    }

    /**
     * <code>string scope = 10;</code>
     */
    @Override
    public String getScope() {
        // scope_ holds either a String or the UTF-8 ByteString it was parsed from; this call
        // decodes a ByteString once and caches the String, and the volatile field lets other
        // threads see the cached form.
        Object ref = scope_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            scope_ = s;
            return s;
        }
    }

    /**
     * <code>string scope = 10;</code>
     */
    @Override
    public ByteString
    getScopeBytes() {
        // Counterpart of getScope: encodes a String to UTF-8 bytes and caches the ByteString in
        // scope_; writeTo and getSerializedSize both rely on this to test for an empty scope.
        Object ref = scope_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            scope_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * <code>repeated string accept_keys = 11;</code>
     */
    @Override
    public ProtocolStringList
    getAcceptKeysList() {
        // Returned as is: after construction the list is the shared empty list or an unmodifiable
        // view, so callers cannot change this message through it.
        return acceptKeys_;
    }

    /**
     * <code>repeated string accept_keys = 11;</code>
     */
    @Override
    public int getAcceptKeysCount() {
        return acceptKeys_.size();
    }

    /**
     * <code>repeated string accept_keys = 11;</code>
     */
    @Override
    public String getAcceptKeys(int index) {
        // Throws IndexOutOfBoundsException for an index outside zero to count minus one.
        return acceptKeys_.get(index);
    }

    /**
     * <code>repeated string accept_keys = 11;</code>
     */
    @Override
    public ByteString
    getAcceptKeysBytes(int index) {
        // Returns the element as UTF-8 bytes; the lazy list converts between String and bytes on
        // demand.
        return acceptKeys_.getByteString(index);
    }

    @Override
    public final boolean isInitialized() {
        // This type has no required fields, so the first call just records 1 and later calls
        // return it from the cache.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Fields go out in ascending field-number order; the grant type is skipped when it equals
        // UNKNOWN_GRANT_TYPE's number and scope when it is empty, since a reader restores those as
        // defaults.
        if (grantType_ != GrantTypeProto.UNKNOWN_GRANT_TYPE.getNumber()) {
            output.writeEnum(1, grantType_);
        }
        // Presence alone decides whether tag 2 is written, even for a signature with no fields
        // set, so presence survives a round trip.
        if (deviceSignature_ != null) {
            output.writeMessage(2, getDeviceSignature());
        }
        if (!getScopeBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 10, scope_);
        }
        // Each key is written as its own tag-11 entry, with getRaw handing over whichever String
        // or ByteString form is stored.
        for (int i = 0; i < acceptKeys_.size(); i++) {
            GeneratedMessageV3.writeString(output, 11, acceptKeys_.getRaw(i));
        }
        // Unknown fields captured during parsing are appended after the known ones.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize stays -1 until computed; fields do not change after construction, so the
        // first result is cached for good.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (grantType_ != GrantTypeProto.UNKNOWN_GRANT_TYPE.getNumber()) {
            size += CodedOutputStream
                    .computeEnumSize(1, grantType_);
        }
        if (deviceSignature_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(2, getDeviceSignature());
        }
        if (!getScopeBytes().isEmpty()) {
            size +=
                    GeneratedMessageV3.computeStringSize(10, scope_);
        }
        {
            // Each key costs its length prefix plus its bytes, plus one tag byte because tag 90
            // fits in a single varint byte; e.g. keys "a" and "bc" give (1+1)+(1+2)=5 data bytes
            // plus 2 tag bytes, 7 in all.
            int dataSize = 0;
            for (int i = 0; i < acceptKeys_.size(); i++) {
                dataSize += computeStringSizeNoTag(acceptKeys_.getRaw(i));
            }
            size += dataSize;
            size += 1 * getAcceptKeysList().size();
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // Objects of another type fall back to the base class, which compares through descriptors
        // and field values.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TokenRequestProto)) {
            return super.equals(obj);
        }
        TokenRequestProto other = (TokenRequestProto) obj;

        // Grant types are compared as raw numbers, so two different unrecognized numbers are
        // unequal even though both read as UNRECOGNIZED.
        if (grantType_ != other.grantType_) return false;
        // Presence must match first, so an absent signature differs from a present one that holds
        // only defaults.
        if (hasDeviceSignature() != other.hasDeviceSignature()) return false;
        if (hasDeviceSignature()) {
            if (!getDeviceSignature()
                    .equals(other.getDeviceSignature())) return false;
        }
        if (!getScope()
                .equals(other.getScope())) return false;
        if (!getAcceptKeysList()
                .equals(other.getAcceptKeysList())) return false;
        // Unknown fields count too: messages that differ only in unrecognized data are unequal.
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Zero means not yet computed; the hash mixes the same fields equals compares, so equal
        // messages hash alike.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + GRANT_TYPE_FIELD_NUMBER;
        hash = (53 * hash) + grantType_;
        // Signature and keys contribute only when present or non-empty, while grant type and scope
        // are always mixed in.
        if (hasDeviceSignature()) {
            hash = (37 * hash) + DEVICE_SIGNATURE_FIELD_NUMBER;
            hash = (53 * hash) + getDeviceSignature().hashCode();
        }
        hash = (37 * hash) + SCOPE_FIELD_NUMBER;
        hash = (53 * hash) + getScope().hashCode();
        if (getAcceptKeysCount() > 0) {
            hash = (37 * hash) + ACCEPT_KEYS_FIELD_NUMBER;
            hash = (53 * hash) + getAcceptKeysList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * The byte-array, ByteString and ByteBuffer variants throw InvalidProtocolBufferException on
     * malformed input; the stream variants below also pass on I/O errors as IOException.
     */
    public static TokenRequestProto parseFrom(ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static TokenRequestProto parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static TokenRequestProto parseFrom(ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static TokenRequestProto parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static TokenRequestProto parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static TokenRequestProto parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static TokenRequestProto parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static TokenRequestProto parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages can be
     * read in turn from one stream; returns null if the stream is already at its end.
     */
    public static TokenRequestProto parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static TokenRequestProto parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static TokenRequestProto parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static TokenRequestProto parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    /**
     * Starting from the default instance yields a blank Builder without any merge.
     */
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Copies every non-default field of prototype into the new builder.
     */
    public static Builder newBuilder(TokenRequestProto prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // Any other message is copied in through mergeFrom, so the builder can change fields
        // without touching this instance.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // A builder with a parent notifies it through onChanged when its fields change, as used
        // when this message is edited as a nested field.
        Builder builder = new Builder(parent);
        return builder;
    }

    public static TokenRequestProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<TokenRequestProto> parser() {
        return PARSER;
    }

    @Override
    public Parser<TokenRequestProto> getParserForType() {
        return PARSER;
    }

    @Override
    public TokenRequestProto getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Protobuf type {@code adapi.license.TokenRequestProto}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            TokenRequestProtoOrBuilder {
        /**
         * Bit 0x1 set means acceptKeys_ is a list this builder owns and may mutate; clear means it
         * is shared (the empty list or one passed to or from a message) and must be copied before
         * any write.
         */
        private int bitField0_;
        private int grantType_ = 0;
        /**
         * The signature lives either here or in deviceSignatureBuilder_, never both: creating the
         * field builder moves the value over and nulls this field.
         */
        private DeviceSignatureProto deviceSignature_;
        private SingleFieldBuilderV3<
                DeviceSignatureProto, DeviceSignatureProto.Builder, DeviceSignatureProtoOrBuilder> deviceSignatureBuilder_;
        /**
         * Holds a String or a ByteString, as in the message.
         */
        private Object scope_ = "";
        private LazyStringList acceptKeys_ = LazyStringArrayList.EMPTY;

        // Construct using com.norrelio.adapi.license.TokenRequestProto.newBuilder()
        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return LicenseProto.internal_static_adapi_license_TokenRequestProto_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return LicenseProto.internal_static_adapi_license_TokenRequestProto_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            TokenRequestProto.class, Builder.class);
        }

        private void maybeForceBuilderInitialization() {
            if (GeneratedMessageV3.alwaysUseFieldBuilders) {
            }
        }

        @Override
        public Builder clear() {
            // Resets every field to its default; the key list goes back to the shared empty list
            // and is marked shared, and any nested signature builder is dropped.
            super.clear();
            grantType_ = 0;

            if (deviceSignatureBuilder_ == null) {
                deviceSignature_ = null;
            } else {
                deviceSignature_ = null;
                deviceSignatureBuilder_ = null;
            }
            scope_ = "";

            acceptKeys_ = LazyStringArrayList.EMPTY;
            bitField0_ = (bitField0_ & ~0x00000001);
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return LicenseProto.internal_static_adapi_license_TokenRequestProto_descriptor;
        }

        @Override
        public TokenRequestProto getDefaultInstanceForType() {
            return TokenRequestProto.getDefaultInstance();
        }

        @Override
        public TokenRequestProto build() {
            // isInitialized is always true for the built message, so build never throws here and
            // acts like buildPartial.
            TokenRequestProto result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public TokenRequestProto buildPartial() {
            // The new message takes the builder's current values; a nested signature builder, if
            // present, is built so the message gets a finished value.
            TokenRequestProto result = new TokenRequestProto(this);
            result.grantType_ = grantType_;
            if (deviceSignatureBuilder_ == null) {
                result.deviceSignature_ = deviceSignature_;
            } else {
                result.deviceSignature_ = deviceSignatureBuilder_.build();
            }
            result.scope_ = scope_;
            // The owned key list is frozen and handed to the message, and the bit is cleared so a
            // later edit on this builder copies first and leaves the built message unchanged.
            if (((bitField0_ & 0x00000001) != 0)) {
                acceptKeys_ = acceptKeys_.getUnmodifiableView();
                bitField0_ = (bitField0_ & ~0x00000001);
            }
            result.acceptKeys_ = acceptKeys_;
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
            // A message of another type is merged reflectively by the base class.
            if (other instanceof TokenRequestProto) {
                return mergeFrom((TokenRequestProto) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(TokenRequestProto other) {
            // Merging the default instance changes nothing, so it returns at once.
            if (other == TokenRequestProto.getDefaultInstance()) return this;
            // Proto3 rules: a zero grant type or empty scope in other leaves this builder's value
            // alone, a present signature is merged field by field, and keys are appended, e.g.
            // ["a"] merged with ["b"] gives ["a","b"].
            if (other.grantType_ != 0) {
                setGrantTypeValue(other.getGrantTypeValue());
            }
            if (other.hasDeviceSignature()) {
                mergeDeviceSignature(other.getDeviceSignature());
            }
            if (!other.getScope().isEmpty()) {
                scope_ = other.scope_;
                onChanged();
            }
            if (!other.acceptKeys_.isEmpty()) {
                // An empty list here simply adopts other's list without copying, clearing the
                // ownership bit so the first later write copies it.
                if (acceptKeys_.isEmpty()) {
                    acceptKeys_ = other.acceptKeys_;
                    bitField0_ = (bitField0_ & ~0x00000001);
                } else {
                    ensureAcceptKeysIsMutable();
                    acceptKeys_.addAll(other.acceptKeys_);
                }
                onChanged();
            }
            // Unknown fields from other are merged in as well.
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
            TokenRequestProto parsedMessage = null;
            try {
                // On a parse failure the finally block still merges the partial message before the
                // unwrapped IOException is rethrown, so the builder keeps everything read up to
                // the error.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (TokenRequestProto) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * <code>.adapi.license.GrantTypeProto grant_type = 1;</code>
         */
        @Override
        public int getGrantTypeValue() {
            return grantType_;
        }

        /**
         * <code>.adapi.license.GrantTypeProto grant_type = 1;</code>
         */
        public Builder setGrantTypeValue(int value) {
            // Accepts any number, including ones without a GrantTypeProto constant.
            grantType_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>.adapi.license.GrantTypeProto grant_type = 1;</code>
         */
        @Override
        public GrantTypeProto getGrantType() {
            @SuppressWarnings("deprecation")
            GrantTypeProto result = GrantTypeProto.valueOf(grantType_);
            return result == null ? GrantTypeProto.UNRECOGNIZED : result;
        }

        /**
         * <code>.adapi.license.GrantTypeProto grant_type = 1;</code>
         */
        public Builder setGrantType(GrantTypeProto value) {
            // Stores the constant's number; null is rejected.
            Objects.requireNonNull(value);

            grantType_ = value.getNumber();
            onChanged();
            return this;
        }

        /**
         * <code>.adapi.license.GrantTypeProto grant_type = 1;</code>
         */
        public Builder clearGrantType() {

            grantType_ = 0;
            onChanged();
            return this;
        }

        /**
         * <code>.adapi.license.DeviceSignatureProto device_signature = 2;</code>
         */
        @Override
        public boolean hasDeviceSignature() {
            // The field counts as present if either storage form is set.
            return deviceSignatureBuilder_ != null || deviceSignature_ != null;
        }

        /**
         * <code>.adapi.license.DeviceSignatureProto device_signature = 2;</code>
         */
        @Override
        public DeviceSignatureProto getDeviceSignature() {
            if (deviceSignatureBuilder_ == null) {
                return deviceSignature_ == null ? DeviceSignatureProto.getDefaultInstance() : deviceSignature_;
            } else {
                // In builder mode the result reflects the nested builder's current state.
                return deviceSignatureBuilder_.getMessage();
            }
        }

        /**
         * <code>.adapi.license.DeviceSignatureProto device_signature = 2;</code>
         */
        public Builder setDeviceSignature(DeviceSignatureProto value) {
            // Without a nested builder the value is stored directly; otherwise it replaces the
            // nested builder's message.
            if (deviceSignatureBuilder_ == null) {
                Objects.requireNonNull(value);
                deviceSignature_ = value;
                onChanged();
            } else {
                deviceSignatureBuilder_.setMessage(value);
            }

            return this;
        }

        /**
         * <code>.adapi.license.DeviceSignatureProto device_signature = 2;</code>
         */
        public Builder setDeviceSignature(
                DeviceSignatureProto.Builder builderForValue) {
            if (deviceSignatureBuilder_ == null) {
                // The passed builder is built at this moment, so later changes to it do not reach
                // this field.
                deviceSignature_ = builderForValue.build();
                onChanged();
            } else {
                deviceSignatureBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * <code>.adapi.license.DeviceSignatureProto device_signature = 2;</code>
         */
        public Builder mergeDeviceSignature(DeviceSignatureProto value) {
            if (deviceSignatureBuilder_ == null) {
                // An existing value is merged with the new one into a fresh message; with no
                // existing value the new one is taken as is.
                if (deviceSignature_ != null) {
                    deviceSignature_ =
                            DeviceSignatureProto.newBuilder(deviceSignature_).mergeFrom(value).buildPartial();
                } else {
                    deviceSignature_ = value;
                }
                onChanged();
            } else {
                deviceSignatureBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * <code>.adapi.license.DeviceSignatureProto device_signature = 2;</code>
         */
        public Builder clearDeviceSignature() {
            if (deviceSignatureBuilder_ == null) {
                deviceSignature_ = null;
                onChanged();
            } else {
                deviceSignature_ = null;
                deviceSignatureBuilder_ = null;
            }

            return this;
        }

        /**
         * <code>.adapi.license.DeviceSignatureProto device_signature = 2;</code>
         */
        public DeviceSignatureProto.Builder getDeviceSignatureBuilder() {

            // Switches the field into builder mode: later reads and buildPartial go through the
            // returned nested builder, and this builder is marked changed.
            onChanged();
            return getDeviceSignatureFieldBuilder().getBuilder();
        }

        /**
         * <code>.adapi.license.DeviceSignatureProto device_signature = 2;</code>
         */
        @Override
        public DeviceSignatureProtoOrBuilder getDeviceSignatureOrBuilder() {
            if (deviceSignatureBuilder_ != null) {
                return deviceSignatureBuilder_.getMessageOrBuilder();
            } else {
                return deviceSignature_ == null ?
                        DeviceSignatureProto.getDefaultInstance() : deviceSignature_;
            }
        }

        /**
         * <code>.adapi.license.DeviceSignatureProto device_signature = 2;</code>
         */
        private SingleFieldBuilderV3<
                DeviceSignatureProto, DeviceSignatureProto.Builder, DeviceSignatureProtoOrBuilder>
        getDeviceSignatureFieldBuilder() {
            if (deviceSignatureBuilder_ == null) {
                // Seeds the nested builder with the current value, or the default instance if
                // absent, and nulls the plain field so only one form holds the value.
                deviceSignatureBuilder_ = new SingleFieldBuilderV3<>(
                        getDeviceSignature(),
                        getParentForChildren(),
                        isClean());
                deviceSignature_ = null;
            }
            return deviceSignatureBuilder_;
        }

        /**
         * <code>string scope = 10;</code>
         */
        @Override
        public String getScope() {
            Object ref = scope_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                scope_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string scope = 10;</code>
         */
        @Override
        public ByteString
        getScopeBytes() {
            Object ref = scope_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                scope_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string scope = 10;</code>
         */
        public Builder setScope(
                String value) {
            // Null is rejected; any String is accepted, since it is encoded as UTF-8 on write.
            Objects.requireNonNull(value);

            scope_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>string scope = 10;</code>
         */
        public Builder clearScope() {

            scope_ = getDefaultInstance().getScope();
            onChanged();
            return this;
        }

        /**
         * <code>string scope = 10;</code>
         */
        public Builder setScopeBytes(
                ByteString value) {
            Objects.requireNonNull(value);
            // Bytes that are not valid UTF-8 are rejected with IllegalArgumentException before
            // being stored.
            checkByteStringIsUtf8(value);

            scope_ = value;
            onChanged();
            return this;
        }

        /**
         * Copy-on-write: the first mutation after construction, clear, buildPartial or adopting
         * another list copies the current contents into a new list this builder owns.
         */
        private void ensureAcceptKeysIsMutable() {
            if (!((bitField0_ & 0x00000001) != 0)) {
                acceptKeys_ = new LazyStringArrayList(acceptKeys_);
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * <code>repeated string accept_keys = 11;</code>
         */
        @Override
        public ProtocolStringList
        getAcceptKeysList() {
            // Returns a read-only view, so callers cannot change the list past the ownership bit.
            return acceptKeys_.getUnmodifiableView();
        }

        /**
         * <code>repeated string accept_keys = 11;</code>
         */
        @Override
        public int getAcceptKeysCount() {
            return acceptKeys_.size();
        }

        /**
         * <code>repeated string accept_keys = 11;</code>
         */
        @Override
        public String getAcceptKeys(int index) {
            return acceptKeys_.get(index);
        }

        /**
         * <code>repeated string accept_keys = 11;</code>
         */
        @Override
        public ByteString
        getAcceptKeysBytes(int index) {
            return acceptKeys_.getByteString(index);
        }

        /**
         * <code>repeated string accept_keys = 11;</code>
         */
        public Builder setAcceptKeys(
                int index, String value) {
            Objects.requireNonNull(value);
            ensureAcceptKeysIsMutable();
            // Replaces the element at index; an index outside the current size throws.
            acceptKeys_.set(index, value);
            onChanged();
            return this;
        }

        /**
         * <code>repeated string accept_keys = 11;</code>
         */
        public Builder addAcceptKeys(
                String value) {
            Objects.requireNonNull(value);
            ensureAcceptKeysIsMutable();
            acceptKeys_.add(value);
            onChanged();
            return this;
        }

        /**
         * <code>repeated string accept_keys = 11;</code>
         */
        public Builder addAllAcceptKeys(
                Iterable<String> values) {
            ensureAcceptKeysIsMutable();
            // Elements of values are appended in iteration order after the existing keys.
            AbstractMessageLite.Builder.addAll(
                    values, acceptKeys_);
            onChanged();
            return this;
        }

        /**
         * <code>repeated string accept_keys = 11;</code>
         */
        public Builder clearAcceptKeys() {
            // Going back to the shared empty list requires clearing the ownership bit, so the next
            // add copies instead of writing into it.
            acceptKeys_ = LazyStringArrayList.EMPTY;
            bitField0_ = (bitField0_ & ~0x00000001);
            onChanged();
            return this;
        }

        /**
         * <code>repeated string accept_keys = 11;</code>
         */
        public Builder addAcceptKeysBytes(
                ByteString value) {
            Objects.requireNonNull(value);
            checkByteStringIsUtf8(value);
            ensureAcceptKeysIsMutable();
            acceptKeys_.add(value);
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

}
