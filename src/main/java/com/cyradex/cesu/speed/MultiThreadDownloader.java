/*
 * Runs a timed download speed test split over several threads and reports to static listeners. The
 * constructor probes each candidate URL on its own thread, and the first one found available with
 * a positive length starts the download, which splits the file into equal byte ranges, one per
 * DownloadThread. The threads feed onBytesRead, which updates the totals and a sampled speed and,
 * on the first bytes, starts a progress thread that climbs 0.5 percent every 50 ms and sends
 * Finish at 100 whether or not every byte arrived. cancel, called by that thread, by a failing
 * thread or by the caller, stops all threads and ends the progress loop.
 */
package com.cyradex.cesu.speed;

import com.cyradex.cesu.util.NetworkState;

import java.net.URL;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

public class MultiThreadDownloader {

    //---------线程的个数
    private int threadCount;
    /**
     * Static, so listeners added through addListener hear events from every downloader instance;
     * it is created lazily on the first add. Copy-on-write lets notifyListeners iterate while
     * other threads add or remove listeners.
     */
    private static Set<DownloadListener> listeners;
    private DownloadThread[] threads;
    private String url;
    //-------当前已经接收到的所有线程的数据
    private int downloadedBytes;
    //-------当前文件总下载大小
    private int totalBytes;
    //-------每一个线程的下载大小
    private int blockSize;
    private long startTime;
    private long lastSampleTime;//------上一获取下载速度的时间点
    private int bytesSinceSample;
    private float currentSpeed;
    private float averageSpeed;
    /**
     * True while the progress thread loops; it is also the guard that starts that thread only
     * once.
     */
    private boolean progressRunning;
    private boolean cancelled;
    //-----------------下载进度百分比
    private float progressPercent;
    private boolean started;
    /**
     * Set once downloadedBytes equals totalBytes, so the progress thread keeps the average taken
     * at that moment instead of recomputing it at 100 percent.
     */
    private boolean allReceived;

