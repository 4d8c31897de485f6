/*
 * Process-wide, in-memory index of download entries keyed by id that is also an Observable.
 * addEntry stores an entry and pushes it to observers, putEntry stores silently, and both remove
 * methods also delete the stored database row.
 */
package com.dalsaria.flames.phrike.core;

import com.dalsaria.flames.phrike.db.DownloadDbManager;
import com.dalsaria.flames.phrike.listener.DownloadListener;
import com.dalsaria.flames.phrike.model.DownloadEntry;
import com.dalsaria.flames.phrike.model.DownloadStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

/**
 * 单例 - 下载/更新信息集合
 */
public class DownloadRegistry extends Observable {

	private static DownloadRegistry instance;

	/**
	 * Keeps insertion order; replacing an existing id keeps that id's original position.
	 */
	private LinkedHashMap<String, DownloadEntry> entries;

	private DownloadListener listener;

	private DownloadRegistry() {
		entries = new LinkedHashMap<String, DownloadEntry>();
	}

	/**
	 * 单例线程安全
	 */
	public static synchronized DownloadRegistry getInstance() {
		if (instance == null) {
			instance = new DownloadRegistry();
		}

		return instance;
	}

	public void addEntry(DownloadEntry entry) {
		if (entry != null) {
			entries.put(entry.id, entry);
			// notifyObservers does nothing unless setChanged is called first.
			setChanged();
			notifyObservers(entry);
		}
	}

	public void removeEntry(DownloadEntry entry) {
		entries.remove(entry.id);
		// Removal notifies no one, so callers that need observers informed publish through
		// addEntry beforehand.
		DownloadDbManager.getInstance().deleteDownload(entry);
	}

	public ArrayList<DownloadEntry> getPausedEntries() {
		// Stays null, not empty, when no entry is paused.
		ArrayList<DownloadEntry> pausedList = null;

		for (Map.Entry<String, DownloadEntry> entry : entries.entrySet()) {
			if (entry.getValue().status == DownloadStatus.paused) {
				if (pausedList == null) {
					pausedList = new ArrayList<>();
				}

				pausedList.add(entry.getValue());
			}
		}

		return pausedList;
	}

	/**
	 * Stores without notifying observers; restoreTasks uses it for entries loaded from the
	 * database.
	 */
	public void putEntry(String id, DownloadEntry entry) {
		entries.put(id, entry);
	}

	public void removeEntryById(String id) {
		entries.remove(id);
		DownloadDbManager.getInstance().deleteDownloadById(id);
	}

	public DownloadListener getListener() {
		return listener;
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

}
