/*
 * Callbacks for a download's lifecycle: start, connecting, progress updates, messages, and I/O,
 * storage or general errors. DownloadRegistry holds one listener, which DownloadService passes to
 * each new task.
 */
package com.dalsaria.flames.phrike.listener;

import com.dalsaria.flames.phrike.model.DownloadEntry;

import java.io.IOException;

public interface DownloadListener {
    void onStart(DownloadEntry entry);
    void onIoError(DownloadEntry entry, IOException error);
    void onError(DownloadEntry entry, Exception error);
    void onMessage(DownloadEntry entry, String message);
    void onConnecting(DownloadEntry entry);
    void onUpdate(DownloadEntry entry);
    void onStorageError(DownloadEntry entry);
}
