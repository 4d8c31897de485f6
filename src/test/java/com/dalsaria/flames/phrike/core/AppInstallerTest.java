package com.dalsaria.flames.phrike.core;

import android.app.Application;
import android.content.Intent;

import com.dalsaria.flames.FlamesTestReset;
import com.dalsaria.flames.phrike.db.DownloadDbManager;
import com.dalsaria.flames.phrike.model.DownloadEntry;
import com.dalsaria.flames.phrike.model.DownloadStatus;
import com.dalsaria.flames.provider.bll.interactor.comb.app.AppDownloadComb;
import com.dalsaria.flames.provider.bll.interactor.comb.app.AppDownloadState;
import com.dalsaria.flames.provider.bll.interactor.impl.AppDownloadServiceImpl;
import com.dalsaria.flames.provider.internal.download.DownloadEvent;
import com.dalsaria.flames.provider.support.bus.EventBus;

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

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import io.reactivex.schedulers.Schedulers;
import stub.server.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppInstallerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private Application app;
    private ServiceController<DownloadService> service;
    private final List<DownloadEvent> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        FlamesTestReset.reset();
        app = RuntimeEnvironment.getApplication();
        server = new StubServer(tmp.getRoot()).start();
        FlamesTestReset.initFlames(app);
        service = Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        EventBus.getInstance().register(DownloadEvent.class).observe(Schedulers.trampoline()).subscribe(events::add);
    }

    @After
    public void tearDown() throws Exception {
        DownloadEntry entry = events.isEmpty() ? null : events.get(0).getDownloadEntry();
        if (entry != null) {
            entry.isCancelled = true;
        }
        Field executor = DownloadService.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(service.get())).shutdownNow();
        server.stop();
        FlamesTestReset.reset();
    }

    /** Hands the intent AppInstaller sent to the running service, as the host would. */
    private void deliver() {
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    /** The download button's click: the comb picks its action from the entry's state. */
    private void click(AppDownloadServiceImpl impl, AppDownloadComb comb) {
        impl.loadAppDownload(app, comb).subscribe();
    }

    private DownloadEntry awaitUpdate(AppDownloadComb comb, Predicate<DownloadEntry> cond) throws Exception {
        final DownloadEntry[] hit = new DownloadEntry[1];
        FlamesTestReset.waitFor(() -> {
            for (DownloadEvent e : new ArrayList<>(events)) {
                if (DownloadEvent.EVENT_TYPE_UPDATE.equals(e.getTaskId()) && cond.test(e.getDownloadEntry())) {
                    hit[0] = e.getDownloadEntry();
                    return true;
                }
            }
            return false;
        });
        comb.updateFromDownload(hit[0]);
        return hit[0];
    }

    @Test
    public void downloadPauseResumeInstallThenRemoveOnceInstalled() throws Exception {
        byte[] apk = new byte[24 << 20];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i % 251);
        }
        File source = new File(tmp.getRoot(), "dl.example/a.apk");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), apk);
        AppDownloadServiceImpl impl = new AppDownloadServiceImpl();
        // argument order as MessageDetailPresenter passes a message's fields
        AppDownloadComb comb = impl.createAppDownload(7, "http://dl.example/a.apk", "", "", (long) apk.length, "", "com.x.game", 3);

        click(impl, comb);
        deliver();
        DownloadEntry entry = awaitUpdate(comb, e -> e.status == DownloadStatus.downloading);
        assertEquals(AppDownloadState.DOWNLOAD_DOWNLOADING, comb.getStatusType());

        click(impl, comb);
        deliver();
        awaitUpdate(comb, e -> e.status == DownloadStatus.paused);
        // the service lets the task go once its thread reports the pause
        Field tasks = DownloadService.class.getDeclaredField("tasks");
        tasks.setAccessible(true);
        Map<?, ?> running = (Map<?, ?>) tasks.get(null);
        FlamesTestReset.waitFor(running::isEmpty);
        assertTrue(entry.currentLength < apk.length);
        assertEquals(AppDownloadState.DOWNLOAD_PAUSED, comb.getStatusType());
        assertEquals(DownloadStatus.paused, DownloadDbManager.getInstance().getStatus("7"));

        click(impl, comb);
        deliver();
        awaitUpdate(comb, e -> e.status == DownloadStatus.completed);
        assertEquals(AppDownloadState.DOWNLOAD_COMPLETED, comb.getStatusType());
        File apkFile = new File(entry.filePath);
        assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
        FlamesTestReset.waitFor(() -> server.getPosts().stream().anyMatch(p -> p.body.contains("channel=chan1") && p.body.contains("baoming=com.x.game")));

        // completed: the next click opens the installer on the file
        click(impl, comb);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // installed: the app runs and its download is removed
        FlamesTestReset.installApp(app, "com.x.game", 3);
        assertEquals(AppDownloadState.INSTALLED_RUN, new AppDownloadComb("com.x.game", 3).getStatusType());
        AppInstaller.getInstance().onInstalled(entry);
        deliver();
        assertNull(DownloadDbManager.getInstance().queryDownload("7"));
        assertFalse(apkFile.exists());
    }

    @Test
    public void completedDownloadWhoseFileIsGoneDownloadsAgain() {
        DownloadEntry stale = new DownloadEntry("8", "http://dl.example/b.apk", "com.y", "", 10, "", "", "", "", "", "1");
        stale.status = DownloadStatus.completed;
        stale.filePath = new File(tmp.getRoot(), "gone.apk").getPath();
        DownloadDbManager.getInstance().save(stale);

        AppDownloadComb comb = new AppDownloadServiceImpl().createAppDownload(8, "http://dl.example/b.apk", "", "", 10L, "", "com.y", 1);
        assertEquals(AppDownloadState.DOWNLOAD_IDEL, comb.getStatusType());
        assertEquals(DownloadStatus.idle, DownloadDbManager.getInstance().getStatus("8"));
    }
}
