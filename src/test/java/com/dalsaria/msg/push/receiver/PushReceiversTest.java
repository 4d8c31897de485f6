/*
 * Tests the push library's receivers by broadcasting to the Robolectric application. Each test
 * then checks stub server posts, the PushMessageCache pending list, started activities and
 * services, and saved preferences. setUp starts a StubServer on the temp folder; tearDown stops it
 * and clears pending, since the cache is a singleton shared across tests. send() and sendOrdered()
 * broadcast and then run the main looper. sendPackage() resolves the single receiver for a package
 * action and calls its onReceive directly. Posts arrive from other threads, so awaitPosts() polls
 * for up to 5 s.
 */
package com.dalsaria.msg.push.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.dalsaria.msg.push.message.PushMessageCache;
import com.dalsaria.msg.push.net.api.response.bean.AgreementJumpBean;
import com.dalsaria.msg.push.net.api.response.bean.PushBean;
import com.dalsaria.msg.push.util.SpHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {
    /**
     * Base URL that every expected post URL starts with.
     */
    private static final String SERVER = "http://push.service.example/api/";
    private static final String JUMP = "com.dalsaria.msg.push.action.AGREEMENT_JUMP";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private ShadowApplication shadowApp;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        server = new StubServer(folder.getRoot()).start();
    }

    @After
    public void tearDown() {
        server.stop();
        // The cache outlives each test, so its pending list must be emptied here.
        PushMessageCache.getInstance().getPending().clear();
    }

    @Test
    public void jpushRegistrationRegistersDeviceWithManifestConfig() throws Exception {
        send(new Intent("cn.jpush.android.intent.REGISTRATION"));

        StubServer.Post post = awaitPosts(1).get(0);
        assertEquals(SERVER + "device/register", post.url);
        // Registration posts to device/register with appKey, channel and packageName taken from
        // the host's configuration.
        assertTrue(post.body, post.body.contains("&appKey=YOUR_JPUSH_APPKEY&channel=znds&packageName=com.cyradex.cesu"));
    }

    @Test
    public void jpushCustomMessageIsKeptPendingAndMalformedOnesDropped() {
        // Not JSON, JSON without packageName, and a full message: only the last is kept pending.
        for (String message : new String[] {"not json", "{\"id\":\"8\"}", "{\"id\":\"9\",\"packageName\":\"com.x.game\"}"}) {
            send(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").putExtra("cn.jpush.android.MESSAGE", message));
        }

        List<PushBean> pending = PushMessageCache.getInstance().getPending();
        assertEquals(1, pending.size());
        assertEquals("9", pending.get(0).getId());
        assertEquals("com.x.game", pending.get(0).getPackageName());
    }

    @Test
    public void pushedAppInstallAndUninstallAreReportedAndLeavePending() throws Exception {
        PushMessageCache.getInstance().save(app, "{\"id\":\"1\",\"packageName\":\"com.x.a\"}", "jpush");
        PushMessageCache.getInstance().save(app, "{\"id\":\"2\",\"packageName\":\"com.x.b\"}", "jpush");

        // An install no pending push names posts nothing. The matching one posts an install stat
        // and an event, and drops that push from pending.
        sendPackage(Intent.ACTION_PACKAGE_ADDED, "com.x.other");
        sendPackage(Intent.ACTION_PACKAGE_ADDED, "com.x.a");
        List<String> posts = bodiesByUrl(awaitPosts(2));
        assertTrue(posts.toString(), posts.contains(SERVER + "stat/install packageName=com.x.a&pushId=1&hostPackage=com.cyradex.cesu"));
        assertTrue(posts.toString(), posts.contains(SERVER + "stat/event pushId=1&event=1-8"));
        assertEquals(1, PushMessageCache.getInstance().getPending().size());

        sendPackage(Intent.ACTION_PACKAGE_REMOVED, "com.x.b");
        // Removing the other pushed package posts an uninstall stat and empties pending. Three
        // posts in all shows the unrelated install added none.
        posts = bodiesByUrl(awaitPosts(3));
        assertTrue(posts.toString(), posts.contains(SERVER + "stat/uninstall packageName=com.x.b&pushId=2&hostPackage=com.cyradex.cesu"));
        assertTrue(PushMessageCache.getInstance().getPending().isEmpty());
        assertEquals(3, server.getPosts().size());
    }

    @Test
    public void jumpWithoutRedirectGoesStraightToTarget() {
        // Without redirectUrl the target opens as a VIEW activity. NEW_TASK is required because
        // the start comes from a receiver, not an activity.
        sendOrdered(jump("{\"targetUrl\":\"http://x.com/detail\"}"));
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://x.com/detail", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With type 1 the target is parsed as an intent URI and started as a service, and no
        // activity starts.
        sendOrdered(jump("{\"targetUrl\":\"intent:#Intent;component=com.x/.SyncService;end\",\"type\":1}"));
        assertEquals("com.x.SyncService", shadowApp.getNextStartedService().getComponent().getClassName());
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void jumpWithRedirectJumpsAtOnceWhenAppInstalled() {
        install("com.x.b");
        // One listed package is installed, so only the redirect opens and the target never does.
        sendOrdered(jump("{\"targetUrl\":\"http://x.com/detail\",\"redirectUrl\":\"xapp://play/3\",\"packageNames\":\"com.x.a,com.x.b\"}"));

        assertEquals("xapp://play/3", shadowApp.getNextStartedActivity().getDataString());
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void jumpWithRedirectSendsToTargetThenJumpsAfterInstall() throws Exception {
        // None of the listed packages is installed. The target opens now, and the jump is held
        // until one of them is added.
        sendOrdered(jump("{\"targetUrl\":\"http://x.com/detail\",\"redirectUrl\":\"xapp://play/3\",\"packageNames\":\"com.x.a,com.x.b\"}"));
        assertEquals("http://x.com/detail", shadowApp.getNextStartedActivity().getDataString());

        sendPackage(Intent.ACTION_PACKAGE_ADDED, "com.x.other");
        assertNull(shadowApp.getNextStartedActivity());
        install("com.x.b");
        sendPackage(Intent.ACTION_PACKAGE_ADDED, "com.x.b");
        assertEquals("xapp://play/3", shadowApp.getNextStartedActivity().getDataString());
        // Once the redirect has run, the saved jump is cleared from preferences.
        assertEquals("", SpHelper.getPrefs(app).getString("agreement_jump_bean", ""));
    }

    private Intent jump(String json) {
        // The extra is the parsed bean object, not the JSON text.
        return new Intent(JUMP).putExtra("bean", AgreementJumpBean.fromJson(json));
    }

    private void install(String packageName) {
        // Adds the package to the shadow package manager so installed checks find it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric registers manifest receivers without their data schemes: resolve and deliver as the host does. */
    private void sendPackage(String action, String packageName) throws Exception {
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one manifest receiver must match the action, or the helper fails.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
    }

    private void sendOrdered(Intent intent) {
        app.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<StubServer.Post> awaitPosts(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // Returns whatever has arrived once the count is reached or 5 s pass. Callers assert on
        // the result, so a timeout surfaces as a failed assertion.
        while (server.getPosts().size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return server.getPosts();
    }

    /** "url params" of each post, without the device id. */
    private static List<String> bodiesByUrl(List<StubServer.Post> posts) {
        List<String> list = new ArrayList<>();
        for (StubServer.Post post : posts) {
            // Keeps the body after the first '&', e.g. "a=1&pushId=1" gives "pushId=1". With no
            // '&', indexOf gives -1 and the whole body is kept.
            list.add(post.url + " " + post.body.substring(post.body.indexOf('&') + 1));
        }
        return list;
    }
}
