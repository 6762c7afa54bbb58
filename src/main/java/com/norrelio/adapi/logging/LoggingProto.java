/*
 * Builds and holds the protobuf descriptors for the logging schema. The static initializer parses
 * the embedded serialized file descriptor, links it to the Struct and Timestamp descriptors, then
 * fetches each message type by position and builds a reflection accessor table for it. The
 * descriptor and accessor-table fields are package-private, so other classes in this package can
 * read them. Touching any static member runs this whole build first.
 */
package com.norrelio.adapi.logging;

public final class LoggingProto {

    /**
     * Assigned once in the static block; the type lookups there call getDescriptor, so this must
     * be set before them.
     */
    private static com.google.protobuf.Descriptors.FileDescriptor
            descriptor;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_adapi_logging_DeviceLogProto_descriptor;
    /**
     * Reflection accessor table for DeviceLogProto, mapping the camel-case names Tag, Type and
     * Events to its field accessors.
     */
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_adapi_logging_DeviceLogProto_fieldAccessorTable;
    /**
     * Event is a nested type, so it is fetched from the DeviceLogProto descriptor's nested types
     * rather than from the file's top-level list.
     */
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_adapi_logging_DeviceLogProto_Event_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_adapi_logging_DeviceLogProto_Event_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_adapi_logging_DeviceLogCollectionProto_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_adapi_logging_DeviceLogCollectionProto_fieldAccessorTable;
    /**
     * This table and the three after it are built with empty name arrays, so none of them exposes
     * any field through reflection.
     */
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_adapi_logging_AdapiEventProto_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_adapi_logging_AdapiEventProto_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_adapi_logging_AndroidEventProto_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_adapi_logging_AndroidEventProto_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_adapi_logging_AndroidMetricsProto_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_adapi_logging_AndroidMetricsProto_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_adapi_logging_AndroidSecurityProto_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_adapi_logging_AndroidSecurityProto_fieldAccessorTable;

    /**
     * Only static members exist, so the private constructor prevents instances.
     */
    private LoggingProto() {
    }

