/*
 * Drives MessageDetailActivity under Robolectric against a fresh FlamesRig per test. Each test
 * opens the detail through FlamesClient.openMessageDetail from a plain host activity, takes the
 * intent the host started, and builds the activity from it. open() waits until the pager holds the
 * page's three messages and the item view is visible. assertShows() checks pager position, title,
 * body and the show statistic posted for that message. Button clicks only queue service starts, so
 * rig.pumpServices() must follow them before any progress can appear. Because server and downloads
 * run on other threads, every outcome is polled with idleUntil.
 */
package com.dalsaria.flames.ui.detail;

import static com.dalsaria.flames.ui.detail.FlamesRig.idleUntil;
import static com.dalsaria.flames.ui.detail.FlamesRig.inHistory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalsaria.flames.FlamesClient;
import com.dalsaria.flames.FlamesTestReset;
import com.dalsaria.flames.R;
import com.dalsaria.flames.phrike.core.DownloadService;
import com.dalsaria.flames.phrike.db.DownloadDbManager;
import com.dalsaria.flames.phrike.model.DownloadEntry;
import com.dalsaria.flames.phrike.model.DownloadStatus;
import com.dalsaria.flames.provider.bll.interactor.comb.app.AppDownloadComb;
import com.dalsaria.flames.provider.internal.download.DownloadEvent;
import com.dalsaria.flames.provider.support.bus.EventBus;
import com.dalsaria.flames.ui.base.view.FlaViewPager;
import com.dalsaria.flames.ui.detail.view.FlaPureColorRoundRectProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessageDetailActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File data;
    private FlamesRig rig;
    private MessageDetailActivity activity;
    private FlaViewPager pager;

    @Before
    public void setUp() throws Exception {
        // A new data folder per test keeps server files and downloaded apks apart between tests.
        data = tmp.newFolder();
        rig = new FlamesRig(data);
        rig.start();
        // Delivers any service starts queued while the client was inited, so each test begins with
        // an empty queue.
        rig.pumpServices();
    }

    @After
    public void tearDown() throws Exception {
        rig.stop();
    }

    private void open(Intent intent) throws Exception {
        open(Robolectric.buildActivity(MessageDetailActivity.class, intent).create());
    }

    private void open(ActivityController<MessageDetailActivity> created) throws Exception {
        // Runs the lifecycle from start to visible. create() is left to the caller so a test can
        // act between create and start.
        activity = created.start().postCreate(null).resume().visible().get();
        pager = activity.findViewById(R.id.fla_activity_message_detail_view_pager);
        // 3 is the fixture page's message count.
        idleUntil(() -> pager.getAdapter().getCount() == 3);
        idleUntil(() -> activity.itemView.getVisibility() == View.VISIBLE);
    }

    private void assertShows(int index) throws Exception {
        // Index 0 is o1, so the expected "T"/"D" texts follow FlamesRig.message, e.g. index 1
        // expects To2 and Do2.
        String id = "o" + (index + 1);
        assertEquals(index, pager.getCurrentItem());
        assertEquals("T" + id, ((TextView) activity.findViewById(R.id.fla_item_message_detail_content_Title)).getText().toString());
        assertEquals("D" + id, ((TextView) activity.findViewById(R.id.fla_item_message_detail_content)).getText().toString());
        // Polled because the statistic reaches the stub server some time after the page turns.
        idleUntil(() -> rig.posted("/mdata/msgtj", "msgid=" + id, "type=show"));
    }

    private void key(int code) {
        // as a user would: after the panel's button has taken the focus (50 ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        // Down and up both pass through the activity, as a real key press does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private void touch(float downX, float upX) {
        // The swipe is horizontal at y 50 over 50 ms of event time. Down at 400 and up at 100
        // moves to the next message, the reverse moves to the previous, and equal x values act as
        // a tap.
        View page = pager.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, downX, 50, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, upX, 50, 0));
    }

    @Test
    public void detailShowsTheGivenMessageMovesWrappingAndSetsResultOnBack() throws Exception {
        // A plain host activity to launch from, so the started intent can be read from its shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FlamesClient.openMessageDetail(host, rig.message(1));
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The Activity overload starts for result with request code 5, unlike the Context overload
        // used in the other tests.
        assertEquals(0x5, started.requestCode);
        open(started.intent);
        assertShows(1);
        // type 7 whose app is not installed: shown, but no history yet
        assertFalse(inHistory("o2"));

        View arrows = activity.findViewById(R.id.fla_activity_message_detail_control_view);
        // Right from o2 to o3. o3 is type 4 and enters history after being shown, unlike o2.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertShows(2);
        assertEquals(View.VISIBLE, arrows.getVisibility());
        idleUntil(() -> inHistory("o3"));
        // Right from the last message wraps to the first; left from the first wraps back to the
        // last.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertShows(0);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertShows(2);
        // The arrow images move the pager the same way as the keys.
        activity.findViewById(R.id.fla_view_last_next_show_next_iv).performClick();
        assertShows(0);
        activity.findViewById(R.id.fla_view_last_next_show_last_iv).performClick();
        assertShows(2);
        // Swipe right-to-left goes next (o3 to o1); the following left-to-right swipe goes back to
        // o3.
        touch(400, 100);
        assertShows(0);
        touch(100, 400);
        // Wall time of the last move, for the hide-delay check below.
        long moved = System.currentTimeMillis();
        assertShows(2);

        // the arrows hide 3 s after the last move
        assertEquals(View.VISIBLE, arrows.getVisibility());
        idleUntil(() -> arrows.getVisibility() == View.GONE);
        // 2900 rather than 3000 leaves slack, since moved was taken slightly after the move
        // itself.
        assertTrue(System.currentTimeMillis() - moved > 2900);

        key(KeyEvent.KEYCODE_BACK);
        // Back finishes with result code 6.
        assertEquals(0x6, shadowOf(activity).getResultCode());
    }

    @Test
    public void buttonDownloadsPausesResumesInstallsAndTurnsToRunOnPackageAdded() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The Context overload starts a plain activity, so the intent is read with
        // getNextStartedActivity rather than as a for-result entry.
        FlamesClient.openMessageDetail((Context) host, rig.message(1));
        open(shadowOf(host).getNextStartedActivity());
        FlaPureColorRoundRectProgressBar button = activity.findViewById(R.id.fla_item_message_detail_download_button);
        // Label for o2 while its app is neither installed nor downloading.
        assertEquals("下载", button.getText());
        // The activity indexes messages by package. o2's comb holds the entry the service updates,
        // so its status and length can be checked directly.
        AppDownloadComb comb = activity.messageByPackage.get("com.a.seven").getAppDownload();

        button.performClick();
        rig.pumpServices();
        // progress on the button, the comb holding the service's entry, then pause while the download runs
        idleUntil(() -> button.getText().endsWith("%"));
        assertEquals(DownloadStatus.downloading, comb.getDownloadEntity().status);
        // A second click while downloading asks for a pause, again delivered through the service.
        button.performClick();
        rig.pumpServices();
        // the service has let the paused task go (an event may show paused before that)
        Field tasks = DownloadService.class.getDeclaredField("tasks");
        tasks.setAccessible(true);
        // tasks is static, read with a null receiver. An empty map means the service holds no task
        // for the download, so the file stops growing.
        idleUntil(() -> "已暂停".equals(button.getText()) && ((Map<?, ?>) tasks.get(null)).isEmpty());
        DownloadEntry entry = comb.getDownloadEntity();
        // Stopped partway: fewer than APK_SIZE bytes on disk, and the database records the pause.
        assertTrue(entry.currentLength < FlamesRig.APK_SIZE);
        assertEquals(DownloadStatus.paused, DownloadDbManager.getInstance().getStatus(entry.id));
        // No installer intent is started for a partial file.
        assertNull(shadowOf(rig.app).peekNextStartedActivity());

        // the resume asks for the rest by Range: a first byte changed on the server now is not fetched
        try (RandomAccessFile served = new RandomAccessFile(new File(data, "dl.example/o2.apk"), "rw")) {
            // Sets the served file's byte at offset 0 to 1; setLength had left it 0.
            served.write(1);
        }
        button.performClick();
        rig.pumpServices();
        // An install intent marks the resumed download as complete.
        idleUntil(() -> shadowOf(rig.app).peekNextStartedActivity() != null);
        Intent install = shadowOf(rig.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(comb.getDownloadEntity().filePath);
        // Full length, yet the first byte is still 0, so the bytes kept before the pause were not
        // fetched again.
        assertEquals(FlamesRig.APK_SIZE, apk.length());
        try (FileInputStream in = new FileInputStream(apk)) {
            assertEquals(0, in.read());
        }
        assertEquals("安装", button.getText());
        // Success statistic carrying the package and channel chan1.
        idleUntil(() -> rig.posted("/mdata/errtj", "type=down_succeed", "channel=chan1", "baoming=com.a.seven"));
        // handed to the installer once
        long settled = System.currentTimeMillis() + 1500;
        idleUntil(() -> System.currentTimeMillis() > settled);
        assertNull(shadowOf(rig.app).peekNextStartedActivity());

        // Registers the package and sends the added broadcast by hand. The button then reads the
        // run label and o2 enters history.
        FlamesTestReset.installApp(rig.app, "com.a.seven", 1);
        rig.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.a.seven")));
        idleUntil(() -> "运行".equals(button.getText()));
        idleUntil(() -> inHistory("o2"));
        idleUntil(() -> rig.posted("/mdata/msgtj", "msgid=o2", "type=install"));
        idleUntil(() -> rig.posted("/mdata/errtj", "type=down_install_succeed"));
        // Delivers the service starts the install caused; afterwards the download row and its apk
        // are gone.
        rig.pumpServices();
        assertNull(DownloadDbManager.getInstance().queryDownload(entry.id));
        assertFalse(apk.exists());
    }

    @Test
    public void eventsBeforeThePageOrForAPackageNoMessageUsesLeaveTheButtonFollowingItsDownload() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FlamesClient.openMessageDetail((Context) host, rig.message(1));
        // Created but not started, so the page load is still pending when the first event is
        // posted.
        ActivityController<MessageDetailActivity> created = Robolectric.buildActivity(MessageDetailActivity.class,
                shadowOf(host).getNextStartedActivity()).create();
        // Download for a package no message uses, id 50, length 100.
        DownloadEntry other = new DownloadEntry("50", "http://dl.example/other.apk", "com.other", "", 100, "", "", "", "", "", "1");
        // posted while the page is still loading (its result waits on the main looper)
        EventBus.getInstance().post(new DownloadEvent(DownloadEvent.EVENT_TYPE_UPDATE, other));
        // Real time for background threads while the main looper stays unadvanced.
        Thread.sleep(200);
        open(created);
        // A start event after the page is shown. Neither event may keep the button from following
        // o2's own download.
        EventBus.getInstance().post(new DownloadEvent(DownloadEvent.EVENT_TYPE_START, other));

        FlaPureColorRoundRectProgressBar button = activity.findViewById(R.id.fla_item_message_detail_download_button);
        button.performClick();
        rig.pumpServices();
        idleUntil(() -> button.getText().endsWith("%"));
    }

    @Test
    public void twoDownloadsEachShowTheirOwnProgress() throws Exception {
        for (String[] app : new String[][]{{"11", "com.a.one", "30"}, {"12", "com.a.seven", "60"}}) {
            // Two downloads saved straight to the database as downloading: 30 percent for o1's
            // package and 60 for o2's.
            DownloadEntry entry = new DownloadEntry(app[0], "http://dl.example/" + app[0] + ".apk", app[1], "", 100, "", "", "", "", "", "1");
            entry.status = DownloadStatus.downloading;
            entry.progress = Double.parseDouble(app[2]);
            DownloadDbManager.getInstance().save(entry);
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FlamesClient.openMessageDetail((Context) host, rig.message(0));
        open(shadowOf(host).getNextStartedActivity());
        FlaPureColorRoundRectProgressBar button = activity.findViewById(R.id.fla_item_message_detail_download_button);
        // Stored progress with two decimals and a percent sign, e.g. 30.0 becomes "30.00%" via
        // String.format here.
        assertEquals(String.format("%.2f%%", 30.0), button.getText());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertShows(1);
        // After moving to o2, the same button shows o2's 60 percent rather than o1's.
        assertEquals(String.format("%.2f%%", 60.0), button.getText());
    }

    @Test
    public void typeFourSendsTheDetailIntentToTheMarketOrToastsWithoutOne() throws Exception {
        // Installs the page's market package so the market route is available.
        FlamesTestReset.installApp(rig.app, "com.market", 1);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FlamesClient.openMessageDetail(host, rig.message(2));
        open(shadowOf(host).getNextStartedActivity());
        assertShows(2);
        // the market is installed: its detail button replaces the download button
        View detailButton = activity.findViewById(R.id.fla_item_message_detail_launch_detail_button);
        // Polled because the detail button becomes visible some time after the page is shown.
        idleUntil(() -> detailButton.getVisibility() == View.VISIBLE);
        detailButton.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        // The intent targets the market package, and detail_url carries the message's typeId 77.
        assertEquals("com.dangbeimarket.action.act.detail", detail.getAction());
        assertEquals("com.market", detail.getPackage());
        assertEquals("https://detail.example/77", detail.getStringExtra("detail_url"));
        idleUntil(() -> rig.posted("/mdata/msgtj", "msgid=o3", "type=jump_detail"));

        // Same messages, but the market's package is empty; refetch, then reopen o3.
        rig.writePage(false);
        rig.fetch();
        FlamesClient.openMessageDetail(host, rig.message(2));
        open(shadowOf(host).getNextStartedActivity());
        // A tap without movement on o3 starts nothing and shows the error toast.
        touch(100, 100);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("跳转消息有误", ShadowToast.getTextOfLatestToast());

        // a page with no market at all: the messages still show, and the jump is refused
        Files.write(new File(data, "api.service.example/v9/mlst").toPath(), ("{\"messageList\":[" + FlamesRig.message("o1", "1", "com.a.one")
                + "," + FlamesRig.message("o2", "7", "com.a.seven") + "," + FlamesRig.message("o3", "4", "com.a.four") + "]}").getBytes("UTF-8"));
        // Refetches so the client holds the market-less page before reopening.
        rig.fetch();
        FlamesClient.openMessageDetail(host, rig.message(2));
        open(shadowOf(host).getNextStartedActivity());
        assertShows(2);
        // Counts toasts rather than reading text, so only the one added by the tap is asserted.
        int toasts = ShadowToast.shownToastCount();
        touch(100, 100);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }
}
