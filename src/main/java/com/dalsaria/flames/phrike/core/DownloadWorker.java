/*
 * Downloads one entry over HTTP into a file, with up to three attempts, choosing url1, url2 or
 * url3 by the entry's tryTimes. run reports the start and keeps calling downloadFile until stopped
 * is set or tryTimes reaches three. Each attempt connects with a Range from currentLength and
 * writes the body through a memory-mapped channel, or through a plain stream if the mapping fails,
 * then checks the length and the md5. Results go back through DownloadCallback (progress,
 * complete, paused, cancelled) and, when a listener is set, through DownloadListener for messages
 * and errors. After every attempt, finalizeFile saves the entry or removes its file according to
 * the final status.
 */
package com.dalsaria.flames.phrike.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalsaria.flames.phrike.config.DownloadConfig;
import com.dalsaria.flames.phrike.db.DownloadDbManager;
import com.dalsaria.flames.phrike.listener.DownloadListener;
import com.dalsaria.flames.phrike.model.DownloadEntry;
import com.dalsaria.flames.phrike.model.DownloadStatus;
import com.dalsaria.flames.phrike.util.UrlResolver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

/**
 * 断点下载任务,使用HttpURLConnection实现
 */
public class DownloadWorker implements Runnable {

    private Context context;
    private File destFile;
    private DownloadEntry task;
    private DownloadCallback callback;
    private DownloadListener listener;
    /*是否停止下载*/
    private boolean stopped = false;
    /*下载错误尝试次数*/
    private int maxTryTimes = 3;
    /*文件写入通道*/
    private FileChannel fileChannel;
    private String tag;
    /**
     * The byte offset the current attempt writes from. It is 0 for a fresh download and after a
     * 200 answer.
     */
    private int rangeStart;

    public DownloadWorker(Context context, DownloadEntry task,
                         File destFile, DownloadCallback callback, DownloadListener listener) {
        this.context = context;
        this.destFile = destFile;
        this.task = task;
        this.callback = callback;
        this.listener = listener;
        this.tag = System.currentTimeMillis() + "";
    }

    @Override
    public void run() {

        // The status start is set only when there is a listener to tell.
        if (listener != null) {
            task.status = DownloadStatus.start;
            listener.onStart(task);
        }

        // A missing file means nothing saved can be resumed, so the counters and tryTimes start
        // over.
        if (destFile == null || !destFile.exists()) {
            resetTask(task);
        }

        // Each downloadFile call is one attempt. It sets stopped on completion, pause or cancel,
        // and each retry raises tryTimes, so attempts run with tryTimes 0, 1 and 2 at most.
        while (!stopped && task.tryTimes < maxTryTimes) {
            reportMessage(task, "download start: \ntryTimes: "
                    + task.tryTimes + " packnames: "
                    + task.packName);
            Log.d("DownloadThread", "startDownloading-----connecting---download-" + System.currentTimeMillis());
            downloadFile();
        }

    }

