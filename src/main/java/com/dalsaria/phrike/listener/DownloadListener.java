/*
 * Callback set for download events. DownloadManager forwards each published entry to onUpdate, and
 * the registry keeps the listener so the service can pass it to every new DownloadThread.
 */
package com.dalsaria.phrike.listener;

import com.dalsaria.phrike.download.DownloadEntry;

import java.io.IOException;

public interface DownloadListener {
	void onStart(DownloadEntry e);
	void onConnecting(DownloadEntry downloadEntry);
	void onIoError(DownloadEntry downloadEntry, IOException e);
	void onError(DownloadEntry downloadEntry, Exception e);
	void onFailure(DownloadEntry downloadEntry, String msg);
	void onPause(DownloadEntry downloadEntry);
	void onUpdate(DownloadEntry downloadEntry);
	void onCancel(DownloadEntry downloadEntry);
}
