package com.norrelio.util;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads and writes small files such as the kernel's /sys/class attributes.
 */
public class File {
    private static final String TAG = "File";

    public static String readSysClassAsString(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /**
     * Failures are logged, not thrown: the attribute is absent on other hardware.
     */
    public static void writeSysClass(String path, String value) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + path, e);
        }
    }
}
