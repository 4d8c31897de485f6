/*
 * Checks that a download directory is usable by creating it if needed, then writing, measuring and
 * deleting a small probe file inside it; only a completed write returns true.
 */
package com.dalsaria.phrike.storage;

import android.util.Log;

import com.dalsaria.phrike.config.DownloadConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageChecker {

    public static boolean canWriteDirectory(String downloadPath) {
        // 先创建文件夹
        boolean dirExists = true;
        File dir = new File(downloadPath);
        Log.d("test", "downloadManager: " + dir.getAbsolutePath());
        DownloadConfig.makeWorldReadable(dir.getAbsolutePath());
        if (!dir.isDirectory()) {
            dirExists = dir.mkdirs();
        }

        if (dirExists) {
            File test = new File(downloadPath, "dbmt.txt");
            DownloadConfig.makeWorldReadable(test.getAbsolutePath());
            try {
                // A probe left over from an earlier check is removed so that createNewFile can
                // succeed.
                if (test.exists()) {
                    test.delete();
                }
                // If createNewFile returns false, control falls through to the final false.
                if (test.createNewFile()) {
                    OutputStream os = new FileOutputStream(test);
                    try {
                        os.write("abcdefghi!@#$%^".getBytes());
                        os.flush();
                    } finally {
                        os.close();
                    }
                    Log.d("test", "SDPermission: f's length " + test.length());
                    test.delete();
                    Log.d("test", "SDPermission: it has the permission to write");

                    return true;
                }
            } catch (FileNotFoundException e) {
                Log.d("test", "SDPermission: fileNotFoundException");
            } catch (IOException e) {
                Log.d("test", "SDPermission: IOException");
            }
        } else {
            return false;
        }

        return false;
    }
}
