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

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppInstallerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        FlamesTestReset.reset();
        FlamesTestReset.initFlames(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        FlamesTestReset.reset();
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
