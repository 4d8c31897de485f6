/*
 * Acts as the client side of the phrike downloader. init starts DownloadService once and registers
 * an observer on DownloadRegistry that forwards every entry change to the caller's listener. Each
 * control call packs the entry and an action code into an intent for the service, so the work runs
 * in the service, not in the caller. findDownload and createFile use the database and the file
 * system directly: they repair completed records whose file no longer matches and choose where new
 * files are stored.
 */
package com.dalsaria.flames.phrike.core;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.dalsaria.flames.phrike.config.DownloadConfig;
import com.dalsaria.flames.phrike.db.DownloadDbManager;
import com.dalsaria.flames.phrike.exception.DownloadException;
import com.dalsaria.flames.phrike.listener.DownloadListener;
import com.dalsaria.flames.phrike.model.DownloadEntry;
import com.dalsaria.flames.phrike.model.DownloadStatus;
import com.dalsaria.flames.phrike.util.FileNameHelper;
import com.dalsaria.flames.phrike.util.StorageChecker;

import java.io.File;
import java.io.IOException;

/**
 * 下载客户端：每个操作以动作码通过intent发给DownloadService，
 * DownloadRegistry发布的每次变化都交给监听器的onUpdate
 */
public class AppInstaller {

    private static AppInstaller instance;
    private Context context;
    private DownloadObserver observer;

    private AppInstaller() {
    }

    public static synchronized AppInstaller getInstance() {
        if (instance == null) {
            instance = new AppInstaller();
        }
        return instance;
    }

    /**
     * 只有第一次调用生效：启动下载服务并观察下载集合
     */
    public void init(final DownloadListener listener, Context context) {
        // A second init is ignored even if it passes another listener, so the first listener
        // remains the only one.
        if (this.context != null) {
            return;
        }
        this.context = context;
        context.startService(new Intent(context, DownloadService.class));
        observer = new DownloadObserver() {
            @Override
            public void onEntryChanged(DownloadEntry entry) {
                if (listener != null) {
                    listener.onUpdate(entry);
                }
            }
        };
        DownloadRegistry.getInstance().addObserver(observer);
        DownloadRegistry.getInstance().setListener(listener);
    }

    public void start(DownloadEntry entry) {
        send(entry, 1);
    }

    public void pause(DownloadEntry entry) {
        send(entry, 2);
    }

    public void resume(DownloadEntry entry) {
        send(entry, 3);
    }

    /**
     * 应用装好后删除其下载任务和文件
     */
    public void onInstalled(DownloadEntry entry) {
        send(entry, 9);
    }

    /**
     * The action codes used here are 1 start, 2 pause, 3 resume and 9 remove after install. Every
     * call before init throws DownloadException.
     */
    private void send(DownloadEntry entry, int action) {
        if (context == null) {
            throw new DownloadException("you must init AppInstaller first");
        }
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("key_download_entry", entry);
        intent.putExtra("key_download_action", action);
        context.startService(intent);
    }

    /**
     * 已完成但文件丢失或大小不对的任务复位为idle
     */
    public DownloadEntry findDownload(String id) {
        DownloadEntry entry = DownloadDbManager.getInstance().queryDownload(id);
        // Only completed entries are checked. For example, a record with totalLength 5000 whose
        // file is gone or only 4800 bytes long is reset to idle with tryTimes 0 and saved, so the
        // next start downloads it again.
        if (entry != null && entry.status == DownloadStatus.completed) {
            File file = TextUtils.isEmpty(entry.filePath) ? null : new File(entry.filePath);
            if (file == null || file.length() != entry.totalLength) {
                entry.reset();
                entry.status = DownloadStatus.idle;
                entry.tryTimes = 0;
                DownloadDbManager.getInstance().save(entry);
            }
        }
        return entry;
    }

    /**
     * 已记录的文件直接使用，否则在下载目录下按url建立文件
     */
    public File createFile(String id, String url) {
        // A file already recorded for the id is reused as it is, so a resumed download writes into
        // the same file.
        File file = DownloadConfig.getInstance().getFile(id);
        if (file != null) {
            return file;
        }
        File dir = new File(resolveBasePath() + DownloadConfig.getInstance().downloadPath);
        dir.mkdirs();
        DownloadConfig.chmodFile(dir.getPath());
        file = new File(dir, FileNameHelper.buildFileName(url));
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        DownloadConfig.chmodFile(file.getPath());
        return file;
    }

    /**
     * 可写的外部存储优先，其次应用的files目录，最后缓存目录
     */
    private String resolveBasePath() {
        // The candidates are tried in order, and the first one whose download folder passes
        // StorageChecker.isWritable is used. The external path is null when storage is not mounted
        // and is then skipped. The cache folder is the fallback when no candidate passes.
        String[] candidates = {
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                        ? Environment.getExternalStorageDirectory().getAbsolutePath() : null,
                context.getFilesDir().getAbsolutePath(),
        };
        String basePath = context.getCacheDir().getAbsolutePath();
        for (String candidate : candidates) {
            if (candidate != null && StorageChecker.isWritable(candidate + DownloadConfig.getInstance().downloadPath)) {
                basePath = candidate;
                break;
            }
        }
        // Stores the choice in DownloadConfig, where DownloadWorker reads it to decide whether the
        // free-space check applies.
        DownloadConfig.setBasePath(basePath);
        return basePath;
    }
}
