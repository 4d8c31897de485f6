/*
 * Builds the message-center fixture that the detail and list tests share. start() clears global
 * client state and writes the stub server's files under the data folder: three thumbnails copied
 * from the bundled logo, a zero-filled APK_SIZE apk for o2 and the message page. It then starts
 * the StubServer over that folder, inits the client, and blocks in fetch() until the page callback
 * fires. Files are laid out by host and then path, matching the URLs built in message() and
 * writePage(). pumpServices() hands queued service starts to one DownloadService, and stop() tears
 * down that service's executor, the server and client state, so each start() needs a matching
 * stop().
 */
package com.dalsaria.flames.ui.detail;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.dalsaria.flames.FlamesClient;
import com.dalsaria.flames.FlamesTestReset;
import com.dalsaria.flames.phrike.core.DownloadService;
import com.dalsaria.flames.phrike.db.DownloadDbManager;
import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.internal.callback.MessagePageCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import stub.server.StubServer;

/**
 * The message center as the app starts it: FlamesClient inited, the page fetched from the stub
 * server and cached; hands started services to the bundled DownloadService as the host would.
 * Page: o1 type 1, o2 type 7 (a 64 MB apk), o3 type 4 with typeId 77; market com.market.
 */
public class FlamesRig {
    /**
     * 64 shifted left by 20 is 64 × 1,048,576 = 67,108,864 bytes. It is both the served apk's
     * length and every message's content_length.
     */
    public static final long APK_SIZE = 64L << 20;
    public final Application app = RuntimeEnvironment.getApplication();
    public StubServer server;
    public ALLMessagePageData page;
    /**
     * Root the stub server reads from; every write() path is relative to it.
     */
    private final File data;
    /**
     * Built by the first pumped intent and reused afterwards, so every start reaches one
     * DownloadService instance. It stays null if nothing was pumped, which stop() checks.
     */
    private ServiceController<DownloadService> service;

    public FlamesRig(File data) {
        this.data = data;
    }

    /**
     * appid is "1" plus the id's second character, so o2 gives 12, and an id shorter than two
     * characters throws. typeId is always 77, and pic and litpic name the same image.
     */
    static String message(String id, String type, String pkg) {
        return "{\"openid\":\"" + id + "\",\"type\":\"" + type + "\",\"typeId\":\"77\",\"title\":\"T" + id
                + "\",\"details\":\"D" + id + "\",\"pic\":\"http://img.example/" + id + ".png\",\"litpic\":\"http://img.example/"
                + id + ".png\",\"appid\":\"1" + id.charAt(1) + "\",\"appcode\":\"1\",\"baoming\":\"" + pkg
                + "\",\"download_url\":\"http://dl.example/" + id + ".apk\",\"content_length\":\"" + APK_SIZE + "\"}";
    }

    /** The page with the market's package, or with a market that has none. */
    public void writePage(boolean marketPackage) throws Exception {
        // The market entry is present either way; only its package field changes with
        // marketPackage.
        String page = "{\"messageList\":[" + message("o1", "1", "com.a.one") + "," + message("o2", "7", "com.a.seven") + ","
                + message("o3", "4", "com.a.four") + "],\"dalsariaMarket\":{\"appid\":\"99\",\"baoming\":\""
                + (marketPackage ? "com.market" : "") + "\",\"downurl\":\"http://dl.example/m.apk\",\"content_length\":\"10\"}}";
        // Replaces the page file, so the next fetch() sees the new page.
        write("api.service.example/v9/mlst", page.getBytes("UTF-8"));
    }

    public void start() throws Exception {
        // Clears client state left by an earlier test before any file is written or the client is
        // inited.
        FlamesTestReset.reset();
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/fla_logo_default.png").toPath());
        for (String id : new String[]{"o1", "o2", "o3"}) {
            write("img.example/" + id + ".png", png);
        }
        // The file is created empty and then grown to APK_SIZE. The added bytes read as zeros,
        // which the resume test relies on when it checks the first byte.
        write("dl.example/o2.apk", new byte[0]);
        try (RandomAccessFile apk = new RandomAccessFile(new File(data, "dl.example/o2.apk"), "rw")) {
            apk.setLength(APK_SIZE);
        }
        writePage(true);
        // The server starts only after its files exist, and the client is inited after it so the
        // fetch below has something to answer it.
        server = new StubServer(data).start();
        FlamesTestReset.initFlames(app);
        fetch();
    }

    public void fetch() throws Exception {
        // Cleared first so the wait ends on this request's callback rather than on a page from an
        // earlier fetch.
        page = null;
        FlamesClient.getInstance().requestMessages(new MessagePageCallback() {
            @Override
            public void onPage(ALLMessagePageData data) {
                page = data;
            }
        });
        // idleUntil runs the main looper between checks, so a callback posted there is delivered;
        // it fails after 20 s.
        idleUntil(() -> page != null);
    }

    public MessageData message(int index) {
        // Throws if no page was fetched or the index is past the three messages.
        return page.getMessageList().get(index);
    }

    private void write(String path, byte[] bytes) throws Exception {
        File file = new File(data, path);
        // Creates parent folders on demand for the host/path layout; an existing file is
        // overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** Forwards a copy of every started service intent to the one DownloadService, parcelled as the host does. */
    public void pumpServices() {
        Intent started;
        // Drains the started-service queue. Services started after this returns stay queued until
        // the next call.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Round trip through a Parcel, so the service receives a copy rebuilt from parcelled
            // bytes rather than the caller's Intent object.
            Parcel parcel = Parcel.obtain();
            started.writeToParcel(parcel, 0);
            // Rewinds so the read starts at the bytes just written.
            parcel.setDataPosition(0);
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            if (service == null) {
                // create() runs only for the first intent. Every intent then gets onStartCommand
                // with flags 0 and start id 1.
                service = Robolectric.buildService(DownloadService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline of 20 s. Each round advances the main looper's clock by 10 ms, then
        // sleeps 5 ms of real time so server and download threads can progress.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    public boolean posted(String path, String... parts) {
        for (StubServer.Post post : server.getPosts()) {
            // A post matches when its URL contains path and its body contains every part, e.g.
            // posted("/mdata/msgtj", "msgid=o2", "type=show"). With no parts, the URL alone
            // decides.
            boolean all = post.url.contains(path);
            for (String part : parts) all &= post.body.contains(part);
            if (all) return true;
        }
        return false;
    }

    public static boolean inHistory(String openid) {
        // True when any row of the download database's history has this openid.
        for (MessageHistory history : DownloadDbManager.getInstance().getAllHistory()) {
            if (openid.equals(history.getId())) return true;
        }
        return false;
    }

    public void stop() throws Exception {
        if (service != null) {
            // The executor field is private, so it is reached by reflection and shut down with
            // interrupts, stopping download threads before the server goes away.
            Field executor = DownloadService.class.getDeclaredField("executor");
            executor.setAccessible(true);
            ((ExecutorService) executor.get(service.get())).shutdownNow();
        }
        if (server != null) server.stop();
        FlamesTestReset.reset();
    }

}
