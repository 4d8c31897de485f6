/*
 * Runs the download library end to end under Robolectric. DownloadManager calls queue service
 * intents, and handIntents gives them to one DownloadService controller. The service's executor
 * threads fetch files that StubServer serves from the temporary folder, or that a local HttpServer
 * serves once answerWith sets http.proxyPort. Results come back through Listener as "id:status"
 * strings. Tests poll them with until(), which idles the main looper, and drain the executor with
 * settle() before reading files or the DAO. Singletons and the service's static task map and queue
 * are reset by reflection around every test.
 */
package com.dalsaria.phrike.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.dalsaria.phrike.config.DownloadConfig;
import com.dalsaria.phrike.db.DownloadDao;
import com.dalsaria.phrike.download.DownloadEntry;
import com.dalsaria.phrike.download.DownloadStatus;
import com.dalsaria.phrike.exception.DownloadException;
import com.dalsaria.phrike.listener.DownloadListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Listener listener = new Listener();
    private StubServer server;
    private ServiceController<DownloadService> service;
    private HttpServer own;
    private ExecutorService ownThreads;

    /** Records what the library reports; can hold the download thread once it knows its url. */
    static class Listener implements DownloadListener {
        /**
         * Every onUpdate as "id:status", in arrival order; last() searches it from the newest end.
         */
        final List<String> updates = new ArrayList<>();
        /**
         * Holds progress values from downloading updates only, so holdMidDownload can tell that a
         * first step was reported.
         */
        final List<Double> progress = new ArrayList<>();
        /**
         * onFailure runs on the download thread (it records that thread as worker), so this list
         * is synchronized and readers copy it before iterating.
         */
        final List<String> failures = Collections.synchronizedList(new ArrayList<String>());
        /**
         * When a test sets this latch, the first failure message starting with "downloadurl"
         * counts it down and parks its thread on go; null means nothing is held.
         */
        volatile CountDownLatch reached;
        /**
         * Opened once, by a test or by tearDown, and never closed again, so from then on no thread
         * is held.
         */
        final CountDownLatch go = new CountDownLatch(1);
        /**
         * Written by the held thread before it counts down reached, so the test can then wait for
         * that thread to be BLOCKED.
         */
        volatile Thread worker;

        public void onUpdate(DownloadEntry e) {
            updates.add(e.id + ":" + e.status);
            if (e.status == DownloadStatus.downloading) {
                progress.add(e.progress);
            }
        }

        public void onFailure(DownloadEntry e, String msg) {
            failures.add(msg);
            // Read once into a local so that the null check and the countDown use the same latch
            // even if the field is cleared meanwhile.
            CountDownLatch r = reached;
            if (r != null && msg.startsWith("downloadurl")) {
                // Cleared before counting down, so a later "downloadurl" message, from another try
                // or another entry, passes through without being held.
                reached = null;
                worker = Thread.currentThread();
                r.countDown();
                try {
                    // The await result is ignored: after 10 seconds the thread goes on even if go
                    // was never opened.
                    go.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        }

        public void onStart(DownloadEntry e) {}
        public void onConnecting(DownloadEntry e) {}
        public void onIoError(DownloadEntry e, IOException x) {}
        public void onError(DownloadEntry e, Exception x) {}
        public void onPause(DownloadEntry e) {}
        public void onCancel(DownloadEntry e) {}

        /**
         * Scans from the end, so the newest status wins, and the ":" in the prefix keeps id "b1"
         * from matching "b10:waiting". For ["a:waiting", "a:downloading"], last("a") gives
         * "downloading"; an id never reported gives null.
         */
        String last(String id) {
            for (int i = updates.size() - 1; i >= 0; i--) {
                if (updates.get(i).startsWith(id + ":")) {
                    return updates.get(i).substring(id.length() + 1);
                }
            }
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        resetStatics();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The downloads folder is registered with ShadowStatFs at 100000 blocks total, free and
        // available, so a free-space check against it finds room.
        ShadowStatFs.registerStats(downloads(), 100000, 100000, 100000);
        // StubServer serves the temporary folder; entry() writes each file under host/path there.
        server = new StubServer(tmp.getRoot()).start();
    }

    @After
    public void tearDown() throws Exception {
        // Released first so that a thread parked in onFailure does not sit out its 10 second wait
        // while the executor is shut down.
        listener.go.countDown();
        if (service != null) {
            // Only when a service was created, since executor() reads the field from the running
            // service.
            ExecutorService executor = executor();
            // shutdownNow interrupts running downloads, and waiting up to 5 seconds lets them stop
            // before the statics are reset under them.
            executor.shutdownNow();
            executor.awaitTermination(5, TimeUnit.SECONDS);
        }
        if (own != null) {
            // stop(0) closes the server at once without waiting for open exchanges; its thread
            // pool is then shut down.
            own.stop(0);
            ownThreads.shutdownNow();
        }
        server.stop();
        resetStatics();
    }

    private ExecutorService executor() throws Exception {
        // Reads the service's private mExecutor by reflection, so service must already be
        // non-null.
        return (ExecutorService) field(DownloadService.class, "mExecutor").get(service.get());
    }

    /** Waits until the download thread has run its last lines (it saves the entry once more after reporting). */
    private void settle() throws Exception {
        // Returns once the empty task has run on the executor; get() throws TimeoutException after
        // 10 seconds, which fails the test.
        executor().submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    private static void resetStatics() throws Exception {
        // DownloadManager.instance is set directly, while the other singletons' instance fields
        // are cleared by reflection, so the next getInstance() of each builds a fresh object.
        DownloadManager.instance = null;
        for (Class<?> c : new Class<?>[]{DownloadRegistry.class, DownloadDao.class, DownloadConfig.class, ProgressThrottle.class}) {
            field(c, "instance").set(null, null);
        }
        // runningTasks and waitingQueue are static, so they outlive a service instance and must be
        // emptied here along with the download folder setting.
        DownloadConfig.setDownloadDir("");
        ((Map<?, ?>) field(DownloadService.class, "runningTasks").get(null)).clear();
        ((Collection<?>) field(DownloadService.class, "waitingQueue").get(null)).clear();
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField finds only fields declared on c itself, not inherited ones;
        // setAccessible lets private fields be read and written.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static File downloads() {
        // The public Downloads folder of Robolectric's external storage; the completion test
        // checks that files land directly in it.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private static byte[] bytes(int size, int seed) {
        byte[] b = new byte[size];
        // A fixed seed gives the same bytes every run, and each test passes its own seed so that
        // entries differ.
        new Random(seed).nextBytes(b);
        return b;
    }

    private static String md5(byte[] b) throws Exception {
        // Signum 1 reads the digest as a positive number, and %032x pads it to 32 hex digits, so a
        // digest whose first byte is 0x0a prints as "0a…" without losing the zero.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
    }

    /** Puts the content on the stub server at host/path; the entry is checked against its md5. */
    private DownloadEntry entry(String id, String host, String path, byte[] content) throws Exception {
        File f = new File(tmp.getRoot(), host + "/" + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return new DownloadEntry(id, "http://" + host + "/" + path, "pkg." + id, md5(content), 0,
                null, null, id, null, "1.0", "1");
    }

    /** Hands every intent started so far to the service, creating it on the first, as the host does. */
    private void handIntents() {
        Intent intent;
        // Drains every intent started since the last call, in start order. The first one builds
        // and creates the service, and later ones reuse that controller through withIntent, so one
        // service instance sees them all.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                // startCommand(0, 1) passes flags 0 and start id 1 for every intent.
                service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
            } else {
                service.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /** Answers every request with the handler instead of the stub server, for answers the stub server does not give. */
    private void answerWith(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below.
        own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        own.createContext("/", handler);
        // A cached pool runs each exchange on its own thread, so a handler that sleeps does not
        // hold up another request.
        ownThreads = Executors.newCachedThreadPool();
        own.setExecutor(ownThreads);
        own.start();
        // Pointing http.proxyPort at this server makes the library's requests reach it instead of
        // the stub server.
        System.setProperty("http.proxyPort", String.valueOf(own.getAddress().getPort()));
    }

    /** Waits until e ends completed or paused and gives that status. */
    private String ended(DownloadEntry e) throws Exception {
        // Either status ends the wait, and settle then lets the thread finish its last save before
        // the status is read.
        until(() -> is(e, DownloadStatus.completed) || is(e, DownloadStatus.paused));
        settle();
        return listener.last(e.id);
    }

    /** No try ended in a failed check (and a retry). */
    private void assertNoTryFailed() {
        // Copied first because the download thread may still add messages. A "downloading failed"
        // message marks a try that failed its check and was retried.
        for (String msg : new ArrayList<>(listener.failures)) {
            assertFalse(msg, msg.contains("downloading failed"));
        }
    }

    /** The manager with its click interval elapsed. */
    private DownloadManager manager() throws Exception {
        // Setting lastCallTime to 0 makes the next call count as outside the click interval;
        // without it, a call soon after another is dropped, as the first test shows.
        field(DownloadManager.class, "lastCallTime").set(DownloadManager.getInstance(), 0L);
        return DownloadManager.getInstance();
    }

    private void register() {
        // register itself starts the service, so its intent is handed over straight away.
        DownloadManager.getInstance().register(listener, app);
        handIntents();
    }

    private void start(DownloadEntry e) throws Exception {
        manager().startDownload(e);
        handIntents();
    }

    private void send(int action, DownloadEntry e, DownloadEntry... all) {
        // The action number goes under key_download_action. e and the list of all entries are
        // added only when given, the list as an ArrayList.
        Intent intent = new Intent(app, DownloadService.class).putExtra("key_download_action", action);
        if (e != null) {
            intent.putExtra("key_download_entry", e);
        }
        if (all.length > 0) {
            intent.putExtra("key_download_all_entry", new ArrayList<>(Arrays.asList(all)));
        }
        app.startService(intent);
        // Handed over at once, so the service has the command before send returns, though work on
        // the executor may still be running.
        handIntents();
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Gives the condition 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling the main looper first runs callbacks posted to it, such as listener reports,
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that turns true right at the deadline
            // still passes; otherwise it retries every 5 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private boolean is(DownloadEntry e, DownloadStatus status) {
        // True when the newest status reported for e has that name, e.g. "paused" for
        // DownloadStatus.paused; false before any report.
        return status.name().equals(listener.last(e.id));
    }

    private static int running() throws Exception {
        // The size of the service's static runningTasks map; 0 means no download task is
        // registered as running.
        return ((Map<?, ?>) field(DownloadService.class, "runningTasks").get(null)).size();
    }

    /** Starts e and runs whileHeld once its thread has written the first bytes and reported progress. */
    private void holdMidDownload(DownloadEntry e, Runnable whileHeld) throws Exception {
        // The steps run in this order. The thread reports its url and parks in onFailure. The test
        // then takes the DAO lock and releases go. Finally it waits until the thread has reported
        // progress and is blocked on that lock.
        CountDownLatch reached = new CountDownLatch(1);
        listener.reached = reached;
        start(e);
        // Fails if no "downloadurl" failure arrives within 10 seconds.
        assertTrue(reached.await(10, TimeUnit.SECONDS));
        // the thread saves each progress step; holding the DAO stops it right after the first
        synchronized (DownloadDao.getInstance()) {
            listener.go.countDown();
            // BLOCKED means the worker waits for a monitor, here the DAO's, which this test thread
            // holds. whileHeld runs on the test thread, which can still enter the DAO's
            // synchronized code because Java monitors are reentrant.
            until(() -> !listener.progress.isEmpty() && listener.worker.getState() == Thread.State.BLOCKED);
            whileHeld.run();
        }
    }

    @Test
    public void callBeforeRegisterThrowsAndCallsInsideTheClickIntervalAreDropped() throws Exception {
        DownloadEntry e = new DownloadEntry("c", "http://dl.test/c.apk", "pkg.c", null, 0, null, null, "c", null, "1", "1");
        // Before register, both reading an entry and starting a download throw DownloadException.
        assertThrows(DownloadException.class, () -> DownloadManager.getInstance().getEntry("c"));
        assertThrows(DownloadException.class, () -> manager().startDownload(e));

        DownloadManager.getInstance().register(listener, app);
        // Drops the intent that register queued, so only the calls below are counted.
        shadowOf(app).clearStartedServices();
        manager().startDownload(e);
        // Only startDownload went through manager(), so pause and resume fall inside the click
        // interval and send nothing. Exactly one intent, startDownload's with action 1, is queued.
        DownloadManager.getInstance().pauseDownload(e);
        DownloadManager.getInstance().resumeDownload(e);
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("key_download_action", -1));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadCompletesAndGetEntryResetsItWhenTheFileIsGone() throws Exception {
        // 150 KiB, i.e. 153600 bytes.
        byte[] content = bytes(150 * 1024, 1);
        DownloadEntry e = entry("a", "dl.test", "apps/a.apk", content);
        register();
        start(e);
        until(() -> is(e, DownloadStatus.completed));
        // The thread saves the entry once more after reporting completed, so the stored entry is
        // read only after settle.
        settle();

        assertEquals("completed", listener.last("a"));
        DownloadEntry stored = DownloadManager.getInstance().getEntry("a");
        assertEquals(DownloadStatus.completed, stored.status);
        File file = new File(stored.filePath);
        assertEquals(downloads(), file.getParentFile());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));

        // With the file deleted, getEntry finds it missing and resets the entry to idle with no
        // length and an empty path, saving that to the DAO too.
        assertTrue(file.delete());
        stored = DownloadManager.getInstance().getEntry("a");
        assertEquals(DownloadStatus.idle, stored.status);
        assertEquals(0, stored.currentLength);
        assertEquals("", stored.filePath);
        assertEquals(DownloadStatus.idle, DownloadDao.getInstance().queryById("a").status);
    }

    @Test
    public void pauseThenResumeGoesOnFromTheByteReachedThenDeleteRemovesFileAndRecord() throws Exception {
        byte[] content = bytes(200 * 1024, 2);
        DownloadEntry e = entry("p", "dl.test", "p.apk", content);
        register();
        // The pause reaches the service while the thread is stopped mid-download, so it takes
        // effect before the end of the file.
        holdMidDownload(e, () -> {
            double p = listener.progress.get(0);
            assertTrue(p > 0 && p < 100);
            try {
                manager().pauseDownload(e);
            } catch (Exception x) {
                throw new AssertionError(x);
            }
            handIntents();
        });
        until(() -> is(e, DownloadStatus.paused));
        settle();
        int reached = e.currentLength;
        // Strictly between 0 and the length, so the pause really stopped the download part-way.
        assertTrue(reached > 0 && reached < content.length);
        File file = new File(e.filePath);
        assertTrue(file.exists());

        // the bytes before the resume point change on the server: a restart from zero would fetch them
        byte[] changed = content.clone();
        // Arrays.fill stops before its end index, so bytes 0 to reached - 2 are zeroed; e.g.
        // reached 65536 zeroes indices 0 to 65534.
        Arrays.fill(changed, 0, reached - 1, (byte) 0);
        Files.write(new File(tmp.getRoot(), "dl.test/p.apk").toPath(), changed);
        manager().resumeDownload(e);
        handIntents();
        until(() -> is(e, DownloadStatus.completed));
        settle();
        // This matches the original only if the resume asked for bytes from the reached point on
        // and kept the bytes already on disk.
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));

        send(9, e);
        // After this action both the file and the DAO record are gone.
        assertFalse(file.exists());
        assertNull(DownloadDao.getInstance().queryById("p"));
    }

    @Test
    public void pauseAllCancelAndResumeAll() throws Exception {
        byte[] first = bytes(100 * 1024, 3);
        byte[] second = bytes(60 * 1024, 4);
        DownloadEntry e1 = entry("one", "dl.test", "one.apk", first);
        DownloadEntry e2 = entry("two", "dl.test", "two.apk", second);
        register();
        holdMidDownload(e1, () -> {
            try {
                // e2 starts while e1's thread is held, so it is reported waiting instead of
                // running alongside.
                start(e2);
            } catch (Exception x) {
                throw new AssertionError(x);
            }
            assertEquals("waiting", listener.last("two"));
            // Sent while e1 is held mid-download; both the running entry and the waiting one must
            // then end paused.
            send(5, null);
        });
        until(() -> is(e1, DownloadStatus.paused) && is(e2, DownloadStatus.paused));
        settle();
        File partial = new File(e1.filePath);
        assertTrue(partial.exists());

        // Sending this for the paused e1 reports cancelled, deletes its partial file and removes
        // its record.
        send(4, e1);
        assertEquals("cancelled", listener.last("one"));
        assertFalse(partial.exists());
        assertNull(DownloadDao.getInstance().queryById("one"));

        // Afterwards only e2 completes and e1 stays cancelled, so a cancelled entry is not taken
        // up again.
        send(6, null);
        until(() -> is(e2, DownloadStatus.completed));
        assertArrayEquals(second, Files.readAllBytes(new File(e2.filePath).toPath()));
        assertEquals("cancelled", listener.last("one"));
    }

    @Test
    public void startAllRunsOneAndQueuesTheRestThenCancelAllRemovesThem() throws Exception {
        DownloadEntry e1 = entry("b1", "dl.test", "b1.apk", bytes(50 * 1024, 5));
        DownloadEntry e2 = entry("b2", "dl.test", "b2.apk", bytes(50 * 1024, 6));
        register();
        CountDownLatch reached = new CountDownLatch(1);
        listener.reached = reached;
        // Both entries go in one intent as the all-entries list. Once b1's thread parks at its
        // url, b2 is still waiting, so only one runs at a time.
        send(7, null, e1, e2);
        assertTrue(reached.await(10, TimeUnit.SECONDS));
        assertEquals("waiting", listener.last("b2"));

        // Sent while b1's thread is still parked, and go then releases it; the wait ends when
        // runningTasks is empty.
        send(8, null, e1, e2);
        listener.go.countDown();
        until(() -> {
            try {
                return running() == 0;
            } catch (Exception x) {
                throw new AssertionError(x);
            }
        });
        assertEquals("cancelled", listener.last("b1"));
        assertEquals("cancelled", listener.last("b2"));
        assertNull(DownloadDao.getInstance().queryById("b1"));
        assertNull(DownloadDao.getInstance().queryById("b2"));
        // No partial or complete file is left in the downloads folder.
        assertEquals(0, downloads().list().length);
    }

    @Test
    public void failingUrl1FallsBackToUrl2ThenUrl3() throws Exception {
        byte[] content = bytes(40 * 1024, 7);
        // The file is served only under mirror3.test. url3 takes that working url, while url1 and
        // url2 point at hosts where nothing is served.
        DownloadEntry e = entry("m", "mirror3.test", "m.apk", content);
        e.url3 = e.url1;
        e.url2 = "http://mirror2.test/m.apk";
        e.url1 = "http://dl.test/m.apk";
        register();
        start(e);
        until(() -> is(e, DownloadStatus.completed));
        // tempUrl holds the url the download finally used.
        assertEquals(e.url3, e.tempUrl);
        assertArrayEquals(content, Files.readAllBytes(new File(e.filePath).toPath()));
    }

    @Test
    public void wrongMd5RetriesThenEndsPaused() throws Exception {
        DownloadEntry e = entry("w", "dl.test", "w.apk", bytes(30 * 1024, 8));
        // 32 hex digits that do not match the content.
        e.md5v = "0123456789abcdef0123456789abcdef";
        register();
        start(e);
        until(() -> is(e, DownloadStatus.paused));
        int mismatches = 0;
        for (String msg : new ArrayList<>(listener.failures)) {
            mismatches += msg.contains("md5 is not the same") ? 1 : 0;
        }
        // Exactly three mismatch messages means three tries, after which the entry ends paused,
        // not completed.
        assertEquals(3, mismatches);
        // The file that failed its check is not kept.
        assertEquals(0, downloads().list().length);
    }

    @Test
    public void entryLeftDownloadingIsRestoredOnTheServicesNextStart() throws Exception {
        byte[] content = bytes(40 * 1024, 9);
        DownloadEntry e = entry("r", "dl.test", "r.apk", content);
        // Saved as downloading while no service runs, as if the app had stopped mid-download.
        e.status = DownloadStatus.downloading;
        DownloadService.appContext = app;
        DownloadDao.getInstance().save(e);

        register();
        // No start call is made: registering starts the service, which picks the entry up from the
        // DAO and completes it.
        until(() -> "completed".equals(listener.last("r")));
        DownloadEntry stored = DownloadDao.getInstance().queryById("r");
        assertEquals(DownloadStatus.completed, stored.status);
        assertArrayEquals(content, Files.readAllBytes(new File(stored.filePath).toPath()));
    }

    @Test
    public void downloadedFileIsNotWritableByOthers() throws Exception {
        DownloadEntry e = entry("o", "dl.test", "o.apk", bytes(20 * 1024, 10));
        register();
        start(e);
        until(() -> is(e, DownloadStatus.completed));
        settle();
        // The finished file must not carry write permission for others.
        assertFalse(Files.getPosixFilePermissions(new File(e.filePath).toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void resumeAnsweredWithTheWholeFileWritesItFromTheStart() throws Exception {
        byte[] content = bytes(40 * 1024, 11);
        answerWith(x -> {
            // the server ignores the Range header
            x.sendResponseHeaders(200, content.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(content);
            }
        });
        DownloadEntry e = entry("g", "dl.test", "g.apk", content);
        downloads().mkdirs();
        File partial = new File(downloads(), "g.apk");
        // A 16 KiB (16384 byte) partial file and a paused entry at 16384 of 40960 bytes, so the
        // start is a resume that asks for a range.
        Files.write(partial.toPath(), Arrays.copyOf(content, 16 * 1024));
        e.filePath = partial.getPath();
        e.currentLength = 16 * 1024;
        e.totalLength = content.length;
        e.status = DownloadStatus.paused;
        DownloadService.appContext = app;
        DownloadDao.getInstance().save(e);
        register();
        start(e);
        // The server answers 200 with all 40960 bytes, and appending them to the partial file
        // would give 57344 bytes. Completing with equal content and no failed try means the file
        // was written from the start.
        assertEquals("completed", ended(e));
        assertArrayEquals(content, Files.readAllBytes(new File(e.filePath).toPath()));
        assertNoTryFailed();
    }

    @Test
    public void redirectOnTheLastTryIsNotSavedAsTheDownload() throws Exception {
        answerWith(x -> {
            // a redirect loop
            byte[] body = "moved".getBytes();
            // Location points back at the same URI, so every request is redirected to itself.
            x.getResponseHeaders().set("Location", x.getRequestURI().toString());
            x.sendResponseHeaders(302, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        DownloadEntry e = entry("t", "dl.test", "t.apk", bytes(10 * 1024, 12));
        // With no md5, an md5 check cannot be what keeps a wrong body from completing.
        e.md5v = null;
        register();
        start(e);
        // The entry ends paused, not completed, so the "moved" body of the last redirect is not
        // saved as the file.
        assertEquals("paused", ended(e));
    }

    @Test
    public void bodyCutShortOnEveryTryIsNotMarkedCompleted() throws Exception {
        byte[] content = bytes(40 * 1024, 13);
        answerWith(x -> {
            // the connection drops halfway through the body
            x.sendResponseHeaders(200, content.length);
            OutputStream out = x.getResponseBody();
            // Sends 20480 of the 40960 bytes promised, then closes the exchange.
            out.write(content, 0, content.length / 2);
            out.flush();
            x.close();
        });
        DownloadEntry e = entry("s", "dl.test", "s.apk", content);
        e.md5v = null;
        register();
        start(e);
        // Every try is cut short, so the entry ends paused and no file is left.
        assertEquals("paused", ended(e));
        assertEquals(0, downloads().list().length);
    }

    @Test
    public void readTimeoutMidBodyGoesOnWhereTheWriteStopped() throws Exception {
        byte[] content = bytes(40 * 1024, 14);
        answerWith(x -> {
            // the server stalls past the read timeout halfway through the body, then sends the rest
            x.sendResponseHeaders(200, content.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(content, 0, content.length / 2);
                out.flush();
                // Stalls 7 seconds between the halves; the test relies on this being longer than
                // the library's read timeout.
                Thread.sleep(7000);
                out.write(content, content.length / 2, content.length - content.length / 2);
            } catch (InterruptedException ignored) {
            }
        });
        DownloadEntry e = entry("l", "dl.test", "l.apk", content);
        e.md5v = null;
        register();
        start(e);
        // Completing with identical bytes means the retry went on from the 20480 bytes already
        // written.
        assertEquals("completed", ended(e));
        assertArrayEquals(content, Files.readAllBytes(new File(e.filePath).toPath()));
    }

    @Test
    public void bodyWithoutContentLengthCompletes() throws Exception {
        byte[] content = bytes(40 * 1024, 15);
        answerWith(x -> {
            // chunked: no Content-Length
            x.sendResponseHeaders(200, 0);
            try (OutputStream out = x.getResponseBody()) {
                out.write(content);
            }
        });
        DownloadEntry e = entry("k", "dl.test", "k.apk", content);
        register();
        start(e);
        assertEquals("completed", ended(e));
        assertArrayEquals(content, Files.readAllBytes(new File(e.filePath).toPath()));
        // The stored entry is completed too, and assertNoTryFailed shows that no try was rejected
        // for an unknown total length.
        assertEquals(DownloadStatus.completed, DownloadManager.getInstance().getEntry("k").status);
        assertNoTryFailed();
    }
}
