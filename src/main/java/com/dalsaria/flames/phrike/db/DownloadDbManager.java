/*
 * Central database access for downloads and message history. A lazily built singleton wraps
 * DatabaseHelper and reads and writes rows through ORMLite DAOs. Most methods are synchronized on
 * the instance so their calls run one at a time, and the data methods catch every exception,
 * reporting failure as false, null or idle instead of throwing.
 */
package com.dalsaria.flames.phrike.db;

import android.database.sqlite.SQLiteDatabase;

import com.dalsaria.flames.phrike.model.DownloadEntry;
import com.dalsaria.flames.phrike.model.DownloadStatus;
import com.dalsaria.flames.provider.app.CarpoManager;
import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;

public class DownloadDbManager {

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built manager.
     */
    private static volatile DownloadDbManager instance;
    private DatabaseHelper helper;
    private SQLiteDatabase database;

    private DownloadDbManager() {
        // Needs CarpoManager to already hold an app context, which FlamesClient.init passes to it;
        // opening the writable database here triggers table creation or upgrade on first use.
        helper = new DatabaseHelper(CarpoManager.getInstance().getAppContext());
        database = helper.getWritableDatabase();
    }

    public static DownloadDbManager getInstance() {
        if (instance == null) {
            synchronized (DownloadDbManager.class) {
                if (instance == null) {
                    instance = new DownloadDbManager();
                }
            }
        }
        return instance;
    }

    public synchronized void save(DownloadEntry entry) {
        // The success flag is discarded.
        saveDownloadInfo(entry);
    }

    public synchronized boolean saveDownloadInfo(DownloadEntry entry) {
        boolean ret = false;
        try {
            // Inserts a new row, or updates the row with the same id.
            helper.getDao(DownloadEntry.class).createOrUpdate(entry);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public synchronized ArrayList<DownloadEntry> getAllDownloads() {
        ArrayList<DownloadEntry> downloadList = null;
        try {
            // Stays null when the query fails, and the exception is swallowed.
            downloadList = (ArrayList<DownloadEntry>) helper.getDao(DownloadEntry.class).queryForAll();
        } catch (Exception e) {
        }
        return downloadList;
    }

    public synchronized boolean saveHistory(MessageHistory history) {
        boolean ret = false;
        try {
            helper.getDao(MessageHistory.class).createOrUpdate(history);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public synchronized ArrayList<MessageHistory> getAllHistory() {
        ArrayList<MessageHistory> historyList = null;
        try {
            historyList = (ArrayList<MessageHistory>) helper.getDao(MessageHistory.class).queryForAll();
        } catch (Exception e) {
        }
        return historyList;
    }

    public DownloadEntry queryDownload(String id) {
        DownloadEntry entry = null;

        try {
            // Stays null both when no row has this id and when the query throws.
            entry = helper.<Dao<DownloadEntry, String>, DownloadEntry>getDao(DownloadEntry.class).queryForId(id);
        } catch (Exception e) {
        }

        return entry;
    }

    public synchronized DownloadStatus getStatus(String id) {
        DownloadEntry entry = queryDownload(id);
        if (entry != null) {
            return entry.status;
        }

        // Ids with no stored row report idle.
        return DownloadStatus.idle;
    }

    public synchronized void deleteDownload(DownloadEntry entry) {
        try {
            // ORMLite matches the row to delete by the entry's id field.
            helper.getDao(DownloadEntry.class).delete(entry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void deleteDownloadById(String id) {
        try {
            helper.<Dao<DownloadEntry, String>, DownloadEntry>getDao(DownloadEntry.class).deleteById(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
