/*
 * Tests the flames download path in two ways. One checks AppDownloadServiceImpl's handling of a
 * stored completed entry whose file is gone. The others run DownloadWorker on the test thread
 * against a small HttpServer that gives the answers the stub server never gives: a redirect, a
 * dropped connection, a 200 to a resumed download, a body without Content-Length, and a body that
 * stalls. Each run starts from an entry whose file holds the first bytes of a fixed 1000-byte apk,
 * and records the callbacks and peak progress for checking. setUp resets and inits flames before
 * each test, and tearDown stops any server and resets again.
 */
package com.dalsaria.flames.phrike.core;

import com.dalsaria.flames.FlamesTestReset;
import com.dalsaria.flames.phrike.db.DownloadDbManager;
import com.dalsaria.flames.phrike.model.DownloadEntry;
import com.dalsaria.flames.phrike.model.DownloadStatus;
import com.dalsaria.flames.provider.bll.interactor.comb.app.AppDownloadComb;
import com.dalsaria.flames.provider.bll.interactor.comb.app.AppDownloadState;
import com.dalsaria.flames.provider.bll.interactor.impl.AppDownloadServiceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppInstallerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled in setUp with i*7+3, so the contents are fixed and not all zero. A misplaced or
     * missing byte then fails the file compare.
     */
    private final byte[] apk = new byte[1000];
    /**
     * Callback names in call order, cleared before each download.
     */
    private final List<String> calls = new ArrayList<>();
    private int maxProgress;
    private HttpServer server;

    /** Answers every request with the handler, for answers the stub server never gives. Returns the apk's url. */
    private String serve(HttpHandler answer) throws Exception {
        // Port 0 takes a free port. The cached pool lets a new request be answered while an
        // earlier handler is still stalled.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", answer);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/a.apk";
    }

    /** Runs the download task on this thread with the entry's file holding the first written bytes of the apk. */
    private DownloadEntry download(String url, int totalLength, int written) throws Exception {
        // The entry starts with the given total length, and its currentLength is set to the bytes
        // already in the file.
        DownloadEntry entry = new DownloadEntry("5", url, "com.x", "", totalLength, "", "", "", "", "", "1");
        entry.currentLength = written;
        File file = tmp.newFile();
        Files.write(file.toPath(), Arrays.copyOf(apk, written));
        calls.clear();
        maxProgress = 0;
        // run() executes on this thread, so by the time download returns every callback has fired.
        // The last constructor argument is null here.
        new DownloadWorker(RuntimeEnvironment.getApplication(), entry, file, new DownloadWorker.DownloadCallback() {
            public void onProgress(int progress) {
                maxProgress = Math.max(maxProgress, progress);
            }

            public void onComplete() {
                calls.add("complete");
            }

            public void onPaused() {
                calls.add("paused");
            }

            public void onCancelled() {
                calls.add("cancelled");
            }
        }, null).run();
        return entry;
    }

    private void assertCompleted(DownloadEntry entry) throws Exception {
        assertEquals(Arrays.asList("complete"), calls);
        assertEquals(DownloadStatus.completed, entry.status);
        assertArrayEquals(apk, Files.readAllBytes(new File(entry.filePath).toPath()));
    }

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 7 + 3);
        }
        FlamesTestReset.reset();
        FlamesTestReset.initFlames(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop(0);
        }
        FlamesTestReset.reset();
    }

    @Test
    public void completedDownloadWhoseFileIsGoneDownloadsAgain() {
        // A completed entry whose file does not exist. createAppDownload must report DOWNLOAD_IDEL
        // and set the stored status back to idle.
        DownloadEntry stale = new DownloadEntry("8", "http://dl.example/b.apk", "com.y", "", 10, "", "", "", "", "", "1");
        stale.status = DownloadStatus.completed;
        stale.filePath = new File(tmp.getRoot(), "gone.apk").getPath();
        DownloadDbManager.getInstance().save(stale);

        AppDownloadComb comb = new AppDownloadServiceImpl().createAppDownload(8, "http://dl.example/b.apk", "", "", 10L, "", "com.y", 1);
        assertEquals(AppDownloadState.DOWNLOAD_IDEL, comb.getStatusType());
        assertEquals(DownloadStatus.idle, DownloadDbManager.getInstance().getStatus("8"));
    }

    @Test
    public void lastTryRedirectOrCutBodyEndsPausedNotCompleted() throws Exception {
        // A 302 with a short body. Every request gets the same answer, so every try fails the same
        // way, and the worker must end with one paused callback instead of completing.
        DownloadEntry entry = download(serve(x -> {
            x.sendResponseHeaders(302, 5);
            try (OutputStream out = x.getResponseBody()) {
                out.write("moved".getBytes());
            }
        }), 0, 0);
        assertEquals(Arrays.asList("paused"), calls);
        assertEquals(DownloadStatus.paused, entry.status);
        // Stopped here because the next serve call replaces the server field, and tearDown stops
        // only the last server.
        server.stop(0);

        // every try's connection drops after 600 of the 1000 bytes
        entry = download(serve(x -> {
            x.sendResponseHeaders(200, 1000);
            OutputStream out = x.getResponseBody();
            out.write(apk, 0, 600);
            out.flush();
            // Closing the exchange after 600 of the declared 1000 bytes cuts the connection
            // mid-body.
            x.close();
        }), 1000, 0);
        assertEquals(Arrays.asList("paused"), calls);
        assertEquals(DownloadStatus.paused, entry.status);
    }

    @Test
    public void resumeAnsweredWithTheWholeApkWritesAndCountsItFromTheStart() throws Exception {
        // a server that ignores Range answers 200 with the whole apk
        DownloadEntry entry = download(serve(x -> {
            x.sendResponseHeaders(200, 1000);
            try (OutputStream out = x.getResponseBody()) {
                out.write(apk);
            }
        }), 1000, 400);
        assertCompleted(entry);
        assertEquals(1000, maxProgress);
    }

    @Test
    public void bodyWithoutContentLengthIsWrittenByStream() throws Exception {
        // chunked: no Content-Length
        DownloadEntry entry = download(serve(x -> {
            // Length 0 makes HttpServer send the body chunked, with no Content-Length header.
            x.sendResponseHeaders(200, 0);
            try (OutputStream out = x.getResponseBody()) {
                out.write(apk);
            }
        }), 1000, 0);
        assertCompleted(entry);
    }

    @Test
    public void writeGoesOnWhereTheMappedWriteStoppedAfterATimeout() throws Exception {
        // the body stalls past the 5 s read timeout after 400 bytes, then comes whole
        DownloadEntry entry = download(serve(x -> {
            x.sendResponseHeaders(200, 1000);
            try (OutputStream out = x.getResponseBody()) {
                out.write(apk, 0, 400);
                out.flush();
                Thread.sleep(7000);
                out.write(apk, 400, 600);
            } catch (InterruptedException ignored) {
            }
        }), 1000, 0);
        // Completing with exactly the 1000 apk bytes shows the write after the timeout went on
        // from where the earlier write stopped, with no gap and no repeat.
        assertCompleted(entry);
    }
}
