/*
 * Checks how PackageReceiver passes package broadcasts to listeners registered per Activity. Each
 * action with a package: URI becomes an onPackageRemoved or onPackageChanged call. Only the first
 * listener an activity registers receives calls, and unregister stops delivery for that activity
 * alone. After each test the static receivers map is cleared by reflection, so registrations never
 * carry into the next test.
 */
package com.cyradex.cesu.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PackageReceiverTest {

    /**
     * Records each callback as one string, so the kind and order of calls can be compared with a
     * single list.
     */
    static class Calls implements PackageListener {
        final List<String> calls = new ArrayList<>();

        public void onPackageRemoved(String packageName) {
            calls.add("removed " + packageName);
        }

        public void onPackageChanged(String packageName, boolean isUpdate) {
            calls.add((isUpdate ? "updated " : "added ") + packageName);
        }
    }

    /**
     * receivers is a static map in PackageReceiver. Without clearing it, this test's activities
     * would still be registered in the next test.
     */
    @After
    public void tearDown() throws Exception {
        Field f = PackageReceiver.class.getDeclaredField("receivers");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    /**
     * Idles the main looper so the broadcast is delivered and the calls are recorded before the
     * caller asserts.
     */
    private static void broadcast(Activity activity, String action) {
        activity.sendBroadcast(new Intent(action, Uri.parse("package:com.example.game")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void packageBroadcastsReachTheListenerOfEachRegisteredActivityUntilUnregister() {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        Calls one = new Calls();
        Calls ignored = new Calls();
        Calls two = new Calls();
        PackageReceiver.register(first, one);
        PackageReceiver.register(first, ignored);
        PackageReceiver.register(second, two);

        broadcast(first, Intent.ACTION_PACKAGE_ADDED);
        broadcast(first, Intent.ACTION_PACKAGE_REPLACED);
        broadcast(first, Intent.ACTION_PACKAGE_CHANGED);
        broadcast(first, Intent.ACTION_PACKAGE_REMOVED);
        // ADDED maps to onPackageChanged with isUpdate false. REPLACED and CHANGED both map to it
        // with isUpdate true. REMOVED maps to onPackageRemoved.
        List<String> expected = List.of("added com.example.game", "updated com.example.game",
                "updated com.example.game", "removed com.example.game");
        assertEquals(expected, one.calls);
        // Every broadcast was sent from the first activity, yet the second activity's listener
        // gets the same four calls, so delivery does not depend on which activity sends.
        assertEquals(expected, two.calls);
        assertEquals(0, ignored.calls.size());

        // After unregister(first), one more ADDED adds a fifth call to two but leaves one at four.
        PackageReceiver.unregister(first);
        broadcast(second, Intent.ACTION_PACKAGE_ADDED);
        assertEquals(4, one.calls.size());
        assertEquals(5, two.calls.size());
    }
}
