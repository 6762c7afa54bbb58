package com.norrelio.ble;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A beacon that advertises a UUID. Its data reads "uuid[,major[,minor[,mfgReserved]]]": group 1 is
 * the UUID, groups 2 to 4 the optional numbers (signed, masked by the beacon), absent when not given.
 */
public interface UuidBeacon {
    Pattern UUID_PATTERN = Pattern.compile("^\\s*([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-"
            + "[0-9a-fA-F]{4}-[0-9a-fA-F]{12})\\s*(?:,\\s*(-?\\d+)\\s*(?:,\\s*(-?\\d+)\\s*"
            + "(?:,\\s*(-?\\d+)\\s*)?)?)?$");

    UUID getUuid();
}
