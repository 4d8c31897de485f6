/*
 * Turns java.util.Observer callbacks from DownloadRegistry into a typed onEntryChanged call,
 * ignoring any notification whose payload is not a DownloadEntry.
 */
package com.dalsaria.phrike.core;

import com.dalsaria.phrike.download.DownloadEntry;

import java.util.Observable;
import java.util.Observer;

public abstract class DownloadObserver implements Observer {

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof DownloadEntry) {
			onEntryChanged((DownloadEntry) data);
		}
	}

	/** Called when a download entry has changed */
	public abstract void onEntryChanged(DownloadEntry downloadEntry);

}
