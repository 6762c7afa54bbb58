/*
 * Resolves a fixed set of device keys for commons-text placeholder substitution: each key is
 * switched to a BuildCompat.ADAPI value, and the encoder is applied to it. A null return, for an
 * unknown key or a null device value, leaves that placeholder as written.
 */
package com.norrelio.util;

import android.content.Context;

import com.norrelio.compat.os.BuildCompat;

import org.apache.commons.text.lookup.StringLookup;

import java.util.function.Function;

/**
 * Resolves the device's values in ${...} placeholders of content and server URLs, each passed
 * through the encoder (e.g. Uri::encode): ${player-id}, ${player-name}, ${serial-number},
 * ${model-name}, ${family}, ${fw-version}, ${sw-version}. Other keys stay unresolved.
 */
public class AdapiStringLookup implements StringLookup {
    private final Context mContext;
    private final Function<String, String> mEncoder;

    public AdapiStringLookup(Context context, Function<String, String> encoder) {
        mContext = context;
        mEncoder = encoder;
    }

    @Override
    public String lookup(String key) {
        String value;
        // Keys are matched exactly and case-sensitively, without the ${ and } around them.
        switch (key) {
            case "player-id":
                value = BuildCompat.ADAPI.getPlayerId(mContext);
                break;
            case "player-name":
                value = BuildCompat.ADAPI.getPlayerName(mContext);
                break;
            case "serial-number":
                value = BuildCompat.ADAPI.getSerialNumber(mContext);
                break;
            case "model-name":
                value = BuildCompat.ADAPI.MODEL_NAME;
                break;
            case "family":
                value = BuildCompat.ADAPI.FAMILY;
                break;
            case "fw-version":
                value = BuildCompat.ADAPI.FIRMWARE_VERSION;
                break;
            case "sw-version":
                value = BuildCompat.ADAPI.getSoftwareVersion(mContext);
                break;
            default:
                return null;
        }
        // The encoder sees only non-null values; with Uri::encode, a player name of "Lobby 2"
        // becomes "Lobby%202".
        return (value == null) ? null : mEncoder.apply(value);
    }
}
