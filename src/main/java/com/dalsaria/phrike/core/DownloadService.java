/*
 * Runs the download queue. onStartCommand reads an action code plus one entry, or a list of
 * entries, from the intent and dispatches it; DownloadThread reports back through the handler. At
 * most getMaxTasks entries run at once, held by id in runningTasks. Extra entries wait in
 * waitingQueue, and whenever a task finishes the next waiting entry is scheduled. State changes
 * are published through DownloadRegistry, and some are also saved with DownloadDao. Both
 * collections are static, so they outlive any one service instance.
 */
package com.dalsaria.phrike.core;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dalsaria.phrike.config.DownloadConfig;
import com.dalsaria.phrike.db.DownloadDao;
import com.dalsaria.phrike.download.DownloadEntry;
import com.dalsaria.phrike.download.DownloadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

@SuppressLint("NewApi")
public class DownloadService extends Service {

    public static Context appContext;
    /**
     * Maps entry id to its running thread. scheduleDownload compares its size with getMaxTasks.
     */
    private static HashMap<String, DownloadThread> runningTasks = new HashMap<String, DownloadThread>();
    /**
     * contains and remove on this queue match entries through DownloadEntry.equals.
     */
    private static LinkedBlockingQueue<DownloadEntry> waitingQueue = new LinkedBlockingQueue<DownloadEntry>();    // 等待队列
    private ExecutorService mExecutor;
    private DownloadRegistry registry;
    private DownloadDao dao;
    /**
     * Expects msg.obj to hold the entry. Codes 1, 3, 4 and 6 free the running slot through
     * onTaskFinished; 1 cancels first and 3 pauses first. Any other code only publishes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DownloadEntry downloadEntry = (DownloadEntry) msg.obj;
            switch (msg.what) {
                case 1:
                    cancelTask(downloadEntry);
                    onTaskFinished(downloadEntry);
                    break;
                case 3:
                    pauseTask(downloadEntry);
                    onTaskFinished(downloadEntry);
                    break;
                case 4:
                    onTaskFinished(downloadEntry);
                    break;
                case 6:
                    onTaskFinished(downloadEntry);
                    break;
            }
            // Code 2 is published only while the entry is still downloading; code 1 was already
            // published by cancelTask, which then dropped the entry; every other code is always
            // published.
            if (msg.what != 1 && (msg.what != 2 || downloadEntry.status == DownloadStatus.downloading)) {
                registry.publish(downloadEntry);
            }
        }
    };

    /**
     * Drops the entry from both the running map and the queue, and cancels its thread if one was
     * still registered. Then it schedules just the head of the queue, so each finished task makes
     * room for one waiting task.
     */
    private void onTaskFinished(DownloadEntry downloadEntry) {
        DownloadThread thread = runningTasks.remove(downloadEntry.id);
        waitingQueue.remove(downloadEntry);

        if (thread != null) {
            thread.cancel();
        }
        downloadEntry = waitingQueue.poll();
        if (downloadEntry != null) {
            scheduleDownload(downloadEntry);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mExecutor is created in onCreate, so it is set here.
        mExecutor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // DownloadDao's constructor reads this field, so it must be set before
        // DownloadDao.getInstance is first called below.
        appContext = this.getApplicationContext();
        DownloadConfig.appContext = this.getApplicationContext();
        // This single executor is handed to every DownloadThread that startTask creates.
        mExecutor = Executors.newSingleThreadExecutor();
        registry = DownloadRegistry.getInstance();
        dao = DownloadDao.getInstance();

        restoreTasks(); //恢复数据库中下载中的任务

    }

    /**
     * Entries a previous run left downloading, connecting or waiting are marked paused. When
     * resumable, they are passed to scheduleDownload, which starts or queues them; otherwise they
     * are only saved as paused. Every record is put into the registry, so getPausedEntries can see
     * it.
     */
    private void restoreTasks() {
        ArrayList<DownloadEntry> allItems = dao.queryAll();
        if (allItems != null) {
            for (DownloadEntry d : allItems) {
                if (d.status == DownloadStatus.downloading || d.status == DownloadStatus.connecting || d.status == DownloadStatus.waiting) {
                    if (DownloadConfig.getInstance().isResumable()) {
                        d.status = DownloadStatus.paused;
                        scheduleDownload(d);
                    } else {
                        d.status = DownloadStatus.paused;
                        dao.save(d);
                    }
                }

                registry.putEntry(d.id, d);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each intent is checked twice with the same action code: once for a single entry, once
        // for a list. Actions 5 and 6 ignore the entry. Actions 7 and 8 have no single-entry case,
        // so they act only in the batch step.
        if (intent != null) {
            DownloadEntry downloadEntry = (DownloadEntry) intent.getSerializableExtra("key_download_entry");
            int action = intent.getIntExtra("key_download_action", -1);
            dispatchAction(action, downloadEntry);
        }
        // 批量操作
        if (intent != null) {
            List<DownloadEntry> downloadEntries = (List<DownloadEntry>) intent.getSerializableExtra("key_download_all_entry");
            int action = intent.getIntExtra("key_download_action", -1);
            if (downloadEntries != null && downloadEntries.size() > 0) {
                dispatchBatch(action, downloadEntries);
            }
        }
        // START_STICKY has the system recreate the service after it is killed and call this method
        // with a null intent, which both checks above skip.
        return Service.START_STICKY;
    }

    private void dispatchBatch(int action, List<DownloadEntry> downloadEntries) {
        switch (action) {
            case 7:
                startAll(downloadEntries);
                break;
            case 8:
                cancelAll(downloadEntries);
                break;
        }
    }

    // 执行一个下载活动
    private void dispatchAction(int action, DownloadEntry downloadEntry) {
        switch (action) {
            case 1:
                scheduleDownload(downloadEntry);
                break;
            case 2:
                pauseTask(downloadEntry);
                break;
            case 3:
                retryDownload(downloadEntry);
                break;
            case 4:
                cancelTask(downloadEntry);
                break;
            case 5:
                pauseAll();
                break;
            case 6:
                resumeAll();
                break;
            case 9:
                deleteTask(downloadEntry);
                break;
        }
    }

    // 多个
    private void startAll(List<DownloadEntry> downloadEntries) {
        if (downloadEntries != null) {
            for (DownloadEntry d : downloadEntries) {
                scheduleDownload(d);
            }
        }
    }

    private void cancelAll(List<DownloadEntry> downloadEntries) {
        if (downloadEntries != null) {
            for (DownloadEntry d : downloadEntries) {
                cancelTask(d);
            }
        }
    }

    private void resumeAll() {
        ArrayList<DownloadEntry> list = registry.getPausedEntries();
        if (list != null) {
            for (DownloadEntry d : list) {
                scheduleDownload(d);
            }
        }
    }

    private void pauseAll() {

        // The queue is emptied before threads are paused, each entry published as paused. So when
        // a paused thread reports back, onTaskFinished finds no waiting entry to start.
        while (waitingQueue.iterator().hasNext()) {
            DownloadEntry task = waitingQueue.poll();
            task.status = DownloadStatus.paused;
            registry.publish(task);
        }
        for (Map.Entry<String, DownloadThread> d : runningTasks.entrySet()) {
            d.getValue().pause();
        }
        runningTasks.clear();
    }

    // 执行一下载任务
    private void scheduleDownload(DownloadEntry downloadEntry) {
        // Completed entries are only republished, never restarted.
        if (downloadEntry.status == DownloadStatus.completed) {
            registry.publish(downloadEntry);
        } else {
            // With the default limit of 1, a second entry goes to the queue while the first one
            // runs.
            if (runningTasks.size() >= DownloadConfig.getInstance().getMaxTasks()) { //如果超出最大任务数限制 则加入队列
                Iterator<DownloadThread> iterator = runningTasks.values().iterator();
                while (iterator.hasNext()) {
                    // An entry that is already running is left as it is.
                    if (iterator.next().getTask().equals(downloadEntry)) {
                        Log.d("yl", getClass().getName() + "--------------已经包含该信息了: " + downloadEntry.packName);
                        return;
                    }
                }

                // 更新状态到waiting,回调上层
                if (!waitingQueue.contains(downloadEntry)) {
                    Log.d("yl", getClass().getName() + "--------------添加一个下载到等待队列中: " + downloadEntry.packName);
                    waitingQueue.offer(downloadEntry);

                    downloadEntry.status = DownloadStatus.waiting;
                    DownloadDao.getInstance().save(downloadEntry);
                    registry.publish(downloadEntry);
                } else {
                    // An entry that is already queued is republished only if its status had moved
                    // away from waiting, so repeated starts do not repeat notifications.
                    if (downloadEntry.status != DownloadStatus.waiting) {
                        downloadEntry.status = DownloadStatus.waiting;
                        DownloadDao.getInstance().save(downloadEntry);
                        registry.publish(downloadEntry);
                    }
                }
            } else {
                Log.d("yl", getClass().getName() + "--------------开始进行一个下载: " + downloadEntry.packName + " " + downloadEntry.id);
                startTask(downloadEntry);
            }
        }
    }

    private void retryDownload(DownloadEntry downloadEntry) {
        scheduleDownload(downloadEntry);
    }

    private void cancelTask(DownloadEntry downloadEntry) {
        // The file is deleted first, while the database record still holds its path. The entry is
        // published as cancelled with zero lengths before it leaves the map and database, so
        // observers see its final state. A queued entry is just taken out of the queue. A running
        // one has its thread cancelled and the thread's own entry marked cancelled as well.
        deleteEntryFile(downloadEntry.id);
        DownloadThread thread = runningTasks.get(downloadEntry.id);
        if (thread != null) {
            thread.cancel();

            if (thread.getTask() != null) {
                thread.getTask().status = DownloadStatus.cancelled;
            }
        } else {
            waitingQueue.remove(downloadEntry);
        }
        downloadEntry.status = DownloadStatus.cancelled;

        downloadEntry.currentLength = 0;    // 当前下载的大小
        downloadEntry.totalLength = 0;    // 该版本应用大小

        registry.publish(downloadEntry);    // 回调通知观察者
        registry.remove(downloadEntry);        // 删除该下载的任务信息
    }

    // 删除一个下载任务
    private void deleteTask(DownloadEntry downloadEntry) {

        // Unlike cancelTask, this publishes nothing and leaves the entry's status unchanged.
        DownloadThread thread = runningTasks.get(downloadEntry.id);
        if (thread != null) {
            thread.cancel();
        } else {
            waitingQueue.remove(downloadEntry);
        }

        // 删除文件及数据库相关的记录
        deleteEntryFile(downloadEntry.id);
        // Must follow deleteEntryFile, which looks up the file path in the record this call deletes.
        DownloadRegistry.getInstance().removeById(downloadEntry.id);
    }

    //暂停一个下载任务
    private void pauseTask(DownloadEntry downloadEntry) {
        DownloadThread thread = runningTasks.get(downloadEntry.id);
        //如果是正在下载的任务,则暂停下载
        if (thread != null) {
            thread.pause();
        } else {
            // A completed entry that is not running is republished as completed instead of being
            // moved to paused.
            if (downloadEntry.status == DownloadStatus.completed) { //如果已经下载完成的task,直接回调
                downloadEntry.status = DownloadStatus.completed;
                registry.publish(downloadEntry);    // 回调：告诉外界当前任务已完成的状态
            } else {    // 如果是排队等待的任务
                downloadEntry.status = DownloadStatus.paused;
                dao.save(downloadEntry);
                registry.publish(downloadEntry);
            }
        }
    }

    /**
     * Holds the service lock, so two calls cannot both pass the containsKey check for the same id
     * and start two threads.
     */
    private synchronized void startTask(DownloadEntry downloadEntry) {
        if (runningTasks == null || downloadEntry == null) {
            return;
        }
        if (!runningTasks.containsKey(downloadEntry.id)) {
            DownloadThread thread = new DownloadThread(
                    downloadEntry, handler, mExecutor, appContext,
                    registry.getListener());
            if (thread != null) {
                thread.start();
                runningTasks.put(downloadEntry.id, thread);
            }
        }
    }

    private void deleteEntryFile(String entryId) {
        // Reads the path from the database record, so it does nothing once the record is gone or
        // its path is empty.
        File file = DownloadConfig.getInstance().getEntryFile(entryId);
        if (file != null && file.exists()) {
            file.delete();
        }
    }


}
