/*
 * Adapts java.util.Observer so that subclasses receive only DownloadEntry payloads; notifications
 * carrying anything else are ignored.
 */
package com.dalsaria.flames.phrike.core;

import com.dalsaria.flames.phrike.model.DownloadEntry;

import java.util.Observable;
import java.util.Observer;

public abstract class DownloadObserver implements Observer {

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof DownloadEntry) {
			onEntryChanged((DownloadEntry) data);
		}
	}

	public abstract void onEntryChanged(DownloadEntry entry);

}
