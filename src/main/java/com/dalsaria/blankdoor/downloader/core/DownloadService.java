/*
 * Runs downloads for DownloadEntry records as an Android service. Intents carry an action code
 * with one entry or a list, and are routed to start, pause, resume, cancel or batch operations,
 * with status changes written to DownloadEntryStore. At most getMaxTasks() tasks run at once, and
 * surplus entries wait in pendingQueue marked waiting. Running tasks report back through handler,
 * and each pause, cancel or finish frees a slot and starts the next queued entry. runningTasks and
 * pendingQueue are static, so every instance of this service in the process shares them.
 */
package com.dalsaria.blankdoor.downloader.core;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dalsaria.blankdoor.downloader.DownloadCenter;
import com.dalsaria.blankdoor.downloader.db.DownloadEntryStore;
import com.dalsaria.blankdoor.downloader.entity.DownloadEntry;
import com.dalsaria.blankdoor.downloader.entity.DownloadStatus;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

@SuppressLint("NewApi")
public class DownloadService extends Service {
    /**
     * Keyed by entry.id. An id present here means a slot is taken, and startTask refuses a second
     * task for the same id.
     */
    private static HashMap<String, DownloadTask> runningTasks = new HashMap<>();
    /**
     * FIFO of entries waiting for a free slot; contains and remove here depend on how
     * DownloadEntry defines equality.
     */
    private static LinkedBlockingDeque<DownloadEntry> pendingQueue = new LinkedBlockingDeque<>();
    private ExecutorService executor;
    public Context appContext;
    private DownloadEntryStore entryStore;

