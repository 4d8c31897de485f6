/*
 * Registers packages and activities in Robolectric's shadow package manager, then calls AppUtils,
 * DeviceInfo and ScreenAdapter. It checks their return values or the activity intents the
 * application recorded. install() and addActivity() give each test only the packages it needs, and
 * ScreenAdapter is checked on a 1280x672 mdpi screen.
 */
package com.dalsaria.recommend.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());

    /**
     * flags go on applicationInfo, where system-app checks read them; versionCode goes on the
     * PackageInfo itself.
     */
    private void install(String name, int flags, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        pm.installPackage(info);
    }

    private void addActivity(String pkg, String cls, String action, String category) {
        ComponentName cn = new ComponentName(pkg, cls);
        // The activity needs an intent filter as well as its entry, or a query for that action and
        // category would not resolve to it.
        pm.addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        pm.addIntentFilterForActivity(cn, filter);
    }

    @Test
    public void installedUserAppsLeaveOutPlainSystemApps() {
        install("com.example.user", 0, 1);
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM, 1);
        // A system app that has been updated counts as a user app; only packages flagged
        // FLAG_SYSTEM alone are left out.
        install("com.example.updated", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, 1);
        List<String> names = AppUtils.getInstalledPackageNames(app);
        assertTrue(names.contains("com.example.user"));
        assertTrue(names.contains("com.example.updated"));
        assertFalse(names.contains("com.example.system"));
    }

    @Test
    public void launchAppUsesTheLaunchIntentElseTheHomeActivity() {
        install("com.example.tv", 0, 1);
        addActivity("com.example.tv", "com.example.tv.Main", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        // With a launcher activity present, that activity is the one started.
        AppUtils.launchApp(app, "com.example.tv");
        assertEquals("com.example.tv.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        install("com.example.home", 0, 1);
        addActivity("com.example.home", "com.example.home.Home", Intent.ACTION_MAIN, Intent.CATEGORY_HOME);
        // This package has no launcher activity, so the activity filtered for CATEGORY_HOME is
        // started instead, with that category on the intent.
        AppUtils.launchApp(app, "com.example.home");
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.home.Home", home.getComponent().getClassName());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // An unknown package starts nothing and throws nothing.
        AppUtils.launchApp(app, "com.example.missing");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void installApkHandsTheFileToTheInstallerThroughTheFileProvider() throws Exception {
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallStart");
        // The installer is registered for VIEW on content URIs of the APK type, so the install
        // intent has an activity to resolve to.
        pm.addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("application/vnd.android.package-archive");
        pm.addIntentFilterForActivity(installer, filter);
        File apk = new File(app.getCacheDir(), "game.apk");
        assertTrue(apk.createNewFile());

        AppUtils.installApk(app, apk.getPath());
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The file in the cache folder is passed as a content URI, not a file path, and read
        // permission is granted so the installer can open it.
        assertEquals("content://com.cyradex.cesu.fileprovider/cache/game.apk", intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deviceInfoReadsVersionCodeOrMinusOne() {
        install("com.example.user", 0, 42);
        assertEquals(42, DeviceInfo.getVersionCode(app, "com.example.user"));
        // A package that is not installed gives -1 instead of an exception.
        assertEquals(-1, DeviceInfo.getVersionCode(app, "com.example.missing"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h672dp-mdpi")
    public void screenAdapterScalesFrom1920x1080AndTakes672As720() {
        ScreenAdapter.initScreen(app);
        // On mdpi 1 dp is 1 px, so the screen is 1280x672. Width scales by 1280/1920 = 2/3, so 960
        // gives 640. Height uses 720/1080 = 2/3, so 540 gives 360; with 672 it would give 336.
        assertEquals(640, ScreenAdapter.scaleWidth(960));
        assertEquals(360, ScreenAdapter.scaleHeight(540));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                ScreenAdapter.createLayoutParams(96, 54, ViewGroup.LayoutParams.MATCH_PARENT, 108);
        // Left 96 and top 54 scale to 64 and 36, MATCH_PARENT passes through unchanged, and height
        // 108 scales to 72.
        assertEquals(64, params.leftMargin);
        assertEquals(36, params.topMargin);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(72, params.height);
    }
}
