/*
 * Drives MainActivity under Robolectric against a StubServer given a temporary folder, into which
 * tests write zero-filled files at host-and-path locations. Each test starts with both SDKs
 * unstarted, reset by reflection, and tearDown destroys its activities, stops the server and
 * clears static downloader listeners. The tests cover the consent dialog, a full speed test with
 * screenshots, error codes sent to MultiThreadDownloader listeners, and how ranged downloads split
 * and fail. Private fields are read by reflection throughout, so renaming them breaks these tests.
 */
package com.cyradex.cesu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cyradex.cesu.sdk.AnalyticsInit;
import com.cyradex.cesu.speed.MultiThreadDownloader;
import com.cyradex.cesu.speed.view.SpeedView;
import com.dalsaria.edeviceid.DeviceIdProvider;
import com.dalsaria.flames.provider.app.CarpoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stub.server.StubServer;

/**
 * The app's start, speed test and error paths through MainActivity. consentThenSpeedTestToResult
 * is also the start command (README): it prints what the screen shows and writes
 * target/speed-dial.png and target/speed-result.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class MainActivityTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private StubServer server;
    private MyApplication app;
    /**
     * Every activity that start() builds, so tearDown can destroy them all.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    /**
     * Synchronized because download threads add error codes while the test thread polls the list.
     */
    private final List<Float> errors = Collections.synchronizedList(new ArrayList<Float>());
    private static final String QQ = "dldir1.qq.com/qqfile/QQforMac/QQ_V3.1.2.dmg";

    /**
     * Clears the static fields the SDKs set once started, so each test sees them unstarted and its
     * null checks hold.
     */
    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        field(AnalyticsInit.class, "appKey").set(null, null);
        field(CarpoManager.class, "appContext").set(CarpoManager.getInstance(), null);
        server = new StubServer(data.getRoot()).start();
    }

    /**
     * Clearing the static listener list keeps listeners added here from getting calls during later
     * tests.
     */
    @After
    public void tearDown() throws Exception {
        for (ActivityController<MainActivity> controller : started) {
            controller.destroy();
        }
        server.stop();
        field(MultiThreadDownloader.class, "listeners").set(null, null);
    }

    @Test
    public void consentThenSpeedTestToResult() throws Exception {
        // Two files of 4 << 20 = 4,194,304 bytes give the speed test something to fetch.
        for (String path : new String[] {"download.taobaocdn.com/wireless/taobao4android/latest/702757.apk",
                "dldir1.qq.com/qqfile/QQforMac/QQ_V3.1.2.dmg"}) {
            File file = new File(data.getRoot(), path);
            file.getParentFile().mkdirs();
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(4 << 20);
            }
        }
        MainActivity activity = start();
        // The first start shows only the consent dialog: no analytics key, no message-center
        // context and no SpeedView yet.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertNull(AnalyticsInit.getAppKey(app));
        assertNull(CarpoManager.getInstance().getAppContext());
        assertNull(speedView(activity));
        System.out.println("Prompt: " + shadowOf(prompt).getTitle() + " / " + shadowOf(prompt).getMessage());
        // Agreeing starts both SDKs with the placeholder key, uses the device id as channel,
        // clears pendingAgreement and shows the speed view.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        CarpoManager flames = CarpoManager.getInstance();
        System.out.println("Agreed: SDKs started; message center key " + flames.getAppKey() + ", channel " + flames.getChannel());
        assertEquals("YOUR_APP_KEY", AnalyticsInit.getAppKey(app));
        assertEquals(app, flames.getAppContext());
        assertEquals("YOUR_APP_KEY", flames.getAppKey());
        assertEquals(DeviceIdProvider.getEid(app), flames.getChannel());
        assertFalse(app.pendingAgreement);

        SpeedView view = speedView(activity);
        // Waits up to 35 seconds for the dial to stop, idling the main looper every 20 ms so
        // posted work runs, and captures the dial once, 5 seconds in.
        long dialAt = System.currentTimeMillis() + 5000;
        long deadline = dialAt + 30000;
        while (!view.stopped && System.currentTimeMillis() < deadline) {
            idle();
            if (dialAt > 0 && System.currentTimeMillis() > dialAt) {
                System.out.println("Dial: " + view.getSpeedText());
                screenshot(activity, "speed-dial.png");
                dialAt = 0;
            }
            Thread.sleep(20);
        }
        assertTrue(view.stopped);
        assertFalse((Boolean) field(SpeedView.class, "running").get(view));
        // The stored result must equal the shown speed and read like "3.5 M/s" or "800 K/s".
        String download = app.getSharedPreferences("Net", Context.MODE_PRIVATE).getString("download", null);
        assertEquals(field(SpeedView.class, "downSpeedText").get(view), download);
        assertTrue(download, download.matches("[0-9.]+ [KM]/s"));
        // The badge is the position of the shown bitmap in qualityBitmaps, printed as sd, hd or
        // uhd for 0, 1 or 2.
        int badge = Arrays.asList((Object[]) field(SpeedView.class, "qualityBitmaps").get(view))
                .indexOf(field(SpeedView.class, "qualityBitmap").get(view));
        System.out.println("Result: badge " + new String[] {"sd", "hd", "uhd"}[badge] + ", "
                + ((Boolean) field(SpeedView.class, "slow").get(view) ? app.getString(R.string.how_slow_your_network_speed)
                : "over " + Math.round((Float) field(SpeedView.class, "percent").get(view)) + "% of users")
                + ", speed " + field(SpeedView.class, "downSpeedText").get(view) + "; stored download=" + download);
        screenshot(activity, "speed-result.png");

        // The next start asks no more; without a network it runs no second download into later tests.
        ShadowAlertDialog.reset();
        noNetwork();
        assertNotNull(speedView(start()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Declining finishes the activity and leaves both SDKs and the speed view unstarted.
     */
    @Test
    public void decliningClosesTheAppWithoutSdks() throws Exception {
        MainActivity activity = start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertNull(AnalyticsInit.getAppKey(app));
        assertNull(CarpoManager.getInstance().getAppContext());
        assertNull(speedView(activity));
    }

    @Test
    public void unreachableAddressesGiveError1AndNoNetworkError0() throws Exception {
        // Skips the consent dialog; no stub files are written, so each address fails.
        app.pendingAgreement = false;
        MultiThreadDownloader.addListener(new MultiThreadDownloader.DownloadListener() {
            public void onStart() {
            }

            public void onSpeed(float speed) {
            }

            public void onPercent(float progressPercent) {
            }

            public void onFinish(float averageSpeed) {
            }

            public void onError(float errorCode) {
                errors.add(errorCode);
            }
        });
        start();
        // Waits up to 15 seconds for two errors; both must be code 1, with two toasts, the latest
        // reading speed_address_failed.
        long deadline = System.currentTimeMillis() + 15000;
        while (errors.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        idle();
        assertEquals(Arrays.asList(1f, 1f), errors);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.speed_address_failed), ShadowToast.getTextOfLatestToast());

        started.remove(0).destroy();
        ShadowToast.reset();
        errors.clear();
        // With no active network the start reports code 0 during start's own idle, with one toast,
        // so no waiting is needed.
        noNetwork();
        start();
        assertEquals(Arrays.asList(0f), errors);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void everyThreadDownloadsItsWholeRange() throws Exception {
        // 16 << 20 is 16,777,216 bytes, which 10 threads cannot split evenly (1,677,721.6 each),
        // so the total shows whether the remainder bytes are fetched too.
        testFile(QQ, 16 << 20);
        MultiThreadDownloader downloader = new MultiThreadDownloader(10, new String[] {"http://" + QQ});
        long deadline = System.currentTimeMillis() + 15000;
        while (!(Boolean) field(MultiThreadDownloader.class, "allReceived").get(downloader)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Cancels before checking so the threads stop; the count must equal the whole file, no
        // more and no less.
        downloader.cancel();
        assertEquals(16 << 20, field(MultiThreadDownloader.class, "downloadedBytes").get(downloader));
    }

    @Test
    public void aFailedRangeGivesError1AndStopsTheProgress() throws Exception {
        // The file is 4 MiB when the downloader probes it; onStart then halves it.
        testFile(QQ, 4 << 20);
        MultiThreadDownloader.addListener(new MultiThreadDownloader.DownloadListener() {
            public void onStart() {
                // The file shrinks to half once probed: the upper ranges are refused (416).
                try {
                    testFile(QQ, 2 << 20);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            public void onSpeed(float speed) {
            }

            public void onPercent(float progressPercent) {
            }

            public void onFinish(float averageSpeed) {
            }

            public void onError(float errorCode) {
                errors.add(errorCode);
            }
        });
        MultiThreadDownloader downloader = new MultiThreadDownloader(10, new String[] {"http://" + QQ});
        long deadline = System.currentTimeMillis() + 15000;
        // Waits up to 15 seconds for the first error, then up to 3 seconds for the progress loop
        // to stop; several refused ranges must still yield exactly one error 1.
        while (errors.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The progress ends well before its 10 seconds, so no Finish follows.
        deadline = System.currentTimeMillis() + 3000;
        while ((Boolean) field(MultiThreadDownloader.class, "progressRunning").get(downloader)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList(1f), errors);
        assertFalse((Boolean) field(MultiThreadDownloader.class, "progressRunning").get(downloader));
    }

    /**
     * Creates the file zero-filled at the given length or resizes an existing one, so the same
     * path can grow or shrink between requests.
     */
    private void testFile(String path, int length) throws Exception {
        File file = new File(data.getRoot(), path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
    }

    /**
     * Makes ConnectivityManager report no active network to the code under test.
     */
    private void noNetwork() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * setup takes the activity through create, start and resume; idle then runs what those posted,
     * such as the consent dialog.
     */
    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /**
     * Returns the activity's first content child, or null when there is none or it is not a
     * SpeedView, as before consent.
     */
    private static SpeedView speedView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View child = content.getChildCount() > 0 ? content.getChildAt(0) : null;
        return child instanceof SpeedView ? (SpeedView) child : null;
    }

    /**
     * Draws the decor view into a bitmap at its laid-out size and writes a PNG under target in the
     * working directory, which must already exist.
     */
    private static void screenshot(MainActivity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    /**
     * Runs the tasks queued on the main looper now, so posted UI work and callbacks happen before
     * the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks up a field declared on exactly that class and opens it for reflection; a wrong name
     * throws NoSuchFieldException.
     */
    private static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
