/*
 * Tests whether a directory can really be written: it creates the directory if needed, then writes
 * and deletes a small probe file. The result is true only when the probe file is created and
 * written without an IOException.
 */
package com.dalsaria.flames.phrike.util;

import android.util.Log;

import com.dalsaria.flames.phrike.config.DownloadConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageChecker {

    public static boolean isWritable(String directory) {
        boolean writable = false;
        File file = new File(directory);
        Log.d("test", "downloadManager: " + file.getAbsolutePath());
        DownloadConfig.chmodFile(file.getAbsolutePath());
        // A path that exists as a plain file fails both checks, so the method returns false.
        if (file.isDirectory() || file.mkdirs()) {
            File f = new File(directory, "dbmt.txt");
            DownloadConfig.chmodFile(f.getAbsolutePath());
            try {
                // A leftover probe is deleted first, because createNewFile returns false for an
                // existing file.
                if (f.exists())
                    f.delete();
                if (f.createNewFile()) {
                    try (OutputStream fos = new FileOutputStream(f)) {
                        fos.write("abcdefghi!@#$%^".getBytes());
                        fos.flush();
                    }

                    Log.d("test", "SDPermission: f's length " + f.length());
                    // The probe is removed after the write so no trace remains in the directory.
                    f.delete();

                    Log.d("test", "SDPermission: it has the permission to write");
                    writable = true;
                }
            } catch (FileNotFoundException e) {
                Log.d("test", "SDPermission: fileNotFoundException");
            } catch (IOException e) {
                Log.d("test", "SDPermission: IOException");
            }
        }

        return writable;
    }
}
