/*
 * Maps video format names and VIC numbers to shared VideoFormatCompat instances, each backed by
 * the platform VideoFormatEx when the framework extension reports a version at or above the
 * threshold checked throughout. Every constructor registers its instance in gUCaseMap under the
 * upper-cased name. The lookup methods, all synchronized on that map, either return a registered
 * instance or build one from a VideoFormatEx, falling back to INVALID. Calls into VideoFormatEx
 * are wrapped so that an older extension or a thrown exception degrades to INVALID, a null
 * VideoFormatEx or a VIC of -1 instead of failing.
 */
package com.norrelio.compat.view;

import android.util.Log;
import android.view.VideoFormatEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;

import java.util.HashMap;
import java.util.Locale;

/**
 * VideoFormat class
 * Compatibility wrapper around the platform provided VideoFormatEx class.
 */
public class VideoFormatCompat {
    private static final boolean DEBUG = true;

    private static final String TAG = "VideoFormatCompat";
    /**
     * Read once at class load; every VideoFormatEx call below is skipped unless this meets the
     * same version threshold.
     */
    public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.view.VideoFormatEx");

    private final String mName;
    private final VideoFormatEx mVideoFormatEx;

    private static void onException(Throwable e) {
        if (DEBUG) Log.d(TAG, "EX_VERSION="+EX_VERSION, e);
    }

    /**
     * Keyed by upper-cased name so case-insensitive lookups share entries; it must stay declared
     * above INVALID, DEFAULT and AUTO, because their constructors put into it during static
     * initialisation.
     */
    private final static HashMap<String, VideoFormatCompat> gUCaseMap = new HashMap<>();

    /**
     * Created and registered at class load whatever the platform supports; if VideoFormatEx cannot
     * resolve the name, mVideoFormatEx stays null and getVIC returns -1.
     */
    public static final VideoFormatCompat INVALID = new VideoFormatCompat("INVALID");
    public static final VideoFormatCompat DEFAULT = new VideoFormatCompat("DEFAULT");
    public static final VideoFormatCompat AUTO = new VideoFormatCompat("AUTO");

    private VideoFormatCompat(String name) {
        VideoFormatEx videoFormatEx = null;
        try {
            // Any failure from VideoFormatEx.valueOf is only logged, so construction never fails
            // and the instance is still registered under its name.
            if (EX_VERSION >= 20180919) {
                videoFormatEx = VideoFormatEx.valueOf(name);
            }
        } catch (Exception e) {
            onException(e);
        }
        mName = name;
        mVideoFormatEx = videoFormatEx;
        gUCaseMap.put(name.toUpperCase(Locale.ROOT), this);
    }

    private VideoFormatCompat(VideoFormatEx videoFormatEx) {
        mName = videoFormatEx.name();
        mVideoFormatEx = videoFormatEx;
        gUCaseMap.put(mName.toUpperCase(Locale.ROOT), this);
    }

    /**
     * Returns the {@link VideoFormatCompat} for the specified VideoFormat.
     * @param videoFormatEx
     */
    public static VideoFormatCompat valueOf(VideoFormatEx videoFormatEx) {
        // The map lock also covers the constructor call, so two threads asking for the same new
        // name cannot register two instances.
        synchronized (gUCaseMap) {
            if (videoFormatEx != null) {
                VideoFormatCompat videoFormat = gUCaseMap.get(videoFormatEx.name().toUpperCase(Locale.ROOT));
                if (videoFormat != null) {
                    // A cached entry whose name differs only in case is not returned: a platform
                    // name "auto" finds the AUTO entry under key "AUTO", the names differ, and
                    // INVALID comes back instead of a second entry.
                    if (videoFormat.name().equals(videoFormatEx.name())) {
                        return videoFormat;
                    }
                } else {
                    return new VideoFormatCompat(videoFormatEx);
                }
            }
            return INVALID;
        }
    }

    /**
     * Returns the {@link VideoFormatCompat} for the specified video format VIC.
     * @param vic
     */
    public static VideoFormatCompat valueOf(int vic) {
        try {
            if (EX_VERSION >= 20180919) {
                // The VIC is turned into a name and resolved through valueOf(String), so the same
                // cache and exact-case rule apply; any exception along the way ends in INVALID.
                return valueOf(VideoFormatEx.valueOf(vic).name());
            }
        } catch (Exception e) {
            onException(e);
        }
        return INVALID;
    }

    /**
     * Returns the {@link VideoFormatCompat} for the specified name.
     * @param name
     */
    public static VideoFormatCompat valueOf(String name) {
        synchronized (gUCaseMap) {
            VideoFormatCompat videoFormat = gUCaseMap.get(name.toUpperCase(Locale.ROOT));
            if (videoFormat != null) {
                // Same exact-case rule as above: "Auto" finds the key "AUTO" but returns INVALID,
                // whereas valueOfIgnoreCase would return AUTO.
                if (videoFormat.name().equals(name)) {
                    return videoFormat;
                }
            } else {
                try {
                    VideoFormatEx videoFormatEx = null;
                    if (EX_VERSION >= 20180919) {
                        videoFormatEx = VideoFormatEx.valueOf(name);
                    }
                    // A null result or an exception means the platform knows no such format, so
                    // nothing is cached and INVALID is returned.
                    if (videoFormatEx != null) {
                        return new VideoFormatCompat(videoFormatEx);
                    }
                } catch (Exception e) {
                    onException(e);
                }
            }
            return INVALID;
        }
    }

    /**
     * Returns the {@link VideoFormatCompat} for the specified name in case-insensitive way.
     * @param name
     */
    public static VideoFormatCompat valueOfIgnoreCase(String name) {
        synchronized (gUCaseMap) {
            VideoFormatCompat videoFormat = gUCaseMap.get(name.toUpperCase(Locale.ROOT));
            if (videoFormat != null) {
                // Returns whatever instance holds the upper-cased key, regardless of the case the
                // caller used.
                return videoFormat;
            } else {
                try {
                    VideoFormatEx videoFormatEx = null;
                    if (EX_VERSION >= 20180919) {
                        videoFormatEx = VideoFormatEx.valueOfIgnoreCase(name);
                    }
                    if (videoFormatEx != null) {
                        return new VideoFormatCompat(videoFormatEx);
                    }
                } catch (Exception e) {
                    onException(e);
                }
            }
            return INVALID;
        }
    }

    /**
     * Package-private access to the backing platform object; null when the extension is too old or
     * could not resolve the name.
     */
    VideoFormatEx getVideoFormatEx() {
        return mVideoFormatEx;
    }

    /**
     * Returns the name of this video format.
     */
    public String name() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }

    /**
     * Returns VIC(video_format_index in EDID vsdb) of this video format.
     * @return VIC if exists. Or else, -1.
     */
    public int getVIC() {
        try {
            // A null backing object or an older extension gives -1, as does any exception from the
            // platform call.
            if (mVideoFormatEx != null && EX_VERSION >= 20180919) {
                return mVideoFormatEx.getVIC();
            }
        } catch (Exception e) {
            onException(e);
        }
        return -1;
    }
}