    /**
     * Casting to the lite supertype makes the call pick the overload below rather than recurse
     * into this one.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistry registry) {
        registerAllExtensions(
                (com.google.protobuf.ExtensionRegistryLite) registry);
    }

    public static com.google.protobuf.Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    /**
     * The body is empty, so both overloads leave the registry unchanged.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry) {
    }

    static {
        // The fragments are joined and parsed as one serialized file descriptor. Any change to it
        // has to stay consistent with the type indices and accessor-table names used below.
        String[] descriptorData = {
                "\n\023adapi/logging.proto\022\radapi.logging\032\034goo" +
                        "gle/protobuf/struct.proto\032\037google/protob" +
                        "uf/timestamp.proto\"\355\003\n\016DeviceLogProto\022\013" +
                        "\n\003tag\030\001 \001(\t\0223\n\004type\030\002 \001(\0162%.adapi.loggi" +
                        "ng.DeviceLogProto.LogType\0223\n\006events\030\003 \003(" +
                        "\0132#.adapi.logging.DeviceLogProto.Event\032\350" +
                        "\001\n\005Event\022\020\n\010sequence\030\001 \001(\003\022-\n\ttimestamp" +
                        "\030\002 \001(\0132\032.google.protobuf.Timestamp\022\020\n\010ca" +
                        "tegory\030\003 \001(\005\022\024\n\nbool_value\030\004 \001(\010H\000\022\024\n\nlo" +
                        "ng_value\030\005 \001(\003H\000\022\026\n\014number_value\030\006 \001(\001H\000" +
                        "\022\026\n\014string_value\030\007 \001(\tH\000\022\'\n\006extras\030\010 \001(" +
                        "\0132\027.google.protobuf.StructB\007\n\005value\"y\n\007L" +
                        "ogType\022\017\n\013UNKNOWN_LOG\020\000\022\023\n\017ADAPI_EVENT_" +
                        "LOG\020\001\022\025\n\021ANDROID_EVENT_LOG\020\002\022\027\n\023ANDROID_" +
                        "METRICS_LOG\020\003\022\030\n\024ANDROID_SECURITY_LOG\020\004" +
                        "\"G\n\030DeviceLogCollectionProto\022+\n\004logs\030\001 \003" +
                        "(\0132\035.adapi.logging.DeviceLogProto\"\250\001\n\017Ad" +
                        "apiEventProto\"\224\001\n\022AdapiEventCategory\022\024\n" +
                        "\020UNKNOWN_CATEGORY\020\000\022\r\n\tLOG_START\020\001\022\014\n\010LO" +
                        "G_STOP\020\002\022\021\n\rDEVICE_LOCKED\020\003\022\023\n\017DEVICE_UN" +
                        "LOCKED\020\004\022\021\n\rCONTENT_START\020\005\022\020\n\014CONTENT_S" +
                        "TOP\020\006\"A\n\021AndroidEventProto\",\n\024AndroidEven" +
                        "tCategory\022\024\n\020UNKNOWN_CATEGORY\020\000\"E\n\023Andro" +
                        "idMetricsProto\".\n\026AndroidMetricsCategory" +
                        "\022\024\n\020UNKNOWN_CATEGORY\020\000\"G\n\024AndroidSecurity" +
                        "Proto\"/\n\027AndroidSecurityCategory\022\024\n\020UNKN" +
                        "OWN_CATEGORY\020\000B,\n\032com.norrelio.adapi.loggin" +
                        "gB\014LoggingProtoP\001b\006proto3"
        };
        // Parses the data and resolves its references to imported types against the Struct and
        // Timestamp descriptors passed in. If parsing fails, class initialization fails and the
        // class cannot be used.
        descriptor = com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new com.google.protobuf.Descriptors.FileDescriptor[]{
                                com.google.protobuf.StructProto.getDescriptor(),
                                com.google.protobuf.TimestampProto.getDescriptor(),
                        });
        // Top-level types are taken by index in declaration order: 0 for DeviceLogProto, 1 for the
        // collection, and 2 to 5 for the four types after it. Reordering the schema's messages
        // without updating these indices would bind a table to the wrong type.
        internal_static_adapi_logging_DeviceLogProto_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The names must follow the message's fields in declaration order; a name with no matching
        // accessor breaks reflective access to that message.
        internal_static_adapi_logging_DeviceLogProto_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_adapi_logging_DeviceLogProto_descriptor,
                new String[]{"Tag", "Type", "Events",});
        internal_static_adapi_logging_DeviceLogProto_Event_descriptor =
                internal_static_adapi_logging_DeviceLogProto_descriptor.getNestedTypes().get(0);
        // The constructor expects field names followed by oneof names, so the ninth entry, Value,
        // comes after the eight field names and names a oneof rather than a field.
        internal_static_adapi_logging_DeviceLogProto_Event_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_adapi_logging_DeviceLogProto_Event_descriptor,
                new String[]{"Sequence", "Timestamp", "Category", "BoolValue", "LongValue",
                        "NumberValue", "StringValue", "Extras", "Value",});
        internal_static_adapi_logging_DeviceLogCollectionProto_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_adapi_logging_DeviceLogCollectionProto_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_adapi_logging_DeviceLogCollectionProto_descriptor,
                new String[]{"Logs",});
        internal_static_adapi_logging_AdapiEventProto_descriptor =
                getDescriptor().getMessageTypes().get(2);
        internal_static_adapi_logging_AdapiEventProto_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_adapi_logging_AdapiEventProto_descriptor,
                new String[]{});
        internal_static_adapi_logging_AndroidEventProto_descriptor =
                getDescriptor().getMessageTypes().get(3);
        internal_static_adapi_logging_AndroidEventProto_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_adapi_logging_AndroidEventProto_descriptor,
                new String[]{});
        internal_static_adapi_logging_AndroidMetricsProto_descriptor =
                getDescriptor().getMessageTypes().get(4);
        internal_static_adapi_logging_AndroidMetricsProto_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_adapi_logging_AndroidMetricsProto_descriptor,
                new String[]{});
        internal_static_adapi_logging_AndroidSecurityProto_descriptor =
                getDescriptor().getMessageTypes().get(5);
        internal_static_adapi_logging_AndroidSecurityProto_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_adapi_logging_AndroidSecurityProto_descriptor,
                new String[]{});
        // These results are discarded; the calls only make sure both dependency classes are
        // initialized.
        com.google.protobuf.StructProto.getDescriptor();
        com.google.protobuf.TimestampProto.getDescriptor();
    }
}
