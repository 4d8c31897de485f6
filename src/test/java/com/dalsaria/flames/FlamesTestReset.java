/*
 * Keeps the flames tests independent by returning process-wide state to empty. reset is called
 * both before and after each test, so a failed test cannot leave open databases, registered
 * services or a base path for the next one. initFlames, waitFor and installApp are the steps
 * several tests share. initFlames must follow reset, because init would otherwise find the
 * previous test's singletons.
 */
package com.dalsaria.flames;

import com.dalsaria.flames.phrike.config.DownloadConfig;
import com.dalsaria.flames.phrike.core.AppInstaller;
import com.dalsaria.flames.phrike.core.DownloadRegistry;
import com.dalsaria.flames.phrike.core.DownloadService;
import com.dalsaria.flames.phrike.db.DatabaseHelper;
import com.dalsaria.flames.phrike.db.DownloadDbManager;
import com.dalsaria.flames.provider.support.bus.EventBus;
import com.dalsaria.flames.provider.support.locator.core.registry.holder.ServiceLocator;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.dalsaria.flames.provider.internal.carpo.PackageChangeReceiver;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Clears the flames singletons that outlive a Robolectric test; shared test steps. */
public final class FlamesTestReset {

    public static void reset() throws Exception {
        // The helper is closed before the instance is nulled, because once the instance is gone
        // the open helper is no longer reachable.
        Object db = field(DownloadDbManager.class, "instance").get(null);
        if (db != null) {
            ((DatabaseHelper) field(DownloadDbManager.class, "helper").get(db)).close();
        }
        // Each listed class keeps its singleton in a static field named instance. Nulling it means
        // the next test starts without that object.
        for (Class<?> c : new Class<?>[]{AppInstaller.class, DownloadRegistry.class, DownloadDbManager.class, DownloadConfig.class, EventBus.class}) {
            field(c, "instance").set(null, null);
        }
        ((Map<?, ?>) field(DownloadService.class, "tasks").get(null)).clear();
        ((Collection<?>) field(DownloadService.class, "pendingQueue").get(null)).clear();
        // providers and services are instance fields of the ServiceLocator singleton, which is not
        // nulled, so its maps are emptied instead.
        for (String name : new String[]{"providers", "services"}) {
            ((Map<?, ?>) field(ServiceLocator.class, name).get(ServiceLocator.getInstance())).clear();
        }
        // DownloadConfig also keeps static fields outside its instance, so they are cleared here.
        DownloadConfig.setBasePath("");
        DownloadConfig.context = null;
    }

    /** Idles the main looper until cond holds (background threads run meanwhile). */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // The condition is checked before any idling, so one that already holds returns at once.
        // Past 30 s of wall time the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Starts flames as the app does and waits for its init thread to register the receiver. */
    public static void initFlames(Application app) throws InterruptedException {
        // Context, key and channel are set before init. init completes part of its work on another
        // thread, hence the wait that follows.
        FlamesClient.getInstance().setContext(app).setAppKey("key1").setChannel("chan1").init();
        waitFor(() -> shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof PackageChangeReceiver));
    }

    /** Installs a package that has a launcher activity. */
    public static void installApp(Application app, String pkg, int versionCode) {
        // Registers the package with the shadow package manager. The resolve entry makes a
        // launcher intent limited to pkg resolve to the activity pkg.Main.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
    }

    /**
     * Package-private, so tests in this package can reach the same reflection helper.
     */
    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