    /**
     * Given to every DownloadTask in startTask, with the entry in obj. Codes 3 and 1 pause or
     * cancel and then free the slot; codes 4 and 6 only free the slot.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            DownloadEntry entry = (DownloadEntry) message.obj;
            switch (message.what) {
                case 3:
                    pauseEntry(entry);
                    onTaskFinished(entry);
                    break;

                case 1:
                    cancelEntry(entry);
                    onTaskFinished(entry);
                    break;

                case 4:
                case 6:
                    onTaskFinished(entry);
                    break;
            }
            // The entry is saved for every code except 1, and for code 2 only while its status is
            // downloading. For example, code 4 frees the slot and then saves, while code 1 skips
            // saving because cancelEntry has already removed the record.
            if (message.what != 1 && (message.what != 2 || entry.status == DownloadStatus.downloading)) {
                entryStore.update(entry);
            }

        }

    };

    /**
     * The next queued entry goes through startOrQueue rather than startTask, so the task limit is
     * checked again before it starts.
     */
    private void onTaskFinished(DownloadEntry entry) {
        DownloadTask task = runningTasks.remove(entry.id);
        if (task != null) {
            task.cancel();
        }

        DownloadEntry next = pendingQueue.poll();
        if (next != null) {
            startOrQueue(next);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        executor = Executors.newCachedThreadPool();
        entryStore = DownloadEntryStore.getInstance(getApplicationContext());
        Log.e("xcc", " Service onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("xcc", " Service onStartCommand");
        if (intent != null) {
            DownloadEntry entry = (DownloadEntry) intent.getSerializableExtra("key_download_entry");
            // Prefers the stored copy when the id is known, so status and progress come from the
            // store rather than the serialized extra. An unknown entry is used as sent, and null
            // stays null.
            DownloadEntry realEntry = (entry != null && entryStore.exists(entry.id)) ? entryStore.find(entry.id) : entry;
            // Both the single and batch paths read the same action extra, so one intent can
            // trigger both. A missing action (-1) matches no case.
            dispatchAction(intent.getIntExtra("key_download_action", -1), realEntry);
        }
        if (intent != null) {
            List<DownloadEntry> entries = (List<DownloadEntry>) intent.getSerializableExtra("key_download_all_entry");
            int action = intent.getIntExtra("key_download_action", -1);
            if (entries != null && entries.size() > 0) {
                dispatchBatchAction(action, entries);
            }
        }

        // START_STICKY asks the system to restart the service after it is killed. Such restarts
        // can deliver a null intent, which the checks above skip.
        return START_STICKY;
    }

    /**
     * Batch codes differ from single ones: 7 starts or queues each entry, 8 cancels each entry,
     * and any other code is ignored.
     */
    private void dispatchBatchAction(int action, List<DownloadEntry> entries) {
        switch (action) {
            case 7:
                startAll(entries);
                break;
            case 8:
                cancelAll(entries);
                break;
        }
    }


    /**
     * Codes: 1 start, 2 pause, 3 resume, 4 cancel, 5 pause everything, 6 start every stored entry.
     */
    private void dispatchAction(int action, DownloadEntry entry) {
        switch (action) {
            case 1:
                startOrQueue(entry);
                break;
            case 2:
                pauseEntry(entry);
                break;
            case 3:
                resumeEntry(entry);
                break;
            case 4:
                cancelEntry(entry);
                break;
            case 5:
                pauseAll();
                break;
            case 6:
                resumeAllStored();
                break;
        }
    }

    private void startAll(List<DownloadEntry> entries) {
        if (entries != null)
            for (DownloadEntry e : entries) {
                startOrQueue(e);
            }
    }

    private void cancelAll(List<DownloadEntry> entries) {
        if (entries != null)
            for (DownloadEntry e : entries) {
                cancelEntry(e);
            }
    }

    /**
     * Sends every stored entry through startOrQueue regardless of its stored status.
     */
    private void resumeAllStored() {
        List<DownloadEntry> list = entryStore.loadAll();
        if (list != null) {
            for (DownloadEntry e : list) {
                startOrQueue(e);
            }
        }
    }

    /**
     * Drains the queue first, saving each waiting entry as paused. It then pauses every running
     * task and clears the map once the loop is done.
     */
    private void pauseAll() {
        DownloadEntry entry;
        while (pendingQueue.iterator().hasNext()) {
            entry = pendingQueue.poll();
            entry.status = DownloadStatus.paused;
            entryStore.update(entry);
        }

        for (Map.Entry<String, DownloadTask> rt : runningTasks.entrySet()) {
            rt.getValue().pause();
        }
        runningTasks.clear();
    }

    private void startOrQueue(DownloadEntry entry) {
        // When running tasks already fill the configured maximum, the entry waits. For example,
        // with a maximum of 2 and two tasks running, a third entry is queued and saved as waiting;
        // otherwise it starts at once.
        if (runningTasks.size() >= DownloadCenter.getInstance(appContext).getConfig().getMaxTasks()) {
            //如果待执行队列已经有该任务,则不再重复添加
            if (pendingQueue.contains(entry)) {
                // Writes only when the status actually changes, so an entry already queued as
                // waiting is not saved again.
                if (entry.status != DownloadStatus.waiting) {
                    entry.status = DownloadStatus.waiting;
                    entryStore.update(entry);
                }
            } else {
                pendingQueue.offer(entry);
                entry.status = DownloadStatus.waiting;
                entryStore.update(entry);
            }
        } else {
            startTask(entry);
        }
    }

    private void resumeEntry(DownloadEntry entry) {
        startOrQueue(entry);
    }

    /**
     * Deletes the partial file first. It then either cancels the running task, also marking that
     * task's own entry object cancelled, or drops the entry from the queue. Finally the record is
     * removed from the store rather than updated.
     */
    private void cancelEntry(DownloadEntry entry) {
        deleteDownloadedFile(entry.url);
        DownloadTask task = runningTasks.remove(entry.id);
        if (task != null) {
            task.cancel();
            if (task.getEntry() != null) {
                task.getEntry().status = DownloadStatus.cancelled;
            }
        } else {
            pendingQueue.remove(entry);
        }
        entry.status = DownloadStatus.cancelled;
        entryStore.remove(entry);
    }

    /**
     * Resolves the path from the download config for this url. Nothing happens if no file exists
     * yet.
     */
    private void deleteDownloadedFile(String url) {
        File file = DownloadCenter.getInstance(appContext).getConfig().getFile(url, appContext);
        if (file.exists()) file.delete();
    }

    /**
     * A running task is only told to pause, and the store is not touched here. An idle or queued
     * entry is taken off the queue and saved as paused, except that a completed entry keeps its
     * completed status.
     */
    private void pauseEntry(DownloadEntry entry) {
        DownloadTask task = runningTasks.remove(entry.id);
        if (task != null) {
            task.pause();
        } else {
            pendingQueue.remove(entry);
            if (entry.status != DownloadStatus.completed)
                entry.status = DownloadStatus.paused;
            entryStore.update(entry);
        }
    }

    /**
     * Does nothing for a null entry or an id that already has a task, so repeated start requests
     * never create a second download for one entry.
     */
    private synchronized void startTask(DownloadEntry entry) {
        if (runningTasks != null && entry != null && !runningTasks.containsKey(entry.id)) {

            DownloadTask task = new DownloadTask(entry, handler, executor,
                    DownloadCenter.getInstance(appContext).getConfig());
            if (task != null) {
                task.start();
                runningTasks.put(entry.id, task);
            }
        }
    }

}
