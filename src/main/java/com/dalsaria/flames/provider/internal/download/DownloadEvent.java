/*
 * Pairs an event type string with the DownloadEntry it concerns. The entry is kept by reference,
 * not copied, so subscribers see the same mutable object that was passed in.
 */
package com.dalsaria.flames.provider.internal.download;

import com.dalsaria.flames.phrike.model.DownloadEntry;

import java.io.Serializable;

/**
 * Posted on the EventBus. Its event type is one of the EVENT_TYPE_ constants.
 */
public class DownloadEvent implements Serializable {
    private final String eventType;
    private DownloadEntry downloadEntry;

    public DownloadEvent(String eventType, DownloadEntry downloadEntry) {
        this.eventType = eventType;
        this.downloadEntry = downloadEntry;
    }

    public DownloadEntry getDownloadEntry() {
        return downloadEntry;
    }

    public String getEventType() {
        return eventType;
    }

    /**
     * The types are plain strings, so comparisons need equals rather than ==.
     */
    public static final String EVENT_TYPE_START = "event_type_start";
    public static final String EVENT_TYPE_COMPLETE = "event_type_complete";
    public static final String EVENT_TYPE_ERROR = "event_type_error";
    public static final String EVENT_TYPE_TRACE = "event_type_trace";
    public static final String EVENT_TYPE_UPDATE = "event_type_update";


}
