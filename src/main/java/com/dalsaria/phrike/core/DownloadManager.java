/*
 * Client-side entry point to the download service. register stores a context, starts
 * DownloadService and hooks a listener into DownloadRegistry. After that, start, pause and resume
 * send the entry to the service as intent extras with an action code, and each call is dropped if
 * it comes within the click interval of the last accepted one. The class also reads entries from
 * the database and resets completed ones whose file is missing or the wrong size. It picks a
 * writable folder with more than 200 MB free in which to create an entry's file. getEntry and
 * getOrCreateFile throw DownloadException before register.
 */
package com.dalsaria.phrike.core;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dalsaria.phrike.config.DownloadConfig;
import com.dalsaria.phrike.db.DownloadDao;
import com.dalsaria.phrike.download.DownloadEntry;
import com.dalsaria.phrike.download.DownloadStatus;
import com.dalsaria.phrike.exception.DownloadException;
import com.dalsaria.phrike.listener.DownloadListener;
import com.dalsaria.phrike.storage.FileKeys;
import com.dalsaria.phrike.storage.StorageChecker;

import java.io.File;

public class DownloadManager {

    public static DownloadManager instance;
    private DownloadObserver observer;
    private Context context;
    /**
     * Time of the last accepted start, pause or resume call. All three share it, so a pause right
     * after a start is dropped too.
     */
    private long lastCallTime = 0;