    private void downloadFile() {

        HttpURLConnection conn = null;
        RandomAccessFile raf = null;
        BufferedInputStream bis = null;
        String downloadFilePath = null;
        int code = 0;
        int streamLength = 0;

        if (listener != null) {
            task.status = DownloadStatus.connecting;

            listener.onConnecting(task);
        }

        // Each attempt starts unpaused and uncancelled and is saved, so only a pause or cancel set
        // during this attempt stops it.
        task.isCancelled = false;
        task.isPaused = false;
        DownloadDbManager.getInstance().save(task);

        try {
            // An earlier failed check may have deleted the file, so it is created again through
            // AppInstaller.createFile.
            if (destFile == null || !destFile.exists()) {
                destFile = AppInstaller.getInstance().createFile(task.id, task.url1);
                reportMessage(task, "destFile is not exist, now is create "
                        + destFile);
            }

            // tryTimes picks the address: 0 gives url1, 1 gives url2, 2 gives url3, and any other
            // value gives url1. Each address goes through UrlResolver first. An empty url2 or url3
            // leaves conn null.
            switch (task.tryTimes) {
                case 0:
                    downloadFilePath = UrlResolver
                            .resolve(task.url1.trim());
                    conn = (HttpURLConnection) new URL(downloadFilePath.trim())
                            .openConnection();
                    Log.d("DownloadThread", "startDownloading-----connecting---download-url1：" + task.url1 + System.currentTimeMillis());
                    break;
                case 1:
                    if (!TextUtils.isEmpty(task.url2)) {
                        downloadFilePath = UrlResolver
                                .resolve(task.url2.trim());
                        conn = (HttpURLConnection) new URL(
                                downloadFilePath.trim()).openConnection();
                    }
                    Log.d("DownloadThread", "startDownloading-----connecting---download-url2：" + task.url2 + System.currentTimeMillis());
                    break;
                case 2:
                    if (!TextUtils.isEmpty(task.url3)) {
                        downloadFilePath = UrlResolver
                                .resolve(task.url3.trim());
                        conn = (HttpURLConnection) new URL(
                                downloadFilePath.trim()).openConnection();
                    }

                    Log.d("DownloadThread", "startDownloading-----connecting---download-url3：" + task.url3 + System.currentTimeMillis());
                    break;
                default:
                    downloadFilePath = UrlResolver
                            .resolve(task.url1.trim());
                    conn = (HttpURLConnection) new URL(downloadFilePath.trim())
                            .openConnection();
                    Log.d("DownloadThread", "startDownloading-----connecting---download-url1d：" + task.url1 + System.currentTimeMillis());
                    break;
            }

            reportMessage(
                    task,
                    "downloadurl: "
                            + downloadFilePath
                            + "　filePath: "
                            + (destFile == null ? task.filePath : destFile
                            .getAbsolutePath()));

            // An attempt whose address is empty falls back to url1, so it still downloads instead
            // of being skipped.
            if (conn == null) {
                downloadFilePath = UrlResolver
                        .resolve(task.url1.trim());
                conn = (HttpURLConnection) new URL(downloadFilePath.trim())
                        .openConnection();
            }
            task.tempUrl = downloadFilePath;

            // The resume offset is used only when the total is known and the offset lies inside
            // it. For example, totalLength 10000 with 4000 bytes saved asks for bytes=4000-, while
            // 10000 saved (past the last index, 9999) or an unknown total starts from 0.
            rangeStart = task.currentLength;
            if (!(task.totalLength > 0 && rangeStart >= 0)) {
                rangeStart = 0;
            } else {
                if (rangeStart > task.totalLength - 1) {
                    rangeStart = 0;
                }
            }
            // A fresh download sends no Range header, so the server should answer 200 with the
            // whole file.
            if (rangeStart != 0) {
                conn.setRequestProperty("Range", "bytes=" + rangeStart + "-");
            }

            conn.setDefaultUseCaches(false);
            conn.setUseCaches(false);

            conn.setDoOutput(false);
            conn.setDoInput(true);
            // Redirects are not followed, so a 3xx answer goes to the error branch below like any
            // other code that is not 200 or 206.
            conn.setInstanceFollowRedirects(false);

            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // identity asks for an uncompressed body, so Content-Length matches the number of
            // bytes written.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.connect();
            code = conn.getResponseCode();
            // getContentLength returns -1 when the server sends no length. That later makes the
            // mapped write throw, and the stream write takes over.
            streamLength = conn.getContentLength();

            //授权755
            chmodFile(destFile.getPath());
            // 下载目录位于缓存目录时，判断当前空间是否存在2倍下载包大小的空间，否则抛异常
            long spaceSize = DownloadConfig.getSpaceInfo(DownloadConfig
                    .getBasePath())[1];
            // The space check applies only when the base path lies inside the cache folder. For
            // example, a 50 MB body needs getSpaceInfo's second value to be at least 100 MB;
            // otherwise the IOException carrying "space" goes to the storage-error handling.
            if (DownloadConfig.getBasePath().contains(
                    context.getCacheDir().toString())) {
                if (spaceSize < streamLength * 2L) {
                    throw new IOException("space");
                }
            }


            Log.d("DownloadThread", "startDownloading-----connecting-success--download-" + code + System.currentTimeMillis());

            // 如果响应码是200(针对重新下载整个文件的情况)|206(支持断点下载的情况)
            if (code == HttpURLConnection.HTTP_PARTIAL
                    || code == HttpURLConnection.HTTP_OK) {

                Log.d("DownloadThread", "startDownloading-----connecting-success--download-" + System.currentTimeMillis());

                task.status = DownloadStatus.downloading;
                // 200表示服务器未按Range返回，整个文件从头写入
                if (code == HttpURLConnection.HTTP_OK) {
                    rangeStart = 0;
                    task.currentLength = 0;
                }
                // A Range request is sent only when the total is already known, so this line sets
                // the total only on a fresh download, where the response is the whole file.
                if (task.totalLength == 0) {
                    task.totalLength = streamLength;
                }

                bis = new BufferedInputStream(conn.getInputStream());

                /* 创建RandomAccessFile */
                /**
                 * 用来读写文件，其实整个类就像一个直接字节数组的的一个壳，提供了很多方便的方法
                 * 默认情况下，它的位置在0上，它的内容开始。文件的字节将被读取或写入的地方，被称为“文件指针” 。
                 * 例如：一个新建的文件将会有一个0 文件指针，如果两个字节都写入了文件中，同时其文件指针将前进到2。
                 */
                raf = new RandomAccessFile(destFile, "rw");

                // Any IOException from the mapped write, including one for an unknown length,
                // switches to writeWithStream. That writer continues from currentLength, so bytes
                // already placed in the mapping are not written twice.
                try {
                    fileChannel = raf.getChannel();
                    writeWithNio(fileChannel, bis, rangeStart, streamLength);
                } catch (IOException nioError) {
                    // NIO写入失败时改用普通IO写入
                    nioError.printStackTrace();
                    if (listener != null) {
                        listener.onIoError(task, nioError);
                    }
                    reportMessage(task, task.packName
                            + " NIO map IO Exception "
                            + nioError.getMessage() + ", e.toString() "
                            + nioError.toString());
                    writeWithStream(raf, bis, task.currentLength);
                }

                // 下载完整，或未暂停、未取消时校验文件
                if (task.currentLength == task.totalLength
                        || (!task.isPaused && !task.isCancelled)) {
                    // 文件长度与已写入长度(映射写入时文件一开始就是完整长度)
                    if (destFile.length() != task.totalLength || task.currentLength != task.totalLength) {
                        reportMessage(task, task.packName
                                + " downloading failed: downloading file length is not the same: \ndestFileLength: "
                                + destFile.length()
                                + "\nstreamLength: " + task.totalLength);
                        // A mismatch deletes the file and zeroes the counters, so the next
                        // attempt, on the next address, starts from byte 0. A mapped write of
                        // 10000 bytes makes the file 10000 bytes long even if only 6000 arrived;
                        // the currentLength test catches that case.
                        resetForRetry(task, destFile);
                        // tryTimes has just been raised, so after the third failed check (tryTimes
                        // 3) the download ends as paused, not as error.
                        if (task.tryTimes >= maxTryTimes) {
                            // 重试次数用尽，直接执行onPause结束该线程
                            markPaused();
                        }
                    } else {
                        // An empty md5v skips the check. computeMd5 returns lowercase hex and
                        // equals is case-sensitive, so md5v must be lowercase to match.
                        if (!TextUtils.isEmpty(task.md5v)) {
                            String computeMd5 = computeMd5(destFile);
                            // /Md5验证
                            if (!computeMd5.equals(task.md5v)) {
                                reportMessage(task, task.packName
                                        + " downloading failed: md5 is not the same");
                                resetForRetry(task, destFile);
                                if (task.tryTimes >= maxTryTimes) {
                                    // 重试次数用尽，直接执行onPause结束该线程
                                    markPaused();
                                }
                            } else {
                                // 下载成功
                                task.progress = 100.0;
                                task.status = DownloadStatus.completed;

                            }
                        } else {
                            // 下载成功
                            reportMessage(
                                    task,
                                    task.packName
                                            + " download success: tryTimes: "
                                            + task.tryTimes + " ");
                            task.progress = 100.0;
                            task.status = DownloadStatus.completed;

                        }
                    }
                }

            } else {
                // 返回错误提示
                reportMessage(task, task.packName
                        + " download connection return responseCode: " + code
                        + " tryTimes: " + task.tryTimes);
                // An answer other than 200 or 206 moves on to the next address without deleting
                // the file when tryTimes is 0 or 1. On the third address it ends the download as
                // paused.
                if (task.tryTimes < maxTryTimes - 1) {
                    stopped = false;
                    task.tryTimes += 1;
                } else {
                    // 网络异常，直接执行onPause结束该线程
                    markPaused();
                }

            }

            // The status test stops a second onPaused when markPaused has already reported one. A
            // pause that arrives after the last byte fails the length test, so the completed
            // branch can still finish the download.
            if (task.isPaused && task.currentLength != task.totalLength && task.status != DownloadStatus.paused) {
                task.status = DownloadStatus.paused;
                finalizeFile(destFile);
                stopped = true;
                callback.onPaused();
            } else if (task.isCancelled) {
                task.status = DownloadStatus.cancelled;
                finalizeFile(destFile);
                stopped = true;
                callback.onCancelled();
            } else if (task.status == DownloadStatus.completed) {
                reportMessage(task, task.packName + "downloading finish  tryTimes: " + task.tryTimes);
                finalizeFile(destFile);
                stopped = true;
                callback.onComplete();
            }

        } catch (IOException e) {
            // I/O failures, including the space check and a missing file, count as one failed
            // attempt.
            Log.d("DownloadThread", "startDownloading-----connecting-success--download-" + System.currentTimeMillis(), e);
            e.printStackTrace();
            if (listener != null) {
                listener.onIoError(task, e);
            }

            if (e != null) {
                reportMessage(task, task.packName
                        + " downloading IO Exception: " + e.toString());
                // A space or missing-file error also deletes the file and zeroes the counters, so
                // the next attempt starts from byte 0.
                if (e.toString().contains("space") || e.toString().contains("No such file")) {
                    if (listener != null) {
                        listener.onStorageError(task);
                    }
                    resetForRetry(task, destFile);
                }
            }
            // Failures with tryTimes 0 and 1 retry on the next address. A failure on the third
            // address ends the download as paused, and the file is kept for a later resume.
            if (task.tryTimes < maxTryTimes - 1) {
                stopped = false;
                task.tryTimes += 1;
            } else {
                // 网络异常，直接执行onPause结束该线程
                markPaused();
            }
        } catch (Exception e) {
            Log.d("DownloadThread", "startDownloading-----connecting-success--download-", e);
            if (listener != null) {
                listener.onError(task, e);
            }

            if (e != null) {
                reportMessage(task, task.packName + " download Exception: "
                        + e.toString());
            }
            // Other exceptions also restart from byte 0: resetForRetry deletes the file and raises
            // tryTimes.
            if (task.tryTimes < maxTryTimes - 1) {
                stopped = false;
                resetForRetry(task, destFile);
            } else {
                // 网络异常，直接执行onPause结束该线程
                markPaused();
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }

            try {
                if (bis != null) {
                    bis.close();
                }
                if (raf != null) {
                    raf.close();
                }
                if (fileChannel != null) {
                    fileChannel.close();
                }
            } catch (Exception ex) {

            }

            if (task != null) {
                // A final status resets tryTimes, so a later start begins again at url1. A retry
                // leaves it raised for the next attempt.
                if (task.status == DownloadStatus.paused
                        || task.status == DownloadStatus.cancelled
                        || task.status == DownloadStatus.completed
                        || task.status == DownloadStatus.error) {
                    task.tryTimes = 0;
                }
            }
            // Runs after every attempt, so the entry's status and file path are saved after each
            // try, or its file is removed on cancel or error.
            finalizeFile(destFile);
        }

    }

