/*
 * Exercises FlamesClient against a StubServer rooted at a temporary folder. init must set channel
 * and key, register a network service, start the download service, and register a package receiver
 * that turns installs into CarpoEvents on the EventBus. requestMessages must fetch a message page,
 * drop or mark messages against stored history and installed packages, cache the page, and call
 * back on the main thread. FlamesTestReset clears the singletons before and after each test.
 */
package com.dalsaria.flames;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dalsaria.flames.phrike.core.DownloadService;
import com.dalsaria.flames.provider.app.CarpoManager;
import com.dalsaria.flames.provider.bll.application.config.scheduler.ServiceRegistry;
import com.dalsaria.flames.provider.bll.interactor.impl.MessageServiceImpl;
import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.internal.carpo.CarpoEvent;
import com.dalsaria.flames.provider.internal.carpo.CarpoEventType;
import com.dalsaria.flames.provider.support.bus.EventBus;
import com.dalsaria.flames.ui.util.SpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.schedulers.Schedulers;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlamesClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        FlamesTestReset.reset();
        app = RuntimeEnvironment.getApplication();
        // The stub serves the file stored at host/path under the folder, which the message test
        // uses to place its page.
        server = new StubServer(tmp.getRoot()).start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        FlamesTestReset.reset();
    }

    @Test
    public void initRegistersServicesReceiverAndDownloadService() throws Exception {
        FlamesTestReset.initFlames(app);

        assertEquals("chan1", CarpoManager.getInstance().getChannel());
        assertEquals("key1", CarpoManager.getInstance().getAppKey());
        assertNotNull(ServiceRegistry.getNetworkService());
        // getNextStartedService returns the earliest started service not yet taken, so the
        // download service must be the first one init started.
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the registered receiver turns an install into a CarpoEvent on the bus
        List<CarpoEvent> events = Collections.synchronizedList(new ArrayList<>());
        // Trampoline delivers on the publishing thread, which need not be the test thread. That is
        // why events is synchronized and the test waits for it.
        EventBus.getInstance().register(CarpoEvent.class).observe(Schedulers.trampoline()).subscribe(events::add);
        // The package is installed with a launcher activity before ADDED is sent, as on a real
        // install.
        FlamesTestReset.installApp(app, "com.x.game", 1);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.x.game")));
        FlamesTestReset.waitFor(() -> !events.isEmpty());
        assertEquals("com.x.game", events.get(0).getPackageName());
        assertEquals(CarpoEventType.INSTALL, events.get(0).getEventType());
    }

    @Test
    public void requestMessagesCachesFiltersMarksReadOnMainThread() throws Exception {
        // m1 is already in history, m2 targets an installed package, m3 one that is not installed,
        // and m4 is another type. The expected result keeps m1, m3 and m4 in page order and drops
        // m2.
        String page = "{'messageList':["
                + "{'openid':'m1','type':'1','baoming':'com.a'},"
                + "{'openid':'m2','type':'7','baoming':'com.installed'},"
                + "{'openid':'m3','type':'7','baoming':'com.notinstalled'},"
                + "{'openid':'m4','type':'4','typeId':'9'}],"
                + "'dalsariaMarket':{'baoming':'com.market','appid':'5'}}";
        File file = new File(tmp.getRoot(), "api.service.example/v9/mlst");
        file.getParentFile().mkdirs();
        // The page is written with single quotes for readability and turned into JSON by swapping
        // in double quotes.
        Files.write(file.toPath(), page.replace('\'', '"').getBytes("UTF-8"));
        FlamesTestReset.installApp(app, "com.installed", 1);
        FlamesTestReset.initFlames(app);
        // m1 is saved as history before the request, and blockingFirst waits until it is stored,
        // so the request sees it.
        new MessageServiceImpl().saveMessageHistory(new MessageHistory("m1", "t", "1", 1L)).blockingFirst();

        // An array, because the lambda cannot assign locals. It holds the page and the thread that
        // ran the callback.
        final Object[] got = new Object[2];
        FlamesClient.getInstance().requestMessages(pageData -> {
            got[0] = pageData;
            got[1] = Thread.currentThread();
        });
        FlamesTestReset.waitFor(() -> got[0] != null);

        // The callback is expected on the main thread, which waitFor lets run by idling the main
        // looper.
        assertSame(Looper.getMainLooper().getThread(), got[1]);
        ALLMessagePageData data = (ALLMessagePageData) got[0];
        List<MessageData> list = data.getMessageList();
        assertEquals(3, list.size());
        assertEquals("m1", list.get(0).getOpenid());
        // Only m1, the message found in history, comes back with isSave true.
        assertTrue(list.get(0).getIsSave());
        assertEquals("m3", list.get(1).getOpenid());
        assertFalse(list.get(1).getIsSave());
        assertEquals("m4", list.get(2).getOpenid());
        assertFalse(list.get(2).getIsSave());
        assertEquals("com.market", data.getDalsariaMarket().getBaoming());
        // the page is cached whole for the detail screen
        assertTrue(((String) SpUtil.get(app, "all_message", "")).contains("com.installed"));
    }
}
