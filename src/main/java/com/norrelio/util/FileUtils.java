package com.norrelio.util;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies the asset folder assetDir and everything below it into destDir.
     */
    public static void copyAssetsToDir(AssetManager assets, String assetDir, File destDir) throws IOException {
        destDir.mkdirs();
        for (String name : assets.list(assetDir)) {
            String path = assetDir + "/" + name;
            File dest = new File(destDir, name);
            if (assets.list(path).length > 0) {
                copyAssetsToDir(assets, path, dest);
            } else {
                // Some asset managers list nested paths ("etc/a.xml") as entries of the folder.
                dest.getParentFile().mkdirs();
                copyInputStreamToFile(assets.open(path), dest.getPath(), true);
            }
        }
    }

    /**
     * Copies the files of srcDir, and of its folders, into destDir.
     */
    public static void copyFilesToDir(File srcDir, File destDir, boolean overwrite) throws IOException {
        File[] files = srcDir.listFiles();
        if (files == null) {
            throw new IOException("not a folder: " + srcDir);
        }
        destDir.mkdirs();
        for (File file : files) {
            File dest = new File(destDir, file.getName());
            if (file.isDirectory()) {
                copyFilesToDir(file, dest, overwrite);
            } else {
                copyInputStreamToFile(new FileInputStream(file), dest.getPath(), overwrite);
            }
        }
    }

    /**
     * Writes the stream to the file and closes it; an existing file is kept unless overwrite.
     */
    public static void copyInputStreamToFile(InputStream in, String path, boolean overwrite) throws IOException {
        try (InputStream input = in) {
            File file = new File(path);
            if (file.exists() && !overwrite) {
                return;
            }
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = input.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        }
    }
}
