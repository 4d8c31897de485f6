/*
 * Runs one download entry on the given executor, trying its three addresses in turn and resuming
 * from currentLength with an HTTP Range request. start resets the entry when needed and queues the
 * task. run goes through the addresses until one succeeds, then posts a single final message,
 * while download posts one progress message for each whole percent. pause and cancel only set
 * volatile flags that the read loop and the address loop check, so the task stops at the next
 * buffer, not at once. The entry itself is the message object, so the handler reads the same
 * instance the worker thread writes.
 */
package com.dalsaria.blankdoor.downloader.core;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dalsaria.blankdoor.downloader.DownloadConfig;
import com.dalsaria.blankdoor.downloader.entity.DownloadEntry;
import com.dalsaria.blankdoor.downloader.entity.DownloadStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;

/**
 * Downloads one entry on the executor, trying url, then reurl, then reurl2, and reports to the
 * service's handler: 2 progress, 3 paused, 1 cancelled, 4 completed, 6 error.
 */
public class DownloadTask implements Runnable {

    private DownloadEntry entry;
    private Handler handler;
    private ExecutorService executor;
    private File file;
    /**
     * Volatile, so the executor thread sees flags set from other threads.
     */
    private volatile boolean paused;
    private volatile boolean cancelled;

    public DownloadTask(DownloadEntry entry, Handler handler, ExecutorService executor, DownloadConfig config) {
        this.entry = entry;
        this.handler = handler;
        this.executor = executor;
        this.file = config.getFile(entry.url, config.appContext);
    }

    public void start() {
        // A completed entry, or one whose file lacks bytes it counts, starts again from the first byte.
        if (entry.status == DownloadStatus.completed || file.length() < entry.currentLength) {
            entry.currentLength = 0;
            entry.percent = 0;
            entry.progress = 0;
        }
        entry.filePath = file.getAbsolutePath();
        entry.status = DownloadStatus.connecting;
        executor.execute(this);
    }

    public void pause() {
        paused = true;
    }

    public void cancel() {
        cancelled = true;
    }

    public DownloadEntry getEntry() {
        return entry;
    }

    @Override
    public void run() {
        // Empty or null addresses are skipped. The loop also ends as soon as a flag is set, so no
        // further address is tried after a pause or cancel.
        String[] urls = {entry.url, entry.reurl, entry.reurl2};
        for (int i = 0; i < urls.length && !paused && !cancelled; i++) {
            if (TextUtils.isEmpty(urls[i])) {
                continue;
            }
            // trytimes records which address index is in use, from 0 to 2.
            entry.trytimes = i;
            entry.tempurl = urls[i];
            try {
                // A false result or an IOException moves on to the next address. currentLength
                // keeps whatever download left, so the next address may resume with a Range
                // request.
                if (download(urls[i])) {
                    entry.percent = 100;
                    entry.progress = 100;
                    entry.status = DownloadStatus.completed;
                    sendMessage(4);
                    return;
                }
            } catch (IOException e) {
                Log.e("DownloadTask", "download failed: " + urls[i], e);
            }
        }
        // Cancel takes precedence over pause: a cancelled entry loses its file and counters even
        // if it was also paused. Reaching the last branch with neither flag set means every
        // address failed, so the status becomes error.
        if (cancelled) {
            file.delete();
            entry.currentLength = 0;
            entry.percent = 0;
            entry.progress = 0;
            entry.status = DownloadStatus.cancelled;
            sendMessage(1);
        } else if (paused) {
            entry.status = DownloadStatus.paused;
            sendMessage(3);
        } else {
            entry.status = DownloadStatus.error;
            sendMessage(6);
        }
    }

    /**
     * Fetches the url from currentLength on. Returns true when the whole file is there and its md5
     * matches md5v (when given); false when stopped or when this url failed.
     */
    private boolean download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url.trim()).openConnection();
        RandomAccessFile out = null;
        InputStream in = null;
        try {
            connection.setConnectTimeout(5 * 1000);
            connection.setReadTimeout(5 * 1000);
            // identity asks for an uncompressed body, so Content-Length counts the bytes that are
            // actually written.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Only a resumed download asks for a range. For example, 4096 bytes already written
            // sends bytes=4096-.
            if (entry.currentLength > 0) {
                connection.setRequestProperty("Range", "bytes=" + entry.currentLength + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                Log.e("DownloadTask", url + " responseCode: " + code);
                return false;
            }
            // A 200 means the server is sending the whole file, so writing restarts at byte 0.
            entry.isSupportRange = code == HttpURLConnection.HTTP_PARTIAL;
            if (!entry.isSupportRange) {
                entry.currentLength = 0;
            }
            // Content-Length covers only the part being sent, so the total adds what is already
            // kept: 4096 kept plus 6000 sent gives 10096. An unknown length (-1) leaves
            // totalLength as it was.
            int length = connection.getContentLength();
            if (length > 0) {
                entry.totalLength = entry.currentLength + length;
            }
            entry.status = DownloadStatus.downloading;
            in = connection.getInputStream();
            out = new RandomAccessFile(file, "rw");
            // setLength drops any bytes past currentLength, for example when a 200 restarts a file
            // that already held data.
            out.setLength(entry.currentLength);
            out.seek(entry.currentLength);
            byte[] buf = new byte[3 * 1024];
            int num;
            // The flags are checked before each read, so a pause stops after at most one more 3 KB
            // buffer.
            while (!paused && !cancelled && (num = in.read(buf)) != -1) {
                out.write(buf, 0, num);
                entry.currentLength += num;
                onProgress();
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            connection.disconnect();
        }
        // A download stopped after its last byte still completes; a cancel never does.
        if (cancelled || (entry.totalLength > 0 ? entry.currentLength != entry.totalLength : paused)) {
            return false;
        }
        // From here on the file holds everything that was read, so the total is taken from what
        // was written. This also fills in the total when the server gave no length.
        entry.totalLength = entry.currentLength;
        // An empty md5v skips the check. A mismatch deletes the file and zeroes currentLength, so
        // the next address starts from the beginning.
        if (!TextUtils.isEmpty(entry.md5v) && !entry.md5v.equalsIgnoreCase(md5Of(file))) {
            Log.e("DownloadTask", url + " md5 is not the same");
            file.delete();
            entry.currentLength = 0;
            return false;
        }
        return true;
    }

    private void onProgress() {
        if (entry.totalLength <= 0) {
            return;
        }
        // Multiplying by 100L keeps the product in long arithmetic before the division. For
        // example, 5000 of 10096 bytes gives 49.
        int percent = (int) (entry.currentLength * 100L / entry.totalLength);
        entry.progress = entry.currentLength * 100.0 / entry.totalLength;
        // One message for each whole percent reached
        if (percent != entry.percent) {
            entry.percent = percent;
            sendMessage(2);
        }
    }

    private void sendMessage(int what) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        // The entry itself is passed as obj, so the handler reads the live object, not a snapshot.
        msg.obj = entry;
        handler.sendMessage(msg);
    }

    private static String md5Of(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[10 * 1024];
            int num;
            while ((num = in.read(buf)) != -1) {
                md.update(buf, 0, num);
            }
            // Formats the digest as 32 zero-padded lowercase hex digits, which equalsIgnoreCase
            // then compares with md5v.
            return String.format("%032x", new BigInteger(1, md.digest()));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
