/*
 * Download settings and storage helpers. A singleton holds the task limit, the refresh interval
 * and the space-check flag, while static members hold the app context, a base path and disk-space
 * queries. getFile resolves a download's file from its persisted entry.
 */
package com.dalsaria.flames.phrike.config;

import android.content.Context;
import android.os.StatFs;
import android.text.TextUtils;

import com.dalsaria.flames.phrike.db.DownloadDbManager;
import com.dalsaria.flames.phrike.model.DownloadEntry;

import java.io.File;
import java.io.IOException;

public class DownloadConfig {

    private static DownloadConfig instance;

    public final String downloadPath = "/dangbeiflames_download";
    /**
     * Assigned by DownloadService.onCreate from the application context.
     */
    public static Context context;
    private static String basePath = "";

    /**
     * DownloadService reads this through getMaxTasks as the number of tasks allowed to run at
     * once; later starts wait in its queue.
     */
    private int maxTasks = 1;
    private int connectionsPerTask = 1;
    private int refreshIntervalMs = 400;
    private boolean spaceCheckEnabled = true;

    private DownloadConfig() {
        this.maxTasks = 1;
        this.connectionsPerTask = 1;
        this.refreshIntervalMs = 400;
        this.spaceCheckEnabled = true;
    }

    public static DownloadConfig getInstance() {
        if (instance == null) {
            synchronized (DownloadConfig.class) {
                instance = new DownloadConfig();
            }
        }
        return instance;
    }

    public int getMaxTasks() {
        return maxTasks;
    }

    public int getRefreshInterval() {
        return refreshIntervalMs;
    }

    public boolean isSpaceCheckEnabled() {
        return spaceCheckEnabled;
    }

    public File getFile(String id) {
        DownloadEntry entry = DownloadDbManager.getInstance().queryDownload(id);

        // Returns null when the id has no stored row or when that row has no file path.
        if (entry != null && !TextUtils.isEmpty(entry.filePath)) {
            return new File(entry.filePath);
        }

        return null;
    }

    public static void chmodFile(String path){
        try {
            File file = new File(path);
            // The file becomes readable and executable by everyone but writable by the owner only,
            // because false as the second argument lifts the owner-only limit.
            file.setReadable(true, false);
            file.setExecutable(true, false);
            file.setWritable(true, true);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public static String getBasePath() {
        return basePath;
    }

    public static void setBasePath(String basePath) {
        DownloadConfig.basePath = basePath;
    }

    public static long getAvailableSpaceMb(String path) {
        long result = 0;
        try {
            StatFs fs = new StatFs(path);
            long size = fs.getBlockSize();
            long count = fs.getAvailableBlocks();
            // Converts available bytes to whole megabytes. For example, 262144 free blocks of 4096
            // bytes give 1073741824 bytes, which is 1024 MB. Any failure, such as a missing path,
            // leaves the result at 0.
            result = count * size / 1024 / 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static long[] getSpaceInfo(String path) {
        // Index 0 holds total bytes and index 1 available bytes; both stay 0 if StatFs fails, and
        // nothing is logged.
        long[] result = {0,0};

        try {
            File file = new File(path);
            StatFs fs = new StatFs(file.getPath());
            long blockSize = fs.getBlockSize();
            long blockCount = fs.getBlockCount();
            long availCount = fs.getAvailableBlocks();
            result[0] = blockCount * blockSize;
            result[1] = availCount * blockSize;
        } catch (Exception e) {
        }

        return result;
    }
}