    /**
     * Fallback writer. It seeks to sIndex and copies 3 KB reads until the end of the stream or a
     * pause or cancel flag, advancing currentLength and reporting progress after each write.
     */
    private void writeWithStream(RandomAccessFile raf, BufferedInputStream bis, int sIndex) throws IOException {
        if (raf != null && bis != null) {
            byte[] buf = new byte[1024 * 3];
            int len = -1;

            raf.seek(sIndex);

            while (!task.isCancelled && !task.isPaused) {
                len = bis.read(buf, 0, buf.length);
                if (len == -1) {
                    break;
                } else {
                    raf.write(buf, 0, len);
                    task.currentLength = task.currentLength + len;
                    callback.onProgress(task.currentLength);
                }
            }
        }
    }

    /**
     * Maps len bytes starting at rangeStart and copies the body into that region. Mapping
     * read-write grows the file to rangeStart + len at once: 4000 + 6000 makes it 10000 bytes long
     * before any byte arrives. A negative len (no Content-Length) throws before mapping, so the
     * caller switches to the stream writer.
     */
    private void writeWithNio(FileChannel fileChannel, BufferedInputStream bis, int rangeStart, int len) throws IOException {
        Log.d("DownloadThread", "startDownloading-----connecting-success--writeFileByNIO1-" + System.currentTimeMillis());
        byte[] buf = new byte[1024 * 3];
        int bufLen = -1;
        if (len < 0) {
            throw new IOException("no content length");
        }
        MappedByteBuffer mbuf = fileChannel.map(
                FileChannel.MapMode.READ_WRITE, rangeStart, len);
        Log.d("DownloadThread", "startDownloading-----connecting-success--writeFileByNIO1-" + System.currentTimeMillis());
        while (!task.isCancelled && !task.isPaused) {
            bufLen = bis.read(buf, 0, buf.length);
            if (bufLen == -1) {
                break;
            } else {
                mbuf.put(buf, 0, bufLen);
                task.currentLength = task.currentLength + bufLen;

                callback.onProgress(task.currentLength);
            }
        }
    }


