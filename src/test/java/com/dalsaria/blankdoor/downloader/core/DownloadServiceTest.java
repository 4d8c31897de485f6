/*
 * Runs DownloadService end to end against a StubServer that serves files from a temporary
 * directory. Intents are passed straight to onStartCommand with an action number and one entry or
 * a list. Results are read back from DownloadEntryStore and from the local file that
 * DownloadCenter's config maps each url to. The tests cover queueing a second start, pause and
 * resume from a stored length, cancel of one entry or a list, pause-all and start-all, and
 * fallback through reurl and reurl2 with an md5 check. The service keeps static running and
 * pending collections, and DownloadCenter and DownloadEntryStore are singletons, so all of them
 * are reset before and after each test.
 */
package com.dalsaria.blankdoor.downloader.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalsaria.blankdoor.downloader.DownloadCenter;
import com.dalsaria.blankdoor.downloader.db.DownloadEntryStore;
import com.dalsaria.blankdoor.downloader.entity.DownloadEntry;
import com.dalsaria.blankdoor.downloader.entity.DownloadStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private Context app;
    private File data;
    private StubServer server;
    private ServiceController<DownloadService> service;
    /**
     * Raised on every send, so each command carries a new start id as the framework would give.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Cleared before the test as well, so state left by another test class cannot leak in.
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        data = Files.createTempDirectory("blankdoor").toFile();
        server = new StubServer(data).start();
        // Only create() is called. Commands go through send instead of the controller's
        // startCommand.
        service = Robolectric.buildService(DownloadService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        // executor is private. shutdownNow interrupts running downloads, and awaitTermination
        // waits up to 10 s, so no worker is still writing files or the store when the server stops
        // and the statics are cleared.
        ExecutorService executor = (ExecutorService) field(DownloadService.class, "executor").get(service.get());
        executor.shutdownNow();
        executor.awaitTermination(10, TimeUnit.SECONDS);
        server.stop();
        resetStatics();
    }

    @Test
    public void startRunsToCompletionAndQueuesBeyondMaxTasks() throws Exception {
        byte[] a = put("a.test/a.apk", 300000);
        byte[] b = put("b.test/b.apk", 200000);
        send(1, entry("a", "http://a.test/a.apk", null, null, md5(a)));
        send(1, entry("b", "http://b.test/b.apk", null, null, md5(b)));
        // Right after b's start, while a is still downloading, b is stored as waiting, so a single
        // running task already holds the only running slot here.
        assertEquals(DownloadStatus.waiting, stored("b").status);

        await(() -> is("a", DownloadStatus.completed) && is("b", DownloadStatus.completed));
        assertArrayEquals(a, local("http://a.test/a.apk"));
        assertArrayEquals(b, local("http://b.test/b.apk"));
        DownloadEntry done = stored("a");
        assertEquals(100, done.percent);
        assertEquals(a.length, done.currentLength);
        // filePath is stored as the absolute path of the file the config maps the url to.
        assertEquals(file("http://a.test/a.apk").getAbsolutePath(), done.filePath);
    }

    @Test
    public void pauseKeepsTheByteReachedAndResumeContinuesFromTheStoredEntry() throws Exception {
        String url = "http://c.test/c.apk";
        // At 4000000 bytes the download is still running when the pause arrives. half is 2000000.
        byte[] c = put("c.test/c.apk", 4000000);
        int half = c.length / 2;
        // stored as broken off at half; its local bytes differ from the server's so a Range shows
        DownloadEntry broken = entry("c", url, null, null, null);
        broken.currentLength = half;
        broken.totalLength = c.length;
        broken.status = DownloadStatus.error;
        DownloadEntryStore.getInstance(app).update(broken);
        // The local first half is zeros while the server's bytes are random, so a rewrite from
        // byte 0 would show in the final compare.
        Files.write(file(url).toPath(), new byte[half]);

        // Action 3 starts the stored error entry from its stored length. Action 2, sent at once,
        // pauses it mid-download.
        send(3, entry("c", url, null, null, null));
        send(2, entry("c", url, null, null, null));
        await(() -> is("c", DownloadStatus.paused));
        DownloadEntry paused = stored("c");
        assertTrue(paused.currentLength >= half && paused.currentLength < c.length);
        // The stored currentLength equals the bytes on disk at pause, which is what a later resume
        // relies on.
        assertEquals(paused.currentLength, file(url).length());

        // This intent carries a fresh entry with currentLength 0. The result below shows the
        // service continues from the stored entry instead.
        send(3, entry("c", url, null, null, null));
        await(() -> is("c", DownloadStatus.completed));
        // The first 2000000 bytes stay zero and the rest match the server. So the resume asked for
        // bytes from half onward and appended after the existing ones.
        byte[] expected = c.clone();
        Arrays.fill(expected, 0, half, (byte) 0);
        assertArrayEquals(expected, local(url));
    }

    @Test
    public void cancelRemovesFileAndStoredEntryOneOrAList() throws Exception {
        String x = "http://x.test/x.apk";
        // x exists only in the store and on disk and is never started, so the list cancel must
        // also remove entries that are merely stored.
        DownloadEntry paused = entry("x", x, null, null, null);
        paused.status = DownloadStatus.paused;
        DownloadEntryStore.getInstance(app).update(paused);
        Files.write(file(x).toPath(), new byte[100]);
        byte[] e = put("e.test/e.apk", 200000);
        // d is large so it is still running when cancelled, while e waits behind it.
        put("d.test/d.apk", 4000000);
        // Action 7 starts every entry in the list. Action 4 then cancels d alone.
        send(7, entry("d", "http://d.test/d.apk", null, null, null), entry("e", "http://e.test/e.apk", null, null, null));
        send(4, entry("d", "http://d.test/d.apk", null, null, null));
        // e is still waiting right after d is cancelled, and completes once the slot is free.
        assertEquals(DownloadStatus.waiting, stored("e").status);
        await(() -> is("e", DownloadStatus.completed));
        assertFalse(DownloadEntryStore.getInstance(app).exists("d"));
        assertFalse(file("http://d.test/d.apk").exists());
        assertArrayEquals(e, local("http://e.test/e.apk"));

        // Action 8 cancels a list: the paused x and the completed e both lose their file and
        // stored entry, leaving the store empty.
        send(8, entry("x", x, null, null, null), entry("e", "http://e.test/e.apk", null, null, null));
        assertTrue(DownloadEntryStore.getInstance(app).loadAll().isEmpty());
        assertFalse(file(x).exists());
        assertFalse(file("http://e.test/e.apk").exists());
    }

    @Test
    public void pauseAllThenStartAllStored() throws Exception {
        byte[] h = put("h.test/h.apk", 100000);
        // h is stored as paused and never started by this service, so only start-all can pick it
        // up.
        DownloadEntry earlier = entry("h", "http://h.test/h.apk", null, null, null);
        earlier.status = DownloadStatus.paused;
        DownloadEntryStore.getInstance(app).update(earlier);
        byte[] f = put("f.test/f.apk", 4000000);
        byte[] g = put("g.test/g.apk", 200000);
        // f is large enough to still be running at pause-all, while g waits behind it.
        send(1, entry("f", "http://f.test/f.apk", null, null, null));
        send(1, entry("g", "http://g.test/g.apk", null, null, null));
        // Action 5 pauses both the running and the waiting entry. f's stored length stays short of
        // the full size.
        send(5);
        await(() -> is("f", DownloadStatus.paused) && is("g", DownloadStatus.paused));
        assertTrue(stored("f").currentLength < f.length);

        // Action 6 starts every stored entry, h included, and each must finish with the server's
        // exact bytes.
        send(6);
        await(() -> is("f", DownloadStatus.completed) && is("g", DownloadStatus.completed) && is("h", DownloadStatus.completed));
        assertArrayEquals(f, local("http://f.test/f.apk"));
        assertArrayEquals(g, local("http://g.test/g.apk"));
        assertArrayEquals(h, local("http://h.test/h.apk"));
    }

    @Test
    public void failingUrlFallsBackToReurlThenReurl2UntilMd5Matches() throws Exception {
        // h.test serves nothing. mirror1 serves bytes of the same size from another seed, so its
        // md5 cannot match. Only mirror2 has the bytes the md5 names. x has two failing urls and
        // no md5, so it must end in error.
        byte[] h = put("mirror2.test/h.apk", 200000);
        put("mirror1.test/h.apk", 200000);
        send(1, entry("h", "http://h.test/h.apk", "http://mirror1.test/h.apk", "http://mirror2.test/h.apk", md5(h)));
        send(1, entry("x", "http://x.test/x.apk", "http://x.test/x2.apk", null, null));

        await(() -> is("h", DownloadStatus.completed) && is("x", DownloadStatus.error));
        // The bytes land in the file mapped from the original url, not the mirror's, and tempurl
        // records the url that succeeded.
        assertArrayEquals(h, local("http://h.test/h.apk"));
        assertEquals("http://mirror2.test/h.apk", stored("h").tempurl);
    }

    private DownloadEntry entry(String id, String url, String reurl, String reurl2, String md5v) {
        return new DownloadEntry(id, url, reurl, reurl2, md5v, 0);
    }

    /**
     * Action numbers as these tests use them: 1 start, 2 pause, 3 resume, 4 cancel, 5 pause all, 6
     * start all stored, 7 start a list, 8 cancel a list.
     */
    private void send(int action, DownloadEntry... entries) {
        Intent intent = new Intent(app, DownloadService.class).putExtra("key_download_action", action);
        // Only the list actions read key_download_all_entry. The others read the first entry, if
        // one is given.
        if (action == 7 || action == 8) {
            intent.putExtra("key_download_all_entry", new ArrayList<>(Arrays.asList(entries)));
        } else if (entries.length > 0) {
            intent.putExtra("key_download_entry", entries[0]);
        }
        // the host's call, without the main looper idling that startCommand adds
        service.get().onStartCommand(intent, 0, ++startId);
    }

    private byte[] put(String path, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeded by the path's hash, so each path's content is fixed from run to run and differs
        // between paths.
        new Random(path.hashCode()).nextBytes(bytes);
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    private File file(String url) {
        // The local file for a url, as DownloadCenter's config maps it. Tests read and check
        // downloads through this.
        return DownloadCenter.getInstance(app).getConfig().getFile(url, app);
    }

    private byte[] local(String url) throws Exception {
        return Files.readAllBytes(file(url).toPath());
    }

    private DownloadEntry stored(String id) {
        return DownloadEntryStore.getInstance(app).find(id);
    }

    private boolean is(String id, DownloadStatus status) {
        DownloadEntry entry = stored(id);
        return entry != null && entry.status == status;
    }

    private static String md5(byte[] bytes) throws Exception {
        // Gives the digest as 32 lowercase hex digits, zero-padded on the left.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    /**
     * Idles the main looper on every round so results posted to the main thread are delivered,
     * then checks the condition. It fails the test after 20 s of wall time.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The service's collections are static and the two singletons keep their instance in static
     * fields. Nulling the instances makes the next test start without them.
     */
    private static void resetStatics() throws Exception {
        ((java.util.Map<?, ?>) field(DownloadService.class, "runningTasks").get(null)).clear();
        ((java.util.Collection<?>) field(DownloadService.class, "pendingQueue").get(null)).clear();
        field(DownloadCenter.class, "instance").set(null, null);
        field(DownloadEntryStore.class, "instance").set(null, null);
    }
}
