/*
 * Holds the download settings: at most one task at a time, and each url's file inside
 * files/download of the app's private storage.
 */
package com.dalsaria.blankdoor.downloader;

import android.content.Context;

import java.io.File;

/**
 * Download settings: how many tasks run at once and where each url's file is kept.
 */
public class DownloadConfig {

    public final String downloadFolder = "download";
    private int maxTasks = 1;
    public final Context appContext;

    DownloadConfig(Context context) {
        this.appContext = context;
    }

    public int getMaxTasks() {
        return maxTasks;
    }

    /**
     * 下载文件: the app's own files folder, named from the url's hash and its last part.
     *
     * @param url 下载地址
     */
    public File getFile(String url, Context context) {
        File dir = new File(context.getFilesDir(), downloadFolder);
        dir.mkdirs();
        // The file name joins the url's hash in hex with the url's last path segment, so a url
        // ending in /app.apk becomes <hash>_app.apk. The hash keeps same-named files from
        // different urls apart. The folder is created on every call if it is missing.
        return new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.substring(url.lastIndexOf("/") + 1));
    }
}
