/*
 * Runs one download entry on a worker thread, trying up to three mirror addresses and resuming
 * from the stored length when it can. run repeats doDownload until a try sets stopped or tryTimes
 * reaches maxTries. Each try picks url1, url2 or url3 by tryTimes and resolves redirects through
 * UrlResolver. It then requests a byte range, writes the body through a memory map or, failing
 * that, plain random access, and checks length and md5. The entry is shared state: its lengths,
 * status and flags change here and wherever isPaused or isCancelled is set, and DownloadDao stores
 * it.
 */
package com.dalsaria.phrike.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalsaria.phrike.config.DownloadConfig;
import com.dalsaria.phrike.listener.DownloadListener;
import com.dalsaria.phrike.db.DownloadDao;
import com.dalsaria.phrike.download.DownloadEntry;
import com.dalsaria.phrike.download.DownloadStatus;
import com.dalsaria.phrike.storage.UrlResolver;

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
 * Downloads a single entry, retrying over its mirror urls.
 */
public class DownloadWorker implements Runnable {

    private Context context;
    private File destFile;
    private DownloadEntry task;
    private DownloadCallback callback;
    /**
     * Set once a try ends the worker (paused, cancelled, completed or out of tries); run's loop
     * stops on it.
     */
    private boolean stopped = false;
    /**
     * Tries per run: tryTimes 0, 1 and 2 choose url1, url2 and url3 in doDownload.
     */
    private int maxTries = 3;
    private DownloadListener listener;
    /**
     * Byte offset the current try writes from, and the offset sent in the Range header when it is
     * not zero.
     */
    private int rangeStart;
    /**
     * Kept as a field so doDownload's finally block can close it whichever path the try took.
     */
    private FileChannel fileChannel;
    private String tag;

    /**
     * How the worker reports to its owner: onProgress gets the cumulative byte count after each
     * buffer, and onFinish, onPause or onCancel ends a run.
     */
    interface DownloadCallback {
        void onProgress(int currentLength);
        void onFinish();
        void onPause();
        void onCancel();
    }

    public DownloadWorker(Context context, DownloadEntry task, File destFile, DownloadCallback callback, DownloadListener listener) {
        this.context = context;
        this.destFile = destFile;
        this.task = task;
        this.callback = callback;
        this.listener = listener;
        tag = System.currentTimeMillis() + "";
    }

    /**
     * Announces the start and clears progress when there is no file to resume. It then calls
     * doDownload until a try sets stopped or tryTimes reaches maxTries; a failed try either raises
     * tryTimes or pauses the entry through pauseTask.
     */
    @Override
    public void run() {
        if (null != listener) {
            task.status = DownloadStatus.start;
            listener.onStart(task);
        }
        // With no file on disk nothing can be resumed, so lengths, progress and tryTimes start
        // from zero.
        if (destFile == null || !destFile.exists()) {
            resetTask(task);
        }
        while (!stopped && task.tryTimes < maxTries) {
            notifyMessage(task, "download start: \ntryTimes: " + task.tryTimes + " packnames: " + task.packName);
            Log.d("DownloadThread", "startDownloading-----connecting---download-" + System.currentTimeMillis());
            doDownload();
        }
    }

