/*
 * In-memory map of entries by id, kept in insertion order, that is also the Observable every
 * DownloadObserver listens on. publish replaces the stored entry and notifies observers. remove
 * and removeById also delete the database record, while putEntry only fills the map;
 * DownloadService uses putEntry when it restores saved entries. The registry also carries the
 * listener that DownloadManager registers, for the service to hand to new download threads.
 */
package com.dalsaria.phrike.core;

import com.dalsaria.phrike.db.DownloadDao;
import com.dalsaria.phrike.download.DownloadEntry;
import com.dalsaria.phrike.download.DownloadStatus;
import com.dalsaria.phrike.listener.DownloadListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

public class DownloadRegistry extends Observable {	// 存放下载任务数据的地方

	private static DownloadRegistry instance;
	private LinkedHashMap<String, DownloadEntry> entries = new LinkedHashMap<String, DownloadEntry>();
	private DownloadListener listener;

	private DownloadRegistry() {
	}

	public static synchronized DownloadRegistry getInstance() {
		if (instance == null) {
			instance = new DownloadRegistry();
		}
		return instance;
	}

	public void publish(DownloadEntry downloadEntry) {
		if (downloadEntry != null) {
			entries.put(downloadEntry.id, downloadEntry);
			// notifyObservers does nothing unless setChanged was called first, so every publish
			// must set it.
			setChanged();
			notifyObservers(downloadEntry);
		}
	}

	public void remove(DownloadEntry downloadEntry) {
		entries.remove(downloadEntry.id);
		DownloadDao.getInstance().delete(downloadEntry);
	}

	public ArrayList<DownloadEntry> getPausedEntries() {

		// Returns null rather than an empty list when no entry is paused, so callers must check
		// for null.
		ArrayList<DownloadEntry> list = null;
		Iterator<Map.Entry<String, DownloadEntry>> iterator = entries.entrySet()
				.iterator();

		while (iterator.hasNext()) {
			Map.Entry<String, DownloadEntry> d = iterator.next();
			if (d.getValue().status == DownloadStatus.paused) {

				if (list == null) {
					list = new ArrayList<DownloadEntry>();
				}
				list.add(d.getValue());
			}
		}
		return list;
	}

	public void putEntry(String id, DownloadEntry downloadEntry) {
		entries.put(id, downloadEntry);
	}

	public void removeById(String id) {
		entries.remove(id);
		DownloadDao.getInstance().deleteById(id);
	}

	public DownloadListener getListener() {
		return listener;
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

}