    /**
     * 注册下载结果回调
     *
     * @param listener
     */
    public static void addListener(DownloadListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<>();
        }
        listeners.add(listener);
    }

    /**
     * 删除下载结果回调
     *
     * @param listener
     */
    public static void removeListener(DownloadListener listener) {
        if (listeners != null) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Called by every download thread after each read, one at a time under the object lock. The
     * first call starts the progress thread, so the 100 percent clock runs from the first received
     * bytes, not from launch.
     */
    protected synchronized void onBytesRead(int bytes) {
        if (!cancelled) {
            if (!this.progressRunning) {
                this.startProgressTimer();
            }
            this.downloadedBytes += bytes;
            this.bytesSinceSample += bytes;
            long currentTime = System.currentTimeMillis();
            long elapsed = currentTime - this.lastSampleTime;
            // Samples speed at most every 40 ms: 80,000 bytes over 50 ms gives 1,600 bytes per
            // millisecond, sent as Progress_speed.
            if (elapsed >= 40) {

                this.currentSpeed = (float) this.bytesSinceSample / (float) elapsed;
                this.bytesSinceSample = 0;
                this.lastSampleTime = currentTime;
                notifyListeners(DownloadEvent.Progress_speed, this.currentSpeed);
            }
            // Completion counts only when the running total hits totalBytes exactly; the average
            // is whole bytes per millisecond since launch.
            if (this.downloadedBytes == this.totalBytes) {
                this.allReceived = true;
                this.averageSpeed = this.downloadedBytes / (currentTime - this.startTime);
            }

        }
    }

    /**
     * Called from a download thread that failed. The first failure cancels the other threads and
     * the progress timer, so no Finish follows, and sends Error 1 as a failed address does.
     */
    protected synchronized void onThreadFailed() {
        // Only the first failure while running gets through; later failures, and failures after
        // Finish, find cancelled already set.
        if (!cancelled) {
            cancel();
            notifyListeners(DownloadEvent.Error, 1f);
        }
    }

    private synchronized void startProgressTimer() {
        if (!this.progressRunning) {
            this.progressRunning = true;
            this.progressPercent = 0.0F;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (progressRunning) {
                        // At 0.5 per 50 ms tick, 100 is reached after 200 ticks, about 10 seconds
                        // plus notify time, so the test length is fixed rather than tied to the
                        // file size.
                        progressPercent += 0.5F;
                        notifyListeners(DownloadEvent.Progress_pecent, progressPercent);
                        if (Math.round(progressPercent) >= 100) {
                            if (!allReceived) {
                                // If not every byte arrived, averages over what did: 5,000,000
                                // bytes in 10,000 ms gives 500.
                                averageSpeed = downloadedBytes / (System.currentTimeMillis() - startTime);
                            }
                            MultiThreadDownloader.this.cancel();
                            // Finish carries the average and a 900 ms delay, which notifyListeners
                            // applies through a Timer.
                            notifyListeners(DownloadEvent.Finish, averageSpeed, 900f);
                            progressRunning = false;
                            break;
                        } else {
                            if (!cancelled) {
                                try {
                                    Thread.sleep(50);//-----------------50ms保持更新进度
                                } catch (InterruptedException e) {
                                }
                            } else {
                                // An outside cancel ends the loop without sending Finish.
                                progressRunning = false;
                                break;
                            }
                        }
                    }

                }
            }).start();
        }
    }

    /**
     * 开始下载
     *
     * @param url
     * @param fileSize
     */
    protected synchronized void startDownload(String url, int fileSize) {
        if (!started && !cancelled) {
            this.url = url;
            this.totalBytes = fileSize;
            // Rounds the block size up so threadCount blocks cover the file: 10 bytes over 3
            // threads gives 4, so the ranges are 0-3, 4-7 and 8-11.
            if (this.totalBytes % this.threadCount == 0) {
                this.blockSize = this.totalBytes / this.threadCount;
            } else {
                this.blockSize = this.totalBytes / this.threadCount + 1;
            }
            notifyListeners(DownloadEvent.Start, totalBytes);
            launchThreads();
        }
    }

    /**
     * Probes run in the background, so the constructor returns before any download starts; results
     * arrive on probe threads and go through the synchronized startDownload, where started admits
     * only the first available address.
     */
    public MultiThreadDownloader(int threadCount, String[] urls) {
        this.threads = new DownloadThread[threadCount];
        this.threadCount = threadCount;
        this.cancelled = false;
        this.started = false;
        NetworkState.refresh();
        if (NetworkState.isNetworkAvailable()) {
            UrlChecker checker = new UrlChecker();
            for (String url : urls) {
                if (cancelled) {
                    break;
                }
                checker.checkUrl(url, new UrlChecker.ProbeCallback() {
                    @Override
                    public void onProbeResult(boolean isAvailable, String url, int size) {
                        if (!cancelled) {
                            if (isAvailable) {
                                startDownload(url, size);
                            } else {
                                notifyListeners(DownloadEvent.Error, 1f);
                            }
                        }
                    }
                });
            }
        } else {
            // Error 0 means no network, while each unreachable address sends Error 1.
            notifyListeners(DownloadEvent.Error, 0f);
        }
    }

    /**
     * 启动所有下载线程
     */
    public void launchThreads() {
        if (!cancelled) {
            //-----记录初始时间
            this.startTime = System.currentTimeMillis();
            this.lastSampleTime = this.startTime;
            try {
                URL url = new URL(this.url);
                // Part numbers start at 1 to match the range arithmetic in DownloadThread, where
                // part i covers blockSize times (i minus 1) up to blockSize times i, minus 1.
                for (int i = 0; i < this.threads.length && !cancelled; ++i) {
                    //-------------blockSize为单个线程下载的大小
                    this.threads[i] = new DownloadThread(url, this.blockSize, i + 1, this);
                    this.threads[i].start();
                }
                // Set only if the URL parses; a malformed URL leaves started false and no threads
                // running, so a later probe result can still start a download.
                started = true;
            } catch (Exception e) {
            }
        }
    }

    /**
     * 终止下载线程
     */
    public synchronized void cancel() {
        if (!cancelled && threads != null) {
            for (int i = 0; i < this.threads.length; ++i) {
                if (this.threads[i] != null && (!this.threads[i].isStopped() || this.threads[i].isAlive())) {
                    // Each of this downloader's threads is cancelled by its own flag. Slots are
                    // nulled, but running threads stop only at their next read check.
                    this.threads[i].cancel();
                    this.threads[i] = null;
                }
            }
            cancelled = true;
        }
    }

    public static enum DownloadEvent {
        Start, Progress_speed, Progress_pecent, Finish, Error;
    }

    /**
     * 通知回调函数
     *
     * @param event
     * @param values
     */
    public void notifyListeners(DownloadEvent event, final float... values) {
        // Listener calls run on whichever thread raised the event, such as a probe, download or
        // progress thread, except Finish, which runs on its Timer thread.
        if (null != listeners) {
            for (final DownloadListener listener : listeners) {
                switch (event) {
                    case Start:
                        listener.onStart();
                        break;
                    case Progress_speed:
                        listener.onSpeed(values[0]);
                        break;
                    case Progress_pecent:
                        listener.onPercent(values[0]);
                        break;
                    case Finish:
                        // Each listener gets its own Timer, so onFinish runs later on a timer
                        // thread, which ends once onFinish has run.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            public void run() {
                                listener.onFinish(values[0]);
                                timer.cancel();
                            }
                        }, (long) values[1]);
                        break;
                    case Error:
                        listener.onError(values[0]);
                        break;
                }
            }
        }
    }

    /**
     * 下载监听
     */
    public interface DownloadListener {
        public void onStart();

        public void onSpeed(float speed);

        public void onPercent(float progressPercent);

        public void onFinish(float averageSpeed);

        public void onError(float errorCode);
    }
}