    private DownloadManager() {

    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void startDownload(DownloadEntry downloadEntry) {
        // Throttling runs before the registration check, so a dropped call never throws even when
        // nothing is registered.
        if (isIntervalElapsed()) {
            checkRegistered();
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("key_download_entry", downloadEntry);
            // The service's dispatchAction maps action 1 to scheduleDownload.
            intent.putExtra("key_download_action", 1);
            context.startService(intent);
        }
    }

    // 是否已有相应的时间间隔
    private boolean isIntervalElapsed() {
        long currentTime = System.currentTimeMillis();
        // The comparison is strictly greater than. With the 400 ms interval, a call 400 ms after
        // the last accepted one is rejected and one at 401 ms passes. Only accepted calls move
        // lastCallTime, so rejected rapid clicks never push the window forward.
        if ((currentTime - lastCallTime) > DownloadConfig.getInstance().getClickIntervalMs()) {
            lastCallTime = currentTime;
            return true;
        } else {
            return false;
        }
    }

    private void checkRegistered() {
        if (context == null) {
            throw new DownloadException("you must register first in application");
        }
    }

    public void pauseDownload(DownloadEntry downloadEntry) {
        if (isIntervalElapsed()) {
            checkRegistered();
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("key_download_entry", downloadEntry);
            // The service maps action 2 to pauseTask.
            intent.putExtra("key_download_action", 2);
            context.startService(intent);
        }
    }

    public void resumeDownload(DownloadEntry downloadEntry) {
        if (isIntervalElapsed()) {
            checkRegistered();
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("key_download_entry", downloadEntry);
            // The service maps action 3 to retryDownload, which schedules the entry again exactly
            // like a start.
            intent.putExtra("key_download_action", 3);
            context.startService(intent);
        }
    }

    /**
     * Only the first registration takes effect. A second call while a context is stored just logs
     * a DownloadException and keeps the old listener. Starting the service with no extras runs its
     * onCreate if it is not already running; onStartCommand then finds action -1 and does nothing.
     */
    public void register(final DownloadListener listener, Context context) {
        if (this.context == null) {
            this.context = context;
            context.startService(new Intent(context, DownloadService.class));
            // Turns registry notifications into listener.onUpdate calls. The same listener is also
            // stored in the registry, and the service passes it from there to each new
            // DownloadThread.
            observer = new DownloadObserver() {

                @Override
                public void onEntryChanged(DownloadEntry downloadEntry) {
                    if (listener != null) {
                        listener.onUpdate(downloadEntry);
                    }
                }
            };
            DownloadRegistry.getInstance().addObserver(this.observer);
            DownloadRegistry.getInstance().setListener(listener);
        } else {
            try {
                throw new DownloadException("you have already registered before");
            } catch (DownloadException e) {
                e.printStackTrace();
            }
        }

    }

    public void unregister() {
        if (observer != null) {
            DownloadRegistry.getInstance().deleteObserver(
                    this.observer);
            DownloadRegistry.getInstance().setListener(null);
            observer = null;
            // Clearing the context makes later calls fail checkRegistered and lets register be
            // called again.
            this.context = null;
        }
    }

    public DownloadEntry getEntry(String id) {
        checkRegistered();
        DownloadEntry downloadEntry = DownloadDao.getInstance().queryById(id);
        normalizeStatus(downloadEntry);
        return downloadEntry;
    }

    /**
     * 检测当前任务的状态
     */
    private void normalizeStatus(DownloadEntry downloadEntry) {
        if (downloadEntry != null) {
            switch (downloadEntry.status) {
                case completed:
                    // For example, a completed record with totalLength 10,485,760 whose file is
                    // missing or now holds 5,000 bytes is reset. It becomes idle with zero
                    // progress and an empty path, and is saved so the next start downloads from
                    // scratch.
                    File entryFile = new File(downloadEntry.filePath);
                    // 如果文件不存在或者 所下载的文件大小和该任务的完整文件大小不一样
                    if (!entryFile.exists() || entryFile.length() != downloadEntry.totalLength) { //缓存不存在，复位下载
                        File f = DownloadConfig.getInstance().getEntryFile(downloadEntry.id);
                        if (f.exists()) {
                            f.delete();
                        }
                        downloadEntry.tryTimes = 0;
                        downloadEntry.filePath = "";
                        downloadEntry.currentLength = 0;
                        downloadEntry.status = DownloadStatus.idle;
                        DownloadDao.getInstance().save(downloadEntry);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 从文件url中获取到本地文件应该存储的位置
     */
    public File getOrCreateFile(String id, String url) {
        checkRegistered();    // 检测上下文是否已经注册
        File file = DownloadConfig.getInstance().getEntryFile(id);
        // An entry that already has a stored path keeps that file, whether or not it still exists.
        // Only entries without a path get a new location.
        if (file == null) {

            String saveDir = resolveDownloadDir(); // 获取当前任务中所要存储的路径

            Log.d("test", "downloadManager:------------------" + saveDir);
            if (!TextUtils.isEmpty(saveDir)) {
                // Comparing against the remembered folder means chmod runs on a folder only when
                // the chosen folder changes, not for every file.
                if (!saveDir.equals(DownloadConfig.getDownloadDir())) { //如果保存的文件夹发生改变， 则给新文件夹设置访问权限
                    File dir = new File(saveDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    DownloadConfig.makeWorldReadable(saveDir);
                    DownloadConfig.setDownloadDir(saveDir);
                }

                String fileName = FileKeys.buildFileName(url);    // 由url生成文件名

                // A file that already exists under this name is reused as it is, not truncated;
                // either way chmod is applied to it.
                file = new File(saveDir, fileName);        // 建立一个文件实体
                try {
                    if (!file.exists()) {
                        file.createNewFile(); // 文件不存在时创建空文件
                    }
                    DownloadConfig.makeWorldReadable(file.getPath());        // 给下载的文件设置其他用户可读的权限
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    //  获取当前的保存文件路径
    private String resolveDownloadDir() {
        checkRegistered();
        String downloadDir = "";
        String sdCardState = Environment.getExternalStorageState();        // 获取外部存储设备的当前状态
        boolean isSdCardExist = !TextUtils.isEmpty(sdCardState) && sdCardState.equals(Environment.MEDIA_MOUNTED);

        if (isSdCardExist) {
            File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (publicDir != null) {
                String sdCardDir = publicDir.getAbsolutePath();
                if (isUsableDir(sdCardDir)) {
                    downloadDir = sdCardDir + "/";
                    return downloadDir;
                }
            }
            File file = Environment.getExternalStorageDirectory();
            if (file != null) {
                String sdCardDir = file.getAbsolutePath();
                sdCardDir += DownloadConfig.getInstance().downloadFolder;
                if (isUsableDir(sdCardDir)) {
                    downloadDir = sdCardDir;
                    return downloadDir;
                }
            }

            if (context != null) {
                file = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (file != null) {
                    String sdCardDir = file.getAbsolutePath();
                    if (isUsableDir(sdCardDir)) {
                        downloadDir = sdCardDir + "/";
                        return downloadDir;
                    }
                }

                file = context.getExternalCacheDir();
                if (file != null) {
                    String sdCardDir = file.getAbsolutePath();
                    if (isUsableDir(sdCardDir)) {
                        downloadDir = sdCardDir + "/";
                        return downloadDir;
                    }
                }
            }
        } else {
            if (Environment.getDownloadCacheDirectory() != null) {
                String cacheDir = Environment.getDownloadCacheDirectory().getAbsolutePath();
                if (isUsableDir(cacheDir)) {
                    downloadDir = cacheDir + "/";
                    return downloadDir;
                }
            }

            File cacheDir = context.getCacheDir();
            if (cacheDir != null) { 
                String cachePath = cacheDir.getAbsolutePath();
                if (isUsableDir(cachePath)) {
                    downloadDir = cachePath + "/";
                    return downloadDir;
                }
            }
        }

        downloadDir = context.getCacheDir().toString() + "/";//以防有未处理的情况，使用应用的缓存目录
        return downloadDir;
    }

    /**
     * A folder qualifies only if the path is non-empty, StorageChecker reports it writable and
     * more than 200 MB is free. A StatFs failure reads as 0 MB, so that folder is rejected.
     */
    private boolean isUsableDir(String dir) {
        checkRegistered();
        return !TextUtils.isEmpty(dir)
                && StorageChecker.canWriteDirectory(dir)
                && DownloadConfig.getAvailableSpaceMb(dir) > 200;
    }
}
