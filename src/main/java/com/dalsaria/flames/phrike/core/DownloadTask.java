/*
 * Drives one entry for DownloadService. start saves the entry and submits a DownloadWorker to the
 * executor, keeping its Future. The worker calls back into this class, which turns each event into
 * a handler message that carries the entry. pause and stop only set flags on the entry, which the
 * worker checks between buffers, so neither one interrupts the thread. Progress updates are
 * throttled by DownloadThrottle, and each update that gets through is also saved to the database.
 */
package com.dalsaria.flames.phrike.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dalsaria.flames.phrike.db.DownloadDbManager;
import com.dalsaria.flames.phrike.listener.DownloadListener;
import com.dalsaria.flames.phrike.model.DownloadEntry;
import com.dalsaria.flames.phrike.model.DownloadStatus;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * 单个下载的控制器：在线程池里运行DownloadWorker，并把状态以消息码发给DownloadService的handler
 * (1 取消, 2 进度, 3 暂停, 4 完成, 5 连接中)
 */
class DownloadTask implements DownloadWorker.DownloadCallback {

    private Context context;
    private Handler handler;
    private DownloadEntry entry;
    private ExecutorService executor;
    private DownloadListener listener;
    private Future<?> future;

    public DownloadTask(DownloadEntry entry, Handler handler, ExecutorService executor,
                        Context context, DownloadListener listener) {
        this.entry = entry;
        this.handler = handler;
        this.executor = executor;
        this.context = context;
        this.listener = listener;
    }

    /**
     * 数据库里已完成的任务先复位并删除记录，从头重新下载
     */
    public void start() {
        // A completed record means a fresh download: the entry is reset and removed from the
        // registry instead of being reported as connecting.
        if (DownloadDbManager.getInstance().getStatus(entry.id) == DownloadStatus.completed) {
            entry.reset();
            DownloadRegistry.getInstance().removeEntry(entry);
        } else {
            entry.status = DownloadStatus.connecting;
            DownloadDbManager.getInstance().save(entry);
            sendMessage(5);
        }
        File file = AppInstaller.getInstance().createFile(entry.id, entry.url1);
        future = executor.submit(new DownloadWorker(context, entry, file, this, listener));
    }

    /**
     * 只设置标记，下载线程读到后以暂停结束
     */
    public void pause() {
        entry.isPaused = true;
    }

    /**
     * 结束仍在运行的下载线程
     */
    public void stop() {
        // Only a worker that is still running gets the cancel flag; a finished one keeps its
        // status.
        if (future != null && !future.isDone()) {
            entry.isCancelled = true;
        }
    }

    public DownloadEntry getEntry() {
        return entry;
    }

    private void sendMessage(int what) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = entry;
        handler.sendMessage(msg);
    }

    @Override
    public synchronized void onProgress(int progress) {
        // Updates the throttle rejects are dropped completely, neither posted nor saved. A zero
        // total is skipped too, since the percentage would divide by it. Clamping keeps progress
        // at 100 or below: 5100 of 5000 becomes 100.0.
        if (DownloadThrottle.getInstance().allow() && entry.totalLength != 0) {
            if (entry.currentLength > entry.totalLength) {
                entry.currentLength = entry.totalLength;
            }
            entry.progress = (double) entry.currentLength / entry.totalLength * 100.0;
            sendMessage(2);
            DownloadDbManager.getInstance().save(entry);
        }
    }

    @Override
    public void onComplete() {
        sendMessage(4);
    }

    @Override
    public void onPaused() {
        sendMessage(3);
    }

    @Override
    public void onCancelled() {
        sendMessage(1);
    }
}
