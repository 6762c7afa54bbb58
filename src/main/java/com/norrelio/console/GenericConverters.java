/*
 * Converts values between pairs of forms: JSON text and org.json objects, epoch-millisecond Longs
 * and Dates, comma-joined text and string lists or sets, BigInteger and its byte form, and UTF-8
 * bytes and Strings. Every method maps null input to null, and most turn a parse or conversion
 * exception into null rather than throwing. The list methods pair up: stringCollectionToString
 * percent-encodes each item with Uri.encode before joining with commas, so stringToStringList can
 * split on commas and decode each piece back.
 */
package com.norrelio.console;

import android.net.Uri;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericConverters {

    /**
     * Returns null both for null input and for text that does not parse as a JSON array, so
     * callers cannot tell those two cases apart.
     */
    public static JSONArray stringToJsonArray(String data) {
        JSONArray result = null;
        try {
            if (data != null) result = new JSONArray(data);
        } catch (JSONException ignored) {
        }
        return result;
    }

    public static String jsonArrayToString(JSONArray array) {
        return array == null ? null : array.toString();
    }

    public static JSONObject stringToJsonObject(String data) {
        JSONObject result = null;
        try {
            if (data != null) result = new JSONObject(data);
        } catch (JSONException ignored) {
        }
        return result;
    }

    public static String jsonObjectToString(JSONObject array) {
        return array == null ? null : array.toString();
    }

    public static Date longToDate(Long value) {
        return value == null ? null : new Date(value);
    }

    public static Long dateToLong(Date date) {
        return date == null ? null : date.getTime();
    }

    /**
     * Splitting "a,b%2Cc" gives "a" and "b%2Cc", and decoding yields "a" and "b,c". String.split
     * drops trailing empty pieces, and an empty string yields one empty element; the list from
     * Arrays.asList is fixed-size.
     */
    public static List<String> stringToStringList(String data) {
        if (data == null) return null;
        String[] vector = data.split(",");
        for (int idx = 0; idx < vector.length; idx++) {
            vector[idx] = Uri.decode(vector[idx]);
        }
        return Arrays.asList(vector);
    }

    /**
     * Duplicate items collapse into one and the order is not kept.
     */
    public static Set<String> stringToStringSet(String data) {
        List<String> list = stringToStringList(data);
        return list == null ? null : new HashSet<>(list);
    }

    /**
     * An empty collection gives null rather than "", so an empty list comes back from
     * stringToStringList as null.
     */
    public static String stringCollectionToString(Collection<String> collection) {
        if (collection != null && !collection.isEmpty()) {
            StringBuilder sbuf = new StringBuilder();
            int count = 0;
            for (String item : collection) {
                // The post-increment puts a comma before every item except the first.
                if (count++ > 0) {
                    sbuf.append(',');
                }
                sbuf.append(Uri.encode(item));
            }
            return sbuf.toString();
        } else {
            return null;
        }
    }

    /**
     * The bytes are read as big-endian two's complement; an empty array makes the constructor
     * throw, which is returned as null.
     */
    public static BigInteger byteArrayToBigInteger(byte[] data) {
        try {
            return data != null ? new BigInteger(data) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static byte[] bigIntegerToByteArray(BigInteger value) {
        try {
            return value != null ? value.toByteArray() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Malformed UTF-8 sequences are replaced by the String constructor instead of raising an
     * exception.
     */
    public static String byteArrayToString(byte[] data) {
        try {
            return data != null ? new String(data, StandardCharsets.UTF_8) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static byte[] stringToByteArray(String data) {
        try {
            return data != null ? data.getBytes(StandardCharsets.UTF_8) : null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
