package com.dalsaria.flames.provider.internal.download;

import com.dalsaria.flames.phrike.model.DownloadEntry;

import java.io.Serializable;

/**
 * Posted on the EventBus. When DownloadEventListener posts it, the taskId slot holds one of the
 * EVENT_TYPE_ constants, not a task id.
 */
public class DownloadEvent implements Serializable {
    private final String taskId;
    private DownloadEntry downloadEntry;

    public DownloadEvent(String eventType, DownloadEntry downloadEntry) {
        this.taskId = eventType;
        this.downloadEntry = downloadEntry;
    }

    public DownloadEntry getDownloadEntry() {
        return downloadEntry;
    }

    public String getEventType() {
        return taskId;
    }

    public static final String EVENT_TYPE_START = "event_type_start";
    public static final String EVENT_TYPE_COMPLETE = "event_type_complete";
    public static final String EVENT_TYPE_ERROR = "event_type_error";
    public static final String EVENT_TYPE_TRACE = "event_type_trace";
    public static final String EVENT_TYPE_UPDATE = "event_type_update";


}