    /**
     * Ends the download as paused. It sets the flag and status, notifies the callback, and sets
     * stopped to end run's loop. The file is kept, so a later start can resume.
     */
    private void markPaused() {
        task.isPaused = true;
        task.status = DownloadStatus.paused;
        callback.onPaused();
        stopped = true;
    }

    /**
     * Starts the entry over without touching the file. Unlike resetForRetry, it zeroes tryTimes.
     */
    private void resetTask(DownloadEntry task) {

        task.progress = 0.0;
        task.currentLength = 0;
        task.totalLength = 0;
        task.status = DownloadStatus.downloading;
        task.tryTimes = 0;
    }

    /**
     * Besides zeroing the counters and raising tryTimes, it deletes the saved file and clears
     * filePath, so the next attempt must create a new file.
     */
    private void resetForRetry(DownloadEntry task, File savedFile) {

        task.progress = 0.0;
        task.currentLength = 0;
        task.totalLength = 0;
        task.status = DownloadStatus.downloading;
        task.tryTimes += 1;
        if (savedFile.exists()) {
            task.filePath = "";
            savedFile.delete();
        }
    }

    /**
     * Decides what is kept after an attempt. Cancelled deletes the file and zeroes the counters.
     * Error removes both the database record and the file. Any other status records the file path
     * and saves the entry.
     */
    private void finalizeFile(File savedFile) {
        if (task.status == DownloadStatus.cancelled) {
            task.progress = 0.0;
            task.currentLength = 0;
            task.totalLength = 0;
            if (savedFile.exists()) {
                task.filePath = "";
                savedFile.delete();
            }
        } else if (task.status == DownloadStatus.error) {
            DownloadDbManager.getInstance().deleteDownload(task);
            if (savedFile.exists()) {
                savedFile.delete();
            }
        } else {
            if (savedFile.exists()) {
                task.filePath = savedFile.getAbsolutePath();
            }
            DownloadDbManager.getInstance().save(task);
        }
    }

