/*
 * Builds an Eddystone-URL frame. create splits the URL into a scheme prefix and the rest with
 * EDDYSTONE_URL_PATTERN, replaces the prefix with one byte, compresses known domain suffixes in
 * the rest to one byte each and copies all other characters as ASCII. The frame must fit the
 * 20-byte buffer, and the original URL string is kept for getUrl.
 */
package com.norrelio.ble;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EddystoneUrlBeacon extends EddystoneBeacon implements UrlBeacon {
    private static final String TAG = "EddystoneUrlBeacon";

    /**
     * Group numbers of EDDYSTONE_URL_PATTERN.
     */
    public static final int EDDYSTONE_URL_PATTERN_PREFIX = 1;
    public static final int EDDYSTONE_URL_PATTERN_REMAINING = 2;

    public static final Pattern EDDYSTONE_URL_PATTERN = Pattern.compile(
            '^' +
            // GROUP 1
            // Match (required) http(s)://(www.)?
            "(https?://(?:www\\.)?)" +
            // GROUP 2
            // Followed by any other URL characters
            "(\\p{Graph}*)" +
            '$'
    );

    // Matches an encodable domain suffix with an optional trailing slash
    private static final Pattern EDDYSTONE_URL_ENCODE_PATTERN = Pattern.compile(
            "\\.(?:com|org|edu|net|info|biz|gov)/?"
    );

    private static final Map<String, Byte> EDDYSTONE_URL_PREFIX_MAP = new HashMap<>();
    static {
        EDDYSTONE_URL_PREFIX_MAP.put("http://www.", (byte) 0x00);
        EDDYSTONE_URL_PREFIX_MAP.put("https://www.", (byte) 0x01);
        EDDYSTONE_URL_PREFIX_MAP.put("http://", (byte) 0x02);
        EDDYSTONE_URL_PREFIX_MAP.put("https://", (byte) 0x03);
    }

    /**
     * The greedy "/?" in the encode pattern picks the slash form when a slash follows, so ".com/"
     * gives 0x00 rather than 0x07 followed by "/".
     */
    private static final Map<String, Byte> EDDYSTONE_URL_ENCODE_MAP = new HashMap<>();
    static {
        EDDYSTONE_URL_ENCODE_MAP.put(".com/", (byte) 0x00);
        EDDYSTONE_URL_ENCODE_MAP.put(".org/", (byte) 0x01);
        EDDYSTONE_URL_ENCODE_MAP.put(".edu/", (byte) 0x02);
        EDDYSTONE_URL_ENCODE_MAP.put(".net/", (byte) 0x03);
        EDDYSTONE_URL_ENCODE_MAP.put(".info/", (byte) 0x04);
        EDDYSTONE_URL_ENCODE_MAP.put(".biz/", (byte) 0x05);
        EDDYSTONE_URL_ENCODE_MAP.put(".gov/", (byte) 0x06);
        EDDYSTONE_URL_ENCODE_MAP.put(".com", (byte) 0x07);
        EDDYSTONE_URL_ENCODE_MAP.put(".org", (byte) 0x08);
        EDDYSTONE_URL_ENCODE_MAP.put(".edu", (byte) 0x09);
        EDDYSTONE_URL_ENCODE_MAP.put(".net", (byte) 0x0A);
        EDDYSTONE_URL_ENCODE_MAP.put(".info", (byte) 0x0B);
        EDDYSTONE_URL_ENCODE_MAP.put(".biz", (byte) 0x0C);
        EDDYSTONE_URL_ENCODE_MAP.put(".gov", (byte) 0x0D);
    }

    public static EddystoneUrlBeacon create(final String urlStr,
            final int advertiseTxPowerLevel, final int measuredTxPower) {
        try {
            final Matcher urlMatcher = EDDYSTONE_URL_PATTERN.matcher(urlStr);
            // Checked again because create can also be called directly, not only after BleBeacon
            // matched the pattern.
            if (!urlMatcher.matches()) {
                return null;
            }

            final String urlPrefix = urlMatcher.group(EDDYSTONE_URL_PATTERN_PREFIX);
            final String urlRemaining = urlMatcher.group(EDDYSTONE_URL_PATTERN_REMAINING);
            // The header takes three bytes, leaving 17 for the encoded URL; a longer result makes
            // put throw, which the catch turns into null.
            final ByteBuffer urlData = ByteBuffer.allocate(MAX_DATA_LENGTH)
                    .put((byte) FRAME_TYPE_URL)
                    .put((byte) calibrateMeasuredTxPower(measuredTxPower))
                    .put(EDDYSTONE_URL_PREFIX_MAP.get(urlPrefix));

            final Matcher encodeMatcher = EDDYSTONE_URL_ENCODE_PATTERN.matcher(urlRemaining);
            int pos = 0;
            while (encodeMatcher.find(pos)) {
                urlData.put(urlRemaining.substring(pos, encodeMatcher.start())
                        .getBytes(StandardCharsets.US_ASCII));
                urlData.put(EDDYSTONE_URL_ENCODE_MAP.get(encodeMatcher.group()));
                pos = encodeMatcher.end();
            }
            // Copies the text after the last suffix match, or all of it when nothing matched.
            urlData.put(urlRemaining.substring(pos).getBytes(StandardCharsets.US_ASCII));
            ((Buffer) urlData).flip();
            return new EddystoneUrlBeacon(urlData, advertiseTxPowerLevel, urlStr);
        } catch (final Throwable e) {
            Log.d(TAG, "", e);
            return null;
        }
    }

    /**
     * Constructs a Eddystone-URL advertise data.
     */
    protected EddystoneUrlBeacon(final ByteBuffer data, final int advertiseTxPowerLevel,
            final String urlStr) {
        super(data, advertiseTxPowerLevel);

        mUrl = urlStr;
    }

    @Override
    public String getUrl() { return mUrl; }
    final private String mUrl;

    @Override
    public String toString() {
        return String.format("%s: URL=%s", this.getClass().getSimpleName(), mUrl);
    }
}
