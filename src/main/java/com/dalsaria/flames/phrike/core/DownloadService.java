/*
 * Background service that runs downloads. Start commands carry an entry or a list of entries plus
 * an integer action, which dispatchAction and dispatchBatch map to start, pause, cancel, delete
 * and bulk operations. Up to getMaxTasks tasks run at once in the tasks map, and further starts
 * wait in pendingQueue with status waiting. Running tasks report back through handler, which ends
 * finished, paused or cancelled tasks and publishes the entry via DownloadRegistry, while
 * finishTask starts the next queued entry. Entry state is saved through DownloadDbManager so that
 * restoreTasks can rebuild it when the service is created.
 */
package com.dalsaria.flames.phrike.core;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dalsaria.flames.phrike.config.DownloadConfig;
import com.dalsaria.flames.phrike.db.DownloadDbManager;
import com.dalsaria.flames.phrike.model.DownloadEntry;
import com.dalsaria.flames.phrike.model.DownloadStatus;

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
     * A single worker thread is shared by every task this service creates.
     */
    private ExecutorService executor;
    private DownloadRegistry registry;
    private DownloadDbManager dbManager;
    /**
     * Running tasks keyed by entry id, shared statically across service instances together with
     * the waiting queue below.
     */
    private static HashMap<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();
    private static LinkedBlockingQueue<DownloadEntry> pendingQueue = new LinkedBlockingQueue<DownloadEntry>();

    /**
     * Created without a Looper argument, so it binds to the thread that constructs the service; it
     * is handed to each task in createTask.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DownloadEntry entry = (DownloadEntry) msg.obj;

            // Codes 1, 3, 4 and 6 free the entry's slot through finishTask, after cancelling the
            // entry (1) or pausing it (3); other codes only publish.
            switch (msg.what) {
                case 1:
                    cancelTask(entry);
                    finishTask(entry);
                    break;
                case 3:
                    pauseTask(entry);
                    finishTask(entry);
                    break;
                case 4:
                    finishTask(entry);
                    break;
                case 6:
                    finishTask(entry);
                    break;
            }

            // Every message is published to observers except code 2 once the entry is no longer
            // downloading.
            if (msg.what != 2 || entry.status == DownloadStatus.downloading) {
                registry.addEntry(entry);
            }
        }
    };

    private void finishTask(DownloadEntry entry) {
        // The entry is cleared from both the running map and the waiting queue before its task
        // stops, so the poll below cannot pick it up again.
        DownloadTask task = tasks.remove(entry.id);
        pendingQueue.remove(entry);
        if (task != null) {
            task.stop();
        }

        // Refills the freed slot with the oldest waiting entry, if there is one.
        entry = pendingQueue.poll();
        if (entry != null) {
            startTask(entry);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The context is set first so DownloadConfig and later tasks can use it; restoreTasks runs
        // last because it needs registry and dbManager.
        appContext = getApplicationContext();
        DownloadConfig.context = appContext;
        executor = Executors.newSingleThreadExecutor();
        registry = DownloadRegistry.getInstance();
        dbManager = DownloadDbManager.getInstance();

        restoreTasks();
    }

    /**
     * 通过恢复下载
     */
    private void restoreTasks() {
        // Entries saved as downloading, connecting or waiting were left mid-run, so each is marked
        // paused. With the space check enabled, each is then started again; otherwise only its
        // paused state is saved. Every stored entry is then indexed without notifying observers.
        ArrayList<DownloadEntry> downloadList = dbManager.getAllDownloads();

        if (downloadList != null) {
            for (DownloadEntry entry : downloadList) {
                if (entry.status == DownloadStatus.downloading || entry.status == DownloadStatus.connecting || entry.status == DownloadStatus.waiting) {
                    if (DownloadConfig.getInstance().isSpaceCheckEnabled()) {
                        entry.status = DownloadStatus.paused;
                        startTask(entry);
                    } else {
                        entry.status = DownloadStatus.paused;
                        dbManager.save(entry);
                    }
                }
                registry.putEntry(entry.id, entry);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            DownloadEntry entry = (DownloadEntry) intent.getSerializableExtra("key_download_entry");
            int action = intent.getIntExtra("key_download_action", -1);
            dispatchAction(action, entry);
        }
        // The single-entry extra and the list extra share one action key, and both dispatches run
        // on the same intent, each ignoring actions it does not handle.
        if (intent != null) {
            List<DownloadEntry> list = (List<DownloadEntry>) intent.getSerializableExtra("key_download_all_entry");
            int action = intent.getIntExtra("key_download_action", -1);
            if (list != null && list.size() > 0) {
                dispatchBatch(action, list);
            }
        }

        // START_STICKY has the system recreate the service after it is killed and deliver a null
        // intent, which the checks above skip.
        return START_STICKY;
    }

    private void dispatchBatch(int action, List<DownloadEntry> list) {
        // Action 7 starts every listed entry and action 8 cancels every listed entry.
        switch (action) {
            case 7:
                startAll(list);
                break;
            case 8:
                cancelAll(list);
                break;
        }
    }

    /**
     * 根据action来进行相应操作
     */
    private void dispatchAction(int action, DownloadEntry entry) {
        // 1 starts, 2 pauses, 3 restarts, 4 cancels, 5 pauses all, 6 resumes all and 9 deletes.
        // Actions 5 and 6 do not use entry, so it may be null for them.
        switch (action) {
            case 1:
                startTask(entry);
                break;
            case 2:
                pauseTask(entry);
                break;
            case 3:
                restartTask(entry);
                break;
            case 4:
                cancelTask(entry);
                break;
            case 5:
                pauseAll();
                break;
            case 6:
                resumeAll();
                break;
            case 9:
                deleteTask(entry);
                break;
        }
    }

    /**
     * 开始队列中全部任务
     */
    private void startAll(List<DownloadEntry> list) {
        if (list != null) {
            for (DownloadEntry entry : list) {
                startTask(entry);
            }
        }
    }

    /**
     * 取消队列中全部任务
     */
    private void cancelAll(List<DownloadEntry> list) {
        if (list != null) {
            for (DownloadEntry entry : list) {
                cancelTask(entry);
            }
        }
    }

    /**
     * 恢复全部下载
     */
    private void resumeAll() {
        // Restarts only registry entries whose status is paused; a null list means there were
        // none.
        ArrayList<DownloadEntry> downloadList = registry.getPausedEntries();

        if (downloadList != null) {
            for (DownloadEntry entry : downloadList) {
                startTask(entry);
            }
        }
    }

    /**
     * 暂停全部下载
     */
    private void pauseAll() {
        DownloadEntry pausedEntry;

        // Drains the waiting queue, marking each entry paused and publishing it.
        while (pendingQueue.iterator().hasNext()) {
            pausedEntry = pendingQueue.poll();
            pausedEntry.status = DownloadStatus.paused;
            registry.addEntry(pausedEntry);
        }

        for (Map.Entry<String, DownloadTask> entry : tasks.entrySet()) {
            entry.getValue().pause();
        }

        // The running map is cleared directly instead of through finishTask, so nothing queued is
        // started here.
        tasks.clear();
    }

    /**
     * 开始下载任务
     */
    private void startTask(DownloadEntry entry) {
        // Completed entries are only republished, never downloaded again.
        if (entry.status == DownloadStatus.completed) {
            registry.addEntry(entry);
            return;
        }

        // 如果正在下载的任务数大于或等于最大任务数，则把缓存任务添加到pendingQueue中
        if (tasks.size() >= DownloadConfig.getInstance().getMaxTasks()) {
            Iterator<DownloadTask> iterator = tasks.values().iterator();
            while (iterator.hasNext()) {
                DownloadTask task = iterator.next();

                // 如果要添加的任务已存在于正在下载的任务中
                if (task.getEntry().equals(entry)) {
                    Log.d("yl", getClass().getName() + "--------------已经包含该信息了: " + entry.packName);
                    return;
                }
            }

            // 如果要添加的任务已存在于等待任务队列中
            if (pendingQueue.contains(entry)) {

                // 若状态还不是等待中，则更新为等待
                if (entry.status != DownloadStatus.waiting) {
                    // An entry that is already queued is not added twice; it is only set back to
                    // waiting, saved and published if its status had changed.
                    entry.status = DownloadStatus.waiting;
                    DownloadDbManager.getInstance().save(entry);
                    registry.addEntry(entry);
                }

                return;
            }

            // 缓存任务到等待队列
            Log.d("yl", getClass().getName() + "--------------添加一个下载到等待队列中: " + entry.packName);
            // Example with the default maxTasks of 1: while one task runs, a second start queues
            // its entry as waiting and saves it. When the first task ends through handler,
            // finishTask polls the second entry and starts it.
            pendingQueue.offer(entry);
            entry.status = DownloadStatus.waiting;
            DownloadDbManager.getInstance().save(entry);
            registry.addEntry(entry);
        } else {
            // 如果正在下载的任务数小于最大任务数，则进行下载
            Log.d("yl", getClass().getName() + "--------------开始进行一个下载: " + entry.packName + " " + entry.id);
            // A slot is free here, so a task is created and started at once.
            createTask(entry);
        }
    }

    /**
     * 重新开始下载
     */
    private void restartTask(DownloadEntry entry) {
        startTask(entry);
    }

    /**
     * 取消下载
     */
    private void cancelTask(DownloadEntry entry) {
        // The file is deleted first because getFile finds it through the stored row, which
        // removeEntry below deletes.
        deleteDownloadFile(entry.id);

        // 如果要取消的任务正在下载中，则直接取消该下载，否则从等待队列中移除
        DownloadTask task = tasks.get(entry.id);
        if (task != null) {
            task.stop();
            if (task.getEntry() != null) {
                task.getEntry().status = DownloadStatus.cancelled;
            }

        } else {
            pendingQueue.remove(entry);
        }
        // The caller's entry is reset and published as cancelled through addEntry, because
        // removeEntry itself notifies no one.
        entry.status = DownloadStatus.cancelled;
        entry.currentLength = 0;
        entry.totalLength = 0;
        registry.addEntry(entry);
        registry.removeEntry(entry);
    }

    /**
     * Stops or dequeues the entry like cancelTask, deletes its file while its row still exists,
     * and finally drops it from the registry and the database; observers receive no update.
     */
    private void deleteTask(DownloadEntry entry) {
        // 如果要取消的任务正在下载中，则直接取消该下载，否则从等待队列中移除
        DownloadTask task = tasks.get(entry.id);
        if (task != null) {
            task.stop();
        } else {
            pendingQueue.remove(entry);
        }

        // 删除下载文件，并从数据库删除该下载信息
        deleteDownloadFile(entry.id);
        DownloadRegistry.getInstance().removeEntryById(entry.id);
    }

    /**
     * 暂停下载任务
     */
    private void pauseTask(DownloadEntry entry) {
        // A running task is asked to pause itself. An entry with no task is marked paused, saved
        // and published, unless it is already completed, in which case it is only republished.
        DownloadTask task = tasks.get(entry.id);
        if (task != null) {
            task.pause();
        } else {
            if (entry.status == DownloadStatus.completed) {
                entry.status = DownloadStatus.completed;
                registry.addEntry(entry);
            } else {
                entry.status = DownloadStatus.paused;
                DownloadDbManager.getInstance().save(entry);
                registry.addEntry(entry);
            }
        }
    }

    /**
     * 创建下载工作线程
     */
    private synchronized void createTask(DownloadEntry entry) {
        // Synchronized and checked by id, so an id that already has a running task does not get a
        // second one. The new task shares the single-thread executor, the handler and the
        // registry's listener.
        if (tasks != null && entry != null) {
            if (!tasks.containsKey(entry.id)) {
                DownloadTask task = new DownloadTask(entry, handler, executor, appContext, registry.getListener());
                if (task != null) {
                    task.start();
                    tasks.put(entry.id, task);
                }
            }
        }
    }

    /**
     * 删除下载文件
     */
    private void deleteDownloadFile(String id) {
        // Does nothing when the id has no stored row or path, or when no file exists on disk.
        File file = DownloadConfig.getInstance().getFile(id);
        if (file != null && file.exists()) {
            file.delete();
        }
    }
}