    /**
     * Runs chmod 755 on the path and waits for it to finish. An IOException is only logged, and an
     * interrupt sets the thread's interrupt flag again.
     */
    private void chmodFile(String path) {
        String[] command;
        try {
            command = new String[]{"chmod", "755", path};
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor();
            // destroy关闭进程的输入输出流
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Reads the file in 10 KB blocks and returns its MD5 as 32 lowercase hex digits, padding
     * single digits with a 0 (byte 0x0a gives 0a). Any error returns an empty string, which never
     * equals a non-empty md5v.
     */
    private static String computeMd5(File file) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("md5");
            FileInputStream fis = new FileInputStream(file);

            byte[] dataBytes = new byte[1024 * 10];
            int nread = 0;

            while ((nread = fis.read(dataBytes)) != -1) {
                md5.update(dataBytes, 0, nread);
            }
            byte[] mdbytes = md5.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++) {
                String temp = Integer.toHexString(0xff & mdbytes[i]);
                if (temp.length() == 1) {
                    sb.append("0");
                }

                sb.append(temp);
            }
            try {
                // 关闭流
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Listener exceptions are caught here, so a failing listener cannot end the download attempt.
     */
    private void reportMessage(DownloadEntry task, String message) {

        try {
            if (listener != null) {
                listener.onMessage(task, message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Implemented by DownloadTask, which turns each call into a handler message. onProgress
     * receives the new currentLength, not a percentage.
     */
    interface DownloadCallback {

        void onProgress(int progress);

        void onComplete();

        void onPaused();

        void onCancelled();
    }
}
