package com.dalsaria.phrike.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalsaria.phrike.listener.DownloadListener;
import com.dalsaria.phrike.db.DownloadDao;
import com.dalsaria.phrike.download.DownloadEntry;
import com.dalsaria.phrike.download.DownloadStatus;

import java.io.File;
import java.util.concurrent.ExecutorService;

/**
 * Download thread controller class for overseeing the state of a single task.
 */
class DownloadThread implements DownloadWorker.DownloadCallback {

    private Context context; // Context
    private Handler handler; // Handler receiving status messages
    private DownloadEntry task; // Download task
    private ExecutorService executor; // Thread pool
    private File file; // Download task file
    private DownloadListener listener;

    public DownloadThread(DownloadEntry task, Handler mHandler, ExecutorService mExecutor,
                          Context mContext, DownloadListener downloadListener) {
        this.task = task;
        this.handler = mHandler;
        this.executor = mExecutor;
        this.file = DownloadManager.getInstance().getOrCreateFile(task.id, task.url1);
        this.context = mContext;
        this.listener = downloadListener;
    }

    /**
     * Pause task
     */
    public void pause() {
        // Only sets a flag on the shared entry; no message is sent here.
        this.task.isPaused = true;
    }

    /**
     * Cancel task
     */
    public void cancel() {
        this.task.isCancelled = true;
    }

    /**
     * Start downloading the task.
     */
    public void start() {
        // A task already recorded as completed is reset and its stored record and registry entry
        // dropped, so it downloads again from scratch; this path sends no connecting (5) message.
        if (DownloadDao.getInstance().getStatus(task.id) == DownloadStatus.completed) {
            task.reset();
            DownloadDao.getInstance().delete(task);
            DownloadRegistry.getInstance().remove(task);
        } else {
            Log.d("DownloadThread", "startDownloading-----connecting---adddownload-" + System.currentTimeMillis());
            task.status = DownloadStatus.connecting;
            DownloadDao.getInstance().save(task);
            sendMessage(task, 5);
        }

        startDownload();
    }

    /**
     * Start download
     */
    private void startDownload() {
        // Clears the pause flag so a resumed task does not carry the earlier pause into the new
        // run.
        this.task.isPaused = false;
        this.task.isSupportRange = true;
        try {
            executeRunnable();
        } catch (Exception e) {
            // Failures while submitting are only printed and not rethrown, so the caller is not
            // told.
            e.printStackTrace();
        }
    }

    /**
     * Execute runnable task
     */
    private void executeRunnable() {
        DownloadWorker runnable = new DownloadWorker(context, task, file, this, listener);
        executor.execute(runnable);
    }

    /**
     * Send message
     *
     * @param task Download task
     * @param msgWhat  Message code for the task's state
     */
    private void sendMessage(DownloadEntry task, int msgWhat) {
        Message msg = handler.obtainMessage();
        msg.what = msgWhat;
        // The handler receives the live entry rather than a copy, so later changes to it are
        // visible there.
        msg.obj = task;
        handler.sendMessage(msg);
    }

    /**
     * The callback for download progress.
     *
     * @param count Progress callback parameter
     */
    @Override
    public synchronized void onProgress(int count) {

        // Updates only when the throttle allows and the total length is known, which also avoids
        // dividing by zero.
        if (ProgressThrottle.getInstance().shouldUpdate() && task.totalLength > 0) {
            //Calculate progress
            if (task.currentLength > task.totalLength) {
                task.currentLength = task.totalLength;
            }

            // For example, 512 of 2048 bytes gives 25.0.
            task.progress = (float) task.currentLength / task.totalLength * 100.0F;
            sendMessage(task, 2);

            DownloadDao.getInstance().save(task);
        }
    }

    /**
     * Callback for download completion.
     */
    @Override
    public synchronized void onFinish() {
        sendMessage(task, 4);
    }

    /**
     * Callback for pausing download.
     */
    @Override
    public synchronized void onPause() {
        sendMessage(task, 3);
    }

    /**
     * Callback for canceling download.
     */
    @Override
    public void onCancel() {
        sendMessage(task, 1);
    }

    /**
     * Get download task.
     *
     * @return Returns the download task
     */
    public DownloadEntry getTask() {
        return task;
    }
}
