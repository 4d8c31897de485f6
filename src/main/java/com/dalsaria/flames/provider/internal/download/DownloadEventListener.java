/*
 * Bridges the download engine's callbacks to the rest of the app; CarpoManager installs it through
 * AppInstaller.init. Progress callbacks become DownloadEvent posts for subscribers. Start,
 * completion and failures are also sent to DownloadReporter with a matching DownloadReportType.
 * onMessage and onConnecting do nothing.
 */
package com.dalsaria.flames.provider.internal.download;

import com.dalsaria.flames.phrike.listener.DownloadListener;
import com.dalsaria.flames.phrike.model.DownloadEntry;
import com.dalsaria.flames.phrike.model.DownloadStatus;
import com.dalsaria.flames.provider.dal.util.LogUtils;
import com.dalsaria.flames.provider.support.bus.EventBus;
import com.dalsaria.flames.ui.base.report.DownloadReportType;
import com.dalsaria.flames.ui.base.report.DownloadReporter;

import java.io.IOException;

/**
 * Passes download callbacks on as EventBus events and DownloadReporter reports. onStart and
 * onUpdate skip a null entry; the error callbacks pass it on as given.
 */
public class DownloadEventListener implements DownloadListener {
    private static final String TAG = DownloadEventListener.class.getSimpleName();

    //下载开始事件
    @Override
    public void onStart(DownloadEntry downloadEntry) {

        if (downloadEntry != null) {
            EventBus.getInstance().post(new DownloadEvent(DownloadEvent.EVENT_TYPE_START, downloadEntry));
            // Only entries below progress 1 are reported as a start. At progress 0 the event is
            // posted and reported; at progress 1 the event is posted only.
            if (downloadEntry.progress < 1) {
                DownloadReporter.getInstance().reportError(downloadEntry, "down start", "", DownloadReportType.DOWN_START);
            }
        }

    }

    @Override
    public void onMessage(DownloadEntry entry, String message) {
    }

    @Override
    public void onConnecting(DownloadEntry entry) {
        //ignore
    }

    //推送更新事件，下载完成时上报
    @Override
    public void onUpdate(DownloadEntry downloadEntry) {
        LogUtils.d(TAG, "onPhrikeUpdate = " + downloadEntry);
        if (downloadEntry != null) {
            EventBus.getInstance().post(new DownloadEvent(DownloadEvent.EVENT_TYPE_UPDATE, downloadEntry));
            // Each update with status completed sends a success report, so repeated completed
            // updates report more than once.
            if (downloadEntry.status == DownloadStatus.completed) {
                DownloadReporter.getInstance().reportError(downloadEntry, "down succeed", "", DownloadReportType.DOWN_SUCCEED);
            }
        }
    }

    //下载时磁盘存储空间不足触发
    @Override
    public void onStorageError(DownloadEntry entry) {
        // no available space
        DownloadReporter.getInstance().reportError(entry, "down error no space", "down error no space", DownloadReportType.DOWN_ERROR);
    }

    //IO错误时触发
    @Override
    public void onIoError(DownloadEntry entry, IOException e) {
        // The exception message fills both text arguments and may be null. The entry is passed on
        // even when it is null.
        DownloadReporter.getInstance().reportError(entry, e.getMessage(), e.getMessage(), DownloadReportType.DOWN_ERROR);
    }

    //下载错误时触发
    @Override
    public void onError(DownloadEntry entry, Exception e) {
        // Reports the same way as onIoError but for any Exception. e must be non-null, since
        // getMessage is called on it.
        DownloadReporter.getInstance().reportError(entry, e.getMessage(), e.getMessage(), DownloadReportType.DOWN_ERROR);
    }
}
