/*
 * Lists the states a download entry's status field moves through, from idle to completed,
 * cancelled or error.
 */
package com.dalsaria.phrike.download;

public enum DownloadStatus {
    idle,
    start,      // 已开始
    waiting,
    connecting, // 连接中
    downloading,// 下载中
    paused,     // 暂停中
    pauseding,  // 已暂停
    resumed,    // 恢复
    cancelled,  // 取消
    completed,  // 已完成
    error       // 错误
}
