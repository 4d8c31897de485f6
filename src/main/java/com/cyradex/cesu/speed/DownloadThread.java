package com.cyradex.cesu.speed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one byte range of the URL and reports each chunk to its owner.
 */
public class DownloadThread extends Thread {

    private URL url;
    //--------每一个线程的下载大小
    private int blockSize;
    private MultiThreadDownloader owner;
    private int partIndex;
    /**
     * This thread's own flag: set when its range is done, or by cancel, which the owner calls on
     * each of its threads.
     */
    private volatile boolean cancelled = false;
    //--------当前单个线程已下载总大小
    private int downloaded;

    public DownloadThread(URL url, int blockSize, int partIndex, MultiThreadDownloader owner) {
        this.url = url;
        this.blockSize = blockSize;
        this.partIndex = partIndex;
        this.owner = owner;
        cancelled = false;
    }

    public boolean isStopped() {
        return cancelled;
    }

    public void run() {
        if (url != null && !cancelled) {
            HttpURLConnection httpConn = null;
            InputStream inStream = null;
            try {
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setConnectTimeout(4000);
                httpConn.setRequestMethod("GET");
                // partIndex starts at 1. With blockSize 250 and partIndex 2 this requests
                // "bytes=250-499".
                httpConn.setRequestProperty("Range", "bytes=" + blockSize * (partIndex - 1) + "-" + (blockSize * partIndex - 1));
                httpConn.setRequestProperty("Connection", "Keep-Alive");//------保持长连接
                inStream = httpConn.getInputStream();
                byte[] buf = new byte[16 * 1024];
                // The flag is checked after each read, so cancelling takes effect within one 16 KB
                // chunk.
                for (int bytesRead; (bytesRead = inStream.read(buf)) != -1 && !cancelled; ) {
                    downloaded += bytesRead;
                    owner.onBytesRead(bytesRead);
                    Thread.sleep(10);//---设置休眠时间可改变下载速度
                }
                // Marks only this thread as done; the others finish their own ranges.
                cancelled = true;
            } catch (Exception e) {
                // -1 marks a thread that failed rather than finished. The owner stops the test and
                // reports the failure as an Error.
                downloaded = -1;
                owner.onThreadFailed();
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                    }
                }
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
        }
    }

    /**
     * 终止下载线程
     */
    public void cancel() {
        cancelled = true;
    }
}
