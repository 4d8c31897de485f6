/*
 * Lifecycle states of a download; DownloadEntry starts in idle.
 */
package com.dalsaria.flames.phrike.model;

public enum DownloadStatus {

    idle, //init status
    start,
    waiting,
    connecting,
    downloading,
    paused,
    pauseding,
    resumed,
    cancelled,
    completed,
    error,
}
