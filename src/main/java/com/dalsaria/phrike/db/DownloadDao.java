/*
 * Single access point to the DownloadEntry table, created lazily with double-checked locking on a
 * volatile field. Its constructor reads DownloadService.appContext, so getInstance works only
 * after the service's onCreate has set that context. Each method catches its own exceptions:
 * saveOrUpdate reports failure as false, queries return null, and save and the deletes only print
 * the error.
 */
package com.dalsaria.phrike.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalsaria.phrike.core.DownloadService;
import com.dalsaria.phrike.download.DownloadEntry;
import com.dalsaria.phrike.download.DownloadStatus;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;

public class DownloadDao {

	private DatabaseHelper helper;
	private SQLiteDatabase database;
	private Context context;
	private static volatile DownloadDao instance;

	private DownloadDao() {
		context = DownloadService.appContext;
		helper = new DatabaseHelper(context);
		// Opening the writable database here is what triggers DatabaseHelper's onCreate on first
		// use, or onUpgrade when the version changes.
		database = helper.getWritableDatabase();
	}

	public static DownloadDao getInstance() {
		if (instance == null) {
			synchronized (DownloadDao.class) {
				if (instance == null) {
					instance = new DownloadDao();
				}
			}
		}
		return instance;
	}

	public synchronized void save(DownloadEntry downloadEntry) {
		saveOrUpdate(downloadEntry);
	}

	public synchronized boolean saveOrUpdate(DownloadEntry downloadEntry) {
		boolean result = true;
		try {
			// createOrUpdate inserts a row when none has the entry's id and updates that row
			// otherwise.
			helper.getDao(DownloadEntry.class).createOrUpdate(downloadEntry);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;

	}

	public synchronized ArrayList<DownloadEntry> queryAll() {
		ArrayList<DownloadEntry> queryForAll = null;
		try {
			queryForAll = (ArrayList<DownloadEntry>) helper.getDao(
					DownloadEntry.class).queryForAll();
		} catch (Exception e) {

		}
		return queryForAll;

	}

	public DownloadEntry queryById(String id) {
		DownloadEntry downloadEntry = null;
		try {
			// A missing id or any error yields null.
			downloadEntry = helper.<Dao<DownloadEntry, String>, DownloadEntry>getDao(DownloadEntry.class)
					.queryForId(id);
		} catch (Exception e) {

		}
		return downloadEntry;

	}

	public synchronized DownloadStatus getStatus(String id) {
		DownloadEntry downloadEntry = queryById(id);
		// Unknown ids read as idle.
		return downloadEntry != null ? downloadEntry.status : DownloadStatus.idle;
	}

	public synchronized void delete(DownloadEntry downloadEntry) {
		try {
			helper.getDao(DownloadEntry.class).delete(downloadEntry);
		} catch (Exception e) {
			e.printStackTrace();
		} 

	}

	public synchronized void deleteById(String id) {
		try {
			helper.<Dao<DownloadEntry, String>, DownloadEntry>getDao(DownloadEntry.class).deleteById(id);
		} catch (Exception e) {
			e.printStackTrace();
		} 

	}

}