    /**
     * Makes one try and leaves the entry either counted for a retry, paused, cancelled or
     * completed.
     */
    private void doDownload() {
        if (null != listener) {
            task.status = DownloadStatus.connecting;
            listener.onConnecting(task);
        }
        // Pause and cancel flags from an earlier try are cleared and the entry saved before
        // connecting, so a flag set before this point has no effect on this try.
        task.isCancelled = false;
        task.isPaused = false;
        DownloadDao.getInstance().save(task);
        String downloadUrl = null;
        HttpURLConnection connection = null;
        BufferedInputStream inputStream = null;
        RandomAccessFile randomAccessFile = null;
        try {
            // Recreates the destination through DownloadManager when it is gone, for example after
            // resetForRetry deleted it in an earlier try.
            if (destFile == null || !destFile.exists()) {
                destFile = DownloadManager.getInstance().getOrCreateFile(task.id, task.url1);
                notifyMessage(task, "destFile is not exist, now is create " + destFile);
            }
            // tryTimes picks the mirror: 0 is url1, 1 is url2, 2 is url3, anything else url1. An
            // empty url2 or url3 leaves connection null, and the check below falls back to url1.
            switch (task.tryTimes) {
                case 0:
                    downloadUrl = UrlResolver.resolveUrl(task.url1.trim());
                    connection = (HttpURLConnection) new URL(downloadUrl.trim()).openConnection();
                    Log.d("DownloadThread", "startDownloading-----connecting---download-url1：" + task.url1 + System.currentTimeMillis());
                    break;
                case 1:
                    if (!TextUtils.isEmpty(task.url2)) {
                        downloadUrl = UrlResolver.resolveUrl(task.url2.trim());
                        connection = (HttpURLConnection) new URL(downloadUrl.trim()).openConnection();
                    }
                    Log.d("DownloadThread", "startDownloading-----connecting---download-url2：" + task.url2 + System.currentTimeMillis());
                    break;
                case 2:
                    if (!TextUtils.isEmpty(task.url3)) {
                        downloadUrl = UrlResolver.resolveUrl(task.url3.trim());
                        connection = (HttpURLConnection) new URL(downloadUrl.trim()).openConnection();
                    }
                    Log.d("DownloadThread", "startDownloading-----connecting---download-url3：" + task.url3 + System.currentTimeMillis());
                    break;
                default:
                    downloadUrl = UrlResolver.resolveUrl(task.url1.trim());
                    connection = (HttpURLConnection) new URL(downloadUrl.trim()).openConnection();
                    Log.d("DownloadThread", "startDownloading-----connecting---download-url1d：" + task.url1 + System.currentTimeMillis());
            }
            notifyMessage(task, "downloadurl: " + downloadUrl + "　filePath: " + (destFile != null ? destFile.getAbsolutePath() : task.filePath));
            if (connection == null) {
                downloadUrl = UrlResolver.resolveUrl(task.url1.trim());
                connection = (HttpURLConnection) new URL(downloadUrl.trim()).openConnection();
            }
            // tempUrl records the address this try really requests, after redirects.
            task.tempUrl = downloadUrl;
            // Resumes one byte before the stored length and rewrites that byte. Example:
            // currentLength 1000 of totalLength 5000 gives rangeStart 999 and the header
            // bytes=999-. With no known total, no bytes yet, or a start past the last index
            // (totalLength - 1), the try starts at 0 and sends no Range.
            rangeStart = task.currentLength - 1;
            //动态设置起点
            if (task.totalLength <= 0 || rangeStart < 0) {
                rangeStart = 0;
            } else {
                if (rangeStart > task.totalLength - 1) {
                    rangeStart = 0;
                }
            }
            if (rangeStart != 0) {
                connection.setRequestProperty("Range", "bytes=" + rangeStart + "-");
            }
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            connection.setDoOutput(false);
            connection.setDoInput(true);
            // Redirects are not followed here because resolveUrl already followed them; a 3xx
            // reply now fails the code check below and uses up a try.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5 * 1000);
            connection.setReadTimeout(5 * 1000);
            // Asks for the body without content encoding so the reported length equals the bytes
            // written to disk, which the length check later relies on.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.connect();

            int code = connection.getResponseCode();
            // -1 when the server sends no length; on a 206 reply it is the size of the requested
            // rest, not of the whole file.
            int contentLength = connection.getContentLength();
            // Sets the file to mode 644 before the space check and any writing.
            chmodFile(destFile.getPath());
            // Only when the download directory lies under the app's cache directory, the value at
            // index 1 of the storage stats must be at least twice the content length, e.g. 200 MB
            // for a 100 MB body. Otherwise the IOException "space" goes to the handler below that
            // deletes the file.
            long availableSize = DownloadConfig.getStorageStats(DownloadConfig.getDownloadDir())[1];
            if (DownloadConfig.getDownloadDir().contains(context.getCacheDir().toString()) && availableSize < contentLength * 2L) {
                throw new IOException("space");
            }
            Log.d("DownloadThread", "startDownloading-----connecting-success--download-code:" + code + System.currentTimeMillis());
            // Any code besides 200 or 206 uses up a try; with maxTries 3, tries 0 and 1 move to
            // the next address and try 2 pauses the entry.
            if (!(code == HttpURLConnection.HTTP_PARTIAL || code == HttpURLConnection.HTTP_OK)) {
                notifyMessage(task, task.packName + " download connection return responseCode: " + code + " tryTimes: " + task.tryTimes);
                if (task.tryTimes < maxTries - 1) {
                    stopped = false;
                    task.tryTimes++;
                } else {
                    pauseTask();
                }
            } else {
                Log.d("DownloadThread", "startDownloading-----connecting-success--download-" + System.currentTimeMillis());
                task.status = DownloadStatus.downloading;
                // totalLength is taken only when it is zero; on a 206 resume it is already set,
                // since that reply's length covers just the rest.
                if (task.totalLength == 0) {
                    task.totalLength = contentLength;
                }
                if (code == HttpURLConnection.HTTP_OK) {
                    rangeStart = 0;    // the whole file came, not the range asked for
                }
                // Progress counts from the write offset, so a whole range ends at totalLength.
                // Example: rangeStart 999 and a 206 body of 4001 bytes end at currentLength 5000.
                task.currentLength = rangeStart;
                inputStream = new BufferedInputStream(connection.getInputStream());

                // Mode rw keeps the file's existing bytes, so the part before rangeStart survives.
                randomAccessFile = new RandomAccessFile(destFile, "rw");
                fileChannel = randomAccessFile.getChannel();
                try {
                    // The mapped write throws when there is no content length or the mapping
                    // fails. The catch reports it and writes the rest with writeStream from
                    // task.currentLength, which already counts any bytes the mapped write consumed
                    // from the stream.
                    writeStreamMapped(fileChannel, inputStream, rangeStart, contentLength);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onIoError(task, e);
                    }
                    notifyMessage(task, task.packName + " NIO map IO Exception " + e.getMessage() + ", e.toString() " + e.toString());
                    writeStream(randomAccessFile, inputStream, task.currentLength);
                }
                if (task.totalLength < 0 && !task.isPaused && !task.isCancelled) {
                    task.totalLength = task.currentLength;    // no content length was sent: the stream's end is the file's end
                }

                // verification is skipped only for an unfinished download that was paused or cancelled
                if (task.currentLength == task.totalLength || (!task.isPaused && !task.isCancelled)) {
                    // A mismatch between file size, counted bytes and totalLength deletes the file
                    // and counts the try through resetForRetry; once tries are spent the entry is
                    // paused.
                    if (destFile.length() != task.totalLength || task.currentLength != task.totalLength) {
                        notifyMessage(task, task.packName + " downloading failed: downloading file length is not the same: \ndestFileLength: " + destFile.length() + "\nstreamLength: " + task.totalLength);
                        resetForRetry(task, destFile);
                        if (task.tryTimes >= maxTries) {
                            pauseTask();
                        }
                    } else if (!TextUtils.isEmpty(task.md5v)) {
                        // md5Of returns lowercase hex, or an empty string when reading fails, so
                        // md5v must be lowercase to match and a read failure counts as a mismatch.
                        if (!md5Of(destFile).equals(task.md5v)) {
                            notifyMessage(task, task.packName + " downloading failed: md5 is not the same");
                            resetForRetry(task, destFile);
                            if (task.tryTimes >= maxTries) {
                                pauseTask();
                            }
                        } else {
                            task.progress = 100;
                            task.status = DownloadStatus.completed;
                        }
                    } else {
                        notifyMessage(task, task.packName + " download success: tryTimes: " + task.tryTimes + " ");
                        task.progress = 100;
                        task.status = DownloadStatus.completed;
                    }
                }
            }

            // Ends the worker for the outcome of this try, settling the file before calling back.
            // The pause branch is skipped when pauseTask has already set stopped and called
            // onPause.
            if (!stopped && task.isPaused && task.currentLength != task.totalLength) {
                task.status = DownloadStatus.paused;
                settleFile(destFile);
                stopped = true;
                callback.onPause();
            } else if (task.isCancelled) {
                task.status = DownloadStatus.cancelled;
                settleFile(destFile);
                stopped = true;
                callback.onCancel();
            } else if (task.status == DownloadStatus.completed) {
                notifyMessage(task, task.packName + "downloading finish  tryTimes: " + task.tryTimes);
                settleFile(destFile);
                stopped = true;
                callback.onFinish();
            }
        }  catch (IOException e) {
            Log.d("DownloadThread", "startDownloading-----connecting-success--download-" + System.currentTimeMillis(), e);
            e.printStackTrace();
            if (listener != null) {
                listener.onIoError(task, e);
            }
            if (e != null) {
                notifyMessage(task, task.packName + " downloading IO Exception: " + e.toString());
                // An out-of-space or missing-file error deletes the partial file and calls the
                // listener's onCancel. resetForRetry raises tryTimes, so it is lowered here and
                // the shared step below counts this try once.
                if (e.toString().contains("space") || e.toString().contains("No such file")) {
                    if (listener != null) {
                        listener.onCancel(task);
                    }
                    resetForRetry(task, destFile);
                    task.tryTimes--;    // this try is counted below
                }
            }
            // Same rule as for a bad response code: tries 0 and 1 retry on the next address, try 2
            // pauses.
            if (task.tryTimes < maxTries - 1) {
                stopped = false;
                task.tryTimes++;
            } else {
                pauseTask();
            }
        } catch (Exception e) {
            Log.d("DownloadThread", "startDownloading-----connecting-success--download-", e);
            if (listener != null) {
                listener.onError(task, e);
            }
            if (e != null) {
                notifyMessage(task, task.packName + " download Exception: " + e.toString());
            }
            // Any other exception restarts from zero on a fresh file; resetForRetry also counts
            // the try.
            if (task.tryTimes < maxTries - 1) {
                stopped = false;
                resetForRetry(task, destFile);
            } else {
                pauseTask();
            }
        }finally {
            // Runs on every exit of a try: the connection and both file handles are closed even
            // after an exception, and close errors are ignored.
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
                if (fileChannel != null) {
                    fileChannel.close();
                }
            } catch (Exception e) {

            }
            // A final state resets tryTimes, so the next run of this entry starts again at url1.
            if (task != null && (task.status == DownloadStatus.paused || task.status == DownloadStatus.cancelled || task.status == DownloadStatus.completed || task.status == DownloadStatus.error)) {
                task.tryTimes = 0;
            }
            // Saves or cleans the entry by its final status even when the try ended with an
            // exception.
            settleFile(destFile);
        }
    }

    /**
     * Writes the stream into the file through plain random access, from the given offset.
     */
    private void writeStream(RandomAccessFile randomAccessFile, BufferedInputStream inputStream, int startIndex) throws IOException {
        if (randomAccessFile == null || inputStream == null) {
            return;
        }
        int bufferSize = 3 * 1024;
        byte buf[] = new byte[bufferSize];
        int num;
        randomAccessFile.seek(startIndex);
        // Writes from startIndex in buffers of up to 3 KiB, adding each to currentLength and
        // reporting progress. It stops early, leaving the rest unwritten, once isCancelled or
        // isPaused is set.
        while (!task.isCancelled && !task.isPaused && (num = inputStream.read(buf, 0, bufferSize)) != -1) {
            randomAccessFile.write(buf, 0, num);
            task.currentLength += num;
            callback.onProgress(task.currentLength);
        }
    }

    /**
     * Writes the stream through a memory-mapped region of the file channel.
     */
    private void writeStreamMapped(FileChannel channel, BufferedInputStream inputStream, int startIndex, int contentLength) throws IOException {
        Log.d("DownloadThread", "startDownloading-----connecting-success--writeFileByNIO1-" + System.currentTimeMillis());
        int bufferSize = 3 * 1024;
        byte buf[] = new byte[bufferSize];
        int num;
        // A mapping needs a known size, so a missing length becomes an IOException that sends the
        // caller to writeStream.
        if (contentLength < 0) {
            throw new IOException("no content length to map");
        }
        // Maps contentLength bytes from startIndex; the channel grows the file to startIndex +
        // contentLength when it is shorter, so the file size can reach the expected total before
        // all bytes arrive.
        MappedByteBuffer mappedByteBuffer = channel.map(FileChannel.MapMode.READ_WRITE, startIndex, contentLength);
        Log.d("DownloadThread", "startDownloading-----connecting-success--writeFileByNIO1-" + System.currentTimeMillis());
        // Same loop as writeStream: it stops on pause or cancel, and each buffer adds to
        // currentLength and reports progress.
        while (!task.isCancelled && !task.isPaused && (num = inputStream.read(buf, 0, bufferSize)) != -1) {
            mappedByteBuffer.put(buf, 0, num);
            task.currentLength += num;
            callback.onProgress(task.currentLength);
        }
    }

    /**
     * Marks the entry paused, tells the owner, and sets stopped so run's loop ends and doDownload
     * skips its own pause branch.
     */
    private void pauseTask() {
        task.isPaused = true;
        task.status = DownloadStatus.paused;
        callback.onPause();
        stopped = true;
    }

    /**
     * Starts the entry over without touching the file; unlike resetForRetry it also sets tryTimes
     * back to 0.
     */
    private void resetTask(DownloadEntry task) {
        task.progress = 0;
        task.currentLength = 0;
        task.totalLength = 0;
        task.status = DownloadStatus.downloading;
        task.tryTimes = 0;
    }

    /**
     * Discards everything fetched so far and counts the try. Lengths and progress go to zero and
     * tryTimes rises by one. An existing file is deleted and filePath cleared, so the next try
     * recreates it.
     */
    private void resetForRetry(DownloadEntry task, File destFile) {
        task.progress = 0;
        task.currentLength = 0;
        task.totalLength = 0;
        task.status = DownloadStatus.downloading;
        task.tryTimes++;
        if (destFile.exists()) {
            task.filePath = "";
            destFile.delete();
        }
    }

    /**
     * Adjust the state and clean the file
     */
    private void settleFile(File destFile) {
        // A cancelled entry loses its progress and file but keeps its record. An error removes
        // both record and file. Any other state keeps the file, records its path and saves the
        // entry.
        if (task.status == DownloadStatus.cancelled) {
            task.progress = 0;
            task.currentLength = 0;
            task.totalLength = 0;
            if (destFile.exists()) {
                task.filePath = "";
                destFile.delete();
            }
        } else if (task.status == DownloadStatus.error) {
            DownloadDao.getInstance().delete(task);
            if (destFile.exists()) {
                destFile.delete();
            }
        } else {
            if (destFile.exists()) {
                task.filePath = destFile.getAbsolutePath();
            }
            DownloadDao.getInstance().save(task);
        }
    }

    /**
     * Runs the system chmod command and waits for it; IO and interrupt failures are only printed,
     * so a download never fails here.
     */
    private void chmodFile(String path) {
        try {
            String[] command = {"chmod", "644", path};
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor();
            process.destroy();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file in 10 KiB blocks and returns the digest as lowercase hex, padding
     * one-digit bytes with 0 (0x0a becomes "0a"); any failure yields an empty string.
     */
    private static String md5Of(File file) {
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            FileInputStream fis = new FileInputStream(file);
            byte[] dataBytes = new byte[1024 * 10];

            int bytesLength = 0;
            while ((bytesLength = fis.read(dataBytes)) != -1) {
                md.update(dataBytes, 0, bytesLength);
            }
            byte[] mdbytes = md.digest();
            StringBuffer sb = new StringBuffer();

            int len = mdbytes.length;
            for (int i = 0; i < len; i++) {
                String temp = Integer.toHexString(mdbytes[i] & 0xFF);
                if (temp.length() == 1) {
                    sb.append("0" + temp);
                } else {
                    sb.append(temp);
                }
            }
            try {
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
     * Every status line, including start and success messages, goes to the listener's onFailure.
     * An exception from the listener is printed and swallowed, so it cannot end the try.
     */
    private void notifyMessage(final DownloadEntry task, final String message) {
        try {
            if (null != listener) {
                listener.onFailure(task, message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
